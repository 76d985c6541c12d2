// Stand-in for the obfuscated image loader entry class of an image loading SDK, written for this
// project. It hands each request on to Glide 3.7.0:
// e_2.b(context).a(file).a(b_2.NONE).a(imageView) is
// Glide.with(context).load(file).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView).
package com.a.a;

import android.content.Context;
import android.widget.ImageView;

import com.a.a.d.b.b_2;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

public class e_2 {

    private final RequestManager manager;

    private e_2(RequestManager manager) {
        this.manager = manager;
    }

    /** The loader bound to the given context's lifecycle. */
    public static e_2 b(Context context) {
        return new e_2(Glide.with(context));
    }

    /** Starts a request for an image file. */
    public Request a(File file) {
        return new Request(manager.load(file));
    }

    /** One image request being configured. */
    public static class Request {
        private DrawableRequestBuilder<File> builder;

        Request(DrawableRequestBuilder<File> builder) {
            this.builder = builder;
        }

        /** Chooses the disk cache strategy. */
        public Request a(b_2 strategy) {
            builder = builder.diskCacheStrategy(DiskCacheStrategy.valueOf(strategy.name()));
            return this;
        }

        /** Loads the image into the view. */
        public void a(ImageView view) {
            builder.into(view);
        }
    }
}
