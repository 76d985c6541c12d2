/*
 * Reads every image row from the external MediaStore on a new thread, builds an Image list ordered
 * newest first and groups it into folders. The first folder returned always holds that whole list
 * itself, and the rest are one per parent directory name in first-seen order, so the same Image
 * objects appear in two folders. The callback runs on that worker thread, so any view work in it
 * must be moved to the main thread.
 */
package com.ixlaren.secretary.photos.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixlaren.secretary.photos.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FolderLoader {

	public static void loadFolders(final Context context, final FolderLoadCallback callback) {
		new Thread(new Runnable() {
			@Override public void run() {
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver resolver = context.getContentResolver();

				// Sorted ascending by date added here and reversed below, which gives newest
				// first.
				Cursor cursor = resolver.query(uri, new String[] {
						MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATE_ADDED,
						MediaStore.Images.Media._ID
				}, null, null, MediaStore.Images.Media.DATE_ADDED);

				String path;
				String name;
				long dataAdded;
				List<Image> data = new ArrayList<Image>();

				// A null cursor leaves data empty, and the callback then gets only the empty
				// all-photos folder.
				if (null != cursor) {
					while (cursor.moveToNext()) {
						path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
						dataAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
						data.add(new Image(path, dataAdded, name));
					}
					cursor.close();
				}


				// newest first
				Collections.reverse(data);
				ArrayList<Folder> folders = new ArrayList<Folder>();

				// the first folder is a group contains all photos.
				Folder folder = new Folder("所有照片", (ArrayList<Image>) data);
				folder.markAsAllPhotos();
				folders.add(folder);


				if (!data.isEmpty()) {
					String folderName;
					for (int i = 0, length = data.size(); i < length; ++i) {
						path = data.get(i).getPath();
						// The folder name is the second-to-last path segment:
						// "/storage/DCIM/Camera/a.jpg" gives "Camera". A path such as "/a.jpg"
						// splits into an empty string and "a.jpg", so its name is empty and the
						// image goes only into the all-photos folder.
						folderName = StringUtils.isNotEmpty(path) && path.split(File.separator).length >= 2 ?
								path.split(File.separator)[path.split(File.separator).length - 2] : "";
						if (StringUtils.isNotEmpty(folderName)) {
							findOrCreateFolder(folderName, folders).addImage(data.get(i));
						}
					}
				}
				callback.onFoldersLoaded(folders);
			}
		}).start();
	}

	/**
	 * Matches by name alone, so directories with the same name under different parents end up in
	 * one folder. The all-photos folder (index 0) is skipped, so a directory named "所有照片" gets
	 * its own folder. New folders go at the end in first-seen order.
	 */
	private static Folder findOrCreateFolder(String folderName, List<Folder> folders) {
		if (!folders.isEmpty()) {
			for (int i = 1, length = folders.size(); i < length; ++i) {
				Folder folder = folders.get(i);
				if (folderName.equals(folder.getName())) {
					return folder;
				}
			}
		}
		Folder folder = new Folder(folderName);
		folders.add(folder);
		return folder;
	}

	public interface FolderLoadCallback {
		void onFoldersLoaded(ArrayList<Folder> folders);
	}
}
