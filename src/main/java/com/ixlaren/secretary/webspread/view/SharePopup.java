/*
 * Shows a full-screen share sheet at the bottom of the screen for a share request given as JSON.
 * The constructor parses that JSON into a ShareEntity whose type is forced to TYPE_WEBPAGE. show
 * builds the popup and wires the buttons. A click always dismisses the popup, then sends the
 * entity through JsBridge with the chosen scene, or opens the URL set by setUrl in a browser.
 */
package com.ixlaren.secretary.webspread.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ixlaren.secretary.R;
import com.ixlaren.secretary.base.BaseActivity;
import com.ixlaren.secretary.util.net.JsonUtils;
import com.ixlaren.secretary.webspread.callback.JsBridge;
import com.ixlaren.secretary.webspread.share.model.ShareEntity;

public final class SharePopup {
    private Context context;
    private View contentView;
    private PopupWindow popup;
    private JsBridge shareSender;
    private String url;

    private ShareEntity shareEntity;
    /**
     * The cancel button has no case below, so for it the dismiss is the only effect.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
            // If the JSON failed to parse, every button only dismisses, the browser option
            // included.
            if (shareEntity != null) {
                switch (v.getId()) {
                    case R.id.share_wx:
                        // The same entity is changed on each click, so its scene is whatever the
                        // last chosen button set.
                        shareEntity.scene = ShareEntity.SCENE_SESSION;
                        shareSender.share(shareEntity);
                        break;
                    case R.id.share_wx_moments:
                        shareEntity.scene = ShareEntity.SCENE_TIMELINE;
                        shareSender.share(shareEntity);
                        break;
                    case R.id.share_browser:
                        if (!TextUtils.isEmpty(url)) {
                            // 与页面的openUrlWithBrowser相同：系统浏览器，没有时由用户选择
                            shareSender.openUrlWithBrowser(url, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    public SharePopup(Context context, String shareData) {
        this.context = context;
        shareSender = new JsBridge(context);
        shareEntity = JsonUtils.fromJson(shareData, ShareEntity.class);
        // The type from the JSON is overwritten whatever its value.
        if (shareEntity != null) shareEntity.type = ShareEntity.TYPE_WEBPAGE;

    }

    /**
     * Each call inflates a new view and a new PopupWindow and replaces the fields.
     */
    @SuppressWarnings("deprecation")
    public final void show() {
        contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share_options, null);
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        popup.setClippingEnabled(false);
        popup.setTouchable(true);
        popup.setAnimationStyle(android.R.style.Animation_InputMethod);
        // Older releases need a background on a PopupWindow before outside touches dismiss it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        contentView.findViewById(R.id.share_wx).setOnClickListener(clickListener);
        contentView.findViewById(R.id.share_wx_moments).setOnClickListener(clickListener);
        contentView.findViewById(R.id.share_browser).setOnClickListener(clickListener);
        contentView.findViewById(R.id.share_cancel).setOnClickListener(clickListener);
        // h lifts the sheet above the navigation bar. With a 48dp bar at density 3, h is 144 and
        // the sheet sits 144 px up from the bottom. If the lookup fails or finds no resource, h
        // stays 0.
        int h = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BaseActivity.hasNavigationBar(context)) {
            try {
                Resources res = context.getResources();
                int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
                h =  resourceId > 0 ? res.getDimensionPixelSize(resourceId) : h;
            } catch (Exception ignore) {

            }
        }
        popup.showAtLocation(contentView, Gravity.BOTTOM, 0, h);
    }

    /**
     * Must be called before the browser option is clicked; an empty or null url makes that option
     * do nothing.
     */
    public final void setUrl(String url) {
        this.url = url;
    }
}
