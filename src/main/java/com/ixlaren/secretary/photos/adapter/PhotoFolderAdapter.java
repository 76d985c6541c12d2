/*
 * Binds a list of Folder objects to rows that show each folder's name, its image count and a cover
 * loaded by Glide straight from the file path with the disk cache turned off. When a folder's
 * first image has its selected flag set, that image is left out of the count and, if another image
 * exists, out of the cover too. Tapping a row stores its position, rebinds every row and hands the
 * folder to the listener if one is set.
 */
package com.ixlaren.secretary.photos.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixlaren.secretary.R;
import com.ixlaren.secretary.photos.model.Folder;
import com.ixlaren.secretary.photos.model.Image;

import java.io.File;
import java.util.ArrayList;

/**
 * 按文件夹分类的图库
 */
public final class PhotoFolderAdapter extends RecyclerView.Adapter {

	OnFolderClickListener listener;
	/**
	 * Adapter position of the most recently tapped row, written in the click handler below.
	 */
	int selectedPosition;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Kept as passed, not copied; null is allowed and shows as an empty list.
	 */
	private ArrayList<Folder> folders;

	public PhotoFolderAdapter(Context context, ArrayList<Folder> folders) {
		this.context = context;
		this.folders = folders;
		this.inflater = LayoutInflater.from(context);
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.adapter_photo_folder, parent, false);
		return new FolderViewHolder(view);
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		final FolderViewHolder holder = (FolderViewHolder) viewHolder;
		final Folder folder = folders.get(position);
		ArrayList<Image> images = folder.getImages();

		holder.name.setText(folder.getName());
		// Clearing the cover matters because holders are reused: without it a folder with no
		// images would keep the previous folder's picture.
		if (images == null || images.isEmpty()) {
			holder.size.setText("0张");
			holder.cover.setImageBitmap(null);
		}
		else {
			// For example, five images with the first selected show "4张"; a single selected image
			// shows "0张".
			if (images.get(0).selected) {
				holder.size.setText((images.size() - 1) + "张");
			}
			else {
				holder.size.setText(images.size() + "张");
			}

			Image first = images.get(0);
			Image cover = first;

			// A lone selected image is still used as the cover, since there is no second image to
			// fall back to.
			if (first.selected && images.size() > 1) {
				cover = images.get(1);
			}

			// Load the image file path into the cover ImageView of each item.
			Glide.with(context)
					.load(new File(cover.getPath()))
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.into(holder.cover);
		}

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// getAdapterPosition is read at click time because the bind-time position can be
				// stale once rows move; notifyDataSetChanged then rebinds all rows.
				selectedPosition = holder.getAdapterPosition();
				notifyDataSetChanged();

				if (listener != null) {
					listener.onFolderClick(folder);
				}
			}
		});
	}

	@Override public int getItemCount() {
		return folders == null ? 0 : folders.size();
	}

	public void setListener(OnFolderClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Defining the view holder of each page content item.
	 */
	static final class FolderViewHolder extends RecyclerView.ViewHolder {
		TextView name;                // 文件夹名
		ImageView cover;              // 封面图片
		TextView size;                // 文件夹包含图片数量
		ImageView select;             // 图片上面的选中状态

		FolderViewHolder(View itemView) {
			super(itemView);
			cover = (ImageView) itemView.findViewById(R.id.iv_image);
			select = (ImageView) itemView.findViewById(R.id.iv_select);
			name = (TextView) itemView.findViewById(R.id.tv_folder_name);
			size = (TextView) itemView.findViewById(R.id.tv_folder_size);

		}
	}

	/**
	 * Defining the click listener to be bound to each item of the content list.
	 */
	public interface OnFolderClickListener {
		void onFolderClick(Folder folder);
	}

}
