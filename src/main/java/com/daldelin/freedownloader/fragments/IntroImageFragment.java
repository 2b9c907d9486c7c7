/*
 * Shows one intro image page. newInstance stores an int position under ARG_PARAM1, onCreate copies
 * it into position, and onCreateView inflates the layout and looks up its ImageView.
 */
package com.daldelin.freedownloader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.daldelin.freedownloader.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class IntroImageFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";

    /**
     * Stays 0 when the fragment is created without arguments, for example through the public
     * constructor.
     */
    private int position;


    ImageView introImage;

    public IntroImageFragment() {
        // Required empty public constructor
    }


    /**
     * Putting the value in the arguments bundle, rather than in a constructor, means the system
     * restores it when it recreates the fragment, and onCreate reads it back.
     */
    public static IntroImageFragment newInstance(int param1) {
        IntroImageFragment fragment = new IntroImageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_PARAM1);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_image, container, false);

        // The ImageView is kept in a field so other code can set the image after the view exists.
        introImage = (ImageView) view.findViewById(R.id.imageView);

        return view;
    }

}
