/*
 * Updates the text of, or dismisses, the LoadingDialog held in dialog; both methods do nothing
 * unless that dialog exists and is showing.
 */
package com.ixlaren.secretary.dialog;

import android.widget.TextView;

import com.ixlaren.secretary.R;

public final class ProgressHelper {

	private LoadingDialog dialog;
	private TextView messageView;

	public final void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public final void updateMessage(String message) {
		if (dialog != null && dialog.isShowing()) {
			// The text view is looked up once and cached. On that first update the dialog also
			// stops closing on outside touch.
			if (messageView == null) {
				messageView = (TextView) dialog.findViewById(R.id.progressBar1);
				dialog.setCanceledOnTouchOutside(false);
			}

			messageView.setText(message);
		}
	}

}
