/*
 * Takes a link that is typed, pasted from the clipboard or passed in the host activity's intent.
 * It rejects links on listed hosts and posts the rest to a video-info service, whose JSON reply
 * yields a download address. Every path goes through processUrl, then fetchVideoInfo, then
 * showResult, which either explains that nothing was found or opens an InfoFragment dialog with
 * the video, image, video list and description. Those results live in fields shared by the
 * response handler, parsePageSource and showResult. The progress dialog is built in onCreateView,
 * so lookups must not start before the view exists.
 */
package com.daldelin.freedownloader.fragments;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.daldelin.freedownloader.InfoFragment;
import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.VolleySingleton;
import com.daldelin.freedownloader.net.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasteUrlFragment extends Fragment {

    public static final String[] UNSUPPORTED_SITES = {"youtube.com"};
    /**
     * Timestamp of the last download click. Used to prevent double clicks
     */
    private long lastClickTime = 0;
    private String pageHtml = "";
    private String description = "";
    private String imageUrl = "";
    private String lastUrl = "";
    private String videoUrl = "";
    private String videoArray = "";
    private EditText urlInput;
    ProgressDialog progressDialog;

    /**
     * Reset, then recomputed on every processUrl call.
     */
    boolean unsupportedSite = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sends url as a form field in a POST to the video_info_url resource through the shared Volley
     * queue. The reply arrives later on a listener, so this method returns before any result
     * exists.
     */
    private void fetchVideoInfo(final String url) {
        try {

            progressDialog.setMessage("Loading...");
            progressDialog.show();

            StringRequest strReq = new StringRequest(Request.Method.POST, getString(R.string.video_info_url), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progressDialog.dismiss();
                    if (getActivity() == null) return; // the screen was left while loading
                    try {
                        JSONObject res = new JSONObject(response);
                        // Only a type of success, in any letter case, is read further. Any other
                        // type, a reply that is not valid JSON or a missing key all end in the
                        // same "not supported" toast.
                        if (res.getString("type").equalsIgnoreCase("success")) {
                            videoUrl = res.getString("sd_download_url");

                            // Turns any remaining backslash-slash pairs into plain slashes, e.g.
                            // a\/b.mp4 becomes a/b.mp4, before showResult decides whether anything
                            // was found.
                            videoUrl = videoUrl.replace("\\/", "/");
                            showResult();
                        } else {
                            Toast.makeText(getContext(), "URL not supported..!", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException jsonE1) {
                        jsonE1.printStackTrace();
                        Toast.makeText(getContext(), "URL not supported..!", Toast.LENGTH_SHORT).show();

                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The dialog is dismissed first on both listeners, so a failed request does
                    // not leave the loading spinner on screen.
                    progressDialog.dismiss();
                    Log.e("Error", "msg==>" + error);
                    if (getActivity() != null)
                        Toast.makeText(getContext(), "Failed. Please try again or try Other link.", Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new LinkedHashMap<String, String>();
                    params.put("url", url);
                    Log.e("request", "login" + params);
                    return params;
                }

            };

            VolleySingleton.getInstance(getContext()).addToRequestQueue(strReq);

        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * Stores the link as lastUrl, then checks it against every UNSUPPORTED_SITES entry. Any match
     * blocks the lookup with a toast; otherwise fetchVideoInfo starts it.
     */
    private void processUrl(String url) {
        lastUrl = url;
        unsupportedSite = false;
        for (int i = 0; i < UNSUPPORTED_SITES.length; i++) {
            if (url.contains(UNSUPPORTED_SITES[i]))
                unsupportedSite = true;
        }
        if (unsupportedSite == false) {
            fetchVideoInfo(url);
        } else {
            Toast.makeText(getActivity(), "Website Not supported!", Toast.LENGTH_LONG).show();
        }
    }

    private void setupViews(View v) {
        urlInput = (EditText) v.findViewById(R.id.webobo);
        Button downloadPaste = (Button) v.findViewById(R.id.btndl);
        Button downloadShow = (Button) v.findViewById(R.id.btnshow);

        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Empty input is ignored. Returning false lets the keyboard still handle the
                // action in its default way.
                if (!textView.getText().toString().isEmpty()) {
                    processUrl(urlInput.getText().toString());
                }
                return false;
            }
        });

        downloadPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().
                        getSystemService(Context.CLIPBOARD_SERVICE);
                // getPrimaryClip() returns null when the clipboard holds nothing, which leads to
                // the toast below. Only the first item's text is used.
                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData != null) {
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item.getText() != null) {
                        // The pattern given to findFirstGroup matches an http or https address
                        // inside longer text, so pasting a sentence that contains a link keeps
                        // just the matched link.
                        urlInput.setText(CommonUtils.findFirstGroup(
                                item.getText().toString(),
                                "(http(s)?:\\/\\/(.+?\\.)?[^\\s\\.]+\\.[^\\s\\/]{1,9}(\\/[^\\s]+)?)"));
                    }
                } else {
                    Toast.makeText(getActivity(), "Empty clipboard!", Toast.LENGTH_LONG).show();

                }
                // prevent double clicks
                if ((SystemClock.elapsedRealtime() - lastClickTime) >= 1000) {
                    processUrl(urlInput.getText().toString());
                }
                lastClickTime = SystemClock.elapsedRealtime();
            }
        });

        downloadShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // prevent double clicks
                if ((SystemClock.elapsedRealtime() - lastClickTime) >= 1000) {
                    processUrl(urlInput.getText().toString());
                }
                lastClickTime = SystemClock.elapsedRealtime();
            }
        });


    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paste_url_facebook,
                container, false);

        // Must exist before fetchVideoInfo runs, since that method shows this dialog with no null
        // check. onResume and all the listeners run after this point.
        progressDialog = new ProgressDialog(getContext());

        setupViews(view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getActivity().getIntent();
        // A link handed over in the activity's intent is used once. The extra is removed so the
        // next resume does not submit it again.
        if (intent.hasExtra("url")) {
            if (urlInput != null)
                urlInput.setText(CommonUtils.findFirstGroup(
                        intent.getStringExtra("url").toString(),
                        "(http(s)?:\\/\\/(.+?\\.)?[^\\s\\.]+\\.[^\\s\\/]{1,9}(\\/[^\\s]+)?)"));
            intent.removeExtra("url");
            processUrl(urlInput.getText().toString());
        }

    }

    /**
     * &amp; is replaced last so doubly escaped text decodes only one level: &amp;lt; becomes &lt;,
     * not <.
     */
    public String unescapeXml(String str) {
        System.out.println("escapeXml: " + str);
        return str
                .replaceAll("&#123;", "{")
                .replaceAll("&#125;", "}")
                .replaceAll("&gt;", ">")
                .replaceAll("&lt;", "<")
                .replaceAll("&quot;", "\"")
                .replaceAll("&apos;", "'")
                .replaceAll("&amp;", "&");
    }

    /**
     * Searches pageHtml for three things, in order. First is a JSON blob before data-sigil
     * inlineVideo, whose src becomes the video. Next is a percent-encoded url parameter after
     * class _4o54, decoded as the image. Last is a data-store JSON whose imgsrc becomes the image.
     * showResult runs afterwards even when parsing threw, using whatever fields are already set.
     */
    public void parsePageSource() {
        String urlList = unescapeXml(CommonUtils.findFirstGroup(pageHtml,
                "\"([^\"]+)\" data-sigil=\"inlineVideo\""));
        String imgsrc = unescapeXml(CommonUtils.findFirstGroup(pageHtml,
                "data-store=\"([^\"]+imgsrc[^\"]+)\""));
        // Unlike the other two matches, this one is not XML-unescaped; it is URL-decoded below
        // instead.
        String imgsrc2 = CommonUtils.findFirstGroup(pageHtml,
                "class=\"_4o54\".+?&amp;url=(.+?)&");

        try {
            if (!urlList.isEmpty()) {
                JSONObject jsonList = new JSONObject(urlList);
                videoUrl = jsonList.getString("src");

                videoUrl = videoUrl.replace("\\/", "/");
            } else if (!imgsrc2.isEmpty()) {
                imageUrl = URLDecoder.decode(imgsrc2, "UTF-8");
            } else if (!imgsrc.isEmpty()) {
                JSONObject jsonImg = new JSONObject(imgsrc);
                imageUrl = jsonImg.getString("imgsrc");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        showResult();
    }

    public void showResult() {
        // The dialog appears only when all three result fields are empty. Any one non-empty value
        // opens InfoFragment instead.
        if ((videoUrl.isEmpty() && imageUrl.isEmpty() && videoArray.isEmpty())) {
            new AlertDialog.Builder(getContext())
                    .setTitle("There is No results")
                    .setMessage("There might be many reasons for that" +
                            "\n1) Url copied from a group of page that is not public" +
                            "\n2) Video might have been deleted" +
                            "\n\n You can still download video...Just lick on Browse tab from here and login.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

        } else {

            FragmentManager fragmentManager = getActivity()
                    .getSupportFragmentManager();
            InfoFragment mInfoFragment = new InfoFragment();
            Bundle mArgs = new Bundle();
            mArgs.putString("videoArray", videoArray);
            mArgs.putString("video", videoUrl);
            mArgs.putString("image", imageUrl);
            // A description longer than 300 characters is cut to its first 300 before being passed
            // on, and the field itself is shortened too.
            if (description.length() > 300) {
                description = description.substring(0, 300);
            }
            mArgs.putString("desc", description);
            mInfoFragment.setArguments(mArgs);
            mInfoFragment.show(fragmentManager, "fragment_info");
        }

    }
}
