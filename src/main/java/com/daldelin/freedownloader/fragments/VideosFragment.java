/*
 * Shows a list of downloaded videos in a two-column grid. onCreate takes the list from the
 * "videos" argument. onCreateView builds the grid with a MyVideosAdapterAlt and shows or hides the
 * no-data text. setVideos swaps in a new list once the view exists.
 */
package com.daldelin.freedownloader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.adapters.DownloadItem;
import com.daldelin.freedownloader.adapters.MyVideosAdapterAlt;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class VideosFragment extends Fragment {
    /**
     * onCreate replaces this with the argument list when arguments are present; if the "videos"
     * key is missing, it becomes null.
     */
    private ArrayList<DownloadItem> videos = new ArrayList<>();
    RecyclerView recyclerView;

    public VideosFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            videos = getArguments().getParcelableArrayList("videos");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vw = inflater.inflate(R.layout.fragment_files_videos, container, false);
        recyclerView = (RecyclerView) vw.findViewById(R.id.my_recycler_view);
        TextView tv = (TextView) vw.findViewById(R.id.txt_no_data);
        recyclerView.setHasFixedSize(true);

        // use a two-column grid layout manager
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        // With a null list, no adapter is set and the no-data text keeps the visibility given in
        // the layout.
        if (videos != null) {
            RecyclerView.Adapter mAdapter = new MyVideosAdapterAlt(getActivity(), videos);
            recyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            // The no-data text shows only for an empty list. With 0 items it is visible; with 3
            // items, laid out as two grid rows, it is hidden.
            if (videos.size() > 0)
                tv.setVisibility(View.GONE);
            else
                tv.setVisibility(View.VISIBLE);
        }

        return vw;
    }

    /**
     * Needs onCreateView to have run first, since it uses recyclerView and getView, which are
     * unset before then. It replaces the old adapter with a new one rather than updating it.
     */
    public void setVideos(ArrayList<DownloadItem> videos)
    {
        this.videos = videos;
        RecyclerView.Adapter mAdapter = new MyVideosAdapterAlt(getActivity(), videos);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        getView().findViewById(R.id.txt_no_data).setVisibility(videos.size() > 0 ? View.GONE : View.VISIBLE);
    }
}
