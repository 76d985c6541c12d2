/*
 * An ImageView measured with its width spec passed for both dimensions, so with an exact width it
 * comes out as tall as it is wide.
 */
package com.ixlaren.secretary.photos.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The parent's height constraint is ignored: a width of exactly 120px gives 120x120 even with
	 * a wrap_content height.
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Use the width for both dimensions to make it square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
