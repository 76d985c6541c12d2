/*
 * Chooses the first screen. If the plugin page is missing but a saved plugin package is still on
 * disk, it opens PluginRecoverActivity. If nothing usable is saved, it extracts the bundled
 * dist.zip and continues. It then opens PbcMainActivity with the push extras from the launching
 * intent, and each path finishes the splash so it is not left on the back stack.
 */
package com.ixlaren.secretary;

import android.content.Intent;
import android.os.Bundle;

import com.ixlaren.secretary.base.BaseActivity;
import com.ixlaren.secretary.util.AssetUnzipper;
import com.ixlaren.secretary.webspread.PluginRecoverActivity;
import com.ixlaren.secretary.webspread.model.PluginInfo;
import com.ixlaren.secretary.webspread.plugin.manager.PluginManager;

import java.io.File;

/**
 * 启动页：没有安装插件时安装内置插件；插件页面丢失而保存过插件包时进入数据恢复；否则进入主界面
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File page = new File(PluginManager.getInstance().getPluginPath());
        if (!page.exists()) {
            PluginInfo saved = PluginManager.getInstance().getSavedPluginInfo();
            // Recovery is chosen only when saved info exists, names a package path, and that file
            // still exists; otherwise the bundled package is extracted.
            if (saved != null && saved.pluginZipPath != null && new File(saved.pluginZipPath).exists()) {
                startActivity(new Intent(this, PluginRecoverActivity.class));
                finish();
                return;
            }
            // 插件目录为plugin/，内置插件包中是dist/index.html
            AssetUnzipper.unzip("dist.zip", page.getParentFile().getParent(), this);
        }
        Intent intent = new Intent(this, PbcMainActivity.class);
        // Both push extras are forwarded unchanged, even when null, so PbcMainActivity can read
        // msg_from_jump from its own intent.
        intent.putExtra("msg_push_from", getIntent().getStringExtra("msg_push_from"));
        intent.putExtra("msg_from_jump", getIntent().getStringExtra("msg_from_jump"));
        startActivity(intent);
        finish();
    }
}
