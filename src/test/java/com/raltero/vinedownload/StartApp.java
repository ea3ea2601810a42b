/*
 * Provides a runnable start and shared test helpers. start launches the app with storage granted
 * and prints the screen. Given a posts folder and a post id, it then serves that folder through
 * PostPageServer, runs paste, Download, preview and Save, and prints the preview state and the
 * screen again. MainActivityTest and PostTest use the static helpers to read list rows and dialog
 * texts, put text on the clipboard and wait for background tasks.
 */
package com.raltero.vinedownload;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import postserver.PostPageServer;

/**
 * The start: mvn test -Dtest=StartApp [-Dposts=folder -Dpost=id]. Grants the storage permission,
 * launches MainActivity and prints the screen; with a post, pastes its link, previews and saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printScreen(activity);
        String posts = System.getProperty("posts"), post = System.getProperty("post");
        // Without both system properties, the run ends after the first screen.
        if (posts == null || post == null) return;

        PostPageServer server = new PostPageServer(new File(posts));
        try {
            setClipboard(activity, server.postUrl(post));
            activity.pasteButton.performClick();
            activity.downloadButton.performClick();
            waitForTasks();
            System.out.println("== Preview: " + (activity.previewDialog.isShowing() ? "showing" : "not showing"));
            System.out.println("Description: " + (activity.descriptionText.getVisibility() == View.VISIBLE ? activity.descriptionText.getText() : "(none)"));
            System.out.println("Play icon: " + (activity.playIcon.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            // Save is tapped only when a preview opened; otherwise the error dialog is printed
            // with the screen.
            if (activity.previewDialog.isShowing()) {
                activity.previewSaveButton.performClick();
                waitForTasks();
            }
            printScreen(activity);
        } finally {
            server.stop();
        }
    }

    static void printScreen(MainActivity activity) {
        // Runs the posted main-looper work first, so dialogs and toasts from the last step are
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Screen");
        System.out.println("Link field: " + activity.linkEditText.getText());
        System.out.println("Buttons: " + activity.downloadButton.getText() + " | " + activity.gotoButton.getText() + " | " + activity.pasteButton.getText());
        for (String row : rows(activity)) System.out.println("Saved: " + row);
        // Robolectric lists every dialog shown so far, so only those still showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) System.out.println("Dialog: " + dialogTitle(dialog) + " / " + dialogMessage(dialog));
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** "name size" of each row the saved list shows. */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        // Reads only the rows laid out as child views, so a list longer than the screen gives just
        // its visible rows.
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            View row = activity.recyclerView.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.itemName)).getText() + " " + ((TextView) row.findViewById(R.id.itemSize)).getText());
        }
        return rows;
    }

    static String dialogTitle(Dialog dialog) {
        // The titles of support-library AlertDialogs live in appcompat's alertTitle view, not in
        // the platform's title view.
        return text(dialog, android.support.v7.appcompat.R.id.alertTitle);
    }

    static String dialogMessage(Dialog dialog) {
        return text(dialog, android.R.id.message);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A dialog without that view, such as one with no title, gives an empty string.
        return view == null ? "" : view.getText().toString();
    }

    static void setClipboard(Context context, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /** Runs the main looper until the task whose progress dialog shows last has finished. */
    static void waitForTasks() throws InterruptedException {
        // Allows up to 800 rounds of 25 ms, about 20 s in all. Each round runs queued main-looper
        // work, such as a task delivering its result. It stops as soon as the latest dialog is not
        // a showing ProgressDialog, which happens at once when no task showed one.
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog && dialog.isShowing())) return;
            Thread.sleep(25);
        }
        throw new AssertionError("a task is still running");
    }
}
