/*
 * Helpers bound to one Context for checking connectivity, opening the site, showing an OK-only
 * dialog and validating links, plus a static byte-size formatter.
 */
package com.raltero.vinedownload.UT;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;

import com.raltero.vinedownload.R;

import java.util.Locale;

// Network state, the site, simple dialogs, link and size checks
public class AppHelper {
    private final Context context;

    public AppHelper(Context context) {
        this.context = context;
    }

    /**
     * Uses the context argument, not the stored one. With no active network the info is null, so
     * the result is false.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Android picks the site's app when installed, else the browser
    public void openInstagram() {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/")));
    }

    public void showDialog(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * matches() needs the whole text to be a URL, so a link with words around it fails.
     */
    public boolean isValidUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    // 900 B, 12.3 KB, 2.5 MB
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }
}
