/*
 * Carries a mobile number and password pair, both set by the constructor.
 */
package com.ixlaren.secretary.webspread.model;

public class ResponseSymbol {
    public String mobile;
    public String password;

    public ResponseSymbol(String mobile, String password) {
        this.mobile = mobile;
        this.password = password;
    }
}
