/*
 * Wraps one media address into a one-item "videosList" argument, taking "video" and falling back
 * to "image" when "video" is empty or missing.
 */
package com.daldelin.freedownloader;

import android.os.Bundle;

import java.util.ArrayList;

public class InfoFragment extends DownloadDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String video = args.getString("video", "");
        ArrayList<String> videosList = new ArrayList<>();
        // If both arguments are missing, the list holds a single null.
        videosList.add(video.isEmpty() ? args.getString("image") : video);
        args.putStringArrayList("videosList", videosList);
    }
}
