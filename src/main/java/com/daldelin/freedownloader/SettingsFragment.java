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

import androidx.annotation.i0;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.m;

import com.daldelin.freedownloader.net.CommonUtils;
import com.daldelin.freedownloader.net.PermissionRequester;
import com.macao.directorypicker.directoryPicker;
import com.macao.directorypicker.e_2;

import java.io.File;

public class SettingsFragment extends m {
    Preference rateUsPref;

    Preference shareAppPref;

    Preference moreAppsPref;

    Preference pathPref;

    Preference contactPref;

    SharedPreferences prefs;

    int directoryPickRequestCode = 198;


    String folderName;


    final int storagePermissionRequestCode = 1920;

    PermissionRequester permissionRequest;

    @Override
    public void A2(Bundle bundle, String s) {
        r2(R.xml.preference);

        rateUsPref = a("rateus");
        shareAppPref = a("sharethisapp");
        moreAppsPref = a("moreapp");
        pathPref = a("path");
        contactPref = a("contactme");

        prefs = o().getSharedPreferences(L().getString(R.string.pref_appname),0);
        folderName = L().getString(R.string.foldername);

        final Runnable ll = new Runnable() {
            @Override
            public void run() {
                pathPref.U0(getDownloadDir());
            }
        };

        permissionRequest = new PermissionRequester(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        },ll,storagePermissionRequestCode);
        permissionRequest.requestPermissions(o());

        SwitchPreferenceCompat pref_battery = (SwitchPreferenceCompat) a(L().getString(R.string.pref_notification));
        pref_battery.l1(prefs.getBoolean(R(R.string.pref_notification),true));
        pref_battery.L0(new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                boolean making_battery_true = (boolean) newValue;
                SharedPreferences.Editor ed = o().getSharedPreferences(L().getString(R.string.pref_appname), 0).edit();
                ed.putBoolean(L().getString(R.string.pref_notification), making_battery_true);
                ed.apply();
                return true;
            }
        });

        SwitchPreferenceCompat pref_videopro = (SwitchPreferenceCompat) a(L().getString(R.string.pref_notificationdownloader));
        pref_videopro.l1(prefs.getBoolean(R(R.string.pref_notificationdownloader),true));
        pref_videopro.L0(new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                boolean videopro = (boolean) newValue;
                SharedPreferences.Editor ed = o().getSharedPreferences(L().getString(R.string.pref_appname), 0).edit();
                ed.putBoolean(L().getString(R.string.pref_notificationdownloader), videopro);
                ed.apply();
                return true;
            }
        });


        pathPref.M0(new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {

                final Runnable changeDirectory = new Runnable() {
                    @Override
                    public void run() {
                       openDirectoryPicker();
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, changeDirectory, storagePermissionRequestCode);

                permissionRequest.requestPermissions(o());

                return true;
            }
        });

        rateUsPref.M0(new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                Uri uri = Uri.parse("market://details?id=" + o().getPackageName());

                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    k2(goToMarket);

                } catch (ActivityNotFoundException e) {
                    k2(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + o().getPackageName())));
                }

                return true;
            }
        });

        shareAppPref.M0(new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                CommonUtils.shareText("Have a look at best videos donwloader for #Facebook, #Instagram, #Whatsapp " + "\n " + "https://play.google.com/store/apps/details?id=" + o().getPackageName() + " \n", o());
                return true;
            }
        });

        moreAppsPref.M0(new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {

                Uri uri = Uri.parse("market://search?q=pub:" + L().getString(R.string.developer));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    k2(goToMarket);

                } catch (ActivityNotFoundException e) {
                    k2(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/search?q=pub:" + L().getString(R.string.developer))));
                }
                return true;

            }
        });

        contactPref.M0(new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {

                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:support@mail.example?subject=" + Uri.encode(o().getPackageName())));
                        k2(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                return true;
            }
        });

    }


    void openDirectoryPicker() {
        Intent intent = new Intent(o(), directoryPicker.class);
        intent.putExtra(String.valueOf(e_2.a), true);
        intent.putExtra(String.valueOf(e_2.e), directoryPickRequestCode);
        m2(intent, directoryPickRequestCode);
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
        if (requestCode == 1920) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The requested permission is granted, so restart the activity.
                new Handler().postDelayed(() -> {
                    o().startActivity(o().getIntent());
                }, 500);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(o(), "The app was not allowed to write to your storage. " +
                                "Hence, it cannot function properly. Please consider granting it this permission"
                                , Toast.LENGTH_LONG).show();
                    }
                }, 500);
            }
        }
    }


    @Override
    public void v0(int requestCode, int resultCode, Intent data) {
        super.v0(requestCode, resultCode, data);

        if (requestCode == directoryPickRequestCode && data != null) {
            SharedPreferences.Editor ed = o().getSharedPreferences(L().getString(R.string.pref_appname), 0).edit();
            ed.putString(L().getString(R.string.pref_dir), data.getStringExtra(String.valueOf(e_2.f)));
            ed.apply();
            pathPref.U0(data.getStringExtra(String.valueOf(e_2.f)));
        }
    }


}
