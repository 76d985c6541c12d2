package com.ixlaren.secretary.webspread.util;

import android.content.DialogInterface;

import com.ixlaren.secretary.webspread.download.DownloadInfo;

/**
 * Positive button of the download confirmation dialog; starts the download held for this dialog.
 */
final class DownloadConfirmListener implements DialogInterface.OnClickListener {
    final DownloadInfo info;
    final DownloadManager outer;

    DownloadConfirmListener(DownloadManager mgr, DownloadInfo downloadInfo) {
        this.outer = mgr;
        this.info = downloadInfo;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.outer.startDownload(this.info);
    }
}
