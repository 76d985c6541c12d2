/*
 * Carries the optional parts of a reply to a web page. Fields the caller does not set stay null.
 */
package com.ixlaren.secretary.webspread.model;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.Address;

import java.util.List;

public class H5ResponseBody {
    public int resultCode;
    public String accountId;
    public JSONObject pushMsg;
    public Address address;
    public H5ResponseAppInfo appInfo;
    public List<H5ResponseMapAppInfo> mapAppInfoList;
    public WXEntity wxentity;



    public String title;
    public String source;
    public String publishdate;
    public String content;

    /**
     * This is the only constructor, so every body built in code must choose a resultCode.
     */
    public H5ResponseBody(int resultCode) {
        this.resultCode = resultCode;
    }
}
