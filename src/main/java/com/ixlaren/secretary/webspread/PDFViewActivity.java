/*
 * Shows a local PDF named by the "pdf_path" intent extra beneath a custom red navigation bar.
 * onCreate binds the bar, lets initNavigationBar size it from ScreenMetrics.screenWidth and add
 * the centred title and a back area that calls goBack, then opens the file as a file URI through
 * the PDFView builder chain, passing the activity itself in as both c and d.
 */
package com.ixlaren.secretary.webspread;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.a.c;
import com.github.barteksc.pdfviewer.a.d;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.ixlaren.secretary.R;
import com.ixlaren.secretary.base.BaseActivity;
import com.ixlaren.secretary.config.ScreenMetrics;

/**
 * @className:PDFViewActivity
 * @description: 用于展示PDF文件的页面
 */

public class PDFViewActivity extends BaseActivity implements c, d {
    private static final String logTag = PDFViewActivity.class.getSimpleName();

    //标题栏
    private RelativeLayout navBar;
    //标题
    private TextView titleView;
    //PDF展示控件
    private PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_pdfview);
        setStatusBarColor(Color.parseColor("#b71b1c"), false);
        navBar = (RelativeLayout) this.findViewById(R.id.comm_nav);
        // Must run before the next line, because titleView is first created inside
        // initNavigationBar and setText would otherwise hit null.
        initNavigationBar();
        titleView.setText("报告详情");


        pdfView = (PDFView) findViewById(R.id.pdf_view);
        String path = this.getIntent().getStringExtra("pdf_path");

        // With a missing or empty path nothing is loaded, and only the bar is shown.
        if(!TextUtils.isEmpty(path)) {
            Uri uri = Uri.parse("file://" + path);
            if (uri != null) {
                pdfView.a(uri)
                        .b()
                        .a((d) this)
                        .a()
                        .a((c) this)
                        .a(new DefaultScrollHandle(this))
                        .c();
            }
        }

    }

    /**
     * 初始化标题栏
     */
    @Override
    protected final void initNavigationBar() {
        // Example for a screenWidth of 1080: bar height 126, backWidth 50, back icon 45 tall and
        // 23 wide, with a left margin of 29.
        int rlHeight = (int) (ScreenMetrics.screenWidth * 0.11733333333333333);
        int backWidth = (int) (rlHeight * 0.4);
        RelativeLayout.LayoutParams comm_nav_params = (RelativeLayout.LayoutParams) navBar.getLayoutParams();
        comm_nav_params.height = rlHeight;
        navBar.setLayoutParams(comm_nav_params);


        titleView = new TextView(this);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        // The title is as tall as the bar and centred in it, so its text sits vertically centred.
        RelativeLayout.LayoutParams titleView_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, rlHeight);
        titleView_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        navBar.addView(titleView, titleView_params);

        ImageView backImg = new ImageView(this);
        backImg.setImageResource(R.drawable.comm_back);
        int backHeight = (int) (0.9f * backWidth);
        RelativeLayout.LayoutParams backImg_params = new RelativeLayout.LayoutParams((int) (0.533333 * backHeight), backHeight);
        backImg_params.addRule(RelativeLayout.CENTER_VERTICAL);
        backImg_params.leftMargin = (int) (0.234375f * rlHeight);
        RelativeLayout rl = new RelativeLayout(this);
        rl.addView(backImg, backImg_params);
        // A square container as tall as the bar wraps the small icon, so the back tap area is
        // larger than the icon.
        RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(rlHeight, rlHeight);
        rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
        navBar.addView(rl, rl_params);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                goBack();
            }
        });

    }

    @Override
    public final void a() {
        pdfView.x();
    }
}
