/*
 * Opens the mobile Facebook site in a WebView with JavaScript and DOM storage on, and watches
 * every resource the page loads. A resource whose path ends in ".mp4" opens a DownloadDialog with
 * that one address in "videosList", and while a dialog under the "download_dialog" tag exists,
 * further matches are ignored.
 */
package com.daldelin.freedownloader.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.daldelin.freedownloader.DownloadDialog;
import com.daldelin.freedownloader.R;

import java.util.ArrayList;

public class BrowseFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse, container, false);
        WebView webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every navigation itself instead of handing
                // links to another app.
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Only the path is tested, so "clip.mp4?x=1" still matches, while "clip.MP4" does
                // not.
                String path = Uri.parse(url).getPath();
                // isAdded stops callbacks that arrive after the fragment is detached, when
                // getChildFragmentManager would throw; the tag lookup keeps one dialog at a time.
                if (path != null && path.endsWith(".mp4") && isAdded()
                        && getChildFragmentManager().findFragmentByTag("download_dialog") == null) {
                    ArrayList<String> videosList = new ArrayList<>();
                    videosList.add(url);
                    Bundle args = new Bundle();
                    args.putStringArrayList("videosList", videosList);
                    DownloadDialog dialog = new DownloadDialog();
                    dialog.setArguments(args);
                    dialog.show(getChildFragmentManager(), "download_dialog");
                }
            }
        });
        webView.loadUrl("https://m.facebook.com");
        return view;
    }
}
