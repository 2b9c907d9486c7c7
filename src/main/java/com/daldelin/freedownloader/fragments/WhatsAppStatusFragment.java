/*
 * Shows files from a statuses folder on external storage as a two-column grid, newest first.
 * onCreateView builds the views, then asks for storage write permission through
 * PermissionRequester and hands it loadStatuses to run once access is available. When the system
 * answers the request, onRequestPermissionsResult waits 500 ms, then either loads the files or
 * asks PermissionRequester to show its denied message. loadStatuses fills the grid through
 * FileListAdapter or shows the empty label.
 */
package com.daldelin.freedownloader.fragments;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.adapters.FileListAdapter;
import com.daldelin.freedownloader.net.PermissionRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class WhatsAppStatusFragment extends Fragment {

    String statusesPath;
    File statusesDir;
    Uri statusesUri;
    File currentFile;
    File[] statusFiles;
    private RecyclerView recyclerView;
    PermissionRequester permissionRequester;
    TextView emptyView;
    /**
     * The same code is passed to PermissionRequester, so onRequestPermissionsResult can tell this
     * request's answer from others.
     */
    final int PERMISSION_REQUEST_CODE = 123;

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public.
     */
    public WhatsAppStatusFragment() {
        // Required empty public constructor
    }

    private void setupViews(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        emptyView = (TextView) view.findViewById(R.id.txt_no_data);
        // Hidden until loadStatuses has looked for files. It is made visible there only when
        // nothing can be shown.
        emptyView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        ImageView backArrow = (ImageView) view.findViewById(R.id.back_arrow);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_whatsa_app_download, container, false);
        setupViews(view);
        requestStoragePermission();
        return view;
    }

    private void loadStatuses() {
        // The path is built on the top-level external storage directory, not on the app's own
        // storage area.
        statusesPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses";
        statusesDir = new File(statusesPath);
        statusesUri = Uri.fromFile(statusesDir);
        String state = Environment.getExternalStorageState();
        ArrayList<String> finalValue = new ArrayList<>();
        // The folder is listed only if external storage is mounted and the path is a directory.
        // listFiles() can still return null, e.g. on an I/O error, and then no grid is set.
        if (Environment.MEDIA_MOUNTED.equals(state) && statusesDir.isDirectory()) {

            statusFiles = statusesDir.listFiles();
            if (statusFiles != null) {
                for (int i = 0, len = statusFiles.length; i < len; i++) {
                    currentFile = statusFiles[i];
                    String currentFilePath = currentFile.getName();
                    finalValue.add(currentFilePath);
                }
            }

        }

        if (statusFiles != null && Environment.MEDIA_MOUNTED.equals(state) && statusesDir.isDirectory()) {
            // newest first
            Arrays.sort(statusFiles, new Comparator<File>() {
                // Comparing rather than subtracting keeps the long timestamps from being squeezed
                // into an int that could overflow. A file changed at 2000 against one at 1000
                // gives -1, so the newer file sorts first.
                public int compare(final File file1, final File file2) {
                    if (file1.lastModified() > file2.lastModified()) {
                        return -1;
                    } else if (file1.lastModified() < file2.lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            // A readable but empty folder falls through to the empty label, just like a missing
            // one.
            if (statusFiles.length > 0) {
                emptyView.setVisibility(View.GONE);
                RecyclerView.Adapter adapter = new FileListAdapter(getActivity(), statusFiles);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                return;
            }
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    private void requestStoragePermission() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                loadStatuses();
            }
        };

        // Only WRITE_EXTERNAL_STORAGE is asked for. The runnable is what the requester is given to
        // load the files.
        permissionRequester = new PermissionRequester(new String[]{WRITE_EXTERNAL_STORAGE}, runnable, PERMISSION_REQUEST_CODE);
        if (getActivity() != null) {
            permissionRequester.requestPermissions(getActivity());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            Handler handler;
            Runnable runnable;
            // Only the first result is checked, since only one permission is requested. An empty
            // array, as given when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        loadStatuses();
                    }
                };
            } else {
                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        permissionRequester.showDenied(getActivity());
                    }
                };
            }
            // Both outcomes run after 500 ms on the thread this Handler was created on, not
            // straight from the callback.
            handler.postDelayed(runnable, 500);
        }
    }
}
