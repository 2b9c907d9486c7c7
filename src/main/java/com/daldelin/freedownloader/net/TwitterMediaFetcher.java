/*
 * Turns a tweet link into media addresses: extractStatusUrl pulls the first status link out of
 * shared text, and fetchMedia takes its numeric id, reads the syndication JSON for it and collects
 * one image per media item plus the highest-bitrate MP4 of each video or animated GIF. fetchMedia
 * returns a one-element list holding a single TweetResult, or throws.
 */
package com.daldelin.freedownloader.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class TwitterMediaFetcher {
    /**
     * Public and mutable; fetchMedia fills the {id} placeholder.
     */
    public static String apiUrl = "https://cdn.syndication.twimg.com/tweet-result?id={id}&token=a";

    public static String extractStatusUrl(String text) {
        return CommonUtils.findFirstGroup(text, "(https?://[^\\s\"'/]+/[^\\s\"'/]+/status/\\d+)");
    }

    public ArrayList<TweetResult> fetchMedia(String statusUrl) throws IOException, JSONException {
        // The digits after "/status/" are the tweet id.
        String id = CommonUtils.findFirstGroup(statusUrl, "/status/(\\d+)");
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl.replace("{id}", id)).openConnection();
        StringBuilder sb = new StringBuilder();
        // The whole body is read into memory before parsing; the connection is closed even if
        // reading fails, and an HTTP error status makes getInputStream throw IOException.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            connection.disconnect();
        }
        JSONObject tweet = new JSONObject(sb.toString());
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> videos = new ArrayList<>();
        JSONArray media = tweet.optJSONArray("mediaDetails");
        for (int i = 0; media != null && i < media.length(); i++) {
            JSONObject item = media.getJSONObject(i);
            // Every media item adds its preview image, so a video contributes both an image and a
            // video address.
            images.add(item.optString("media_url_https"));
            String type = item.optString("type");
            if (type.equals("video") || type.equals("animated_gif")) {
                // getJSONObject and getJSONArray throw JSONException if a video item lacks
                // video_info or variants, failing the whole fetch.
                JSONArray variants = item.getJSONObject("video_info").getJSONArray("variants");
                String best = "";
                // Starting at -1 lets an MP4 with no bitrate, read as 0, still be picked; bitrates
                // 832000 then 2176000 pick the second, and a tie keeps the earlier one.
                int bestBitrate = -1;
                for (int j = 0; j < variants.length(); j++) {
                    JSONObject variant = variants.getJSONObject(j);
                    if (variant.optString("content_type").equals("video/mp4") && variant.optInt("bitrate", 0) > bestBitrate) {
                        bestBitrate = variant.optInt("bitrate", 0);
                        best = variant.getString("url");
                    }
                }
                // An item with no MP4 variant adds no video.
                if (!best.isEmpty()) videos.add(best);
            }
        }
        ArrayList<TweetResult> results = new ArrayList<>();
        results.add(new TweetResult(tweet.optString("text"), images, videos));
        return results;
    }
}
