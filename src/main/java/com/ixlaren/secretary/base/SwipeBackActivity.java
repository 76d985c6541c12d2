/*
 * Watches touches and turns a rightward swipe that starts at the left edge into goBack.
 */
package com.ixlaren.secretary.base;

import android.view.MotionEvent;

/**
 * 从屏幕左边缘向右滑动超过屏幕宽度的三分之一时返回
 */
public class SwipeBackActivity extends BaseActivity {

    private float downX = -1;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float density = getResources().getDisplayMetrics().density;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only a down within 24dp of the left edge starts a swipe, which is 72 px at density
            // 3; any other down resets to -1.
            downX = ev.getX() < 24 * density ? ev.getX() : -1;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downX >= 0) {
            float distance = ev.getX() - downX;
            downX = -1;
            // On a 1080 px wide screen the finger must travel more than 360 px right; the up is
            // then consumed and not dispatched further.
            if (distance > getResources().getDisplayMetrics().widthPixels / 3f) {
                goBack();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
