/*
 * Called once when a screen started through ActivityResultManager returns.
 */
package com.ixlaren.secretary.activityresult;

public interface ResultCallback {
    void onResult();
}
