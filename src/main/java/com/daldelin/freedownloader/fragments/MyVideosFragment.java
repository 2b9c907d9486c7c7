/*
 * Shows downloaded images and videos in two tabs. setupViews wires the pager, reads the app
 * preferences and hands refreshFiles to PermissionRequester as the load action. refreshFiles
 * empties the two shared lists, loadFiles refills them from the folder given by
 * getDownloadDirectory, and notifyDataSetChanged rebuilds the pages. Each page gets its list
 * through its arguments, so the lists, prefs and pager must all exist before any reload.
 * onActivityResult handles a file move and a newly picked download directory, and a rename
 * triggers the same reload.
 */
package com.daldelin.freedownloader.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.RenameDialogFragment;
import com.daldelin.freedownloader.adapters.DownloadItem;
import com.daldelin.freedownloader.net.CommonUtils;
import com.daldelin.freedownloader.net.PermissionRequester;
import com.google.android.material.tabs.TabLayout;
import com.macao.directorypicker.e_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A simple {@link Fragment} subclass.
 */
public class MyVideosFragment extends Fragment implements RenameDialogFragment.OnFileRenamedListener {



    public String folderName = "";
    SharedPreferences prefs;
    PermissionRequester permissionRequester;
    /**
     * Request code passed to PermissionRequester together with the write-storage permission.
     */
    public final int permissionRequestCode = 123;
    /**
     * Request code that onActivityResult treats as a newly picked download directory.
     */
    public final int directoryRequestCode = 8729;
    ViewPager pager;

    /**
     * Shared with the tab pages through their argument bundles. refreshFiles clears and refills
     * these same list objects rather than replacing them.
     */
    ArrayList<DownloadItem> imageFiles =new ArrayList<>();
    ArrayList<DownloadItem> videoFiles =new ArrayList<>();

    public MyVideosFragment() {
        // Required empty public constructor
    }
    private void setupViews(View vw)
    {
        TabLayout tabLayout = vw.findViewById(R.id.tabs);
        pager = vw.findViewById(R.id.pager);

        FilesPagerAdapter adapter = new FilesPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
        folderName = getResources().getString(R.string.foldername);
        // prefs must be set here, before any load, because getDownloadDirectory reads it.
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);


        pager.setCurrentItem(0);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }
            public void onTabReselected(TabLayout.Tab tab) {}
            public void onTabUnselected(TabLayout.Tab tab) {}
        });
        // Files are loaded only through this Runnable, which PermissionRequester receives;
        // setupViews never calls refreshFiles itself.
        Runnable runLoadFiles = new Runnable() {
            @Override
            public void run() {refreshFiles();}
        };
        permissionRequester =
                new PermissionRequester(new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        runLoadFiles,
                        permissionRequestCode);
        // When the fragment has no activity, no request is made and nothing is loaded here.
        if (getActivity() != null)
            permissionRequester.requestPermissions(getActivity());
    }
    private void loadFiles()
    {
        File downloadDirectory = new File(getDownloadDirectory());
        File[] files = downloadDirectory.listFiles();
        // listFiles returns null when the path is not a readable directory, and then both lists
        // stay empty.
        if (files != null) {
            for (File file : files) {
                // Only non-directory video and image files end up in a list. Audio and PDF files
                // pass this test but match neither branch below, so they are dropped.
                if (!file.isDirectory() && CommonUtils.isVideoFile(file.getAbsolutePath()) || CommonUtils.isAudioFile(file.getAbsolutePath()) || CommonUtils.isImageFile(file.getAbsolutePath()) || CommonUtils.isPdfFile(file.getAbsolutePath()))
                {
                    // lastModified is in milliseconds, and dividing by 1000 gives whole seconds;
                    // for example, 12345678 becomes 12345.
                    DownloadItem item = new DownloadItem(file.getAbsolutePath(), file.getName(),file.lastModified() / 1000);
                    if (!file.isDirectory()) {
                        if (CommonUtils.isVideoFile(item.getPath()))
                            videoFiles.add(item);
                        else if (CommonUtils.isImageFile(item.getPath()))
                            imageFiles.add(item);
                    }
                }

            }

            // Comparing the second item's getId() with the first's reverses the natural order, so
            // the largest id comes first; ids 3, 9, 5 sort to 9, 5, 3.
            Collections.sort(imageFiles,new Comparator<DownloadItem>() {
                @Override
                public int compare(DownloadItem userData1, DownloadItem userData2) {
                    return userData2.getId().compareTo(userData1.getId());
                }

            });
            Collections.sort(videoFiles,new Comparator<DownloadItem>() {
                @Override
                public int compare(DownloadItem userData1, DownloadItem userData2) {
                    return userData2.getId().compareTo(userData1.getId());
                }

            });

        }
    }
    private void refreshFiles()
    {  imageFiles.clear();
        videoFiles.clear();
        loadFiles();
        // the tabs hold these lists: rebuild their views over the reloaded files
        pager.getAdapter().notifyDataSetChanged();
    }
    private String getDownloadDirectory()
    {
        String result = "";
        // A stored value other than the "DEFAULT" fallback is used as it stands. Otherwise the
        // default folder is built and saved, so later calls take this first branch.
        if(!prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT" ).equals("DEFAULT")) {
            result = prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
            File directory = new File(result);
            if (!directory.exists())
                directory.mkdir();
        }else {
            result = Environment.getExternalStorageDirectory()
                    + File.separator + getResources().getString(R.string.foldername);
            File directory = new File(result);
            if (!directory.exists())
                directory.mkdir();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getResources().getString(R.string.pref_dir), result);
            editor.apply();
        }
        return result;
    }
    public class FilesPagerAdapter extends FragmentPagerAdapter {
        public FilesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE tells the ViewPager that no page keeps its place. The
            // notifyDataSetChanged in refreshFiles then redoes every page instead of keeping the
            // old ones.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return "Images";
                default:
                    return "Videos";
            }
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Fragment f;
            switch (position){
                case 0:
                    // Position 0 is images and every other index is videos, which matches
                    // getPageTitle.
                    f = createImagesFragment();
                    break;
                default:
                    f = createVideosFragment();
           }
            return f;
        }

    }

    private Fragment createImagesFragment()
    {
        Fragment f = new ImagesFragment();
        Bundle bundle = new Bundle();
        // The bundle carries the shared imageFiles list under the key "images". VideosFragment
        // reads its own list under "videos" in the same way.
        bundle.putParcelableArrayList("images", imageFiles);
        f.setArguments(bundle);
        return f;
    }
    private Fragment createVideosFragment()
    {
        Fragment f = new VideosFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("videos", videoFiles);
        f.setArguments(bundle);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vw = inflater.inflate(R.layout.fragment_files, container, false);
        setupViews(vw);
        CommonUtils.hideKeyboard(getActivity());
        return vw;
    }
    @Override
    public void onFileRenamed() {
        // Called through the rename dialog's listener; it reloads both lists so the renamed file
        // appears under its new name.
        refreshFiles();
    }
    /**
     * Path of the file waiting to be moved. onActivityResult treats an empty value as no move and
     * reports failure.
     */
    public static String pendingMovePath ="";
    /**
     * Request code that onActivityResult treats as a returning move request.
     */
    public static int moveRequestCode = 234;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == moveRequestCode) {
            boolean err = false;
            // A move needs both a pending path and returned data. If either is missing, or
            // copyFile throws an IOException, the single failure toast below is shown.
            if (!pendingMovePath.isEmpty() && data != null) {
                File current = new File(pendingMovePath);
                File newPath = new File(data.getStringExtra(e_2.f));
                try {
                    CommonUtils.copyFile(current,newPath,true);
                    // The lists are reloaded before the success toast, and then both the old and
                    // new paths are passed to scanMedia.
                    refreshFiles();
                    Toast.makeText(getContext(),"Moved Successful.",Toast.LENGTH_SHORT).show();
                    CommonUtils.scanMedia(current,getContext());
                    CommonUtils.scanMedia(newPath,getContext());
                }catch (IOException e){
                    err = true;
                }

            }else
                err = true;


            if (err)
                Toast.makeText(getContext(),"Sorry we can't move file. try Other file!",Toast.LENGTH_LONG).show();
        } else  if (requestCode == directoryRequestCode && data != null)
        {
            SharedPreferences sharedPrefs =
                    getContext().getSharedPreferences(
                            getResources().getString(R.string.pref_appname),
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // The returned path is stored as the download directory, so the reload below and every
            // later getDownloadDirectory call use it.
            editor.putString(getResources().getString(R.string.pref_dir), data.getStringExtra(e_2.f));
            editor.apply();

            refreshFiles();

        }
    }
}
