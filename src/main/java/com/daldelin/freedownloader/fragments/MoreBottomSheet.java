/*
 * Bottom-sheet menu whose five rows all send taps to one click handler, which picks an action from
 * the tapped view's id: open the app's store listing, share a recommendation text with a store
 * link, start settings, open the privacy policy page, or close the app. Views are looked up and
 * wired once in onCreateView, so onClick can only run after that.
 */
package com.daldelin.freedownloader.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.activities.SettingsActivity;
import com.daldelin.freedownloader.net.CommonUtils;

public class MoreBottomSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements View.OnClickListener {
    /**
     * Set in onCreateView from the inflated layout and null until then.
     */
    LinearLayout rateUsLayout;
    LinearLayout shareLayout;
    LinearLayout settingsLayout;
    LinearLayout privacyPolicyLayout;
    LinearLayout exitLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_more, container, false);

        rateUsLayout = (LinearLayout) view.findViewById(R.id.rateus);
        shareLayout = (LinearLayout) view.findViewById(R.id.share);
        settingsLayout = (LinearLayout) view.findViewById(R.id.settings);
        privacyPolicyLayout = (LinearLayout) view.findViewById(R.id.privacypolicy);
        exitLayout = (LinearLayout) view.findViewById(R.id.exit);

        rateUsLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        privacyPolicyLayout.setOnClickListener(this);
        exitLayout.setOnClickListener(this);

        CommonUtils.hideKeyboard(getActivity());
        return view;
    }

    @Override
    public void onClick(View v) {

        // The id alone picks the branch. A view with any other id matches no case, and nothing
        // happens.
        int clickedId = v.getId();
        Intent intent = null;
        switch (clickedId) {

            case R.id.rateus: {
                try {
                    // The market: scheme is tried first. startActivity throws
                    // ActivityNotFoundException when no installed app handles it, which sends
                    // control to the web-page fallback below.
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getActivity().getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // no store app installed, open the store page in a browser
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" +
                                    getActivity().getPackageName()));
                    startActivity(intent);
                }
            }
            break;
            case R.id.share: {
                try {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareTitle = "Best & Fast Social video downloader";
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                    String shareSubText = "\nLet me recommend you this Downloader application which is very attractive and fast";
                    // The body ends with the store web page for this package, built from
                    // getPackageName() at run time, so the link always names the running app.
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareSubText + "\n\n" + "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "\n\n");
                    // Wrapping the intent in a chooser makes the system show the app picker each
                    // time instead of going to a remembered default target.
                    startActivity(Intent.createChooser(sharingIntent, "choose one"));
                } catch (Exception e) {

                }
            }
            break;


            case R.id.settings:
                intent = new Intent(getContext(), SettingsActivity.class);
                startActivity(intent);
                break;

            case R.id.privacypolicy: {
                try {

                    intent = new Intent(Intent.ACTION_VIEW);
                    // The address comes from the privacy_policy_url string resource, so it can
                    // change without editing this code.
                    intent.setData(Uri.parse(getActivity().getString(R.string.privacy_policy_url)));
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            break;
            case R.id.exit: {
                // finish() closes the host activity, then System.exit(0) ends the whole process,
                // so nothing after these calls runs.
                getActivity().finish();
                System.exit(0);
            }
            break;


        }

    }

}
