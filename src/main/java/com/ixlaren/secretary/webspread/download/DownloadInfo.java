/*
 * Public mutable fields describing one download; there are no methods, so any holder can read or
 * overwrite them.
 */
package com.ixlaren.secretary.webspread.download;

public final class DownloadInfo {

    public String url;

    public String mimeType;

    public long size;

    public String path;

    public String name;

    public String userAgent;

    public String contentDisposition;

}
