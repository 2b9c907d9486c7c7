/*
 * Queues one file download with the system DownloadManager and returns its id, which identifies
 * that download in later DownloadManager queries.
 */
package com.daldelin.freedownloader.net;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class DownloadHelper {

    public static long enqueueDownload(Context context, String url, String fileName, boolean showNotification) {
        // fileName is taken as a full path: it becomes the destination file, and its last segment
        // becomes the title.
        File file = new File(fileName);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(file));
        request.setTitle(file.getName());
        // Hidden means no notification at all; otherwise one shows during the download and stays
        // after it completes.
        request.setNotificationVisibility(showNotification ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED : DownloadManager.Request.VISIBILITY_HIDDEN);
        return ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
