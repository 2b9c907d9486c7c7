/*
 * Shows the app's home screen as four tappable platform tiles and routes each tap to that
 * platform's screen. onCreateView inflates the layout, looks up the tiles and registers this
 * fragment as the one click listener for all of them. onClick picks a helper by view id, and the
 * helper passes a newly created fragment to CommonUtils.showFragment. Each helper catches
 * IllegalStateException and only prints the stack trace, so a failed transition does not propagate
 * out of the click handler.
 */
package com.daldelin.freedownloader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.net.CommonUtils;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    /**
     * The tile fields are assigned in onCreateView and stay null until it runs.
     */
    RelativeLayout twitterContainer;
    RelativeLayout fbContainer;
    RelativeLayout whatsContainer;
    RelativeLayout instaContainer;


    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        twitterContainer = (RelativeLayout)view.findViewById(R.id.twitterContainer);
        fbContainer = (RelativeLayout)view.findViewById(R.id.fbContainer);
        whatsContainer = (RelativeLayout)view.findViewById(R.id.whatsContainer);
        instaContainer = (RelativeLayout)view.findViewById(R.id.instaContainer);

        // All four tiles share this one listener, so onClick has to tell them apart by view id.
        twitterContainer.setOnClickListener(this);
        fbContainer.setOnClickListener(this);
        whatsContainer.setOnClickListener(this);
        instaContainer.setOnClickListener(this);

        // Hides the soft keyboard whenever the home view is created, for example after coming back
        // from a screen with a text field.
        CommonUtils.hideKeyboard(getActivity());

        return view;
    }


    private void openFacebook() {
        try {
            // A new FacebookAction is built on every tap, so fields set on an earlier instance are
            // not carried over.
            CommonUtils.showFragment(getContext(), new FacebookAction());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void openInstagram() {
        try {
            CommonUtils.showFragment(getContext(), new InstagramDownloadFragment());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void openTwitter() {
        try {
            CommonUtils.showFragment(getContext(), new TwitterDownloadFragment());
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    private void openWhatsApp() {
        try {

            CommonUtils.showFragment(getContext(), new WhatsAppStatusFragment());
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // A view id not listed in this switch falls through and the click does nothing.
        switch (v.getId()){
            case R.id.twitterContainer:{
                openTwitter();
                break;
            }
            case R.id.fbContainer:{
                openFacebook();
                break;
            }
            case R.id.instaContainer:{
                openInstagram();
                break;
            }
            case R.id.whatsContainer:{
                openWhatsApp();
                break;
            }
        }
    }
}
