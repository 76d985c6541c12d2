/*
 * The positive-button handler for the download prompt built in DownloadManager.download. Clicking
 * it passes the stored DownloadInfo to that manager's startDownload, which shows loading and
 * starts the background transfer.
 */
package com.ixlaren.secretary.webspread.util;

import android.content.DialogInterface;

import com.ixlaren.secretary.webspread.download.DownloadInfo;

final class DownloadConfirmListener implements DialogInterface.OnClickListener {
    final DownloadInfo info;
    final DownloadManager downloadManager;

    DownloadConfirmListener(DownloadManager manager, DownloadInfo downloadInfo) {
        this.downloadManager = manager;
        this.info = downloadInfo;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.downloadManager.startDownload(this.info);
    }
}
