/*
 * Carries the path, date added and display name of one media image, plus a public selected flag
 * that the adapters read. Parceling writes and reads the three fields in the same order; selected
 * is not written, so an image rebuilt from a Parcel starts unselected.
 */
package com.ixlaren.secretary.photos.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 封装图片属性
 */
public class Image implements Parcelable {
	private String path;              // 图片路径
	private long dateAdded;           // 添加日期
	private String displayName;       // 显示的名字
	public boolean selected;            // 标记是否被选中

	public Image(String path, long dateAdded, String displayName) {
		this.path = path;
		this.dateAdded = dateAdded;
		this.displayName = displayName;
		selected = false;
	}

	public String getPath() {
		return path;
	}

	public long getDateAdded() {
		return dateAdded;
	}

	@Override public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the reading constructor below, or values are read back into the
	 * wrong fields.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.path);
		dest.writeLong(this.dateAdded);
		dest.writeString(this.displayName);
	}

	public static final Creator<Image> CREATOR = new Creator<Image>() {
		@Override public Image createFromParcel(Parcel source) {
			return new Image(source);
		}

		@Override public Image[] newArray(int size) {
			return new Image[size];
		}
	};

	protected Image(Parcel in) {
		this.path = in.readString();
		this.dateAdded = in.readLong();
		this.displayName = in.readString();
	}
}
