package com.ixlaren.secretary.webspread.share.model;

import com.ixlaren.secretary.webspread.share.WindShareProcessor;

/**
 * 分享接口
 */
public interface ShareCallBack {

    /**
     * 开始
     * @param type 分享类型
     */
    public void onStart(WindShareProcessor.ShareType type);
}
