/*
 * Pulls file names, extensions and links out of URLs and text. getExtension builds on getFileName,
 * and cleanUrl finds the link inside shared text.
 */
package com.daldelin.freedownloader.net;

import java.util.ArrayList;

public class FileNameUtils {

    public static String getFileName(String url) {
        String path = url.replaceFirst("[?#].*", "").replaceFirst("^[a-zA-Z]+://[^/]*", "");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getExtension(String url) {
        String name = getFileName(url);
        int dot = name.lastIndexOf('.');
        // The result keeps the dot, e.g. ".mp4", and is "" when the name has none.
        return dot < 0 ? "" : name.substring(dot);
    }

    public static String cleanUrl(String text) {
        if (text == null) return "";
        // Takes the first http or https link, which ends at whitespace or a quote; text without a
        // link is returned unchanged.
        String url = CommonUtils.findFirstGroup(text, "(https?://[^\\s\"']+)");
        return url.isEmpty() ? text : url.trim();
    }

    public static ArrayList<String> extractUrls(String page) {
        ArrayList<String> urls = new ArrayList<>();
        // Every non-blank trimmed line is returned, except lines starting with "#".
        for (String line : page.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) urls.add(line);
        }
        return urls;
    }

    public static String buildBaseUrl(String protocol, String host) {
        return protocol + "://" + host;
    }
}
