/*
 * Shares content to WeChat in two ways: through the open SDK's SendMessageToWX requests, and by
 * launching WeChat's share activities with image file URIs. wxShareNewEdition is the only public
 * method. For image entities, dealBase64ImgShareWx decodes a data-URL image to a file on a
 * background thread, then sends it from the UI thread. For webpage entities, a thumbnail is loaded
 * through ImageLoader, with the bundled share_logo as the fallback. The multi-image path downloads
 * every URL and saves it under PATH, then fires one intent after each load has reported. Callbacks
 * post to mActivity's UI thread, so that activity must outlive them.
 */
package com.ixlaren.secretary.webspread.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.ixlaren.secretary.R;
import com.ixlaren.secretary.base.BaseActivity;
import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.util.FileUtils;
import com.ixlaren.secretary.webspread.share.model.ShareCallBack;
import com.ixlaren.secretary.webspread.share.model.ShareEntity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

    /**
     * Edge length in pixels for the fallback thumbnail that shareWithImage builds from share_logo;
     * it is used nowhere else.
     */
    private static final int THUMB_SIZE = 150;

    private WindShareProcessor processor = WindShareProcessor.getInstance();

    /**
     * Computed once, when the class loads, from the external storage root and AppConfig.appKey, so
     * a later change to appKey does not move it.
     */
    private static  String PATH = Environment.getExternalStorageDirectory().getPath()+"/Wind/"+ AppConfig.appKey+"/attachments";

    private ShareCallBack callBack;
    private Activity mActivity;

    /**
     * Shared by all load callbacks of one shareImages run. Entries arrive in completion order, not
     * URL order, and a null entry marks a failed load or save. The share fires when the list size
     * equals urls.length.
     */
    private List<File> files = new ArrayList<>();

    public ShareHelper(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * 下载全部图片后一起分享到微信
     * @param type 1:ShareImgUI 2:ShareToTimeLineUI
     * @param urls
     */
    private void shareImages(final int  type, final String[] urls) {
        // Clearing first matters because completion is detected by comparing this list's size with
        // urls.length.
        files.clear();
        FileUtils.deleteRecursively(new File(PATH));

        // Each URL starts its own asynchronous load. For example, with three URLs where the second
        // fails, the list ends as two files and one null in arrival order; size 3 triggers the
        // share, and the null is skipped. A cancelled load adds no entry, so the count never
        // reaches urls.length and nothing is shared.
        for (int i = 0; i < urls.length; i++) {
            ImageLoader.getInstance().loadImage(urls[i], new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // Adding null still advances the count, so one failure does not stall the
                    // batch.
                    files.add(null);
                    if(urls.length==files.size()){
                        shareImages(type,files);
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // saveImage can also return null, which the intent builder skips.
                    files.add(saveImage(bitmap, s));
                    if(urls.length==files.size()){
                        shareImages(type,files);
                    }
                }
                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }
    }


    private File saveImage(Bitmap bmp, String url) {
        // The file name is the URL's hash code, so the same URL always maps to the same file, and
        // a negative hash gives a name such as "-42.png".
        int id = url.hashCode();
        File appDir = new File(PATH);
        if (!appDir.exists()) {
            // mkdir creates only the last directory level, so the parent folders must already
            // exist for the write below to succeed.
            appDir.mkdir();
        }
        try {
            FileOutputStream fos = new FileOutputStream(PATH+"/" + id + ".png");
            //通过io流的方式来压缩保存图片
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to open, compress or close yields null; the batch counts it but shares
            // no file for it.
            return null;
        }
        return new File(PATH+"/" + id + ".png");
    }


    /**
     * Type 1 targets WeChat's chat share screen and type 2 its timeline screen; any other value
     * does nothing.
     */
    private void shareImages(int type, List<File> files) {
        switch (type) {
            case 1:
                Intent chatIntent = new Intent();
                ComponentName chatComponent = new ComponentName("com.tencent.mm",
                        "com.tencent.mm.ui.tools.ShareImgUI");
                chatIntent.setComponent(chatComponent);
                // SEND_MULTIPLE with an EXTRA_STREAM list of URIs lets the target receive all
                // images in one intent.
                chatIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                chatIntent.setType("image/*");

                //开始构建文件list

                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                for (File file: files) {
                    //加载或保存失败的图片为null，跳过
                    if(file!=null){
                        imageUris.add(Uri.fromFile(file));
                    }
                }
                chatIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                mActivity.startActivity(chatIntent);
                break;
            case 2:
                // Same steps as case 1, aimed at the timeline component.
                Intent timelineIntent = new Intent();
                ComponentName timelineComponent = new ComponentName("com.tencent.mm",  "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                timelineIntent.setComponent(timelineComponent);
                timelineIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                timelineIntent.setType("image/*");
                //开始构建文件list
                ArrayList<Uri> fileUris = new ArrayList<Uri>();
                for (File file :files){
                    if(file!=null){
                        fileUris.add(Uri.fromFile(file));
                    }
                }
                timelineIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                mActivity.startActivity(timelineIntent);
                break;
            default:
                break;
        }
    }

    private void hideProgress() {
        // Only a BaseActivity has hideLoading; other activities are left unchanged.
        if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).hideLoading();
        }
    }

    /**
     * 分享base64编码
     */
    private static final String PRE_BASE64_IMG = "data:image/";
    private static final String KEY_BASE64_IMG = ";base64,";


    /**
     * A null entity does nothing, and types other than image and webpage are ignored.
     */
    public  void wxShareNewEdition(@NonNull final ShareEntity shareEntity){
        if(shareEntity !=null){
            switch (shareEntity.type){
                case ShareEntity.TYPE_IMAGE:
                    // The image path expects url1 to hold a Base64 data URL.
                    dealBase64ImgShareWx(shareEntity);
                    break;
                case ShareEntity.TYPE_WEBPAGE:
                    // The webpage path needs a thumbnail before it can send, so it loads one
                    // first.
                    loadThumbAsynchronous(shareEntity,shareEntity.thumb);
                    break;
                default:
                    break;
            }
        }
    }

    @NonNull
    private ShareCallBack generateWindShareCallBack(String type) {
        return null;
    }

    private void dealBase64ImgShareWx(final ShareEntity shareEntity) {
        // Anything other than a data URL with both markers is ignored silently, with no toast.
        if (null != shareEntity && null != shareEntity.url1
                && shareEntity.url1.startsWith(PRE_BASE64_IMG) && shareEntity.url1.contains(KEY_BASE64_IMG)) {

            // Decoding and writing the file run off the UI thread; only the toast and the SDK call
            // are posted back.
            new Thread(new Runnable() {
                public void run() {

                    String suffix = decodeImgSuffix(shareEntity.url1);

                    if (null != suffix) {
                        // The file name comes from the current milliseconds plus the suffix
                        // decoded from the data URL.
                        final String imgPath = "/sdcard/Download/" + System.currentTimeMillis() + "." + suffix;

                        File file = new File(imgPath);
                        // The suffix comes from the data URL, so it can hold "/" or ".."; this
                        // check drops any path that resolves outside the Download folder, such as
                        // one whose suffix is "png/../../x".
                        if (!isInsideDirectory(new File("/sdcard/Download/"), file)) {
                            return;
                        }
                        File parentFile = file.getParentFile();
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }

                        // Skips the prefix, the suffix and the marker; for
                        // "data:image/png;base64,XYZ" the start index is 11 + 3 + 8 = 22, leaving
                        // "XYZ".
                        String base64Data = shareEntity.url1.substring(PRE_BASE64_IMG.length() + suffix.length() + KEY_BASE64_IMG
                                .length());
                        // The boolean result is not used; the UI step checks whether the file
                        // exists instead. Invalid Base64 writes no file, so that case shows the
                        // failure toast.
                        base64ToFile(base64Data, imgPath);

                        // Toasts and the SDK call are posted to the UI thread, since this code is
                        // still on the worker thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!file.exists()) {
                                    Toast.makeText(mActivity,"分享图片失败",Toast.LENGTH_SHORT).show();

                                } else {
                                    try {
                                        // Exceptions while building or sending the message, such
                                        // as decodeFile returning null for bytes that are not an
                                        // image, show the second toast.
                                        shareImageToWX(shareEntity, imgPath);
                                    } catch (Exception e) {
                                        Toast.makeText(mActivity,"微信分享失败",Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                    }
                }
            }).start();
        }
    }

    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            // Canonical paths resolve "..", "." and symbolic links, so both sides are compared in
            // their final form.
            String basePath = baseDir.getCanonicalPath();
            // Appending the separator stops a sibling such as "/sdcard/Download2" from passing as
            // inside "/sdcard/Download".
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as outside.
            return false;
        }
    }

    private String decodeImgSuffix(String base64Img) {
        if (base64Img.startsWith(PRE_BASE64_IMG) && base64Img.contains(KEY_BASE64_IMG)) {
            // Returns the text between the prefix and the first marker;
            // "data:image/jpeg;base64,..." gives "jpeg". Input without both markers gives null.
            return base64Img.substring(PRE_BASE64_IMG.length(), base64Img.indexOf(KEY_BASE64_IMG));
        } else {
            return null;
        }
    }

    /**
     * Returns false if the Base64 is invalid or the write fails; invalid Base64 writes no file.
     */
    private boolean base64ToFile(String base64, String filePathName) {

        byte[] buffer;
        try {
            buffer = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }

        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] < 0) {
                buffer[i] += 256;
            }
        }

        OutputStream out = null;
        try {
            // The file is opened only after decoding succeeds, which is why invalid Base64 leaves
            // no file behind.
            out = new FileOutputStream(filePathName);
            out.write(buffer);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // The stream is closed even after a failed write; errors on close are ignored and
                // do not change the result.
                if (null != out) out.close();
            } catch (Exception e) {
            }
        }
        // Reached only after both write and flush succeed.
        return true;
    }

    private void loadThumbAsynchronous(final ShareEntity shareEntity,String thumbPath) {
        // A null or empty path skips loading and sends at once with the bundled logo, on the
        // caller's thread.
        if (TextUtils.isEmpty(thumbPath)) {
            shareWithDefaultThumb(shareEntity);
        }else{
            ImageLoader.getInstance().loadImage(thumbPath, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // A failed thumbnail still shares the page, with the default logo.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shareWithDefaultThumb(shareEntity);
                        }
                    });
                }

                @Override
                public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A successful load with a null bitmap also falls back to the logo.
                            if(bitmap!=null){
                                shareWithImage(shareEntity,bitmap);
                            }else {
                                shareWithDefaultThumb(shareEntity);
                            }
                        }
                    });

                }
                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }
    }


    /**
     * Passes the logo unscaled. If decoding it gives null, shareWithImage's own fallback decodes
     * it again and scales it to THUMB_SIZE.
     */
    private void shareWithDefaultThumb(@NonNull ShareEntity shareEntity){
        Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.share_logo);
        shareWithImage(shareEntity, bitmap);
    }


    /**
     * Sends a local image file by path. The thumbnail is a separate 58 by 58 copy decoded from the
     * same file.
     */
    private void shareImageToWX(ShareEntity shareEntity, String imageUrl) {
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(imageUrl);
        WXMediaMessage wxMsg = new WXMediaMessage();
        wxMsg.mediaObject = imgObj;

        // decodeFile returns null for a missing or undecodable file, and createScaledBitmap then
        // throws, which the caller catches.
        Bitmap srcBitmap = BitmapFactory.decodeFile(imageUrl);

        Bitmap thumbBitmap = Bitmap.createScaledBitmap(srcBitmap, 58, 58, true);
        wxMsg.setThumbImage(thumbBitmap);
        // Only the scaled copy is kept in the message, so the full-size source can be freed.
        srcBitmap.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = wxMsg;

        // An unmatched scene leaves req.scene at the SDK's default.
        switch (shareEntity.scene) {
            case ShareEntity.SCENE_SESSION:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case ShareEntity.SCENE_TIMELINE:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case ShareEntity.SCENE_FAVORITE:
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                break;
        }
        // Sends through the app-wide API object held by BaseApplication.
        BaseApplication.getInstance().getWxApi().sendReq(req);
    }

    /**
     * Builds a webpage message from url1, title and content, with a PNG thumbnail. A non-null
     * bitmap is used at its own size.
     */
    private void shareWithImage(@NonNull ShareEntity shareEntity,Bitmap bitmap) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareEntity.url1;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareEntity.title;
        msg.description = shareEntity.content;
        if(bitmap!=null){
            msg.thumbData = FileUtils.toPngBytes(bitmap);
        }else {
            Bitmap thumbBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.share_logo);
            // The fallback logo is scaled to 150 by 150 before encoding, and the unscaled original
            // is then freed.
            Bitmap bmp = Bitmap.createScaledBitmap(thumbBitmap, THUMB_SIZE, THUMB_SIZE, true);
             thumbBitmap.recycle();
            msg.thumbData = FileUtils.toPngBytes(bmp);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The prefix tells webpage requests apart from the "img" requests sent by shareImageToWX.
        req.transaction = buildTransaction("webpage");
        req.message = msg;

        switch (shareEntity.scene) {
            case ShareEntity.SCENE_SESSION:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case ShareEntity.SCENE_TIMELINE:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case ShareEntity.SCENE_FAVORITE:
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                break;
        }
        BaseApplication.getInstance().getWxApi().sendReq(req);
    }



    private String buildTransaction(final String type) {
        // Appends the current milliseconds to the type, so "img" gives "img" followed by the
        // digits, and null gives the digits alone; two calls in the same millisecond produce the
        // same id.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
