/*
 * Shows one animated GIF: the file path comes from the "gif" intent extra, and Glide decodes it as
 * a GIF into the layout's image view.
 */
package com.daldelin.freedownloader.activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.daldelin.freedownloader.R;

import java.io.File;

public class GifanimateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif);

        ImageView gifView = findViewById(R.id.gifView);
        // A missing "gif" extra gives a null path, and new File throws on null.
        Glide.with(this).asGif().load(new File(getIntent().getStringExtra("gif"))).into(gifView);
    }
}
