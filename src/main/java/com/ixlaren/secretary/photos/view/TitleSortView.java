/*
 * Draws a white title centred in the view, cut down when it is wider than three fifths of the
 * width, with a down or up arrow bitmap placed right after it. The arrow points up only after
 * activate has been called and descending is false. Text width and the number of visible
 * characters are worked out on the first draw and cached until updateTitle clears textWidth. The
 * arrow bitmaps are static and decoded once, and the title is also handed to accessibility
 * services.
 */
package com.ixlaren.secretary.photos.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ixlaren.secretary.R;
import com.ixlaren.secretary.config.ScreenMetrics;
import com.ixlaren.secretary.util.FormatUtils;

/**
 * TitleSortView 就是用在需要排序的标题上显示的一个View
 *     标题 + 可变换方向的三角形
 */
public class TitleSortView extends View{

	/**
	 * 标题字体大小
	 */
	private int textSize = 24;
	/**
	 * 当前View的宽度
	 */
	private int viewWidth = -1;
	/**
	 * 当前View的高度
	 */
	private int viewHeight = -1;
	/**
	 * 文字内容
	 */
	public String title = null;

	/**
	 * Zero means the title has not been measured; onDraw measures it then and caches the view size
	 * at the same moment, so a later resize is picked up only after updateTitle.
	 */
	private int textWidth = 0;

	/**
	 * 需要截取标题的长度，因为当标题过长时，一部分越界无法控制，只能截取
	 */
	private int visibleLength = 0;
	/**
	 * 文字与箭头间的间距（未使用）
	 */
	private final int spacing = 12;

	/**
	 * 是否为降序
	 */
	boolean descending = true;


	/**
	 * 颜色常量（未使用）
	 */
	private final int overlayColor = 0x66000000;

	// 箭头图标，所有实例共享
	private static Bitmap downIcon;
	/**
	 * Shared across instances; each constructor decodes them while downIcon is null.
	 */
	private static Bitmap upIcon;

	/**
	 * Until activate is called the arrow stays down whatever descending says; nothing here sets it
	 * back to false.
	 */
	private boolean activated = false;

	public TitleSortView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float scaleRatio = 2.3f * ScreenMetrics.density;
		textSize = FormatUtils.dpToPixels(FormatUtils.dpToPx(53.0f) / scaleRatio);
		// Both bitmaps are decoded together, so the null check on downIcon also covers upIcon.
		if(downIcon == null) {
			downIcon = BitmapFactory.decodeResource(getResources(), R.drawable.photo_img_down);
			upIcon = BitmapFactory.decodeResource(getResources(), R.drawable.photo_img_up);
		}
	}

	public TitleSortView(Context context) {
		super(context);
		float scaleRatio = 2.3f * ScreenMetrics.density;
		textSize = FormatUtils.dpToPixels(FormatUtils.dpToPx(53.0f) / scaleRatio);
		if(downIcon == null) {
			downIcon = BitmapFactory.decodeResource(getResources(), R.drawable.photo_img_down);
			upIcon = BitmapFactory.decodeResource(getResources(), R.drawable.photo_img_up);
		}
	}

	/**
	 * Update title and text size.
	 * @param newTextSizeSp new text size
	 * @param newTitle new title text
	 */
	public final void updateTitle(int newTextSizeSp, String newTitle) {
		textSize = FormatUtils.dpToPixels(newTextSizeSp);
		textWidth = 0;
		title = newTitle;
		postInvalidate();
	}

	/**
	 * No redraw is requested here, so the arrow changes only on the next invalidate, for example
	 * from setDescending.
	 */
	public final void activate() {
		activated = true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(title == null) return;
		Paint paint = new Paint();
		/* TypeFace关于字体设置等控制  */
		paint.setAntiAlias(true);// 抗锯齿效果。
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT);

		/* 标题文字的位置相关属性 */
		if(textWidth == 0) {
			// 初始化标题的显示区域
			this.viewWidth = getWidth();
			this.viewHeight = getHeight();

			// 文字的长度
			this.textWidth = (int)paint.measureText(title);
			// 标题最多占宽度的 3/5
			if(this.textWidth > this.viewWidth * 3 / 5) {
				// 如果标题长度大于所限制的长度
				// 逐个减少字符，直到宽度合适；都不合适时只留第一个字符
				visibleLength = 1;
				// Prefixes are tried from one character shorter down to one, and the first whose
				// width minus 30 is below the limit wins. With a 500px view the limit is 300, so a
				// prefix up to 329px wide is accepted. If none fits, the loop ends at i = 1,
				// leaving one character and its width.
				for(int i = title.length() - 1; i > 0; --i) {
					this.textWidth = (int)paint.measureText(title.substring(0, i));
					if(this.textWidth - 30 < this.viewWidth * 3 / 5) {
						visibleLength = i;
						break;
					}
				}
			}
			else {
				visibleLength = title.length();
			}
		}

		// 标题部分
		paint.setColor(Color.WHITE);
		// x centres only the visible text. The baseline sits at the top of a textSize-tall band
		// centred vertically, plus nine tenths of textSize: height 60 and textSize 30 give 15 + 27
		// = 42.
		canvas.drawText(title.substring(0, visibleLength),(viewWidth - this.textWidth) / 2, (viewHeight - textSize) / 2 + textSize * 9/10, paint);

		Path path = new Path();

		paint.setStyle(Paint.Style.FILL);

		// 计算显示的图标

		if(!this.activated || this.descending) {
			// The arrow starts at the text's right edge, so the pair as a whole sits right of
			// centre.
			int iconBorder = (viewWidth - textWidth) / 2 + textWidth;// 图标紧接在文字右侧
			canvas.drawBitmap(downIcon, iconBorder, (getHeight() - downIcon.getHeight()) / 2 + FormatUtils.dpToPx(1), null);
		}
		else {
			int iconBorder = (viewWidth - textWidth) / 2 + textWidth;// 图标紧接在文字右侧
			canvas.drawBitmap(upIcon, iconBorder, (getHeight() - upIcon.getHeight()) / 2 + FormatUtils.dpToPx(1), null);
		}
	}

	/**
	 * Has a visible effect only after activate; before that the down arrow is drawn either way.
	 */
	public final void setDescending(boolean descending) {
		this.descending = descending;
		postInvalidate();
	}

	@SuppressLint("NewApi")
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
	}

	@SuppressLint("NewApi")
	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		if (!TextUtils.isEmpty(title)) {
			info.setText(title);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
		super.onPopulateAccessibilityEvent(event);
		if (!TextUtils.isEmpty(title)) {
			event.getText().add(title);
		}
	}
}
