/*
 * Shows the download queue held in MainActivity.downloadIds as a vertical list. A "no data" label
 * is shown instead when that list is empty at the time the view is built.
 */
package com.daldelin.freedownloader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.activities.MainActivity;
import com.daldelin.freedownloader.adapters.DownloadQueueAdapter;
import com.daldelin.freedownloader.net.CommonUtils;

public class QueueFragment extends Fragment {

    RecyclerView.Adapter adapter;
    RecyclerView recyclerView;
    TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_que, container, false);
        setupViews(view);
        CommonUtils.hideKeyboard(getActivity());

        return view;
    }


    private void setupViews(View v) {

        recyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_queue);
        emptyView = (TextView)v.findViewById(R.id.txt_no_data);

        // Visibility is decided only here. Later changes to downloadIds do not toggle the label
        // unless the view is built again.
        if (MainActivity.downloadIds.size()>0)
        {
            emptyView.setVisibility(View.GONE);
        }else {
            emptyView.setVisibility(View.VISIBLE);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter is handed MainActivity's shared static list object rather than a list built
        // here.
        adapter = new DownloadQueueAdapter(getActivity(),MainActivity.downloadIds);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
