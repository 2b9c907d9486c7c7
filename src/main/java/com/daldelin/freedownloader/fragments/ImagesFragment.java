/*
 * Shows a two-column grid of DownloadItem entries passed in as the "images" parcelable list
 * argument, with a "no data" text shown when that list is empty. onCreate reads the argument
 * before onCreateView builds the grid with MyVideosAdapter, so the list has to be supplied through
 * setArguments before the fragment is created.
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
import com.daldelin.freedownloader.adapters.MyVideosAdapter;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class ImagesFragment extends Fragment {

RecyclerView recyclerView;
    /**
     * Starts as an empty list so the grid works without arguments. onCreate replaces it with the
     * argument list, which is null when the "images" key is absent.
     */
    private ArrayList<DownloadItem> images= new ArrayList<>();

    public ImagesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            images = getArguments().getParcelableArrayList("images");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_images, container, false);

        recyclerView=(RecyclerView)view.findViewById(R.id.my_recycler_view);
        TextView emptyView = (TextView)view.findViewById(R.id.txt_no_data);


        // Tells RecyclerView that changes to the adapter's contents do not change the
        // RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        // The span count of 2 gives two items per row, so five images fill three rows with the
        // last one half full.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),2));





        // When the argument list is null, no adapter is attached and the empty view keeps the
        // visibility set in the layout.
        if (images!=null){
            RecyclerView.Adapter adapter=new MyVideosAdapter(getActivity(),images);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // For example, an empty list still gets an adapter, but the "no data" text becomes
            // visible.
            if (images.size()>0){
                emptyView.setVisibility(View.GONE);
            }else {
                emptyView.setVisibility(View.VISIBLE);
            }

        }
        return view;
    }

}
