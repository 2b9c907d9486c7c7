/*
 * Fetches the HTML page at a URL the user typed, pasted from the clipboard or received as a
 * "sharedurl" argument, pulls og:video and og:image URLs from its meta tags, and shows the first
 * image as a preview with play and download actions. Every input path ends in startFetch, which
 * resets the result lists and starts HtmlFetchTask. The task's onPostExecute parses the page and
 * either calls showResults at once or, when the static isResumed flag is false, sets
 * pendingDisplay so the next onResume shows the results. Play and download are wrapped in a
 * PermissionRequester for write-storage access. Downloads are enqueued through DownloadHelper into
 * the folder returned by getDownloadDirectory, and their ids and URLs are appended to
 * MainActivity's static lists.
 */
package com.daldelin.freedownloader.fragments;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.activities.MainActivity;
import com.daldelin.freedownloader.activities.VideoPlayerActivity;
import com.daldelin.freedownloader.net.CommonUtils;
import com.daldelin.freedownloader.net.DownloadHelper;
import com.daldelin.freedownloader.net.FileNameUtils;
import com.daldelin.freedownloader.net.PermissionRequester;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class InstagramDownloadFragment extends Fragment {
    /**
     * pageHtml holds the body returned by the last fetch. caption holds the first "caption" value
     * found in it and is reset by startFetch.
     */
    String pageHtml = "", caption = "";

    /**
     * onPostExecute and then showResults each replace these list objects with new ones, so a
     * reference kept from before a fetch will not see the new results.
     */
    ArrayList<String> videoUrls = new ArrayList<>();
    ArrayList<String> imageUrls = new ArrayList<>();
    ArrayList<String> otherUrls = new ArrayList<>();

    /**
     * Written by the input handlers and then read again from urlInput inside startFetch, so it
     * ends up as the URL extracted from the field's text.
     */
    String url = "";
    EditText urlInput;
    Button downloadButton;
    Button showButton;
    ProgressDialog progressDialog;
    TextView statusText;

    ImageView thumbnailImage;
    ImageView videoIcon;
    View videoLabel;
    ImageView cancelIcon;
    ImageView downloadIcon;
    LinearLayout contentContainer;

    SharedPreferences prefs;




    /**
     * The same request code, 123, is passed to every PermissionRequester this fragment builds.
     */
    final int requestCode = 123;

    /**
     * Holds the most recently built requester. Each play or download tap replaces it.
     */
    PermissionRequester pendingPermission;
    /**
     * These flags are static, so they are shared by every instance of this fragment. isResumed is
     * set true in onCreate and onResume and false in onDestroy. pendingDisplay is set by the fetch
     * task when isResumed is false and cleared by onResume.
     */
    static boolean isResumed = false;
    static boolean pendingDisplay = false;
    static int refreshCount = 5;

    public InstagramDownloadFragment() {

    }

    /**
     * The null checks make these helpers do nothing before initViews has assigned the views.
     * INVISIBLE keeps the preview's layout space, whereas the video icon helpers use GONE.
     */
    private void hideContentContainer() {
        if (contentContainer != null) {
            contentContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void showContentContainer() {

        if (contentContainer != null) {
            contentContainer.setVisibility(View.VISIBLE);
        }

    }

    private void hideVideoIcon() {
        if (videoIcon != null) {
            videoIcon.setVisibility(View.GONE);
            // videoLabel is assigned in initViews together with videoIcon, so checking videoIcon
            // alone covers both.
            videoLabel.setVisibility(View.GONE);
        }
    }

    private void showVideoIcon() {
        if (videoIcon != null) {
            videoIcon.setVisibility(View.VISIBLE);
            videoLabel.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets a fetch that finishes before the first onResume show its results directly.
        isResumed = true;
    }

    private void initViews(View view) {
        urlInput = (EditText) view.findViewById(R.id.webobo);
        downloadButton = (Button) view.findViewById(R.id.btndl);
        showButton = (Button) view.findViewById(R.id.btnshow);
        thumbnailImage = (ImageView) view.findViewById(R.id.imageViewContentImage);
        videoIcon = (ImageView) view.findViewById(R.id.imageViewVideoIcon);
        videoLabel = view.findViewById(R.id.videoLabel);
        cancelIcon = (ImageView) view.findViewById(R.id.imgCancel);
        downloadIcon = (ImageView) view.findViewById(R.id.imgDownload);

        contentContainer = (LinearLayout) view.findViewById(R.id.container_content_image);

        // The preview stays hidden until a fetch returns at least one image URL.
        hideContentContainer();
        hideVideoIcon();

        progressDialog = new ProgressDialog(getContext());
        // The dialog cannot be dismissed by the user. It is closed only in startFetch's
        // invalid-URL branch and in showResults.
        progressDialog.setCancelable(false);

        ImageView navigationBack = (ImageView) view.findViewById(R.id.back_arrow);
        navigationBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        videoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // * play video here*
                Runnable playVideo = new Runnable() {
                    @Override
                    public void run() {
                        // Plays only the first video URL, passed to the player under the "vid"
                        // extra.
                        Intent mI = new Intent(getContext(), VideoPlayerActivity.class);
                        mI.putExtra("vid", videoUrls.get(0));
                        startActivity(mI);
                    }
                };

                // open video player
                pendingPermission = new PermissionRequester(new String[]{
                        WRITE_EXTERNAL_STORAGE
                }, playVideo, requestCode);

                if (getActivity() != null) {
                    pendingPermission.requestPermissions(getActivity());
                }
            }
        });

        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideVideoIcon();
                hideContentContainer();
            }
        });

        downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videoUrls.get(0), contentContainer);
                    }
                };


                Runnable run2 = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(imageUrls.get(0), contentContainer);
                    }
                };

                // When both lists have entries, the video takes precedence and only the first
                // video URL is downloaded.
                if (videoUrls.size() > 0)
                    pendingPermission = new PermissionRequester(new String[]{
                            WRITE_EXTERNAL_STORAGE
                    }, run, requestCode);
                else if (imageUrls.size() > 0)
                    pendingPermission = new PermissionRequester(new String[]{
                            WRITE_EXTERNAL_STORAGE
                    }, run2, requestCode);

                if (getActivity() != null) {
                    pendingPermission.requestPermissions(getActivity());
                }

            }
        });

        // Pressing the keyboard action key fetches the typed URL. Empty text does nothing.
        // Returning false lets the default editor action handling continue as well.
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (v.getText().toString().isEmpty()) ;
                else {
                    url = (v.getText().toString());
                    url = FileNameUtils.cleanUrl(url);
                    if (progressDialog != null) {
                        progressDialog.setMessage("Loading...");
                        progressDialog.show();
                    }
                    startFetch();
                }
                return false;
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 2000 ms debounce is shared with showButton through lastClickTime. For
                // example, taps at 10000 ms and 11500 ms are 1500 ms apart, so the second tap is
                // ignored. A third tap at 12100 ms is 2100 ms after the stored 10000 and runs.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                } else {
                    lastClickTime = SystemClock.elapsedRealtime();


                    if (null != urlInput) {
                        // This button replaces the field's text with the cleaned clipboard text
                        // and then fetches it.
                        urlInput.setText((FileNameUtils.cleanUrl(CommonUtils.readClipboard(getActivity()))));
                        url = urlInput.getText().toString();
                        if (progressDialog != null) {
                            progressDialog.setMessage("Loading...");
                            progressDialog.show();
                        }
                        startFetch();
                    }
                }
            }
        });

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                } else {

                    lastClickTime = SystemClock.elapsedRealtime();
                    // This button fetches whatever is currently typed in the field, without
                    // reading the clipboard.
                    url = (urlInput.getText().toString());
                    url = FileNameUtils.cleanUrl(url);
                    if (progressDialog != null) {
                        progressDialog.setMessage("Loading...");
                        progressDialog.show();
                    }
                    startFetch();
                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_instagram_download, container, false);
        // The preferences file is named by the pref_appname string resource and holds the
        // notification and download-directory settings read later.
        prefs = getContext().getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);

        initViews(view);

        return view;
    }

    /**
     * Elapsed-realtime timestamp of the last accepted button tap. It starts at 0, so the first tap
     * is always accepted.
     */
    private long lastClickTime = 0;

    private void startFetch() {

        // Clears results from an earlier fetch so that a failed fetch cannot show old media.
        videoUrls.clear();
        imageUrls.clear();
        otherUrls.clear();
        caption = "";
        hideContentContainer();


        // Hides the soft keyboard, if any view has focus, before the network request starts.
        View checkKeyboard = getActivity().getCurrentFocus();
        if (checkKeyboard != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(checkKeyboard.getWindowToken(), 0);
        }


        // Any value callers stored in url is replaced here by the field's raw text. The pattern
        // below then picks out the URL part.
        url = (urlInput.getText().toString());

        if (CommonUtils.findFirstGroup(url, "(http(s)?:\\/\\/[^\\s\"']+)").isEmpty()) {

            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            Toast.makeText(getContext(), "Please Check Url. if correct!", Toast.LENGTH_LONG).show();
        } else {
            url = CommonUtils.findFirstGroup(url, "(http(s)?:\\/\\/[^\\s\"']+)");

            // HtmlFetchTask reads its arguments by position: 0 is the URL, 1 is the HTTP method
            // and 2 is the request body, which is empty for GET.
            new HtmlFetchTask().execute(new String[]{url, "get", ""});

        }

    }

    private void startDownload(String url, LinearLayout container) {
        View checkKeyboard = getActivity().getCurrentFocus();
        if (checkKeyboard != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(checkKeyboard.getWindowToken(), 0);
        }
        try {
            // The file path is the directory, a separator, the timestamp name and the file name
            // taken from the URL, joined with no further separator.
            String name = getDownloadDirectory() + File.separator + CommonUtils.createTimestampName() + FileNameUtils.getFileName(url);

            // Download notifications are on unless the preference was explicitly set to false.
            boolean isDownloadNotification = prefs.getBoolean(getResources().getString(R.string.pref_notificationdownloader), true);
            Long id = DownloadHelper.enqueueDownload(getContext(), url, name, isDownloadNotification);
            // The id and the source URL are appended together, so both MainActivity lists grow by
            // one entry per download.
            MainActivity.downloadIds.add(id);
            MainActivity.fileNames.add(url);
            Toast toast = Toast.makeText(getContext(), "Download started ...", Toast.LENGTH_LONG);
            toast.show();

        } catch (Exception e) {
            // After any exception, the same enqueue is tried once more. If that succeeds, the
            // preview is also hidden. A second exception shows the failure toast.
            try {
                String name = getDownloadDirectory() + File.separator + CommonUtils.createTimestampName() + FileNameUtils.getFileName(url);

                boolean isDownloadNotification = prefs.getBoolean(getResources().getString(R.string.pref_notificationdownloader), true);
                Long id = DownloadHelper.enqueueDownload(getContext(), url, name, isDownloadNotification);
                MainActivity.downloadIds.add(id);
                MainActivity.fileNames.add(url);
                Toast.makeText(getContext(), "Download started ...", Toast.LENGTH_LONG).show();
                container.setVisibility(View.INVISIBLE);

            } catch (Exception e2) {
                Toast.makeText(getContext(), "Failed. Please try again or try Other link.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    String getDownloadDirectory() {
        String dir;
        // A stored directory other than "DEFAULT" is used as it is. File.mkdir creates only the
        // last path element, so it creates nothing if the parent folder is missing.
        if (!prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            dir = prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
            if (!new File(dir).exists()) {
                new File(dir).mkdir();
            }
        } else {
            // With no stored directory, a folder named by the foldername resource is used under
            // external storage. Its path is saved so that later calls take the first branch.
            dir = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername);
            if (!new File(dir).exists()) {
                new File(dir).mkdir();
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getResources().getString(R.string.pref_dir), dir);
            editor.apply();
        }
        return dir;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A shared URL is handled only once. Clearing the arguments stops later resumes from
            // fetching the same link again.
            if (getArguments() != null && null != urlInput) {
                urlInput.setText(FileNameUtils.cleanUrl(getArguments().getString("sharedurl")));
                setArguments(null);
                url = urlInput.getText().toString();
                if (progressDialog != null) {
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                    startFetch();
                }
            }
            isResumed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shows results that arrived while isResumed was false. The flag is cleared first, so they
        // are shown only once.
        if (isResumed & pendingDisplay) {
            pendingDisplay = false;
            showResults();
        }
    }

    void showResults() {
        // removeAll with this list drops every null and every empty-string entry, not just the
        // first of each.
        imageUrls.removeAll(Arrays.asList(null, ""));
        videoUrls.removeAll(Arrays.asList(null, ""));
        otherUrls.removeAll(Arrays.asList(null, ""));

        ArrayList<String> tempImgUrl = new ArrayList<>();
        if (imageUrls.size() > 0) {
            for (int i = 0; i < imageUrls.size(); i++) {
                // Keeps only entries starting with "http", ignoring case, and passes image URLs
                // through CommonUtils.unescapeXml. Video URLs are kept unchanged.
                if (imageUrls.get(i).toLowerCase().startsWith("http")) {
                    tempImgUrl.add(CommonUtils.unescapeXml(imageUrls.get(i)));
                }
            }
        }
        imageUrls = tempImgUrl;
        ArrayList<String> tempVidUrl = new ArrayList<>();
        for (int i = 0; i < videoUrls.size(); i++) {
            if (videoUrls.get(i).toLowerCase().startsWith("http")) {
                tempVidUrl.add(videoUrls.get(i));
            }
        }

        videoUrls = tempVidUrl;
        ArrayList<String> tempOthUrl = new ArrayList<>();
        for (int i = 0; i < otherUrls.size(); i++) {
            if (otherUrls.get(i).toLowerCase().startsWith("http")) {
                tempOthUrl.add(otherUrls.get(i));
            }
        }

        otherUrls = tempOthUrl;


        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        // The preview appears only when there is an image. A page with a video URL but no image
        // URL shows nothing. The thumbnail is always the first image.
        if (imageUrls.size() > 0) {
            showContentContainer();
            if (videoUrls.size() > 0) {
                showVideoIcon();
            } else {
                hideVideoIcon();
            }
            Picasso.get().load(imageUrls.get(0)).into(thumbnailImage);
        }
    }

    private class HtmlFetchTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String[] objects) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            URL url;
            HttpURLConnection connection = null;
            StringBuilder responseOutput = new StringBuilder("");

            try {
                url = new URL(objects[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(objects[1].toUpperCase());
                // Both the connect and read timeouts are 5.5 seconds, for each of the possible two
                // connections.
                connection.setReadTimeout(5500);
                connection.setConnectTimeout(5500);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);

                int status = connection.getResponseCode();

                // Any status other than 200 counts as a possible redirect, but only 301, 302 and
                // 303 are followed, and for only one hop. The new connection gets the same
                // settings again. Other statuses go on to reading, where getInputStream throws for
                // error codes and the task returns an empty string.
                boolean redirect = (status != HttpURLConnection.HTTP_OK);

                if (redirect) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER) {

                        String newUrl = connection.getHeaderField("Location");
                        connection.disconnect();
                        connection = (HttpURLConnection) new URL(newUrl).openConnection();
                        connection.setRequestMethod(objects[1].toUpperCase());
                        connection.setReadTimeout(5500);
                        connection.setConnectTimeout(5500);
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                        connection.setUseCaches(false);
                        connection.setInstanceFollowRedirects(true);
                        HttpURLConnection.setFollowRedirects(true);
                    }
                }

                // The POST branch sends objects[2] as the body and joins response lines with no
                // separator. The GET branch keeps a newline after each line. startFetch always
                // passes "get".
                if (objects[1].toLowerCase().equals("post")) {


                    try {

                        connection.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(objects[2]);
                        wr.flush();
                        wr.close();


                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String inputLine;
                        StringBuilder response = new StringBuilder();

                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                        responseOutput.append(response);
                    } catch (Exception ignored) {
                        // An empty result is what onPostExecute treats as failure.
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                } else {

                    try {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));

                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            // Append server response in string
                            responseOutput.append(inputLine).append("\n");
                        }
                        in.close();
                    } catch (Exception ignored) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseOutput.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Parsing still runs on an empty page. It finds nothing, so the preview stays hidden.
            pageHtml = s;
            if (s.isEmpty())
                Toast.makeText(getContext(), "Failed. Please try again or try Other link.", Toast.LENGTH_SHORT).show();

            Log.e("INSTA HTML", s);
            videoUrls = CommonUtils.findAllGroups(pageHtml, "property=\"og:video\" content=\"([^\"]+)\"");
            imageUrls = CommonUtils.findAllGroups(pageHtml, "property=\"og:image\" content=\"([^\"]+)\"");
            caption = CommonUtils.findFirstGroup(pageHtml, "\"caption\": \"([^\"]+)\"");

            if (imageUrls.size() > 0) {
                // A first image URL containing "/s150x150/" is treated as no result: the dialog is
                // shown and the image list is cleared, so showResults shows no preview.
                if (imageUrls.get(0).toLowerCase().contains("/s150x150/")) {
                    new AlertDialog.Builder(getContext()).setTitle("There is No results")
                            .setMessage("There might be many reasons for that\n1) Post might not be public\n2) Post might have been deleted")
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    imageUrls.clear();
                }
            }

            // While the flag is false, the results are stored, and the next onResume shows them
            // through pendingDisplay.
            if (isResumed) {
                if (refreshCount != 5) refreshCount++;

                showResults();
            } else pendingDisplay = true;


        }
    }
}
