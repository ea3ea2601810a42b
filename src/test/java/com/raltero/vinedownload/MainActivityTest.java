/*
 * Robolectric tests that drive MainActivity through its buttons, menu, permission callback and
 * back key, then check the saved list, the dialogs and the started intents. Storage is granted
 * before each test, and a test may deny it again. launch builds a resumed activity, saved writes
 * zero-filled files with chosen modification times into the folder the list reads, and StartApp's
 * helpers read the rows and dialog texts.
 */
package com.raltero.vinedownload;

import static com.raltero.vinedownload.StartApp.dialogMessage;
import static com.raltero.vinedownload.StartApp.dialogTitle;
import static com.raltero.vinedownload.StartApp.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same folder FileLister lists, under Robolectric's external storage.
     */
    private final File downloadDir = new File(Environment.getExternalStorageDirectory(), "InsDown");

    @Before
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private MainActivity launch() {
        // setup() runs create, start and resume and makes the activity visible, so the list and
        // any launch dialogs exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private File saved(String name, int size, long modified) throws IOException {
        downloadDir.mkdirs();
        File file = new File(downloadDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // The fixed times set the newest-first order; zero-filled .jpg bytes cannot be decoded, so
        // such rows get the placeholder thumbnail.
        file.setLastModified(modified);
        return file;
    }

    private Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchListsSavedFilesNewestFirstAndTapOpensViewer() throws IOException {
        saved("InsDown-Image_1.jpg", 900, 1000000L);
        File video = saved("InsDown-Video_1.mp4", 2560, 2000000L);
        saved("notes.txt", 10, 3000000L);
        MainActivity activity = launch();

        // The video (2560 B, time 2,000,000) comes before the picture (900 B) and shows as 2560 /
        // 1024 = 2.5 KB. notes.txt is the newest file but is skipped, and the names are shown
        // without their extension.
        assertEquals(Arrays.asList("InsDown-Video_1 2.5 KB", "InsDown-Image_1 900 B"), rows(activity));
        // Child 0 is the video row, so the tap starts ACTION_VIEW on its file as video/mp4.
        activity.recyclerView.getChildAt(0).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(video), viewer.getData());
        assertEquals("video/mp4", viewer.getType());
    }

    @Test
    public void pastePutsClipboardTextInLinkField() {
        MainActivity activity = launch();
        StartApp.setClipboard(activity, "https://www.instagram.com/p/abc/");
        activity.pasteButton.performClick();
        assertEquals("https://www.instagram.com/p/abc/", activity.linkEditText.getText().toString());
    }

    @Test
    public void goOpensTheSite() {
        MainActivity activity = launch();
        activity.gotoButton.performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://www.instagram.com/"), site.getData());
    }

    @Test
    public void downloadButtonShowsEmptyAndInvalidLinkDialogs() {
        MainActivity activity = launch();
        activity.downloadButton.performClick();
        assertEquals(activity.getString(R.string.dialog_error_URLempty_title), dialogTitle(latestDialog()));

        for (String text : new String[]{"hello there", "instagram.com/p/abc/", "see https://www.instagram.com/p/abc/ now"}) {
            activity.linkEditText.setText(text);
            activity.downloadButton.performClick();
            // Each input is passed as the assertion message, so a failure names the text that was
            // let through.
            assertEquals(text, activity.getString(R.string.dialog_error_URLinvalid_message), dialogMessage(latestDialog()));
        }
    }

    @Test
    public void queryIsCutBeforeTheLinkIsChecked() throws InterruptedException {
        MainActivity activity = launch();
        // invalid with its trailing words, valid once the ?query and what follows are cut
        activity.processLink("see https://www.instagram.com/p/abc/?igshid=1 now");
        StartApp.waitForTasks();
        // Getting the URL-check title rather than the invalid-link message shows the link got past
        // validation once the query was cut.
        assertEquals(activity.getString(R.string.dialog_error_URLcheck_title), dialogTitle(latestDialog()));
    }

    @Test
    public void refusedPermissionShowsRationaleThatOpensAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        // With storage refused, launch shows no dialog, not even help.
        assertNull(ShadowDialog.getLatestDialog());

        activity.linkEditText.setText("https://www.instagram.com/p/abc/");
        activity.downloadButton.performClick();
        AlertDialog rationale = (AlertDialog) latestDialog();
        assertEquals(activity.getString(R.string.dialog_appPer_title), dialogTitle(rationale));
        // Clears the intents started so far, so the next one read comes from the rationale's
        // button.
        shadowOf(activity).clearNextStartedActivities();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is opened for a result, with this package given as a package: URI.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }

    @Test
    public void grantedPermissionLoadsListAndShowsHelp() throws IOException {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saved("InsDown-Image_1.jpg", 10, 1000000L);
        MainActivity activity = launch();
        // Refused storage leaves the list empty even though one saved file exists.
        assertEquals(0, activity.recyclerView.getAdapter().getItemCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no system prompt, so the grant is delivered by hand with request code
        // 112 and result 0, which is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.recyclerView.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.help_title), dialogTitle(latestDialog()));
    }

    @Test
    public void helpShowsOnFirstLaunchOnlyAndFromTheMenu() {
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.help_title), dialogTitle(latestDialog()));
        latestDialog().dismiss();

        // Preferences persist within a test, so the second launch is not a first run; resetting
        // ShadowDialog lets the null check prove that no dialog was shown.
        ShadowDialog.reset();
        activity = launch();
        assertNull(ShadowDialog.getLatestDialog());
        // The menu item still opens help; idling runs the work the click posted.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.help_title), dialogTitle(latestDialog()));
    }

    @Test
    public void rateDialogShowsOnTheThirdLaunchOnly() {
        String rate = app.getString(R.string.dialog_rateMyApp);
        for (int launch = 1; launch <= 3; launch++) {
            ShadowDialog.reset();
            MainActivity activity = launch();
            // The launches share preferences across iterations. Only launch 3 may have the rate
            // message as its latest dialog, which RateAppDialog gives when maximum - minimum is 3,
            // and checking the message skips launch 1's help dialog.
            assertEquals("launch " + launch, launch == 3, latestDialog() != null && rate.equals(dialogMessage(latestDialog())));
            if (launch == 3) {
                ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(Uri.parse("market://details?id=com.raltero.vinedownload"), shadowOf(activity).getNextStartedActivity().getData());
            }
        }
    }

    @Test
    public void backGoesHomeAndKeepsTheActivity() {
        MainActivity activity = launch();
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Back starts the home screen instead of finishing, so the activity stays alive.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void spacingGivesEachRowItsShareOfTheGap() throws IOException {
        // Newest first puts Image_3, Image_2 and Image_1 at children 0, 1 and 2.
        for (int i = 1; i <= 3; i++) saved("InsDown-Image_" + i + ".jpg", 10, i * 1000000L);
        MainActivity activity = launch();
        Rect second = new Rect(), third = new Rect(), thirdNoEdge = new Rect();
        // The decorations are built here with 2 columns and 30 px spacing and queried directly;
        // they are not added to the list.
        activity.new SpacingItemDecoration(2, 30, true).getItemOffsets(second, activity.recyclerView.getChildAt(1), activity.recyclerView, null);
        activity.new SpacingItemDecoration(2, 30, true).getItemOffsets(third, activity.recyclerView.getChildAt(2), activity.recyclerView, null);
        activity.new SpacingItemDecoration(2, 30, false).getItemOffsets(thirdNoEdge, activity.recyclerView.getChildAt(2), activity.recyclerView, null);
        // Offsets are (left, top, right, bottom). Position 1 is the right column of row 1, so it
        // gets 30 on its outer right, top and bottom and 15 on its inner left. Position 2 opens
        // row 2 in column 0, so it gets 30 on its outer left, 15 on its inner right and no top.
        // Without edges, position 2 gets 0 on its outer left, 30 - 15 = 15 on its inner right and
        // 30 on top, because it sits below row 1.
        assertEquals(new Rect(15, 30, 30, 30), second);
        assertEquals(new Rect(30, 0, 15, 30), third);
        assertEquals(new Rect(0, 30, 15, 0), thirdNoEdge);
    }
}
