/*
 * Generic reply envelope: a status code string, a description and a typed body.
 */
package com.ixlaren.secretary.webspread.model;

public class H5Response<T> {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public String code;
    public String description;
    public T body;
}
