/*
 * A plain data holder for share requests, with public fields that SharePopup fills from a JSON
 * string, and integer constants for the platform, scene and type fields; the class itself checks
 * none of the values.
 */
package com.ixlaren.secretary.webspread.share.model;

/**
 * app分享预留的js接口包装类
 */
public class ShareEntity {

    public String username;
    public String title;
    public String description;
    public String thumb;
    public String thumburl;
    public String content;
    public String[] attachments;

    /**
     * Defaults to PLATFORM_WX when the JSON has no platform; the empty Platform annotation on it
     * checks nothing.
     */
    @Platform
    public int platform = PLATFORM_WX;

    public int scene;
    public int type;
    public String url1;
    public String url2;

    public String callBack;
    //微信
    public static final int PLATFORM_WX = 0;
    //QQ
    public static final int PLATFORM_QQ = 1;
    //微博
    public static final int PLATFORM_WB = 2;

    /**
     * Values for scene: SharePopup sets SCENE_SESSION or SCENE_TIMELINE from the button the user
     * picked.
     */
    public static final int SCENE_SESSION = 0;
    public static final int SCENE_TIMELINE = 1;
    public static final int SCENE_FAVORITE = 2;

    public static final int TYPE0 = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE2 = 2;
    public static final int TYPE3 = 3;
    public static final int TYPE_WEBPAGE = 4;
    public static final int TYPE5 = 5;


    public @interface Platform {
    }
}
