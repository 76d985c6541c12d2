/*
 * A callback that receives an integer progress value; the callers decide its range.
 */
package com.ixlaren.secretary.webspread.callback2;

public interface ProgressListener {
    void onProgress(int progress);
}
