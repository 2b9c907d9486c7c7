/*
 * Runs the launcher start as a JUnit test on a fixed 360x640 dp xhdpi screen, with native graphics
 * so that drawing produces real pixels. It walks the view tree to print visible texts, reports any
 * activity the launch started, then draws the decor view into a PNG.
 */
package com.daldelin.freedownloader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldelin.freedownloader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches MainActivity in Robolectric as Android launches it, prints the texts that
 * its first screen shows and saves a screenshot to target/screenshot.png.
 * Run with: mvn -B -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume until it is visible, so the
        // views are laid out before they are read and drawn.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Free Downloader, first screen:");
        printTexts(root);
        // Robolectric does not start the next activity itself; it only records the intent, which
        // is reported here by class name.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("It also starts: " + next.getComponent().getClassName());
        }
        // The bitmap takes the decor view's laid-out size, which must be non-zero for createBitmap
        // to succeed.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and skips a hidden view together with all of its children, so
     * only texts on screen are printed.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
