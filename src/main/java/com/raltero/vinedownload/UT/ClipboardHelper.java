/*
 * Reads the clipboard through the system ClipboardManager; coerceToText also turns an item holding
 * a URI or an intent into text.
 */
package com.raltero.vinedownload.UT;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

// Reads the clipboard
public class ClipboardHelper {

    // The first item's text, or "" when the clipboard holds none
    public String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";
        return clip.getItemAt(0).coerceToText(context).toString();
    }
}
