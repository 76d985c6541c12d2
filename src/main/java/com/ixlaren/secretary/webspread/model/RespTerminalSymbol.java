/*
 * Reply holder; fastjson maps the JSON key "3rd", which is not a legal Java name, onto deviceInfo.
 */
package com.ixlaren.secretary.webspread.model;

import com.alibaba.fastjson.annotation.JSONField;

public class RespTerminalSymbol {
    public String code;
    public String result;
    @JSONField(name = "3rd")
    public String deviceInfo;
}
