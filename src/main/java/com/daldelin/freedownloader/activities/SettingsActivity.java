/*
 * Hosts SettingsFragment in the settings container, adding it only on first creation since a
 * recreated activity gets the fragment back from saved state. Permission results are sent down the
 * fragment tree through MainActivity.forwardPermissionsResult, as on the main screen.
 */
package com.daldelin.freedownloader.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivity.forwardPermissionsResult(getSupportFragmentManager(), requestCode, permissions, grantResults);
    }
}
