/*
 * A dialog that uses the custom progress style and loading layout, and closes when touched
 * outside.
 */
package com.ixlaren.secretary.dialog;

import android.app.Dialog;
import android.content.Context;

import com.ixlaren.secretary.R;

public final class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.CustomProgressDialog);

		setContentView(R.layout.loading);

		setCanceledOnTouchOutside(true);
	}

}
