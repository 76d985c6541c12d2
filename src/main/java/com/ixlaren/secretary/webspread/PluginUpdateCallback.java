/*
 * Receives the success flag of a plugin update run by PluginUpdateService.
 */
package com.ixlaren.secretary.webspread;

public interface PluginUpdateCallback {

    void onResult(boolean success);
}
