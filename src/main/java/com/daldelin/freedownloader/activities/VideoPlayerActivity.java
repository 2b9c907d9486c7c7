/*
 * Plays one video from the "vid" extra in a VideoView with standard media controls, streaming http
 * and https addresses and treating anything else as a local file path.
 */
package com.daldelin.freedownloader.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.daldelin.freedownloader.R;

public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        String vid = getIntent().getStringExtra("vid");
        VideoView videoView = findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        if (vid.startsWith("http://") || vid.startsWith("https://")) {
            videoView.setVideoURI(Uri.parse(vid));
        } else {
            videoView.setVideoPath(vid);
        }
        // Calling start before preparation finishes is allowed; VideoView begins playback once the
        // media is ready.
        videoView.start();
    }
}
