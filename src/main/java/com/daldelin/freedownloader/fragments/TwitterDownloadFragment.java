/*
 * Turns a pasted, typed or shared post URL into a preview of its media, with buttons to play or
 * download the first video or image. submitUrl resets the shared URL lists and starts
 * LocalSearchTask. If that finds no video, TweetFetchTask scrapes the page's meta tags and may
 * chain into ConfigFetchTask, ContentFetchTask, PageFetchTask and SourceListFetchTask. Each task
 * writes its response into pageHtml and updates shared fields such as currentUrl, vmapUrl,
 * videoPageUrl, baseUrl and the URL lists. Every chain ends in showResults while isActive is set,
 * or sets pendingShow so onResume can replay it. Play and download each wrap their action in a
 * PermissionRequester for the storage permission.
 */
package com.daldelin.freedownloader.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.activities.VideoPlayerActivity;
import com.daldelin.freedownloader.net.CommonUtils;
import com.daldelin.freedownloader.net.FileNameUtils;
import com.daldelin.freedownloader.net.TweetResult;
import com.daldelin.freedownloader.net.TwitterMediaFetcher;
import com.daldelin.freedownloader.net.UrlBuilder;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterDownloadFragment extends Fragment {
    /**
     * Passed to every PermissionRequester built in this fragment, so all permission prompts here
     * share one request code.
     */
    final int requestCode = 123;
    EditText urlEditText;
    Button pasteButton, showButton;
    ImageView contentImage, videoIcon, cancelImage, downloadImage;
    View videoLabel;
    ProgressDialog progressDialog;
    LinearLayout contentContainer;
    String videoPageUrl, baseUrl;
    /**
     * Holds the body of the most recent fetch. Each onPostExecute overwrites it before parsing, so
     * a parse only ever reads the latest response in the chain.
     */
    private String pageHtml = "";
    private String description = "";
    private String thumbnailUrl = "";
    private String inputUrl = "";
    /**
     * Target of the next fetch in the chain. ConfigFetchTask also checks it for "vine.co" to
     * choose its parser, so it must still hold the URL that task was started with when that task
     * finishes.
     */
    private String currentUrl = "";
    /**
     * Set in onCreate and cleared in onDestroy. Every chain end checks it to choose between
     * calling showResults now and deferring through pendingShow.
     */
    boolean isActive = false;
    /**
     * Set when a chain finishes while isActive is false. onResume clears it and calls showResults
     * once, so a finished result is not lost.
     */
    boolean pendingShow = false;
    /**
     * Static, so all instances of the fragment share one counter. Each completion path adds one
     * only when the value differs from 5.
     */
    static int retryCount = 5;
    /**
     * Set by ConfigFetchTask when the player config has a vmap_url. ContentFetchTask falls back to
     * fetching it when no mp4 link turns up.
     */
    String vmapUrl = "";
    /**
     * The URL lists are cleared in submitUrl, filled or replaced by the tasks, and rebuilt as new
     * filtered lists in showResults. Element 0 of videoUrls or imageUrls is what play and download
     * act on.
     */
    ArrayList<String> videoUrls = new ArrayList<>();
    ArrayList<String> imageUrls = new ArrayList<>();
    ArrayList<String> extraUrls = new ArrayList<>();
    /**
     * Filled from a background thread by LocalSearchTask.
     */
    ArrayList<TweetResult> results = new ArrayList<>();
    com.daldelin.freedownloader.net.PermissionRequester permissionRequest ;
    /**
     * Scratch value shared by PageFetchTask and parseVineJson for the single URL each one pulls
     * out of pageHtml.
     */
    String videoUrl = "";
    /**
     * Shared by the paste and show buttons, so a tap on either one blocks both for two seconds.
     */
    private long lastClickTime = 0;
    /**
     * Loaded in onCreateView and handed to CommonUtils.startDownload.
     */
    SharedPreferences prefs;

    /**
     * INVISIBLE rather than GONE, so the preview area keeps its space in the layout while hidden.
     */
    private void hideContent() {
        if (contentContainer != null) {
            contentContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both the icon and its label are removed from layout. Each one is null-checked on its own, so
     * this is safe to call before the views are bound.
     */
    private void hideVideoIcon() {
        if (videoIcon != null)
        videoIcon.setVisibility(View.GONE);
        if (videoLabel != null) videoLabel.setVisibility(View.GONE);
    }

    /**
     * Looks up every view, hides the preview and builds a progress dialog that cannot be
     * cancelled. It then wires all listeners. It must run before any submitUrl call, because
     * submitUrl and the tasks rely on progressDialog and the bound views.
     */
    private void bindViews(View view) {
        this.urlEditText = view.findViewById(R.id.webeditor);
        this.pasteButton = view.findViewById(R.id.btnPaste);
        this.showButton = view.findViewById(R.id.btnShow);
        this.contentImage = view.findViewById(R.id.imageViewContentImage);
        this.videoIcon = view.findViewById(R.id.imageViewVideoIcon);
        this.videoLabel = view.findViewById(R.id.videoLabel);
        this.cancelImage = view.findViewById(R.id.imgCancel);
        this.downloadImage = view.findViewById(R.id.imgDownload);
        this.contentContainer = view.findViewById(R.id.container_content_image);
        // Starts with the preview and play icon hidden, so nothing shows until showResults decides
        // there is media.
        hideContent();
        hideVideoIcon();
        // The one dialog that every submit entry point shows. It is dismissed in showResults, or
        // in submitUrl when the URL check fails.
        this.progressDialog = new ProgressDialog(getContext());
        this.progressDialog.setCancelable(false);
        ((ImageView) view.findViewById(R.id.back_arrow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        // The icon is only made visible by showResults when videoUrls is non-empty, so element 0
        // exists when the player is launched from here.
        this.videoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // The first video URL goes to the player under the extra key "vid".
                        Intent intent = new Intent(getContext(),VideoPlayerActivity.class);
                        intent.putExtra("vid",videoUrls.get(0));
                        startActivity(intent);
                    }
                };

               // The launch is wrapped in a runnable so PermissionRequester decides when to run it
               // after asking for storage access.
               permissionRequest = new com.daldelin.freedownloader.net.PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},task,requestCode);

                // Skipped when detached, because requestPermissions needs an activity.
                if (getActivity()!=null)permissionRequest.requestPermissions(getActivity());
            }
        });

        // Closing the preview only hides views. The URL lists stay as they are until the next
        // submitUrl.
        this.cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideVideoIcon();
                hideContent();
            }
        });
        // Video wins over image. For example, with videoUrls [clip.mp4] and imageUrls [thumb.jpg]
        // this downloads clip.mp4. With videoUrls empty and imageUrls [thumb.jpg] it downloads
        // thumb.jpg.
        this.downloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable task1 = new Runnable() {
                    @Override
                    public void run() {
                        // contentContainer and prefs are passed through to
                        // CommonUtils.startDownload together with the chosen URL.
                        CommonUtils.startDownload(getContext(), videoUrls.get(0), contentContainer, prefs);

                    }
                };
                Runnable task2 = new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.startDownload(getContext(), imageUrls.get(0), contentContainer, prefs);

                    }
                };

                // The choice is made when the button is tapped, not when the runnable runs, so it
                // reflects the lists as they stand right now.
                if (videoUrls.size() > 0){
                    permissionRequest = new com.daldelin.freedownloader.net.PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},task1, requestCode);
                } else if (imageUrls.size() > 0) {
                    permissionRequest = new com.daldelin.freedownloader.net.PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},task2, requestCode);
                }

                if (getActivity()!=null)permissionRequest.requestPermissions(getActivity());

            }
        });
        // Runs on any editor action while the field has text. The URL is cleaned with
        // FileNameUtils.cleanUrl before submitting.
        this.urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int mKeyCode, KeyEvent keyEvent) {
                if (!textView.getText().toString().isEmpty()) {
                    inputUrl = FileNameUtils.cleanUrl(textView.getText().toString());
                    progressDialog.setMessage(getResources().getString(R.string.loading__));
                    progressDialog.show();
                    submitUrl();
                }
                // Returning false leaves the event unconsumed, so the system's default handling
                // for the action still runs.
                return false;
            }
        });
        this.pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce window of 2000 ms. A tap at 10,000 ms and another at 11,500 ms differ
                // by 1,500, so the second tap returns here and leaves lastClickTime unchanged.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // The clipboard text is cleaned first and then read back from the field. This
                // keeps inputUrl equal to what the user sees.
                urlEditText.setText(FileNameUtils.cleanUrl(CommonUtils.readClipboard(getActivity())));
                inputUrl = urlEditText.getText().toString();
                progressDialog.setMessage(getResources().getString(R.string.loading__));
                progressDialog.show();
                submitUrl();
            }
        });
        this.showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // Same debounce and submit path as paste, but it reads the text already typed in
                // the field.
                inputUrl = FileNameUtils.cleanUrl(urlEditText.getText().toString());
                progressDialog.setMessage(getResources().getString(R.string.loading__));
                progressDialog.show();
                submitUrl();
            }
        });
    }

    /**
     * The shared-URL block only runs when the views already exist on this instance. onResume also
     * handles the same "sharedurl" argument and then clears it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // urlEditText is assigned in bindViews from onCreateView, so this guard needs views bound
        // on this instance before onCreate runs.
        if (getArguments() != null && this.urlEditText != null) {
            try {
                this.urlEditText.setText(FileNameUtils.cleanUrl(getArguments().getString("sharedurl")));
                this.inputUrl = this.urlEditText.getText().toString();
                this.progressDialog.setMessage("Loading...");
                this.progressDialog.show();
                submitUrl();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Marks the fragment as able to show results directly instead of deferring them through
        // pendingShow.
        this.isActive = true;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_twitter_download, viewGroup, false);
        // Mode 0 is Context.MODE_PRIVATE. This needs an attached activity, because getActivity()
        // is dereferenced directly.
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), 0);
        // Binding happens before the view is returned, so the listeners are live as soon as the
        // layout is attached.
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Later chain ends see false here and set pendingShow instead of touching the UI.
        this.isActive = false;
    }

    /**
     * Normalises the three URL lists, closes the progress dialog, then shows the first image as a
     * preview with an optional play icon, or shows an alert when there is nothing usable. It can
     * run several times for one lookup if tasks overlap, and each run works on the lists as they
     * stand.
     */
    void showResults() {
        // The thumbnail goes at the end, so scraped images keep their order and come first. For
        // example, imageUrls [] with a thumbnail URL becomes [that thumbnail].
        if (!this.imageUrls.contains(this.thumbnailUrl)) {
            this.imageUrls.add(this.thumbnailUrl);
        }
        // removeAll with Arrays.asList(null, "") drops every null and every empty string,
        // including duplicates, so the empty thumbnail from a reset lookup never survives.
        this.imageUrls.removeAll(Arrays.asList(null, ""));
        this.videoUrls.removeAll(Arrays.asList(null, ""));
        this.extraUrls.removeAll(Arrays.asList(null, ""));
        ArrayList filteredImages = new ArrayList();
        if (this.imageUrls.size() > 0) {
            for (int i = 0; i < this.imageUrls.size(); i++) {
                if (this.imageUrls.get(i).toLowerCase().startsWith("http")) {
                    filteredImages.add(CommonUtils.unescapeXml(this.imageUrls.get(i)));
                }
            }
        }
        // The field is replaced by a new list rather than changed in place. Raw ArrayList types
        // are used, so the element type is not checked here.
        this.imageUrls = filteredImages;
        ArrayList filteredVideos = new ArrayList();
        for (int i = 0; i < this.videoUrls.size(); i++) {
            if (this.videoUrls.get(i).toLowerCase().startsWith("http")) {
                filteredVideos.add(this.videoUrls.get(i));
            }
        }
        this.videoUrls = filteredVideos;
        ArrayList filteredExtras = new ArrayList();
        for (int i = 0; i < this.extraUrls.size(); i++) {
            if (this.extraUrls.get(i).toLowerCase().startsWith("http")) {
                filteredExtras.add(this.extraUrls.get(i));
            }
        }
        this.extraUrls = filteredExtras;
        // Dismissed before any branch, so the dialog closes both when there is a preview and when
        // there is an alert.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        androidx.appcompat.app.AlertDialog.Builder builder;
        if (this.imageUrls.size() > 0) {
            // When the first image is a profile picture, the page gave only an avatar and no post
            // media, so this falls through to the "no results" alert.
            if (!this.imageUrls.get(0).contains("profile_images")) {
                showContent();

                // The play icon only shows with at least one video. That is why the icon's click
                // handler can take element 0 without a size check.
                if (videoUrls.size() > 0){
                    showVideoIcon();
                } else {
                    hideVideoIcon();
                }

                // Picasso loads the image asynchronously into contentImage. The early return skips
                // the alert below.
                Picasso.get().load(this.imageUrls.get(0)).into(this.contentImage);
                return;
            }
            // Both branches build the same alert, one for a profile-image-only result and one for
            // an empty image list. The builder requires a non-null context and throws if the
            // fragment is detached.
            builder = new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getContext()));
        } else {
            builder = new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getContext()));
        }
        builder.setTitle("There is No results")
                .setMessage("There might be many reasons for that\n1) Url copied from a profile that is not public\n2) Post might have been retweet not the original post\n")
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Resets all per-lookup state, hides the keyboard, checks that inputUrl contains a URL,
     * normalises the host and starts LocalSearchTask. Callers set inputUrl and show progressDialog
     * first. It touches views, so it has to run on the UI thread.
     */
    public void submitUrl() {
        // Cleared so leftovers from an earlier lookup cannot mix into this one. vmapUrl,
        // videoPageUrl and currentUrl are not reset here.
        this.thumbnailUrl = "";
        this.description = "";
        this.imageUrls.clear();
        this.videoUrls.clear();
        this.extraUrls.clear();
        hideContent();
        // Needs an attached activity, because getActivity() is dereferenced without a check.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            Objects.requireNonNull((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        if (CommonUtils.findFirstGroup(this.inputUrl, "(http(s)?:\\/\\/[^\\s\"']+)").isEmpty()) {
            Toast.makeText(getContext(), "Please Check your URL if Correct ?.", Toast.LENGTH_LONG).show();
            // No task will run to close the dialog on this path, so it is dismissed here. Both
            // returns end the method the same way.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                return;
            }
            return;
        }
        try {
            if (this.inputUrl.contains("mobile.twitter.com") || this.inputUrl.contains("m.twitter.com")) {
                this.inputUrl = this.inputUrl.replace("mobile.twitter.com", "twitter.com").replace("m.twitter.com", "twitter.com");
            }
            // Cuts inputUrl down to just the first URL match, dropping any surrounding text that
            // came with a paste or share.
            this.inputUrl = CommonUtils.findFirstGroup(this.inputUrl, "(http(s)?:\\/\\/[^\\s\"']+)");

            // Starts the lookup. Everything after this happens in task callbacks, which end in
            // showResults or pendingShow.
            new LocalSearchTask().execute();

        } catch (Exception e) {
            // Any failure while normalising or starting the task is swallowed. The progress dialog
            // stays up in that case, because nothing dismisses it.
            e.getStackTrace();
        }
    }

    /**
     * Fetches the player page found in og:video:url, or a constructed embed URL. Its parameters
     * are URL, method and POST body. On completion it reads the page's data-config JSON and
     * decides the next step.
     */
    private class ConfigFetchTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Lifts StrictMode thread checks for this worker thread, where the blocking network
            // calls below run.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StringBuilder sb = new StringBuilder("");
            try {
                String url = strings[0];
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                String requestMethod = strings[1];
                httpURLConnection.setRequestMethod(requestMethod.toUpperCase());
                // Sends a fixed desktop browser User-Agent, so the server returns its desktop
                // markup with the data-config attribute and meta tags the parsers look for.
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setInstanceFollowRedirects(true);
                // setFollowRedirects is static and changes the default for every HttpURLConnection
                // in the process, not only this one.
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = httpURLConnection.getResponseCode();
                // Follows one redirect hop by hand on 301, 302 or 303. HttpURLConnection does not
                // follow redirects that switch protocol, for example http to https. The new
                // connection gets 5,500 ms connect and read timeouts, which the first connection
                // does not set. A second redirect is not followed here.
                if (responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                    String location = httpURLConnection.getHeaderField("Location");
                    httpURLConnection.disconnect();
                    HttpURLConnection redirectedConnection = (HttpURLConnection) new URL(location).openConnection();
                    String redirectMethod = strings[1];
                    redirectedConnection.setRequestMethod(redirectMethod.toUpperCase());
                    redirectedConnection.setReadTimeout(5500);
                    redirectedConnection.setConnectTimeout(5500);
                    redirectedConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    redirectedConnection.setUseCaches(false);
                    redirectedConnection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                    httpURLConnection = redirectedConnection;
                }
                String bodyMethod = strings[1];
                // POST writes strings[2] with writeBytes, which sends only the low byte of each
                // char, and joins response lines with no separator. GET keeps a "\n" after every
                // line. Any exception in either branch returns "", and the finally block
                // disconnects either way.
                if (bodyMethod.toLowerCase().equals("post")) {
                    try {
                        String postBody = strings[2];
                        httpURLConnection.setDoOutput(true);
                        DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                        dataOutputStream.writeBytes(postBody);
                        dataOutputStream.flush();
                        dataOutputStream.close();
                        BufferedReader postReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        while (true) {
                            String line = postReader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                        }
                        postReader.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        httpURLConnection.disconnect();
                    }
                } else {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                            sb.append("\n");
                        }
                        reader.close();
                    } catch (Exception e2) {
                        return "";
                    } finally {
                        httpURLConnection.disconnect();
                    }
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            pageHtml = str;
            // Lazily captures the data-config attribute value up to the first closing quote. Empty
            // input gives an empty config, which falls through to the last branch.
            String playerConfig = CommonUtils.findFirstGroup(pageHtml, "data-config=\"(.+?)\"");

            // Decided by the URL this task was started with. Vine embed pages go to parseVineJson
            // instead of the data-config path.
            if (currentUrl.contains("vine.co")) {
                parseVineJson();
            } else {
               // A video_url containing ".mp4" is taken as the final video and the chain ends. Any
               // other video_url is saved as videoPageUrl for ContentFetchTask's last fallback,
               // and the page URL that UrlBuilder.buildUrl derives from inputUrl is fetched next.
               if (!CommonUtils.getJsonString(playerConfig, "video_url").isEmpty()) {
                    if (CommonUtils.getJsonString(playerConfig, "video_url").contains(".mp4")) {
                        videoUrls.add(CommonUtils.getJsonString(playerConfig, "video_url"));
                        if (isActive){
                            if (retryCount != 5) retryCount++;
                            showResults();
                        } else {
                            pendingShow =  true;
                        }
                    } else {
                        videoPageUrl = CommonUtils.getJsonString(playerConfig, "video_url");
                        currentUrl = UrlBuilder.buildUrl(inputUrl);
                        new ContentFetchTask().execute(currentUrl, "get", "");
                    }
                } else if (!CommonUtils.getJsonString(playerConfig, "vmap_url").isEmpty()) {
                    try {
                        currentUrl = CommonUtils.getJsonString(playerConfig, "vmap_url");
                        if (!currentUrl.isEmpty()) {
                            vmapUrl = currentUrl;
                            currentUrl = UrlBuilder.buildUrl(inputUrl);
                            new ContentFetchTask().execute(currentUrl, "get", "");
                        } else if (isActive){
                            if (retryCount!=5)retryCount++;
                            showResults();
                        } else {
                            pendingShow =  true;
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    // When the config has neither key, the derived page is still fetched, so
                    // ContentFetchTask gets a chance to find mp4 links directly.
                    currentUrl = UrlBuilder.buildUrl(inputUrl);
                    new ContentFetchTask().execute(currentUrl, "get", "");
                }
            }
        }
    }

    /**
     * Fetches the page that UrlBuilder.buildUrl derives from inputUrl and scans it for mp4 links.
     * Its fallbacks are the stored vmapUrl, then videoPageUrl.
     */
    private class ContentFetchTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StringBuilder sb = new StringBuilder("");
            // URLs containing "savedeo.com" are loaded with Jsoup and a 10-second timeout. What
            // comes back is Jsoup's serialised document, not the raw bytes. An IOException there
            // returns "".
            if (strings[0].contains("savedeo.com")) {
                try {
                    sb.append(org.jsoup.Jsoup.connect(strings[0]).timeout(10000).get().html());
                } catch (IOException e) {
                    return "";
                }
            } else {
                try {
                    String url = strings[0];
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                    String requestMethod = strings[1];
                    httpURLConnection.setRequestMethod(requestMethod.toUpperCase());
                    httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                    int responseCode = httpURLConnection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                        String location = httpURLConnection.getHeaderField("Location");
                        httpURLConnection.disconnect();
                        HttpURLConnection redirectedConnection = (HttpURLConnection) new URL(location).openConnection();
                        String redirectMethod = strings[1];
                        redirectedConnection.setRequestMethod(redirectMethod.toUpperCase());
                        redirectedConnection.setReadTimeout(5500);
                        redirectedConnection.setConnectTimeout(5500);
                        redirectedConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                        redirectedConnection.setUseCaches(false);
                        redirectedConnection.setInstanceFollowRedirects(true);
                        HttpURLConnection.setFollowRedirects(true);
                        httpURLConnection = redirectedConnection;
                    }
                    String bodyMethod = strings[1];
                    if (bodyMethod.toLowerCase().equals("post")) {
                        try {
                            String postBody = strings[2];
                            httpURLConnection.setDoOutput(true);
                            DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                            dataOutputStream.writeBytes(postBody);
                            dataOutputStream.flush();
                            dataOutputStream.close();
                            BufferedReader postReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                            while (true) {
                                String line = postReader.readLine();
                                if (line == null) {
                                    break;
                                }
                                sb.append(line);
                            }
                            postReader.close();
                        } catch (Exception e2) {
                            return "";
                        } finally {
                            httpURLConnection.disconnect();
                        }
                    } else {
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                            while (true) {
                                String line = reader.readLine();
                                if (line == null) {
                                    break;
                                }
                                sb.append(line);
                                sb.append("\n");
                            }
                            reader.close();
                        } catch (Exception e3) {
                            return "";
                        } finally {
                            httpURLConnection.disconnect();
                        }
                    }
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            pageHtml = str;
            // Replaces videoUrls with every quoted value that starts with "http", runs lazily to
            // ".mp4" and may carry a "?query". A quoted "http…/clip.mp4?tag=1" gives that whole
            // value without quotes. Any earlier entries are discarded.
            videoUrls = CommonUtils.findAllGroups(pageHtml, "\"(http.+?\\.mp4(\\?[^\"]+)?)\"");
            if (videoUrls.size() > 0) {
                if (
                        isActive) {
                    if (retryCount !=5)retryCount++;
                    showResults();
                } else {
                    pendingShow = true;
                }
            } else if (!vmapUrl.isEmpty()) {
                new PageFetchTask().execute(vmapUrl, "get", "");
            } else {
                // The last fallback builds baseUrl from videoPageUrl's protocol and host, for use
                // by SourceListFetchTask on relative entries, and then fetches videoPageUrl
                // itself. If videoPageUrl cannot be parsed, the chain ends with whatever has been
                // collected.
                try {
                    baseUrl = FileNameUtils.buildBaseUrl(new URL(videoPageUrl).getProtocol(), new URL(videoPageUrl).getHost());
                    new SourceListFetchTask().execute(videoPageUrl, "get", "");
                } catch (MalformedURLException e) {
                        if (
                                isActive) {
                                if (retryCount !=5)retryCount++;
                            showResults();
                        } else {
                            pendingShow = true;
                        }
                }
            }
        }
    }

    /**
     * Fetches the vmap document and pulls the first https URL out of it as the next source to
     * list.
     */
    private class PageFetchTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StringBuilder sb = new StringBuilder("");
            try {
                String url = strings[0];
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                String requestMethod = strings[1];
                httpURLConnection.setRequestMethod(requestMethod.toUpperCase());
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                    String location = httpURLConnection.getHeaderField("Location");
                    httpURLConnection.disconnect();
                    HttpURLConnection redirectedConnection = (HttpURLConnection) new URL(location).openConnection();
                    String redirectMethod = strings[1];
                    redirectedConnection.setRequestMethod(redirectMethod.toUpperCase());
                    redirectedConnection.setReadTimeout(5500);
                    redirectedConnection.setConnectTimeout(5500);
                    redirectedConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    redirectedConnection.setUseCaches(false);
                    redirectedConnection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                    httpURLConnection = redirectedConnection;
                }
                String bodyMethod = strings[1];
                if (bodyMethod.toLowerCase().equals("post")) {
                    try {
                        String postBody = strings[2];
                        httpURLConnection.setDoOutput(true);
                        DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                        dataOutputStream.writeBytes(postBody);
                        dataOutputStream.flush();
                        dataOutputStream.close();
                        BufferedReader postReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        while (true) {
                            String line = postReader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                        }
                        postReader.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        httpURLConnection.disconnect();
                    }
                } else {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                            sb.append("\n");
                        }
                        reader.close();
                    } catch (Exception e2) {
                        return "";
                    } finally {
                        httpURLConnection.disconnect();
                    }
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            pageHtml = str;
            // "." does not cross line breaks, so the lazy group runs from the first "https" to the
            // end of that line, and the line break is part of the capture. This relies on the GET
            // branch adding "\n" after each line.
            videoUrl = CommonUtils.findFirstGroup(pageHtml, "(https.+?\\n)");
            if (!videoUrl.isEmpty()) {
                // The captured URL is fetched next. With nothing found, the chain ends here.
                new SourceListFetchTask().execute(videoUrl, "get", "");
            } else if (
                    isActive) {
                    if (retryCount!=5)retryCount++;
                showResults();
            } else {
                pendingShow = true;
            }
        }

        /**
         * Adds nothing beyond the base class.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Fetches a source listing and turns each entry into an absolute URL in extraUrls, then ends
     * the chain.
     */
    private class SourceListFetchTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StringBuilder sb = new StringBuilder("");
            try {
                String url = strings[0];
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                String requestMethod = strings[1];
                httpURLConnection.setRequestMethod(requestMethod.toUpperCase());
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                    String location = httpURLConnection.getHeaderField("Location");
                    httpURLConnection.disconnect();
                    HttpURLConnection redirectedConnection = (HttpURLConnection) new URL(location).openConnection();
                    String redirectMethod = strings[1];
                    redirectedConnection.setRequestMethod(redirectMethod.toUpperCase());
                    redirectedConnection.setReadTimeout(5500);
                    redirectedConnection.setConnectTimeout(5500);
                    redirectedConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    redirectedConnection.setUseCaches(false);
                    redirectedConnection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                    httpURLConnection = redirectedConnection;
                }
                String bodyMethod = strings[1];
                if (bodyMethod.toLowerCase().equals("post")) {
                    try {
                        String postBody = strings[2];
                        httpURLConnection.setDoOutput(true);
                        DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                        dataOutputStream.writeBytes(postBody);
                        dataOutputStream.flush();
                        dataOutputStream.close();
                        BufferedReader postReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        while (true) {
                            String line = postReader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                        }
                        postReader.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        httpURLConnection.disconnect();
                    }
                } else {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                            sb.append("\n");
                        }
                        reader.close();
                    } catch (Exception e2) {
                        return "";
                    } finally {
                        httpURLConnection.disconnect();
                    }
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            pageHtml = str;
            // Entries starting with "http" are kept as they are. Other entries get baseUrl
            // prefixed, so "/seg/a.ts" becomes baseUrl + "/seg/a.ts". baseUrl is only set on the
            // ContentFetchTask path.
            for (String line : FileNameUtils.extractUrls(pageHtml)) {
                if (line.startsWith("http")) {
                    extraUrls.add(line);
                } else {
                    extraUrls.add(baseUrl + line);
                }
            }
            // This task always ends the chain, whatever the listing contained.
            if (
                    isActive) {
                    if (retryCount!=5)retryCount++;
                showResults();
            } else {
                pendingShow = true;
            }
        }

        /**
         * Adds nothing beyond the base class.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Reads a Vine embed page. It wraps the captured thumbnailUrl and videoUrl text in a small
     * JSON object and reads it back, so JSON escapes in the page, such as "\/", decode to plain
     * characters. If the captured text breaks the JSON, the exception is printed and results are
     * still shown with what was collected.
     */
    public void parseVineJson() {
        try {
            JSONObject jsonObject = new JSONObject(("{\"thumbnailUrl\":\"" + CommonUtils.findFirstGroup(pageHtml, "\"thumbnailUrl\":\"([^\"]+)\"") + "\",\"videoUrl\":\"" + CommonUtils.findFirstGroup(pageHtml, "\"videoUrl\":\"([^\"]+)\"") + "\"}"));
            videoUrl = jsonObject.getString("videoUrl");
            if (!videoUrl.isEmpty()) {
                videoUrls.add(videoUrl);
                // Cleared once added, so videoUrl does not carry over to a later PageFetchTask or
                // parse.
                videoUrl = "";
            }
            thumbnailUrl = jsonObject.getString("thumbnailUrl");
            // The description is taken straight from the page, without the JSON round trip, so any
            // escapes in it stay as written.
            description = CommonUtils.findFirstGroup(pageHtml, "\"description\":\"([^\"]+)\"");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The Vine path always ends the chain here, whether or not parsing succeeded.
        if (
                isActive) {
                if (retryCount!=5)retryCount++;
            showResults();
        } else {
            pendingShow = true;
        }
    }

    /**
     * Adds nothing beyond the base class.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles a shared URL once and replays any result that finished while the fragment was
     * inactive.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (getArguments() != null) {
                this.urlEditText.setText(FileNameUtils.cleanUrl(getArguments().getString("sharedurl")));
                // Arguments are cleared right after reading, so later resumes do not submit the
                // same shared URL again.
                setArguments(null);
                this.inputUrl = this.urlEditText.getText().toString();
                this.progressDialog.setMessage("Loading...");
                this.progressDialog.show();
                submitUrl();
            }
        } catch (Exception e) {
            // Any failure in reading the argument or submitting is printed. The pending-result
            // replay below still runs.
            e.printStackTrace();
        }
        // Shows a deferred result only once, because pendingShow is cleared before showResults
        // runs.
        if (this.isActive) {
            if (pendingShow){
                pendingShow =  false;
                showResults();
            }
        }
    }

    /**
     * Fetches the post page itself and chooses the next step from its Open Graph meta tags. It
     * uses the same request handling as the other tasks, except that the GET loop closes the
     * reader inside the loop.
     */
    private class TweetFetchTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StringBuilder sb = new StringBuilder("");
            try {
                String url = strings[0];
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                String requestMethod = strings[1];
                httpURLConnection.setRequestMethod(requestMethod.toUpperCase());
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                    String location = httpURLConnection.getHeaderField("Location");
                    httpURLConnection.disconnect();
                    HttpURLConnection redirectedConnection = (HttpURLConnection) new URL(location).openConnection();
                    String redirectMethod = strings[1];
                    redirectedConnection.setRequestMethod(redirectMethod.toUpperCase());
                    redirectedConnection.setReadTimeout(5500);
                    redirectedConnection.setConnectTimeout(5500);
                    redirectedConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    redirectedConnection.setUseCaches(false);
                    redirectedConnection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                    httpURLConnection = redirectedConnection;
                }
                String bodyMethod = strings[1];
                if (bodyMethod.toLowerCase().equals("post")) {
                    try {
                        String postBody = strings[2];
                        httpURLConnection.setDoOutput(true);
                        DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                        dataOutputStream.writeBytes(postBody);
                        dataOutputStream.flush();
                        dataOutputStream.close();
                        BufferedReader postReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        while (true) {
                            String line = postReader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                        }
                        postReader.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        httpURLConnection.disconnect();
                    }
                } else {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        while (true) {
                            String line = reader.readLine();
                            if (line != null) {
                                sb.append(line);
                                sb.append("\n");
                            } else {
                                reader.close();
                                break;
                            }
                        }
                    } catch (Exception e2) {
                        return "";
                    } finally {
                        httpURLConnection.disconnect();
                    }
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            pageHtml = str;
            // og:type selects the video path. The expanded vine.co link, if present, supplies the
            // id for the embed path.
            String ogType = CommonUtils.findFirstGroup(pageHtml, "property=\"og:type\" content=\"([^\"]+)\"");
            String vineId = CommonUtils.findFirstGroup(pageHtml, "data-expanded-url=\".+?://vine.co/v/([^\"\\?]+)\"");
            description = CommonUtils.findFirstGroup(pageHtml, "property=\"og:description\" content=\"([^\"]+)\"");
            // Replaces imageUrls with every og:image value on the page. Anything LocalSearchTask
            // left in that list is discarded here.
            imageUrls = CommonUtils.findAllGroups(pageHtml, "property=\"og:image\" content=\"([^\"]+)\"");

            // Only taken while no video is known yet. The og:video:url becomes the config page to
            // fetch. The thumbnail is set after execute() is called, but that task's onPostExecute
            // runs later on this same UI thread, so thumbnailUrl is ready before any showResults
            // it triggers.
            if (ogType.equals("video") && videoUrls.size() == 0) {
                currentUrl = CommonUtils.findFirstGroup(pageHtml, "property=\"og:video:url\" content=\"([^\"]+)\"");
                if (isActive) {
                    // Progress text changes only while active, because the dialog belongs to the
                    // fragment's views.
                    progressDialog.setMessage("in Progress ...");
                }
                new ConfigFetchTask().execute(currentUrl, "get", "");
                thumbnailUrl = CommonUtils.findFirstGroup(pageHtml, "property=\"og:image\" content=\"([^\"]+)\"");
                thumbnailUrl = CommonUtils.unescapeXml(thumbnailUrl);
            } else if (!vineId.isEmpty() && imageUrls.size() > 0 && imageUrls.get(0).contains("profile_images")) {
                if (isActive) {
                    progressDialog.setMessage("in Progress ...");
                }
                // pieces of the vine embed URL, joined around the video id
                ArrayList<String> urlParts = new ArrayList<>();
                urlParts.add("htt");
                urlParts.add("ps:");
                urlParts.add("//");
                urlParts.add("vin");
                urlParts.add("e");
                urlParts.add(".co");
                urlParts.add("/v/");
                urlParts.add("/");
                urlParts.add("em");
                urlParts.add("bed");
                urlParts.add("/");
                urlParts.add("sim");
                urlParts.add("ple");
                // vineId goes between the seventh and eighth pieces, and all thirteen pieces are
                // joined in list order. The result becomes currentUrl, which ConfigFetchTask
                // checks for "vine.co".
                currentUrl = urlParts.get(0) + urlParts.get(1) + urlParts.get(2) + urlParts.get(3) + urlParts.get(4) + urlParts.get(5) + urlParts.get(6) + vineId + urlParts.get(7) + urlParts.get(8) + urlParts.get(9) + urlParts.get(10) + urlParts.get(11) + urlParts.get(12);
                new ConfigFetchTask().execute(currentUrl, "get", "");
            } else {
                // Falls back to scanning the raw page for media and animated-video thumbnail URLs.
                String mediaUrl = CommonUtils.findFirstGroup(pageHtml, "(https://pbs.twimg.com/media/[^\"]+)");
                String videoThumbUrl = CommonUtils.findFirstGroup(pageHtml, "(https://pbs.twimg.com/tweet_video_thumb/[^\"']+)");
                if (!videoThumbUrl.isEmpty()) {
                    // Derives the mp4 from the thumbnail name. A thumbnail ending
                    // "tweet_video_thumb/AbC12.jpg" gives "tweet_video/AbC12.mp4", because the
                    // group stops at the first dot.
                    videoUrls.add("https://pbs.twimg.com/tweet_video/" + CommonUtils.findFirstGroup(videoThumbUrl, "tweet_video_thumb/(.+?)\\.") + ".mp4");
                    thumbnailUrl = videoThumbUrl;
                } else if (!mediaUrl.isEmpty()) {
                    // A plain media image becomes the thumbnail, with no video added, so the
                    // preview shows without the play icon.
                    thumbnailUrl = mediaUrl;
                }
                if (isActive){
                    if (retryCount != 5) retryCount++;
                    showResults();
                } else {
                    pendingShow =  true;
                }
            }
        }
    }

    /**
     * Tries TwitterMediaFetcher on a worker thread before any scraping. It returns "show" only
     * when that produced at least one video.
     */
    private class LocalSearchTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            // An input with no status URL skips the fetcher and goes straight to scraping.
            String statusUrl = TwitterMediaFetcher.extractStatusUrl(inputUrl);

            if (!statusUrl.isEmpty()) {
                try {
                    TwitterMediaFetcher fetcher = new TwitterMediaFetcher();
                    results = fetcher.fetchMedia(statusUrl);

                    // Each pass overwrites the lists and description, so only the last result's
                    // values survive. With three results, the third one's images, videos and text
                    // are kept. These fields are written from the worker thread.
                    for (int i = 0; i < results.size(); i++) {
                        imageUrls = results.get(i).getImages();
                        videoUrls = results.get(i).getVideos();
                        description = results.get(i).getText();
                    }

                    // A result with only images does not count. It falls through to fetchTweet,
                    // whose scrape replaces imageUrls.
                    if (videoUrls.size() > 0){
                        return "show";
                    }
                } catch (Exception e) {

                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            // Any other value, including "", moves the lookup to the page scrape.
            if (str.toLowerCase().equals("show")) {
                if (isActive){
                    if (retryCount != 5) retryCount++;
                    showResults();
                } else {
                    pendingShow =  true;
                }
            } else {
                fetchTweet();
            }
        }

        /**
         * Adds nothing beyond the base class.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Starts the scraping chain with a GET on the normalised inputUrl.
     */
    private void fetchTweet() {
            new TweetFetchTask().execute(inputUrl, "get", "");
        }

    /**
     * Counterpart to hideContent. It is null-safe for calls made before the views are bound.
     */
    private void showContent() {
        if (contentContainer != null) {
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the label together with the icon, but only the icon is null-checked.
     */
    private void showVideoIcon() {
        if (videoIcon != null) {
            videoIcon.setVisibility(View.VISIBLE);
            videoLabel.setVisibility(View.VISIBLE);
        }
    }
}
