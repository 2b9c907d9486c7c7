/*
 * Asks for a set of runtime permissions and runs a callback once they are held. The activity that
 * receives the permission result must call handleGranted or showDenied itself, matching on the
 * same request code.
 */
package com.daldelin.freedownloader.net;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionRequester {
    private final String[] permissions;
    private final Runnable onGranted;
    private final int requestCode;

    public PermissionRequester(String[] permissions, Runnable onGranted, int requestCode) {
        this.permissions = permissions;
        this.onGranted = onGranted;
        this.requestCode = requestCode;
    }

    public void requestPermissions(Activity activity) {
        // A single missing permission is enough to request the whole set at once; with none
        // missing, or an empty set, onGranted runs at once.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        onGranted.run();
    }

    public void handleGranted(Activity activity) {
        onGranted.run();
    }

    public void showDenied(Activity activity) {
        Toast.makeText(activity, "This app needs storage permission to save and read your downloads.", Toast.LENGTH_LONG).show();
    }
}
