/*
 * Wraps an AlertDialog.Builder so a title-and-message dialog can be configured and then shown
 * again and again. Each show() dismisses the dialog shown before and builds a new one from the
 * builder's current settings. With a null context no builder exists, and setTitle, setMessage,
 * disableCancel and show then do nothing.
 */
package com.ixlaren.secretary.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class MessageDialog {

	private AlertDialog.Builder builder;
	private boolean created;

	/**
	 * The dialog last returned by builder.show(). isShowing reads it, and show() dismisses it
	 * before replacing it.
	 */
	Dialog dialog;

	private String positiveText = "确定";
	private String negativeText;

	public MessageDialog(Context context, String title, String message) {
		created = false;

		if (context != null) {
			builder = new AlertDialog.Builder(context);
			builder.setTitle(title).setMessage(message)
					.setPositiveButton(positiveText, null);
		}
	}

	public final void setTitle(String title) {
		if (title == null) {
			title = "";
		}
		if (builder != null) {
			builder.setTitle(title);
		}
	}

	public final void setMessage(String message) {
		if (message == null) {
			message = "";
		}
		if (builder != null) {
			builder.setMessage(message);
		}
	}

	public final void disableCancel() {
		if (builder != null) {
			builder.setCancelable(false);
		}
	}

	/**
	 * A null text falls back to the default confirm label. A null listener leaves the button with
	 * only its default dismiss behaviour.
	 */
	public final void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		positiveText = text == null ? "确定" : text;
		builder.setPositiveButton(positiveText, listener);
	}

	/**
	 * A null text falls back to the default cancel label.
	 */
	public final void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		negativeText = text == null ? "取消" : text;
		builder.setNegativeButton(negativeText, listener);
	}

	public final void show() {
		if (builder != null) {
			if (created) {
				builder.create();
				created = true;
			}

			if (dialog != null) {
				dialog.dismiss();
			}

			// Any exception from showing is printed and swallowed, leaving dialog pointing at the
			// previous, already dismissed dialog.
			try {
				dialog = builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final boolean isShowing() {
		return dialog != null ? dialog.isShowing() : false;
	}

}
