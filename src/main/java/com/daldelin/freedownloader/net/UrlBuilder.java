/*
 * Builds an external download page address by URL-encoding the tweet link into its url query
 * parameter.
 */
package com.daldelin.freedownloader.net;

import android.net.Uri;

public class UrlBuilder {

    public static String buildUrl(String tweetUrl) {
        return "https://savedeo.com/download?url=" + Uri.encode(tweetUrl);
    }
}
