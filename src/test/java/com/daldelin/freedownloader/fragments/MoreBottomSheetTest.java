/*
 * Opens the More sheet from MainActivity's bottom navigation and checks the intent each row
 * starts. Rate us opens a market link, share opens a text chooser carrying the Play Store link,
 * settings opens SettingsActivity, and privacy opens the URL from resources. startedBy clears
 * earlier started intents before each click, so getNextStartedActivity returns only that row's
 * intent.
 */
package com.daldelin.freedownloader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.TestSupport;
import com.daldelin.freedownloader.activities.MainActivity;
import com.daldelin.freedownloader.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreBottomSheetTest {

    // Exit (R.id.exit) is not clicked: it calls System.exit, which would end the test JVM.
    @Test
    public void moreRowsStartTheirIntents() {
        MainActivity main = TestSupport.launchMain();
        main.findViewById(R.id.nav_more).performClick();
        TestSupport.idle();
        // The sheet is found by its fragment tag more and must be showing before its rows are
        // clicked.
        MoreBottomSheet sheet = (MoreBottomSheet) main.getSupportFragmentManager().findFragmentByTag("more");
        assertTrue(sheet.getDialog().isShowing());
        String store = "https://play.google.com/store/apps/details?id=com.daldelin.freedownloader";

        Intent rate = startedBy(main, sheet, R.id.rateus);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.daldelin.freedownloader", rate.getDataString());

        Intent chooser = startedBy(main, sheet, R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, so the type and share text are
        // read from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(store));

        Intent settings = startedBy(main, sheet, R.id.settings);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        Intent privacy = startedBy(main, sheet, R.id.privacypolicy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(main.getString(R.string.privacy_policy_url), privacy.getDataString());
    }

    private static Intent startedBy(MainActivity main, MoreBottomSheet sheet, int row) {
        // Without clearing, an intent left from launch or from an earlier row could be returned
        // instead.
        shadowOf(main).clearNextStartedActivities();
        sheet.requireView().findViewById(row).performClick();
        TestSupport.idle();
        return shadowOf(main).getNextStartedActivity();
    }
}
