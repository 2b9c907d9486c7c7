/*
 * Builds the settings screen from R.xml.preference and keeps its values in the app's named
 * SharedPreferences file, which DownloadDialog also reads. When the screen is created it asks for
 * storage permission, passing a Runnable that shows the download directory as the path summary.
 * Tapping path asks again with a Runnable that opens a directory picker. onActivityResult saves
 * the chosen directory to pref_dir. Two switches copy their values into that named file. The rate,
 * share, more-apps and contact entries launch intents. The field permissionRequest is shared, so a
 * grant goes to whichever requester was created last.
 */
package com.daldelin.freedownloader;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.daldelin.freedownloader.net.CommonUtils;
import com.daldelin.freedownloader.net.PermissionRequester;
import com.macao.directorypicker.directoryPicker;
import com.macao.directorypicker.e_2;

import java.io.File;

public class SettingsFragment extends PreferenceFragmentCompat {
    Preference rateUsPref;

    Preference shareAppPref;

    Preference moreAppsPref;

    Preference pathPref;

    Preference contactPref;

    SharedPreferences prefs;

    /**
     * Passed to the picker both as an extra and as the request code, and checked again in
     * onActivityResult.
     */
    int directoryPickRequestCode = 198;


    String folderName;


    /**
     * Both requesters use this code, so onRequestPermissionsResult cannot tell which one asked.
     */
    final int storagePermissionRequestCode = 1920;

    PermissionRequester permissionRequest;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // The XML has to define the keys looked up below. findPreference returns null for a
        // missing key, and the listener calls would then throw.
        addPreferencesFromResource(R.xml.preference);

        rateUsPref = findPreference("rateus");
        shareAppPref = findPreference("sharethisapp");
        moreAppsPref = findPreference("moreapp");
        pathPref = findPreference("path");
        contactPref = findPreference("contactme");

        // This is the same file and mode DownloadDialog uses, so pref_dir and
        // pref_notificationdownloader saved here control how downloads are made.
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname),0);
        folderName = getResources().getString(R.string.foldername);

        // The path summary is set only through this Runnable, which runs after permission is
        // granted.
        final Runnable showPath = new Runnable() {
            @Override
            public void run() {
                pathPref.setSummary(getDownloadDir());
            }
        };

        permissionRequest = new PermissionRequester(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        },showPath,storagePermissionRequestCode);
        // Permission is requested every time the preference screen is created, not only the first
        // time.
        permissionRequest.requestPermissions(getActivity());

        SwitchPreferenceCompat notificationPref = (SwitchPreferenceCompat) findPreference(getResources().getString(R.string.pref_notification));
        // The checked state comes from the named file, not from the preference library's default
        // store, and defaults to true when unset.
        notificationPref.setChecked(prefs.getBoolean(getString(R.string.pref_notification),true));
        // Returning true lets the switch keep the new state, and the same value is copied into the
        // named file.
        notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean enabled = (boolean) newValue;
                SharedPreferences.Editor ed = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), 0).edit();
                ed.putBoolean(getResources().getString(R.string.pref_notification), enabled);
                ed.apply();
                return true;
            }
        });

        SwitchPreferenceCompat downloadNotificationPref = (SwitchPreferenceCompat) findPreference(getResources().getString(R.string.pref_notificationdownloader));
        // The default of true matches what DownloadDialog reads when the key has never been
        // written.
        downloadNotificationPref.setChecked(prefs.getBoolean(getString(R.string.pref_notificationdownloader),true));
        downloadNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean enabled = (boolean) newValue;
                SharedPreferences.Editor ed = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), 0).edit();
                ed.putBoolean(getResources().getString(R.string.pref_notificationdownloader), enabled);
                ed.apply();
                return true;
            }
        });


        pathPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                final Runnable changeDirectory = new Runnable() {
                    @Override
                    public void run() {
                       openDirectoryPicker();
                    }
                };

                // This replaces the requester created in onCreatePreferences, so a grant that
                // arrives later opens the picker instead of filling in the summary.
                permissionRequest = new PermissionRequester(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, changeDirectory, storagePermissionRequestCode);

                permissionRequest.requestPermissions(getActivity());

                return true;
            }
        });

        rateUsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The market: scheme needs an installed store app. If none handles it,
                // ActivityNotFoundException falls back to the web page for the same package.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());

                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);

                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }

                return true;
            }
        });

        shareAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The shared text includes the store web link built from this app's package name.
                CommonUtils.shareText("Have a look at best videos donwloader for #Facebook, #Instagram, #Whatsapp " + "\n " + "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + " \n", getActivity());
                return true;
            }
        });

        moreAppsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Searches by the publisher name in R.string.developer, falling back to the web
                // search the same way as the rate entry.
                Uri uri = Uri.parse("market://search?q=pub:" + getResources().getString(R.string.developer));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);

                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/search?q=pub:" + getResources().getString(R.string.developer))));
                }
                return true;

            }
        });

        contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Any exception, including ActivityNotFoundException when no app handles mailto,
                // ends in a toast. The subject is the URI-encoded package name.
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:support@mail.example?subject=" + Uri.encode(getActivity().getPackageName())));
                        startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "No mail app found to send the message.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

    }


    void openDirectoryPicker() {
        Intent intent = new Intent(getActivity(), directoryPicker.class);
        intent.putExtra(e_2.a, true);
        intent.putExtra(e_2.e, directoryPickRequestCode);
        // Uses the fragment's startActivityForResult, so the result is delivered to this
        // fragment's onActivityResult.
        startActivityForResult(intent, directoryPickRequestCode);
    }

    /**
     * Same logic as DownloadDialog.getDownloadDir: it returns a saved non-default path, or it
     * creates and saves the folder on external storage.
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
        if (requestCode == storagePermissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The requested permission is granted, so run what was waiting for it.
                new Handler().postDelayed(() -> {
                    permissionRequest.handleGranted(getActivity());
                }, 500);
            } else {
                // On denial only a toast appears, and the requester's waiting Runnable is not
                // called here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "The app was not allowed to write to your storage. " +
                                "Hence, it cannot function properly. Please consider granting it this permission"
                                , Toast.LENGTH_LONG).show();
                    }
                }, 500);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code and a non-null intent are checked, not resultCode.
        if (requestCode == directoryPickRequestCode && data != null) {
            SharedPreferences.Editor ed = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), 0).edit();
            // After a directory is saved, getDownloadDir here and in DownloadDialog take the
            // non-default branch and use that path.
            ed.putString(getResources().getString(R.string.pref_dir), data.getStringExtra(e_2.f));
            ed.apply();
            pathPref.setSummary(data.getStringExtra(e_2.f));
        }
    }


}
