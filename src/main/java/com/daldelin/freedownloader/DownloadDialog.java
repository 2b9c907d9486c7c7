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

import androidx.annotation.i0;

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

public class DownloadDialog extends androidx.fragment.app.c_2 {


    private ArrayList<String> videosList = new ArrayList<String>();


    private int pendingCount;
    private SharedPreferences prefs;
    private PermissionRequester permissionRequest;
    final private int requestCode = 123;


    public DownloadDialog() {
    }

    @i0
    @Override
    public Dialog A2(Bundle savedInstanceState) {
        Dialog mDialog = super.A2(savedInstanceState);
        // to remove title
        try {
            mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        catch (Exception e){
            e.getMessage();
        }
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    @Override
    public View E0(@i0 LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.newdownloaddialog, container, false);

        prefs = Objects.requireNonNull(o()).getSharedPreferences(L().getString(R.string.pref_appname),0);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        Button btnWatch = (Button) view.findViewById(R.id.btnWatch);
        Button btnDownload = (Button) view.findViewById(R.id.btnDownload);

        // get videos list
         videosList = t().getStringArrayList("videosList");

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
                w2().dismiss();
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable dDownload = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videosList.get(0));
                    }
                };
                permissionRequest = new PermissionRequester(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },dDownload,requestCode);
                permissionRequest.requestPermissions(o());
            }
        });

        btnWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Runnable dPlay = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(o(), VideoPlayerActivity.class);
                        intent.putExtra("vid", videosList.get(0));
                        Objects.requireNonNull(o()).startActivity(intent);
                    }
                };

                Objects.requireNonNull(w2()).dismiss();
                permissionRequest = new PermissionRequester(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },dPlay,requestCode);
                permissionRequest.requestPermissions(o());
            }
        });

        return view;

    }

    void startDownload(String refererLink) {

        // hide keyboard
        View currentFocus = Objects.requireNonNull(o()).getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) o().getSystemService(o().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        try {
            String fileName = getDownloadDir() + File.separator + CommonUtils.createTimestampName() + FileNameUtils.getExtension(refererLink);
            boolean pref_noti = prefs.getBoolean(L().getString(R.string.pref_notificationdownloader),true);
            MainActivity.downloadIds.add(DownloadHelper.enqueueDownload(o(), refererLink, fileName,pref_noti));
            MainActivity.fileNames.add(refererLink);
            if (s0()){
                Toast.makeText(o(), "Download started ...", Toast.LENGTH_LONG).show();
                Objects.requireNonNull(w2()).dismiss();
            }
        } catch (Exception e) {
            try{
                String fileName = getDownloadDir() + File.separator + CommonUtils.createTimestampName() + FileNameUtils.getExtension(refererLink);
                boolean pref_noti = prefs.getBoolean(L().getString(R.string.pref_notificationdownloader),true);
                MainActivity.downloadIds.add(DownloadHelper.enqueueDownload(o(), refererLink, fileName,pref_noti));
                if (s0()){
                    Toast.makeText(o(), "Download started ...", Toast.LENGTH_LONG).show();
                }
            } catch (Exception x) {
                if (s0()){
                    Toast.makeText(o(), "Failed. Please try again or try Other link.", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    String getDownloadDir() {
        if (!prefs.getString(L().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            String to = prefs.getString(L().getString(R.string.pref_dir), "DEFAULT");
            File dirFile = new File(to);
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
            return to;
        } else {
            String dir = Environment.getExternalStorageDirectory() + File.separator + L().getString(R.string.foldername);
            File folder = new File(dir);
            //noinspection ResultOfMethodCallIgnored
            if (!folder.exists()) folder.mkdir();
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(L().getString(R.string.pref_dir), dir);
            ed.apply();
            return dir;

        }
    }


    @Override
    public void U0(int requestCode, @i0 String[] permissions, @i0 int[] grantResults) {

        super.U0(requestCode, permissions, grantResults);
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionRequest.handleGranted(o());
                    }
                }, 500);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionRequest.showDenied(o());
                    }
                }, 500);
            }
        }
    }

    @Override
    public void X0() {
        super.X0();
        Dialog dialog = w2();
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
