/*
 * Static helpers for the download screens: file type checks by extension, copying and media
 * scanning, opening and sharing files through a FileProvider, clipboard and keyboard access, regex
 * and JSON extraction from fetched pages, and starting downloads. startDownload ties several of
 * them together: it resolves the download folder, builds a timestamped file name, enqueues the
 * download and records it in MainActivity's shared lists.
 */
package com.daldelin.freedownloader.net;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    /**
     * Millisecond precision makes two downloads started in the same second still get different
     * name prefixes.
     */
    public static String createTimestampName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * totalBytes * percent / 100 is long arithmetic and truncates before the division by mb:
     * percent 50 of 3,145,728 bytes gives 1,572,864 bytes, shown as "1.50 MB / 3.00 MB".
     */
    public static String formatProgress(int percent, long totalBytes) {
        double mb = 1024 * 1024;
        return String.format(Locale.US, "%.2f MB / %.2f MB", totalBytes * percent / 100 / mb, totalBytes / mb);
    }

    /**
     * Returns the lower-cased text after the last dot; a path with no dot yields the whole path,
     * which matches none of the lists below.
     */
    private static String extension(String path) {
        return path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }

    public static boolean isVideoFile(String path) {
        return Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov", "m4v").contains(extension(path));
    }

    public static boolean isAudioFile(String path) {
        return Arrays.asList("mp3", "m4a", "aac", "wav", "ogg").contains(extension(path));
    }

    public static boolean isImageFile(String path) {
        return Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp").contains(extension(path));
    }

    public static boolean isPdfFile(String path) {
        return extension(path).equals("pdf");
    }

    /**
     * Writes to a file of the same name inside folder, replacing any existing one. The source is
     * deleted only after the copy has finished without an exception, and only when move is set.
     */
    public static void copyFile(File source, File folder, boolean move) throws IOException {
        if (!folder.exists()) folder.mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(new File(folder, source.getName()))) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        if (move && !source.delete()) throw new IOException("Cannot delete " + source);
    }

    public static void scanMedia(File file, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * The authority is the package name plus ".provider". FileProvider throws if no provider with
     * that authority covers the path.
     */
    private static Uri fileUri(String path, Activity activity) {
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
    }

    public static void openFile(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the extension and is null when MimeTypeMap does not know it.
        intent.setDataAndType(fileUri(path, activity), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public static void shareFile(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(path));
        intent.setType(type != null ? type : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, fileUri(path, activity));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }

    public static void shareText(String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }

    public static void hideKeyboard(Activity activity) {
        // Does nothing when there is no activity or no focused view, because the window token
        // comes from the focused view.
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static String readClipboard(Context context) {
        ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Only the first clip item is read; a missing clip, an empty clip or an item without text
        // all give "".
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) return "";
        return clip.getItemAt(0).getText().toString();
    }

    /**
     * The context must be a FragmentActivity or the cast throws. Adding to the back stack lets
     * Back return to the previous screen.
     */
    public static void showFragment(Context context, Fragment fragment) {
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /**
     * The regex needs at least one capturing group, since group 1 is returned; no match gives "".
     */
    public static String findFirstGroup(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Collects group 1 of each match in order; a group that took no part in a match is added as
     * null.
     */
    public static ArrayList<String> findAllGroups(String text, String regex) {
        ArrayList<String> groups = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            groups.add(matcher.group(1));
        }
        return groups;
    }

    /**
     * "&amp;" is replaced last so that an escaped entity such as "&amp;lt;" becomes "&lt;" and is
     * not decoded a second time into "<".
     */
    public static String unescapeXml(String text) {
        return text
                .replace("&#123;", "{")
                .replace("&#125;", "}")
                .replace("&gt;", ">")
                .replace("&lt;", "<")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /**
     * The input is unescaped before parsing; invalid JSON or a missing key both give "".
     */
    public static String getJsonString(String json, String key) {
        try {
            return new JSONObject(unescapeXml(json)).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * "DEFAULT" marks a preference that is not set yet. The first call stores the computed folder
     * under external storage, so later calls read it back unchanged.
     */
    public static String getDownloadDirectory(Context context, SharedPreferences prefs) {
        String key = context.getString(R.string.pref_dir);
        String dir = prefs.getString(key, "DEFAULT");
        if (dir.equals("DEFAULT")) {
            dir = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.foldername);
            prefs.edit().putString(key, dir).apply();
        }
        File folder = new File(dir);
        // mkdir creates only the last folder level and its result is not checked.
        if (!folder.exists()) folder.mkdir();
        return dir;
    }

    public static void startDownload(Context context, String url, View container, SharedPreferences prefs) {
        try {
            // The file name is the timestamp prefix followed directly by the URL's last path
            // segment.
            String name = getDownloadDirectory(context, prefs) + File.separator + createTimestampName() + FileNameUtils.getFileName(url);
            boolean showNotification = prefs.getBoolean(context.getString(R.string.pref_notificationdownloader), true);
            // The id and the URL are appended one after the other, so the same index in both lists
            // refers to the same download. If enqueueing throws, neither list changes.
            MainActivity.downloadIds.add(DownloadHelper.enqueueDownload(context, url, name, showNotification));
            MainActivity.fileNames.add(url);
            Toast.makeText(context, "Download started ...", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, "Failed. Please try again or try Other link.", Toast.LENGTH_SHORT).show();
        }
    }
}
