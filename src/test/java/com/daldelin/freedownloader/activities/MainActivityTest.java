package com.daldelin.freedownloader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.TestSupport;
import com.daldelin.freedownloader.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsHomeWithFourSources() {
        MainActivity activity = TestSupport.launchMain();

        assertTrue(TestSupport.shown(activity) instanceof HomeFragment);
        int[] tiles = {R.id.twitterContainer, R.id.fbContainer, R.id.whatsContainer, R.id.instaContainer};
        String[] titles = {"Twitter", "Facebook", "WhatsApp", "Instagram"};
        for (int i = 0; i < tiles.length; i++) {
            RelativeLayout tile = activity.findViewById(tiles[i]);
            assertTrue(tile.isShown());
            assertEquals(titles[i], ((TextView) tile.getChildAt(0)).getText().toString());
        }
    }
}
