/*
 * Checks TitleSortView's drawing through a Canvas subclass that records the last text and bitmap
 * drawn instead of painting them. It verifies that the arrow follows the sort order, down by
 * default and up after setDescending(false). It also checks that a long title is cut to the
 * longest prefix that fits.
 */
package com.ixlaren.secretary.photos.view;

import android.graphics.*;

import com.ixlaren.secretary.R;
import com.ixlaren.secretary.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleSortViewTest {

    String title;
    Bitmap arrow;

    /** Keeps the last title and arrow drawn. */
    final Canvas screen = new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)) {
        // Captures the string exactly as the view passes it, after any cutting, without rendering
        // it.
        @Override public void drawText(String text, float x, float y, Paint paint) {
            title = text;
        }

        @Override public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            arrow = bitmap;
        }
    };

    @Test
    public void drawsTitleCutToThreeFifthsWithTheArrowOfItsOrder() {
        // the first one in the process, inflated from a layout
        TestSupport.setStatic(TitleSortView.class, "downIcon", null);
        TestSupport.setStatic(TitleSortView.class, "upIcon", null);
        TitleSortView view = new TitleSortView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        // Gives the view its 200 px width, from which the cut width is derived.
        view.layout(0, 0, 200, 40);
        view.updateTitle(16, "时间");
        view.draw(screen);
        assertEquals("时间", title);
        // sameAs compares pixels, so the recorded bitmap must match a fresh decode of
        // photo_img_down.
        assertTrue(arrow.sameAs(BitmapFactory.decodeResource(view.getResources(), R.drawable.photo_img_down)));

        String full = "照片按拍摄时间从新到旧排列";
        view.updateTitle(16, full);
        view.activate();
        view.setDescending(false);
        view.draw(screen);
        assertTrue(arrow.sameAs(BitmapFactory.decodeResource(view.getResources(), R.drawable.photo_img_up)));
        // cut to the longest start within 3/5 of 200 px, plus the view's 30 px of slack
        Paint paint = new Paint();
        paint.setTextSize(16);
        // The limit is 3/5 of 200, which is 120, plus 30, giving 150; the title must be a prefix
        // that measures under that.
        assertTrue(full.startsWith(title) && paint.measureText(title) < 150);
        // One character more reaches 150, which shows the prefix is the longest that fits.
        assertTrue(paint.measureText(full, 0, title.length() + 1) >= 150);
    }
}
