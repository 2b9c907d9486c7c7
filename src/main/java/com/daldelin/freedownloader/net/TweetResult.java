/*
 * Holds one tweet lookup's result: its text, one preview image address per media item and the
 * chosen video addresses. The fields are final, but the lists are returned as is, so callers can
 * change their contents.
 */
package com.daldelin.freedownloader.net;

import java.util.ArrayList;

public class TweetResult {
    private final String text;
    private final ArrayList<String> images;
    private final ArrayList<String> videos;

    public TweetResult(String text, ArrayList<String> images, ArrayList<String> videos) {
        this.text = text;
        this.images = images;
        this.videos = videos;
    }

    public String getText() {
        return text;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public ArrayList<String> getVideos() {
        return videos;
    }
}
