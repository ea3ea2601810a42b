/*
 * Runs MainActivity's paste, preview and save flow against PostPageServer, which serves pages and
 * media from a fresh temporary folder in each test. post writes a picture, video or description
 * file there, keyed by post id. previewByPaste follows the user's path of pasting the post link
 * and tapping Download, and waitForTasks holds each step until the progress dialog is gone. The
 * assertions then read the preview's views, the files written under InsDown, the latest toast and
 * the saved list.
 */
package com.raltero.vinedownload;

import static com.raltero.vinedownload.StartApp.dialogTitle;
import static com.raltero.vinedownload.StartApp.rows;
import static com.raltero.vinedownload.StartApp.waitForTasks;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import postserver.PostPageServer;

/** Preview and save against the post-page stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    @Rule
    public TemporaryFolder posts = new TemporaryFolder();
    private PostPageServer server;
    private final File downloadDir = new File(Environment.getExternalStorageDirectory(), "InsDown");

    @Before
    public void startServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starts a new server for each test, on a free loopback port, serving this test's folder.
        server = new PostPageServer(posts.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private byte[] post(String file, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Files.write(new File(posts.getRoot(), file).toPath(), bytes);
        return bytes;
    }

    private MainActivity previewByPaste(String id) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.setClipboard(activity, server.postUrl(id));
        activity.pasteButton.performClick();
        activity.downloadButton.performClick();
        waitForTasks();
        return activity;
    }

    @Test
    public void videoPostPreviewsAndSavesTheVideoUnderTheNextFreeNumber() throws Exception {
        post("v1.jpg", "picture");
        byte[] video = post("v1.mp4", "video bytes");
        post("v1.txt", "12 likes, 3 comments - Sunset at the beach");
        downloadDir.mkdirs();
        // A 3-byte InsDown-Video_1.mp4 already exists, so the save has to take number 2.
        Files.write(new File(downloadDir, "InsDown-Video_1.mp4").toPath(), new byte[3]);

        MainActivity activity = previewByPaste("v1");
        assertTrue(activity.previewDialog.isShowing());
        assertEquals(View.VISIBLE, activity.playIcon.getVisibility());
        // The expected description is the text after the hyphen in the .txt, with its leading
        // space kept.
        assertEquals(" Sunset at the beach", activity.descriptionText.getText().toString());

        activity.previewSaveButton.performClick();
        waitForTasks();
        assertArrayEquals(video, Files.readAllBytes(new File(downloadDir, "InsDown-Video_2.mp4").toPath()));
        assertEquals(activity.getString(R.string.toast_saveVideo), ShadowToast.getTextOfLatestToast());
        // The new file is the newest row: "video bytes" is 11 bytes, so it shows as 11 B, without
        // the extension.
        assertEquals("InsDown-Video_2 11 B", rows(activity).get(0));
    }

    @Test
    public void picturePostHidesPlayIconAndSavesThePicture() throws Exception {
        byte[] picture = post("p1.jpg", "picture bytes");

        MainActivity activity = previewByPaste("p1");
        // A post with only a picture hides the play icon, and with no .txt the description is
        // hidden.
        assertEquals(View.GONE, activity.playIcon.getVisibility());
        assertEquals(View.GONE, activity.descriptionText.getVisibility());

        activity.previewSaveButton.performClick();
        waitForTasks();
        // No earlier picture exists, so the save takes number 1.
        assertArrayEquals(picture, Files.readAllBytes(new File(downloadDir, "InsDown-Image_1.jpg").toPath()));
        assertEquals(activity.getString(R.string.toast_saveImage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSaveIsReportedAndNothingIsListed() throws Exception {
        post("f1.jpg", "picture");
        post("f1.mp4", "video");
        post("f2.jpg", "picture");
        String[] media = {"f1.mp4", "f2.jpg"};
        int[] toasts = {R.string.toast_saveVideoFailed, R.string.toast_saveImageFailed};
        for (int i = 0; i < media.length; i++) {
            // The ids are the first two characters of each name: f1 has both files, so it is a
            // video post, and f2 has only a picture.
            MainActivity activity = previewByPaste(media[i].substring(0, 2));
            // the media is gone by the time Save is tapped
            new File(posts.getRoot(), media[i]).delete();
            activity.previewSaveButton.performClick();
            waitForTasks();
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // A failed save writes nothing that the list shows.
            assertTrue(rows(activity).isEmpty());
        }
    }

    @Test
    public void missingPostOrPageWithoutImageShowsUrlCheckError() throws Exception {
        // gone has no files, so its page is 404; v2 has only a video, so its page has og:video but
        // no og:image.
        post("v2.mp4", "video only");
        for (String id : new String[]{"gone", "v2"}) {
            MainActivity activity = previewByPaste(id);
            assertEquals(id, activity.getString(R.string.dialog_error_URLcheck_title), dialogTitle(ShadowDialog.getLatestDialog()));
            // Neither case opens the preview.
            assertFalse(activity.previewDialog.isShowing());
        }
    }

    @Test
    public void clipboardLinkOpensPreviewOnResumeButNotOnFirstRun() throws Exception {
        post("p2.jpg", "picture");
        StartApp.setClipboard(RuntimeEnvironment.getApplication(), server.postUrl("p2"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The link is on the clipboard before launch, yet the first run opens no preview, and the
        // dialog field is never set.
        assertNull(controller.get().previewDialog);

        // Pausing and resuming reads the clipboard and previews the post.
        controller.pause().resume();
        waitForTasks();
        assertTrue(controller.get().previewDialog.isShowing());
    }

    @Test
    public void everyThirdPostFoundShowsTheInterstitial() throws Exception {
        post("p3.jpg", "picture");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int found = 1; found <= 3; found++) {
            // processLink is called directly, skipping the buttons; the InterstitialAd used in
            // tests reports itself loaded at once, so the third post found can show it.
            activity.processLink(server.postUrl("p3"));
            waitForTasks();
            // the count is put back to 0 only when the interstitial was shown
            assertEquals(found % 3, activity.getSharedPreferences("PREFERENCE", 0).getInt("HowManyTimeDownloadClicked", -1));
        }
    }
}
