/*
 * Lists files with a header slot at every fifth position (0, 5, 10 and so on) and files in the
 * four slots between, mapping each list position back to an index in the files array. Binding
 * chooses a thumbnail by file kind: Glide for video, Picasso for images with a badge for GIFs, and
 * fixed drawables for audio and PDF. A click on a file row saves a copy into the directory from
 * getSaveDirectory, opens the file, or for a .gif card starts GifanimateActivity with the path.
 * Headers get the same inflated layout but are left unbound.
 */
package com.daldelin.freedownloader.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.activities.GifanimateActivity;
import com.daldelin.freedownloader.net.CommonUtils;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class DownloadedFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * One header plus four files per group.
     */
    private static final int GROUP_SIZE = 5;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FILE = 1;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    private File[] files;
    /**
     * Set by every bind to the file just bound; it is only read within that same bind.
     */
    private File currentFile;
    private Activity activity;

    public DownloadedFileAdapter(Activity activity, File[] files) {
        this.files = files;
        this.activity = activity;
    }

    @NonNull

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Header and file positions inflate the same layout and holder, so headers also carry
        // click listeners, which onClick filters out.
        View itemView = LayoutInflater.from(activity).inflate(R.layout.whatsapp_recylcer_children, parent, false);
        return new DownloadedFileHolder(itemView);
    }

    /**
     * Uses the stored directory when one is set, else builds one under external storage and stores
     * it so later calls take the first branch; mkdir creates only the last path level and its
     * result is not checked.
     */
    String getSaveDirectory() {
        prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);
        String _return;
        // "DEFAULT" is the fallback value that marks no directory chosen yet.
        if (!prefs.getString(activity.getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            _return = prefs.getString(activity.getResources().getString(R.string.pref_dir), "DEFAULT");
            if (!new File(_return).exists()) {
                new File(_return).mkdir();
            }
        } else {
            _return = Environment.getExternalStorageDirectory() + File.separator + activity.getResources().getString(R.string.foldername);
            if (!new File(_return).exists()) {
                new File(_return).mkdir();
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(activity.getResources().getString(R.string.pref_dir), _return);
            editor.apply();
        }
        return _return;
    }

    @Override
    public int getItemCount() {
        // The header count is the file count divided by four, rounded up: 8 files give (8 + 3) / 4
        // = 2 headers and 10 items, while 0 files give 0 items.
        return files.length + (files.length + GROUP_SIZE - 2) / (GROUP_SIZE - 1); // a header before each group of four files
    }

    @Override
    public int getItemViewType(int position) {
        // Multiples of GROUP_SIZE are headers: 0, 5, 10 and so on.
        if (position % GROUP_SIZE != 0) {
            return TYPE_FILE;
        } else {
            return TYPE_HEADER;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_FILE) {
            DownloadedFileHolder mHolder = (DownloadedFileHolder) holder;
            // maps the list position to an index in the file array
            int pos = position - (position / GROUP_SIZE) - 1;

            // For example, position 1 maps to 1 - 0 - 1 = 0 and position 7 to 7 - 1 - 1 = 5,
            // skipping the header at 5.
            File file = files[pos];
            currentFile = file;
            // Directories keep whatever the recycled view last showed; files of none of the four
            // kinds only get the GIF badge hidden.
            if (!file.isDirectory()) {
                // Hidden first so a recycled row does not keep a badge; the image branch shows it
                // again for GIFs.
                mHolder.gifIcon.setVisibility(View.GONE);
                if (CommonUtils.isVideoFile(file.getAbsolutePath())) {
                    mHolder.playIcon.setVisibility(View.VISIBLE);
                    try {
                        Glide.with(activity).load(currentFile).placeholder(R.drawable.thunbails).into(mHolder.thumbnail);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                } else if (CommonUtils.isAudioFile(file.getAbsolutePath())) {
                    mHolder.playIcon.setVisibility(View.GONE);
                    mHolder.thumbnail.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.music));
                } else if (CommonUtils.isImageFile(file.getAbsolutePath())) {
                    mHolder.playIcon.setVisibility(View.GONE);
                    // Matches .gif in any letter case.
                    if (file.getAbsolutePath().toLowerCase().endsWith(".gif")) {
                        mHolder.gifIcon.setVisibility(View.VISIBLE);
                    }
                    Picasso.get().load(currentFile).into(mHolder.thumbnail);
                } else if (CommonUtils.isPdfFile(file.getAbsolutePath())) {
                    mHolder.playIcon.setVisibility(View.GONE);
                    mHolder.thumbnail.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.pdf));
                }

            }
        }
    }

    class DownloadedFileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView thumbnail;
        private ImageView playIcon;
        private ImageView gifIcon;
        private ImageView saveButton;
        private ImageView viewButton;
        private CardView cardView;

        DownloadedFileHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            playIcon = itemView.findViewById(R.id.iconplayer);
            gifIcon = itemView.findViewById(R.id.iconplayergif);
            saveButton = itemView.findViewById(R.id.save);
            viewButton = itemView.findViewById(R.id.view);
            cardView = itemView.findViewById(R.id.card_view);
            saveButton.setOnClickListener(this);
            viewButton.setOnClickListener(this);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Header rows share this listener, so their clicks stop here.
            if (getItemViewType() != TYPE_FILE) return;
            // Same position-to-index mapping as onBindViewHolder.
            int pos = getAdapterPosition() - (getAdapterPosition() / GROUP_SIZE) - 1;
            final File file = files[pos];

            if (R.id.save == v.getId()) {

                File sourceDir = new File(file.getAbsolutePath());
                File destDir = new File(getSaveDirectory());
                progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                // The copy runs synchronously on the UI thread between show and dismiss.
                progressDialog.show();
                try {
                    // An IOException from the copy shows the failure toast and skips the media
                    // scan.
                    CommonUtils.copyFile(sourceDir, destDir, false);
                    Toast.makeText(activity, "Saved Successful.", Toast.LENGTH_SHORT).show();
                    CommonUtils.scanMedia(destDir, activity);
                } catch (IOException e) {
                    Toast.makeText(activity, "Sorry we can't save file. try again!", Toast.LENGTH_LONG).show();

                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else if (R.id.view == v.getId()) {
                CommonUtils.openFile(file.getAbsolutePath(), activity);
            } else if (R.id.card_view == v.getId()) {
                // This test is case-sensitive, so only a lowercase .gif suffix opens
                // GifanimateActivity; other files go to openFile.
                if (file.getAbsolutePath().endsWith(".gif")) {
                    Intent intent = new Intent(activity, GifanimateActivity.class);
                    intent.putExtra("gif", file.getAbsolutePath());
                    activity.startActivity(intent);
                } else {
                    CommonUtils.openFile(file.getAbsolutePath(), activity);
                }
            }
        }
    }
}
