// Stand-in for the PDF viewer library's DefaultScrollHandle, written for this project. It draws
// a small "page / count" label at the right edge of the PDFView it is attached to.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * Only draws a label; the library's handle is a draggable view.
 */
public class DefaultScrollHandle {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DefaultScrollHandle(Context context) {
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f,
                context.getResources().getDisplayMetrics()));
    }

    /** Draws the label for page (0-based) of pageCount into a view of the given width. */
    public void draw(Canvas canvas, int page, int pageCount, int width) {
        canvas.drawText((page + 1) + " / " + pageCount, width - paint.getTextSize(), paint.getTextSize() * 2, paint);
    }
}
