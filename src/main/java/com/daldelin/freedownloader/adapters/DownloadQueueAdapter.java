/*
 * Shows each queued DownloadManager download as a row with its title, size text, percentage and
 * progress bar. Binding a row starts a background thread that queries the download's status every
 * 500 ms, posts progress to the UI thread, and removes the row once the download succeeds or
 * fails. queueIds is the caller's list, not a copy, and MainActivity.fileNames is kept
 * index-aligned with it, so every removal drops the same index from both. The remove button
 * cancels the download in DownloadManager and drops its row at once.
 */
package com.daldelin.freedownloader.adapters;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.activities.MainActivity;
import com.daldelin.freedownloader.net.CommonUtils;

import java.util.ArrayList;

public class DownloadQueueAdapter extends RecyclerView.Adapter<DownloadQueueAdapter.QueueViewHolder> {
    Activity activity;
    private ArrayList<Long> queueIds;
    /**
     * Titles longer than this are cut to their first 19 characters before display.
     */
    private int maxTitleLength = 19;

    /**
     * Looks up a MIME type from the URL's file extension, e.g. "clip.mp4" gives "video/mp4", and
     * yields null when MimeTypeMap knows no type for the extension.
     */
    public static String getMimeType(String url) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    public DownloadQueueAdapter(Activity activity, ArrayList<Long> queueIds) {
        this.queueIds = queueIds;
        this.activity = activity;
    }

    @Override
    public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_queue_adapter, parent, false);
        return new QueueViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final QueueViewHolder holder, final int position) {

        // Any exception while binding, such as a position past the end of queueIds, is dropped and
        // the row is left unbound.
        try {
            final TextView title = holder.titleView;
            final ProgressBar progressBar = holder.progressBar;
            final TextView sizeView = holder.sizeView;
            final TextView percentView = holder.percentView;
            Long downloadId = queueIds.get(position);
            // Every bind starts a fresh tracker, so a row bound more than once is polled by
            // several threads at the same time.
            trackDownload(title, progressBar, sizeView, percentView, downloadId, activity);
        } catch (Exception e) {

        }
    }

    /**
     * Runs one polling thread per call; that thread ends only when the download reaches a final
     * status or an exception is thrown.
     */
    void trackDownload(final TextView titleView, final ProgressBar progressBar, final TextView sizeView, final TextView percentView, final Long downloadId, final Activity activity) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // the row leaves on the UI thread, at the download's place in the queue now
                final Runnable removeRow = new Runnable() {
                    @Override
                    public void run() {
                        int index = queueIds.indexOf(downloadId);
                        if (index < 0) return; // another tracker of this download (the row was bound again) took it out already
                        notifyItemRemoved(index);
                        notifyItemRangeChanged(index, queueIds.size());
                        queueIds.remove(index); // the same list as MainActivity.downloadIds
                        // fileNames is index-aligned with queueIds, so it loses the entry at the
                        // same index.
                        MainActivity.fileNames.remove(index);
                        // Rebinding every row also starts a new tracker for each download still in
                        // the list.
                        notifyDataSetChanged();
                    }
                };
                try {
                    // polls the download manager until the download succeeds or fails
                    boolean downloading = true;
                    while (downloading) {
                        // A fresh query and cursor each pass; filtering by id leaves at most one
                        // row.
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);
                        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        Cursor cursor = downloadManager.query(q);
                        // If the download no longer exists, e.g. after the remove button, the
                        // cursor is empty, reading columns throws, and the catch below ends this
                        // thread.
                        cursor.moveToFirst();
                        final long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        final String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                        // Success and failure both end polling and remove the row; any other
                        // status counts as still in progress.
                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            downloading = false;
                            cursor.close();
                            activity.runOnUiThread(removeRow);
                        } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                            cursor.close();
                            activity.runOnUiThread(removeRow);
                        } else {
                            // Multiplies before dividing so integer division keeps the percent:
                            // 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25. A
                            // total of 0 throws ArithmeticException, which ends tracking.
                            final int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);
                            // Views may only be touched on the UI thread, so the values are posted
                            // there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (title.length() > maxTitleLength) {
                                        titleView.setText(title.substring(0, maxTitleLength));
                                    } else {
                                        titleView.setText(title);
                                    }
                                    sizeView.setText(CommonUtils.formatProgress(dl_progress, bytes_total));
                                    percentView.setText(String.valueOf(dl_progress) + "%");
                                    progressBar.setProgress(dl_progress);
                                }
                            });

                            cursor.close();
                            Thread.sleep(500); // poll, don't spin: each pass posts to the UI thread
                        }
                    }
                } catch (Exception e) {
                    // Any failure ends polling for this download; nothing is logged or shown.
                    e.getMessage();
                }

            }

        });
        thread.start();

    }

    @Override
    public int getItemCount() {
        return queueIds.size();
    }

    class QueueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView sizeView;
        TextView percentView;
        RelativeLayout removeButton;
        ImageView thumbView;
        private ProgressBar progressBar;

        public QueueViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            sizeView = itemView.findViewById(R.id.megabyte);
            percentView = itemView.findViewById(R.id.percentage);
            progressBar = itemView.findViewById(R.id.progress);
            thumbView = itemView.findViewById(R.id.imageViewThumb);
            removeButton = itemView.findViewById(R.id.remover);
            removeButton.setOnClickListener(this);
            // The 0 to 100 range matches the percentage computed in trackDownload.
            progressBar.setProgress(0);
            progressBar.setMax(100);

        }

        @Override
        public void onClick(View v) {
            if (R.id.remover == v.getId()) {
                try {
                    DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    // While a layout is pending this can be NO_POSITION (-1); queueIds.get then
                    // throws and the catch turns the click into a no-op.
                    int position = getAdapterPosition();
                    // Cancelling in DownloadManager means the row's tracker finds no entry on its
                    // next query and stops.
                    dm.remove(queueIds.get(position));
                    queueIds.remove(position);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, queueIds.size());
                    // Keeps fileNames aligned by dropping the same index from it.
                    MainActivity.fileNames.remove(position);
                } catch (Exception ignored) {

                }
            }
        }
    }
}
