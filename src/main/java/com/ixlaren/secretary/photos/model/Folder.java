/*
 * Holds a named group of Image objects; the list is created lazily, so a folder made with the
 * name-only constructor returns null from getImages until an image is added.
 */
package com.ixlaren.secretary.photos.model;

import com.ixlaren.secretary.photos.StringUtils;

import java.util.ArrayList;

public final class Folder {
	private String  name;                           // 名字
	private ArrayList<Image> images;
	private boolean allPhotos;

	public Folder(String name) {
		this.name = name;
	}

	public Folder(String folderName, ArrayList<Image> images) {
		this.name = folderName;
		this.images = images;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Image> getImages() {
		return images;
	}

	public void addImage(Image image) {
		// Null images and images whose path is empty are dropped without notice.
		if (image != null && StringUtils.isNotEmpty(image.getPath())) {
			if (images == null) {
				images = new ArrayList<Image>();
			}
			images.add(image);
		}
	}

	public void markAsAllPhotos() {
		allPhotos = true;
	}

	@Override public String toString() {
		return "Folder{" +
				"name='" + name + '\'' +
				", images=" + images +
				'}';
	}

}
