/*
 * Runs the first-launch intro: a pager of IntroImageFragment pages, and a start button that
 * records "intro_shown" in the app's shared preferences and closes the screen, so MainActivity
 * stops launching it.
 */
package com.daldelin.freedownloader.activities;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.fragments.IntroImageFragment;

public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        ViewPager pager = findViewById(R.id.introPager);
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps offscreen pages out of the resumed state.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return IntroImageFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                // Positions 0, 1 and 2 go to IntroImageFragment.newInstance, so changing the count
                // changes which positions it must handle.
                return 3;
            }
        });

        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 is MODE_PRIVATE; apply writes in the background, so finish does not wait
                // for the disk.
                getSharedPreferences(getString(R.string.pref_appname), 0).edit().putBoolean("intro_shown", true).apply();
                finish();
            }
        });
    }
}
