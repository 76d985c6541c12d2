/*
 * Shows the images of one folder, each loaded by Glide from its file path with the disk cache off,
 * and forwards a tapped Image to the listener. The list arrives through setImages, which swaps a
 * null or empty list for a fresh one and refreshes the view; until then the adapter reports no
 * items.
 */
package com.ixlaren.secretary.photos.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixlaren.secretary.R;
import com.ixlaren.secretary.photos.model.Image;

import java.io.File;
import java.util.ArrayList;

/**
 * 将同一个文件夹中的图片显示出来
 */
public final class PhotoItemAdapter extends RecyclerView.Adapter {

	OnImageClickListener listener;            // 每个Item的点击事件
	private ArrayList<Image> pending = new ArrayList<Image>();
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Null until setImages runs; getItemCount then returns 0, so onBindViewHolder never reads it
	 * while null.
	 */
	private ArrayList<Image> images;

	public PhotoItemAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.adapter_photo_item, parent, false);
		return new PhotoItemViewHolder(view);
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		final PhotoItemViewHolder viewHolder = (PhotoItemViewHolder) vh;
		final Image image = images.get(position);
		
		// 在每个Item中加载图片文件
		Glide.with(context)
				.load(new File(image.getPath()))
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.into(viewHolder.cover);

		// The listener field is read when the tap happens, so a listener set after binding still
		// receives clicks.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (listener != null) {
					listener.onImageClick(image);
				}
			}
		});
	}

	@Override public int getItemCount() {
		return images == null ? 0 : images.size();
	}

	/**
	 * Returns the adapter's own list rather than a copy; edits to it show only after the adapter
	 * is notified.
	 */
	public ArrayList<Image> getImages() {
		return images;
	}

	public void setImages(ArrayList<Image> images) {
		this.images = images;
		// A caller's empty list is not kept either, so after this call the field is never null.
		if (this.images == null || this.images.isEmpty()) {
			this.images = new ArrayList();
		}
		notifyDataSetChanged();
	}

	public void setListener(OnImageClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Defining the click listener to be bound to each item of the content list.
	 */
	public interface OnImageClickListener {
		void onImageClick(Image image);
	}

	/**
	 * Defining the view holder of each page content item.
	 */
	static final class PhotoItemViewHolder extends RecyclerView.ViewHolder {
		ImageView cover;                // 图片

		PhotoItemViewHolder(View itemView) {
			super(itemView);
			cover = (ImageView) itemView.findViewById(R.id.iv_image);
		}
	}

}
