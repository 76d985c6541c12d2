/*
 * Plain holder for one user's profile fields, all strings except sex, which is an int.
 */
package com.ixlaren.secretary.webspread.model;

public class WXEntity {
    public String openid;
    public String nickname;
    public int sex;
    public String language;
    public String city;
    public String province;
    public String country;
    public String headimgurl;
    public String unionid;
}
