/*
 * A callback for batch results, taking one list of file names for success and another for failure.
 */
package com.ixlaren.secretary.webspread.callback2;

import java.util.List;

public interface ListCallback {
    void onSuccess(List<String> fileNames);

    void onFailure(List<String> failedFiles);
}
