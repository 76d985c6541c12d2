/*
 * Request for a page fetch: its URL, its charset and one XPath expression per extracted field.
 */
package com.ixlaren.secretary.webspread.model;

public class JsonGetUrlContent {
    public String url;
    public String charset;
    public String XPath_Title;
    public String XPath_Source;
    public String XPath_PublishDate;
    public String XPath_Content;
}
