/*
 * Hosts the main screen: a bottom navigation bar swaps fragments into the container through
 * CommonUtils.showFragment, and text shared in with ACTION_SEND is routed to a download fragment
 * chosen by host. Shared links arrive either at first creation or later through onNewIntent, and
 * both paths go through handleSharedLink. Permission answers received here are pushed down the
 * whole fragment tree so that requests made on a fragment's behalf reach it.
 */
package com.daldelin.freedownloader.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.fragments.FacebookAction;
import com.daldelin.freedownloader.fragments.HomeFragment;
import com.daldelin.freedownloader.fragments.InstagramDownloadFragment;
import com.daldelin.freedownloader.fragments.MoreBottomSheet;
import com.daldelin.freedownloader.fragments.MyVideosFragment;
import com.daldelin.freedownloader.fragments.QueueFragment;
import com.daldelin.freedownloader.fragments.TwitterDownloadFragment;
import com.daldelin.freedownloader.net.CommonUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so these lists outlive any single activity instance and are shared by all code in
     * the process.
     */
    public static ArrayList<Long> downloadIds = new ArrayList<>();
    public static ArrayList<String> fileNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView nav = findViewById(R.id.bottom_navigation);
        nav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_home:
                        // Home adds no fragment; it pops the whole back stack, so the HomeFragment
                        // placed in onCreate shows again if the other screens were added to the
                        // back stack.
                        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        return true;
                    case R.id.nav_files:
                        CommonUtils.showFragment(MainActivity.this, new MyVideosFragment());
                        return true;
                    case R.id.nav_queue:
                        CommonUtils.showFragment(MainActivity.this, new QueueFragment());
                        return true;
                    case R.id.nav_more:
                        new MoreBottomSheet().show(getSupportFragmentManager(), "more");
                        // Returning false opens the sheet without marking More as the selected
                        // tab.
                        return false;
                }
                return false;
            }
        });

        // Only on a fresh start: after recreation the fragment manager restores the container, and
        // the shared link was already handled once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new HomeFragment()).commit();
            handleSharedLink(getIntent());
            if (!getSharedPreferences(getString(R.string.pref_appname), 0).getBoolean("intro_shown", false)) {
                startActivity(new Intent(this, IntroActivity.class));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this new share instead of the launch intent.
        setIntent(intent);
        handleSharedLink(intent);
    }

    /**
     * Hosts are tried in the order twitter/x, instagram, facebook; any other text, or any action
     * other than ACTION_SEND, is ignored. The Twitter and Instagram fragments get the text as the
     * "sharedurl" argument, while FacebookAction gets nothing in its arguments and the text is put
     * as a "url" extra on the intent, which in both callers is the activity's current intent.
     */
    private void handleSharedLink(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!Intent.ACTION_SEND.equals(intent.getAction()) || text == null) return;
        Fragment fragment;
        if (hasHost(text, "twitter\\.com|x\\.com")) {
            fragment = new TwitterDownloadFragment();
        } else if (hasHost(text, "instagram\\.com")) {
            fragment = new InstagramDownloadFragment();
        } else if (hasHost(text, "facebook\\.com|fb\\.watch")) {
            intent.putExtra("url", text);
            CommonUtils.showFragment(this, new FacebookAction());
            return;
        } else {
            return;
        }
        Bundle args = new Bundle();
        args.putString("sharedurl", text);
        fragment.setArguments(args);
        CommonUtils.showFragment(this, fragment);
    }

    private static boolean hasHost(String text, String hosts) {
        return Pattern.compile("https?://([\\w-]+\\.)*(" + hosts + ")(/|\\s|$)").matcher(text).find();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        forwardPermissionsResult(getSupportFragmentManager(), requestCode, permissions, grantResults);
    }

    // PermissionRequester asks through the activity: hand the answer to every fragment, children too.
    public static void forwardPermissionsResult(FragmentManager fm, int requestCode, String[] permissions, int[] grantResults) {
        for (Fragment fragment : fm.getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // getChildFragmentManager throws for a fragment not attached to a host, hence the
            // check; the recursion reaches nested fragments at any depth.
            if (fragment.isAdded()) {
                forwardPermissionsResult(fragment.getChildFragmentManager(), requestCode, permissions, grantResults);
            }
        }
    }
}
