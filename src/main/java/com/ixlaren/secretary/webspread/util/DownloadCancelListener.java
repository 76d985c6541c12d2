/*
 * The negative-button handler for the download prompt. It keeps the DownloadManager it was given,
 * and clicking it starts no download.
 */
package com.ixlaren.secretary.webspread.util;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnClickListener {
    final DownloadManager downloadManager;

    DownloadCancelListener(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
