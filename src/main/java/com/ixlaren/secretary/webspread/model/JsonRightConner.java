/*
 * Holds a title, a size-change flag, a media id and share options.
 */
package com.ixlaren.secretary.webspread.model;

public class JsonRightConner {
    public String title;
    public boolean changeSize;
    public String mediaID;
    public String shareOptions;
}
