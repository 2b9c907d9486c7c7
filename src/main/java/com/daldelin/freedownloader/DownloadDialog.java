/*
 * Shows a dialog for a list of video URLs passed in its arguments, removes duplicate URLs, and
 * offers Cancel, Watch or Download for the first URL in the list. Watch and Download each wrap
 * their action in a Runnable and give it to a PermissionRequester for storage write access.
 * onRequestPermissionsResult then waits 500 ms and calls handleGranted or showDenied on whichever
 * requester was stored last. Download builds a timestamped file path inside the directory from
 * getDownloadDir, enqueues it through DownloadHelper, and records the id and URL in MainActivity's
 * static lists. If the first attempt throws, the download is retried once.
 */
package com.daldelin.freedownloader;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.daldelin.freedownloader.activities.MainActivity;
import com.daldelin.freedownloader.activities.VideoPlayerActivity;
import com.daldelin.freedownloader.net.CommonUtils;
import com.daldelin.freedownloader.net.DownloadHelper;
import com.daldelin.freedownloader.net.FileNameUtils;
import com.daldelin.freedownloader.net.PermissionRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class DownloadDialog extends androidx.fragment.app.DialogFragment {


    /**
     * Replaced in onCreateView by the "videosList" argument. After duplicates are removed, the
     * order follows HashSet iteration, so index 0, which Watch and Download use, is not
     * necessarily the first URL the caller passed.
     */
    private ArrayList<String> videosList = new ArrayList<String>();


    private int pendingCount;
    private SharedPreferences prefs;
    private PermissionRequester permissionRequest;
    /**
     * Both buttons use this one code, so after a grant the action that runs depends only on which
     * button last set permissionRequest.
     */
    final private int requestCode = 123;


    public DownloadDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window.requestFeature must be called before the window gets content. The try block means
        // a failure leaves the dialog with a title instead of crashing.
        Dialog mDialog = super.onCreateDialog(savedInstanceState);
        // to remove title
        try {
            mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        catch (Exception e){
            e.getMessage();
        }
        // Touches outside the dialog do not close it, so the user has to choose one of the three
        // buttons or press back.
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.newdownloaddialog, container, false);

        // Mode 0 is MODE_PRIVATE. startDownload and getDownloadDir read prefs, so they depend on
        // onCreateView having run first.
        prefs = Objects.requireNonNull(getActivity()).getSharedPreferences(getResources().getString(R.string.pref_appname),0);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        Button btnWatch = (Button) view.findViewById(R.id.btnWatch);
        Button btnDownload = (Button) view.findViewById(R.id.btnDownload);

        // get videos list
         videosList = getArguments().getStringArrayList("videosList");

        // For example, ["a", "b", "a"] becomes two entries, "a" and "b", in whatever order the set
        // returns them.
        if (videosList != null) {
            // get unique
            Set<String> set = new HashSet<>(videosList);
            // delete old urls
            videosList.clear();
            // add only uniquies
            videosList.addAll(set);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Runnable is held until permission handling finishes and uses only the first
                // URL.
                final Runnable dDownload = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videosList.get(0));
                    }
                };
                // Each click replaces any earlier requester, so only the latest action is waiting
                // for the permission result.
                permissionRequest = new PermissionRequester(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },dDownload,requestCode);
                permissionRequest.requestPermissions(getActivity());
            }
        });

        btnWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Runnable dPlay = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.putExtra("vid", videosList.get(0));
                        Objects.requireNonNull(getActivity()).startActivity(intent);
                    }
                };

                // Watch closes the dialog before asking for permission. Download closes it only in
                // startDownload, after the download is queued.
                Objects.requireNonNull(getDialog()).dismiss();
                permissionRequest = new PermissionRequester(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },dPlay,requestCode);
                permissionRequest.requestPermissions(getActivity());
            }
        });

        return view;

    }

    /**
     * Hides the keyboard, then enqueues the given URL as a download. If an exception occurs before
     * the enqueue succeeds, it makes one more attempt with a new timestamped name.
     */
    void startDownload(String refererLink) {

        // hide keyboard
        View currentFocus = Objects.requireNonNull(getActivity()).getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        boolean queued = false;
        try {
            // The path is the download directory, a separator, a timestamp name, and whatever
            // extension FileNameUtils derives from the link.
            String fileName = getDownloadDir() + File.separator + CommonUtils.createTimestampName() + FileNameUtils.getExtension(refererLink);
            // The notification setting defaults to true when it has never been saved.
            // SettingsFragment writes this same key.
            boolean pref_noti = prefs.getBoolean(getResources().getString(R.string.pref_notificationdownloader),true);
            // downloadIds and fileNames are appended together, so entry i of one list matches
            // entry i of the other.
            MainActivity.downloadIds.add(DownloadHelper.enqueueDownload(getActivity(), refererLink, fileName,pref_noti));
            MainActivity.fileNames.add(refererLink);
            // Set only once the enqueue has succeeded, so an exception from the toast or dismiss
            // does not queue the same URL a second time.
            queued = true;
            // isAdded prevents the toast and dismiss when the fragment is no longer attached to an
            // activity.
            if (isAdded()){
                Toast.makeText(getActivity(), "Download started ...", Toast.LENGTH_LONG).show();
                Objects.requireNonNull(getDialog()).dismiss();
            }
        } catch (Exception e) {
            if (queued) return; // already in the queue: only the toast or the dismiss failed
            // The second attempt repeats the same steps with a new timestamp but does not close
            // the dialog.
            try{
                String fileName = getDownloadDir() + File.separator + CommonUtils.createTimestampName() + FileNameUtils.getExtension(refererLink);
                boolean pref_noti = prefs.getBoolean(getResources().getString(R.string.pref_notificationdownloader),true);
                MainActivity.downloadIds.add(DownloadHelper.enqueueDownload(getActivity(), refererLink, fileName,pref_noti));
                MainActivity.fileNames.add(refererLink);
                if (isAdded()){
                    Toast.makeText(getActivity(), "Download started ...", Toast.LENGTH_LONG).show();
                }
            } catch (Exception x) {
                // Reached only when both attempts have thrown.
                if (isAdded()){
                    Toast.makeText(getActivity(), "Failed. Please try again or try Other link.", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * If pref_dir holds anything other than "DEFAULT", that path is returned after mkdir, which
     * creates only the last folder level. Otherwise the path becomes external storage plus
     * R.string.foldername. That path is created and saved to pref_dir, so later calls take the
     * first branch.
     */
    String getDownloadDir() {
        if (!prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            String to = prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
            File dirFile = new File(to);
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
            return to;
        } else {
            String dir = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername);
            File folder = new File(dir);
            //noinspection ResultOfMethodCallIgnored
            if (!folder.exists()) folder.mkdir();
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(getResources().getString(R.string.pref_dir), dir);
            ed.apply();
            return dir;

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.requestCode) {
            // Only the first result is checked, which covers the single permission that was
            // requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // new Handler() posts to the current thread's looper. The 500 ms delay runs the
                // requester's callback after the permission dialog has closed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionRequest.handleGranted(getActivity());
                    }
                }, 500);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionRequest.showDenied(getActivity());
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onStart() {
        // The window exists only after super.onStart. The layout then fills the screen width and
        // uses the content's height.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            try {
                Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            catch (Exception e){
                e.getMessage();
            }
        }
    }


}
