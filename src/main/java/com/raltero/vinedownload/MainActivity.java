/*
 * Takes a post link that is typed or pasted into a read-only field and checks it. It then scrapes
 * the page's Open Graph meta tags in a background task, shows a preview dialog, and on Save
 * streams the video or image into the InsDown folder on external storage. processLink validates
 * the text, then showPreviewDialog builds the dialog widgets into activity fields that
 * PagePreviewTask.onPostExecute fills later; the Save listener it installs starts
 * VideoDownloadTask or ImageDownloadTask. A finished download is inserted at the top of the
 * RecyclerView list through addDownloadedFile, while loadSavedFiles fills the list with files
 * found at startup. Storage permission gates both loading and processing, the clipboard is checked
 * on each resume, and a SharedPreferences counter decides when a preloaded interstitial ad is
 * shown.
 */
package com.raltero.vinedownload;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltero.vinedownload.UT.AppHelper;
import com.raltero.vinedownload.UT.ClipboardHelper;
import com.raltero.vinedownload.UT.FileLister;
import com.raltero.vinedownload.UT.HelpDialog;
import com.raltero.vinedownload.UT.RateAppDialog;
import com.raltero.vinedownload.UT.RegexExtractor;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

// Main activity
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Kept once onCreateOptionsMenu inflates the menu; it stays null before that.
     */
    public Menu optionsMenu;

    /**
     * Loaded in onCreate and loaded again after each close or from loadInterstitial;
     * showInterstitial only shows it once isLoaded() is true.
     */
    private InterstitialAd interstitialAd;
    // Recycler view
    private ImageAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Backing list shared with the adapter. Startup entries are appended, new downloads are
     * inserted at index 0, and each change is followed by notifyDataSetChanged.
     */
    private List<DownloadItem> downloadItems;
    // Buttons
    Button downloadButton;
    /**
     * Assigned in showPreviewDialog, not onCreate; it gets its click listener only after a preview
     * finds media.
     */
    Button previewSaveButton;
    Button gotoButton;
    Button pasteButton;
    // Preview dialog
    Dialog previewDialog;
    /**
     * These preview widgets are assigned anew on each showPreviewDialog call and read later by
     * PagePreviewTask.onPostExecute, so they always point at the most recently built dialog.
     */
    ImageView previewImage;
    ImageView playIcon;
    EditText linkEditText;
    TextView descriptionText;
    LinearLayout imageLayout;
    // AppHelper
    AppHelper appHelper;

    /**
     * Used by the preview image fetch and both download connections; the page fetch itself goes
     * through Jsoup with its own 18 second timeout.
     */
    final private int readTimeoutMs = 10000, connectTimeoutMs = 30000;

    // FILES
    protected File downloadDir = new File(Environment.getExternalStorageDirectory().getPath() + "/InsDown");
    /**
     * Saved names are prefix plus counter plus extension, such as InsDown-Video_1.mp4; the
     * download tasks pick the first counter not already on disk.
     */
    String videoFilePrefix = "InsDown-Video_";
    String imageFilePrefix = "InsDown-Image_";
    /**
     * Paths returned by FileLister at startup; null until loadSavedFiles runs.
     */
    ArrayList<String> savedFiles = null;

    // Span item decoration
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Must match the grid's span count, since the column is derived from the adapter position
         * modulo this value.
         */
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public SpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            // With edges, the left and right insets of each item add up to spacing * (spanCount +
            // 1) / spanCount, so outer gutters equal inner gaps. Example: spanCount 3 and spacing
            // 30 give column 0 left 30 right 10, column 1 left 20 right 20, and column 2 left 10
            // right 30, so every visible gap is 10 + 20 = 30.
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets a top inset, while every row gets a bottom one, so rows
                // end up separated by exactly one spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges the outer sides get no inset. For spanCount 3 and spacing 30,
                // columns get (left, right) of (0, 20), (10, 10) and (20, 0), still leaving 30
                // between neighbours.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /spanCount) * spacing)
                // Here every row except the first gets a top inset, so there is no gap above the
                // first row.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    // Convert DP to PX
    private int dpToPx(int dp) {
        // Rounds the density-scaled value; on a display with density 2.0, 10 dp becomes 20 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Helper init
        appHelper = new AppHelper(this);

        // Allow file:// URIs to be shared on Android 7+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // Looked up by name through reflection; any failure in the lookup or the call is
                // only printed, and startup carries on.
                Method method = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Setup the recycler view & adapter
        downloadItems = new ArrayList<>();
        adapter = new ImageAdapter(MainActivity.this, downloadItems);
        recyclerView = findViewById(R.id.recycler_view);
        // A single column, so the grid behaves as a vertical list and the decoration gives each
        // item the full spacing on both sides.
        int columnCount = 1;
        GridLayoutManager layoutManager = new GridLayoutManager(this, columnCount);
        recyclerView.setLayoutManager(layoutManager);

        // The spanCount passed here must equal columnCount above. Otherwise the column computed
        // from position is wrong and the insets are uneven.
        recyclerView.addItemDecoration(new SpacingItemDecoration(columnCount, dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Edit text
        linkEditText = findViewById(R.id.editTextLink);
        // TYPE_NULL keeps the soft keyboard from opening; text arrives only from the paste button,
        // the clipboard check or processLink.
        linkEditText.setInputType(InputType.TYPE_NULL);
        // Download button
        downloadButton = findViewById(R.id.downloadBtn);
        downloadButton.setOnClickListener(this);

        // Goto button
        gotoButton = findViewById(R.id.buttonGoto);
        gotoButton.setOnClickListener(this);
        // Paste button button
        pasteButton = findViewById(R.id.buttonPaste);
        pasteButton.setOnClickListener(this);



        // Check Permissions && load saved files
        if (checkStoragePermission()) {
            // Help, saved files and the rate prompt run here only when permission is already held.
            // Otherwise the request started by checkStoragePermission leads to
            // onRequestPermissionsResult, which loads files and shows help but does not offer the
            // rate prompt.
            showFirstRunHelp();
            loadSavedFiles();
            if (appHelper.isNetworkAvailable(MainActivity.this))
                showRateDialog();
        }


        // Ad Ini
        MobileAds.initialize(this,
                getResources().getString(R.string.app_unit));
        //Interstial Ad
        interstitialAd = new InterstitialAd(MainActivity.this);
        // Ad unit ids come from string resources.
        interstitialAd.setAdUnitId(getResources().getString(R.string.init_unit_id));
        // The first load starts here; onResume then calls loadInterstitial, which skips its
        // request while this one is loading or already done.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requests a new ad only when none is loading or ready, so a later
                // showInterstitial has one to show.
                if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                    System.out.println("--------- Ad Ini Load New");
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                System.out.println("--------- Ad Ini Loaded");
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept in optionsMenu, and returning true lets it be displayed.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_help) {
            showHelpDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        // The three buttons share this listener and are told apart by view id.
        switch (view.getId()) {
            case R.id.downloadBtn:
                // Reads the field rather than the clipboard, so it checks whatever the paste
                // button or the clipboard check put there.
                processLink(linkEditText.getText().toString());
                break;
            case R.id.buttonGoto:
                appHelper.openInstagram();
                break;
            case R.id.buttonPaste:
                // Only replaces the field text; nothing is processed until Download is pressed.
                ClipboardHelper clipboardHelper = new ClipboardHelper();
                linkEditText.setText(clipboardHelper.getClipboardText(this));
                break;



        }


    }



    /**
     * Checks storage permission, network, non-empty text and a plain substring test for instagram,
     * in that order, then narrows the text to a URL and opens the preview. Each failed check shows
     * its own dialog; when permission is missing, the system request from checkStoragePermission
     * and the rationale dialog both appear. Any exception is printed and swallowed.
     */
    public void processLink(String url) {
        // Writing the field first means checkClipboard sees the same text on the next resume and
        // does not process this link again.
        linkEditText.setText(url);


        try {

            url = url.trim();
            Log.d("------Str >>" ,url );


            // Check Permissions
            if (checkStoragePermission()) {
                // Check internet
                if (appHelper.isNetworkAvailable(MainActivity.this)) {
                    // Url box not empty
                    if (!url.equals("")) {
                        // Check URL is invalid

                        if (url.contains("instagram")) {
                            // Update string
                            Log.d("------UpdateCheck >>" ,url );

                            // Runs only after the substring test, so text that merely mentions
                            // instagram gets this far; the URL checks below decide whether it is
                            // usable.
                            RegexExtractor regexExtractor = new RegexExtractor();
                            // Matches from the first http to the end of the text, so words in
                            // front of the link, such as a share message, are dropped. The code
                            // treats an empty result as no match.
                            final String pattern = "(http(.*))";
                            String link = regexExtractor.extractGroup(url, pattern);
                            Log.d("------UpdateStr >>" ,link );

                            if (link.equals("")) {
                                Log.d("------UpdateStrExit >>" ,link );
                                appHelper.showDialog(getResources().getString(R.string.dialog_error_URLinvalid_title),
                                        getResources().getString(R.string.dialog_error_URLinvalid_message));
                                return;
                            }
                            // With a query string, the second pattern needs a ? after the match.
                            // Because .* is greedy, the cut falls before the last ? in the text.
                            if (link.contains("?")){
                                final String pattern2 = "(http(.*))\\?";
                                link = regexExtractor.extractGroup(link, pattern2);
                                Log.d("------UpdateStr? >>" ,link );

                            }

                            // Checked again because the second extraction can also come back
                            // empty.
                            if (link.equals("")) {
                                Log.d("------UpdateStr?Exit >>" ,link );
                                appHelper.showDialog(getResources().getString(R.string.dialog_error_URLempty_title),
                                        getResources().getString(R.string.dialog_error_URLempty_message));
                                return;
                            }

                            // Only a link that passes AppHelper.isValidUrl reaches the preview;
                            // the page task itself is started inside showPreviewDialog.
                            if (appHelper.isValidUrl(link)) {
                                Log.d("_---------Check1", "Pass >> " +link);
                                showPreviewDialog(link);
                            }

                            else {
                                appHelper.showDialog(getResources().getString(R.string.dialog_error_URLinvalid_title),
                                        getResources().getString(R.string.dialog_error_URLinvalid_message));
                                return;
                            }
                        }else {
                            appHelper.showDialog(getResources().getString(R.string.dialog_error_URLinvalid_title),
                                    getResources().getString(R.string.dialog_error_URLinvalid_message));
                            return;
                        }

                    } else {
                        Log.d("------StrEmpty >>", url);
                        appHelper.showDialog(getResources().getString(R.string.dialog_error_URLempty_title),
                                getResources().getString(R.string.dialog_error_URLempty_message));
                    }
                } else {
                    appHelper.showDialog(getResources().getString(R.string.dialog_error_networkOff_title),
                            getResources().getString(R.string.dialog_error_networkOff_message));
                }
            } else {
                // Permission denied, Show rationale
                showPermissionRationale();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches the post page and reads og:image, og:video and og:description, then downloads the
     * og:image as the preview bitmap. Fields set in doInBackground are read in onPostExecute,
     * which uses the URLs that were found to choose between showing the preview and showing an
     * error.
     */
    private class PagePreviewTask extends AsyncTask<String, Object, Bitmap> {

        /**
         * An empty string means not found, and onPostExecute branches on exactly that.
         */
        String
                imageUrl = "",
                videoUrl = "",
                description = "";


        Bitmap previewBitmap = null;
        ProgressDialog progressDialog;
        HttpURLConnection connection;
        InputStream inputStream;
        /**
         * Used only to log how long the page fetch took; both stay 0 if the fetch fails before
         * they are set.
         */
        long startTime;
        long endTime;
        String pageUrl = "";
        Document document = null;
        Connection jsoupConnection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.checkingURL));
            progressDialog.setIndeterminate(true);
            // Not cancellable, so the spinner stays until onPostExecute dismisses it, which every
            // branch there does.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                pageUrl = urls[0];

                // Switches to https; replace changes every occurrence of http: in the string, not
                // only the scheme.
                if (pageUrl.contains("http://")) {
                    pageUrl = pageUrl.replace("http:", "https:");
                    Log.d("_----Check1", "Converted >> " + pageUrl);

                }

                System.out.println("---- CHECK 0 here");
                try {
                    System.out.println("I'm trying to connect");
                    // ignoreHttpErrors stops Jsoup from throwing on a non-2xx status, so the
                    // status code can be read below; ignoreContentType accepts responses that are
                    // not HTML.
                    jsoupConnection = Jsoup.connect(pageUrl).ignoreContentType(true).ignoreHttpErrors(true);
                    jsoupConnection.timeout(18000).execute();
                    System.out.println("---CONNECTION ESTABLISTED");
                    int status = jsoupConnection.response().statusCode();
                    System.out.println("---- Cool Check----");
                    // Any status other than 200 returns the null bitmap with no URLs set, so
                    // onPostExecute shows the URL check error.
                    if (status== HttpURLConnection.HTTP_OK){
                        System.out.println("--------PAGE OK");
                    }else {
                        System.out.println("--------PAGE not OK");
                        return previewBitmap;

                    }
                    startTime = System.currentTimeMillis();
                    document = jsoupConnection.get();
                    endTime = System.currentTimeMillis();

                } catch (UnknownHostException e) {
                    // Connection failures are only printed and leave document null; the check
                    // below turns that into a null result.
                    System.out.println("Unknown host caught");
                    e.printStackTrace();
                } catch (Exception e) {
                    System.out.println("shit happenede here ");
                    e.printStackTrace();
                }

                long timeTook = endTime - startTime;
                System.out.println("----- 2Time Took: " + timeTook);


                System.out.println("---Check 1- ok con");
                if (document == null)
                    return previewBitmap;
                // Now Scrape
                Element metaImage = document.select(
                        "meta[property=og:image]").first();
                // Only the first matching tag of each property is used, and video and description
                // are read only when an image tag is present.
                if (metaImage != null) {
                    System.out.println("bang 1");
                    imageUrl = metaImage.attr("content");
                    Element metaVideo = document.select(
                            "meta[property=og:video]").first();
                    if (metaVideo != null) {
                        System.out.println("bang 2");
                        videoUrl = metaVideo.attr("content");
                    }

                    Element metaDescription = document.select(
                            "meta[property=og:description]").first();
                    if (metaDescription != null) {
                        System.out.println("bang 3");
                        // substringAfter keeps the text after the first hyphen and returns an
                        // empty string when there is none, which later hides the description view.
                        // Example: "a - b" gives " b".
                        description = StringUtils.substringAfter(metaDescription.attr("content"), "-");
                    }

                    try {
                        // A failure in this block keeps previewBitmap null but leaves the URLs
                        // set, so the preview still opens, just without an image.
                        System.out.println("------------------- bang the img");
                        // Load bitmap from url
                        URL url = new URL(imageUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setReadTimeout(readTimeoutMs);
                        connection.setConnectTimeout(connectTimeoutMs);
                        inputStream = new BufferedInputStream(connection.getInputStream());
                        previewBitmap = BitmapFactory.decodeStream(inputStream);
                    } catch (UnknownHostException e) {
                        System.out.println("Unknown host caught2");
                        e.printStackTrace();
                    } catch (Exception e) {
                        System.out.println("shit happenede here2 ");
                        e.printStackTrace();
                    } finally {
                        System.out.println("DISccount conn of MG");
                        // Closes whatever was opened, even after a failure; an IOException from
                        // close goes to the outer catch, which returns the bitmap held so far.
                        if (connection != null) connection.disconnect();
                        if (inputStream != null) inputStream.close();
                    }
                }

                return previewBitmap;

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return previewBitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return previewBitmap;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Count found posts for the interstitial ad
            if (!videoUrl.equals("") || !imageUrl.equals("")) {
                // Counts only pages where media was found, so failed lookups never move the ad
                // counter.
                countDownloadClicks();
            }

            // GONE rather than an empty view, so the dialog layout does not keep space for it.
            if (description.equals("")) {
                descriptionText.setVisibility(View.GONE);

            } else {
                descriptionText.setText(description);
            }
            // Image only: the play icon is hidden because Save will fetch the image.
            if (videoUrl.equals("") && !imageUrl.equals("")) {
                System.out.println("-------------- 1");
                playIcon.setVisibility(View.GONE);
                previewImage.setImageBitmap(bitmap);
                if (progressDialog != null) progressDialog.dismiss();
            } else if (!videoUrl.equals("") && imageUrl.equals("")) {
                System.out.println("-------------- 2");
                previewImage.setImageBitmap(bitmap);
                if (progressDialog != null) progressDialog.dismiss();
            } else if (!videoUrl.equals("") && !imageUrl.equals("")) {
                // Both URLs found: the play icon stays visible and Save fetches the video.
                System.out.println("-------------- 3");
                previewImage.setImageBitmap(bitmap);
                if (progressDialog != null) progressDialog.dismiss();
            } else {
                // Reached when neither URL was found, which covers a failed fetch, a non-200
                // status and a page without og:image.
                if (progressDialog != null) progressDialog.dismiss();
                appHelper.showDialog(getResources().getString(R.string.dialog_error_URLcheck_title),
                        getResources().getString(R.string.dialog_error_URLcheck_message));

                return;
            }
            // Show preview
            previewDialog.show();
            // A video URL takes priority, and the image is downloaded only when no video was
            // found. The listener is set in the same UI-thread pass as show(), so it is in place
            // before any tap is handled.
            if (videoUrl.equals("")) {
                previewSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                            public void onClick(View v) {
                                // Starts the download and closes the preview; the task's own
                                // progress dialog takes over.
                                new ImageDownloadTask().execute(imageUrl);
                                previewDialog.dismiss();
                    }
                });
            } else {
                previewSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                            public void onClick(View v) {
                                new VideoDownloadTask().execute(videoUrl);
                                previewDialog.dismiss();

                    }
                });
            }

        }
    }
    // Download video and update progress bar
    private class VideoDownloadTask extends AsyncTask<String, String, String> {
        /**
         * Kept as fields rather than locals so the catch block can close the streams and delete
         * the file, and onPostExecute can read the saved path.
         */
        ProgressDialog progressDialog;
        HttpURLConnection connection;
        File videoFile;
        String videoFileName;
        BufferedInputStream bufferedStream;
        FileOutputStream outputStream;
        // The toast shown when no file was saved
        int errorMessage = R.string.toast_saveVideoFailed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Setup and show progress dialog
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(getResources().getString(R.string.progress_title));
            progressDialog.setMessage(getResources().getString(R.string.progress_message));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            // Both progress and max are in units of 1000 bytes, so the dialog reads, for example,
            // 250 kb/1200 kb.
            progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // Load video from url
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(readTimeoutMs /* milliseconds */);
                connection.setConnectTimeout(connectTimeoutMs /* milliseconds */);
                InputStream inputStream = connection.getInputStream();
                bufferedStream = new BufferedInputStream(inputStream, 5 * 1024);
                // getContentLength gives -1 when the server sends no length; -1 / 1000 is 0 in
                // integer division, so the max then becomes 0.
                int fileSize = connection.getContentLength();
                progressDialog.setMax(fileSize / 1000);

                // Starts true so that an existing directory counts as ready; a false result from
                // mkdirs means the directory could not be made.
                boolean dirCreated = true;
                // Create downloads directory if needed
                if (!downloadDir.exists()) {
                    dirCreated = downloadDir.mkdirs();
                }
                if (dirCreated) {

                    // Increment file name
                    videoFileName = videoFilePrefix + "1.mp4";
                    Log.i("DVID123", " name: " + videoFileName);
                    videoFile = new File(downloadDir, videoFileName);
                    // Counters start at 1 and climb to the first free name: with _1 and _2 on
                    // disk, the file becomes _3. If _1 is later deleted, the next download reuses
                    // it.
                    int fileNumber = 1;
                    while (videoFile.exists()) {
                        videoFileName = videoFilePrefix + (++fileNumber) + ".mp4";
                        videoFile = new File(downloadDir, videoFileName);
                    }


                    outputStream = new FileOutputStream(videoFile);
                    long total = 0;
                    // Progress is published after each read as total bytes / 1000, so 12,345 bytes
                    // show as 12.
                    byte[] buffer = new byte[5 * 1024];
                    int size;
                    while ((size = bufferedStream.read(buffer)) != -1) {
                        total += size;
                        publishProgress(String.valueOf(total / 1000));
                        outputStream.write(buffer, 0, size);
                    }
                    // Flush and close streams, return the path where file is stored
                    outputStream.flush();
                    outputStream.close();
                    bufferedStream.close();
                    connection.disconnect();
                    // The returned string serves only as a success flag; onPostExecute takes the
                    // path from videoFile.
                    return videoFile.toString();

                } else {
                    // We could not create a directory; onPostExecute shows the error on the UI thread
                    errorMessage = R.string.toast_errorCode7;
                    return null;
                }
            } catch (Exception e) {
                // Any failure ends here, including an HTTP error from getInputStream or a write
                // error, and the task returns null.
                e.printStackTrace();
                // Close the streams and drop a partly written file, so it is not listed as saved
                try {
                    if (outputStream != null) outputStream.close();
                    if (bufferedStream != null) bufferedStream.close();
                } catch (IOException ignored) {
                }
                // outputStream is non-null only once the file has been created, so the delete only
                // ever targets the file this task opened.
                if (outputStream != null) videoFile.delete();
                return null;
            } finally {
                // Runs on every path, including both early returns and the catch.
                if (connection != null) connection.disconnect();
            }
        }

        /**
         * Runs on the UI thread, so the list and adapter are changed only here, never in
         * doInBackground.
         */
        @Override
        protected void onPostExecute(String filePath) {
            // Notify and update the adapter and recycler view
            if (filePath != null) addDownloadedFile(true, videoFile.toString());
            if (progressDialog != null) progressDialog.dismiss();
            // Shows the success toast when a path came back; otherwise it shows errorMessage,
            // which is either the directory error set above or the default save failure.
            Toast.makeText(getApplicationContext(), getResources().getString(filePath != null ? R.string.toast_saveVideo : errorMessage), Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Progress arrives as a kilobyte string and is parsed back to int for the dialog.
            if (progressDialog != null) progressDialog.setProgress(Integer.parseInt(progress[0]));
        }
    }

    // Download image and update progress bar
    private class ImageDownloadTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        /**
         * Laid out the same way as the video task: fields, so that cleanup and onPostExecute can
         * reach them.
         */
        HttpURLConnection connection;
        InputStream inputStream;
        File imageFile;
        String imageFileName;
        FileOutputStream outputStream;
        // The toast shown when no file was saved
        int errorMessage = R.string.toast_saveImageFailed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Setup and show progress dialog
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(getResources().getString(R.string.progress_title));
            progressDialog.setMessage(getResources().getString(R.string.progress_message));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(readTimeoutMs /* milliseconds */);
                connection.setConnectTimeout(connectTimeoutMs /* milliseconds */);
                inputStream = connection.getInputStream();
                BufferedInputStream bufferedStream = new BufferedInputStream(inputStream, 5 * 1024);
                int fileSize = connection.getContentLength();
                progressDialog.setMax(fileSize / 1000);
                Log.i("------", "image file size: " + fileSize);
                boolean dirCreated = true;
                // Create downloads directory if needed
                if (!downloadDir.exists()) {
                    dirCreated = downloadDir.mkdirs();
                }
                if (dirCreated) {

                    // Increment file name
                    imageFileName = imageFilePrefix + "1.jpg";
                    imageFile = new File(downloadDir, imageFileName);
                    int fileNumber = 1;
                    while (imageFile.exists()) {
                        imageFileName = imageFilePrefix + (++fileNumber) + ".jpg";
                        imageFile = new File(downloadDir, imageFileName);
                    }

                    outputStream = new FileOutputStream(imageFile);
                    int total = 0;
                    // Reads 1 KB at a time, so progress updates come more often than in the video
                    // task's 5 KB loop.
                    byte[] buffer = new byte[1024];
                    int size;
                    while ((size = bufferedStream.read(buffer)) != -1) {
                        total += size;
                        publishProgress(String.valueOf(total / 1000));
                        outputStream.write(buffer, 0, size);
                    }

                    // Flush and close streams, return the path where file is stored
                    outputStream.flush();
                    outputStream.close();
                    bufferedStream.close();
                    connection.disconnect();
                    return imageFile.toString();
                } else {
                    // We could not create a directory; onPostExecute shows the error on the UI thread
                    errorMessage = R.string.toast_errorCode8;
                    return null;
                }
            } catch (UnknownHostException e) {
                // Raised when the host name cannot be resolved. The task returns null without the
                // stream cleanup below, and the finally block still disconnects.
                System.out.println("Unknown host caught");


                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                // Close the streams and drop a partly written file, so it is not listed as saved
                try {
                    if (outputStream != null) outputStream.close();
                    // The raw connection stream is closed here because the buffered wrapper is a
                    // local that this block cannot reach.
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                if (outputStream != null) imageFile.delete();
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String filePath) {
            // Notify and update the adapter and recycler view
            if (filePath != null) addDownloadedFile(true, imageFile.toString());

            if (progressDialog != null) progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(filePath != null ? R.string.toast_saveImage : errorMessage), Toast.LENGTH_LONG).show();


        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if (progressDialog != null) progressDialog.setProgress(Integer.parseInt(progress[0]));
        }
    }


    // Preview Dialog
    private void showPreviewDialog(final String pageUrl) {

        // Builds a fresh dialog on each call and stores its widgets in activity fields, then
        // starts PagePreviewTask. The dialog is shown only by the task's onPostExecute, and only
        // when media is found.
        View dialogCheckView = LayoutInflater.from(this).inflate(R.layout.fragment_dialog_check, null);

        // Widgets
        previewImage = dialogCheckView.findViewById(R.id.display_image);
        playIcon = dialogCheckView.findViewById(R.id.playIcon);
        imageLayout = dialogCheckView.findViewById(R.id.URL_image_layout);
        previewSaveButton = dialogCheckView.findViewById(R.id.btnSave);
        descriptionText = dialogCheckView.findViewById(R.id.textDesc);
        // Setup dialog
        previewDialog = new AlertDialog.Builder(this).setView(dialogCheckView).setNeutralButton(getResources().getString(R.string.dialog_button_close), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).setCancelable(true).setIcon(R.mipmap.ic_launcher).create();

        // Tapping outside the dialog, pressing Back or pressing the neutral Close button all close
        // it.
        previewDialog.setCanceledOnTouchOutside(true);

        // The window size is set before the task shows the dialog.
        previewDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Executed after the fields above are set, since onPostExecute writes into them.
        new PagePreviewTask().execute(pageUrl);

    }

    // Help dialog
    private void showHelpDialog() {
        HelpDialog helpDialog = new HelpDialog();
        helpDialog.show(getSupportFragmentManager(), "HelpDialog");
    }

    // Load saved files list
    private void loadSavedFiles() {

        // FileLister decides which files count. A null or empty result leaves the list empty, but
        // the adapter is still notified.
        savedFiles = FileLister.listMediaFiles(this);
        String itemName, size;
        if (savedFiles != null && savedFiles.size() != 0) {
                for (int i = 0; i < savedFiles.size(); ++i) {
                    File file = new File(savedFiles.get(i));
                    // Strips only the last extension: InsDown-Video_3.mp4 becomes InsDown-Video_3,
                    // a.b.jpg becomes a.b, and a name with no dot stays unchanged.
                    itemName = file.getName().replaceFirst("[.][^.]+$", ""); // Get file name without extension
                    size = AppHelper.formatSize(file.length());
                    DownloadItem item = new DownloadItem(itemName, size, savedFiles.get(i));
                    downloadItems.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    // Explain the storage permission and offer to open the app settings
    private void showPermissionRationale() {
        // Offers the app settings screen, where the permission can be granted when the system
        // prompt is no longer enough.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.dialog_appPer_title));
        dialogBuilder.setMessage(getResources().getString(R.string.dialog_appPer_dec));
        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_goTOSettings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openAppSettings();
            }
        });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogBuilder.show();
    }

    // Update Adapter with new item
    public void addDownloadedFile(boolean addItem, String filePath) {
        // Builds the list entry the same way loadSavedFiles does: name without extension,
        // formatted size and full path.
        Log.d("AAA", "updateAdapter: update");
        File file = new File(filePath);
        // New downloads go to index 0, so they appear above the files loaded at startup. With
        // addItem false, nothing is added but the adapter is still notified.
        if (addItem)
            downloadItems.add(0, new DownloadItem(file.getName().replaceFirst("[.][^.]+$", ""), AppHelper.formatSize(file.length()), filePath));
        adapter.notifyDataSetChanged();
    }

    @TargetApi(23)
    public boolean checkStoragePermission() {
        // Returns false at once while the system request is pending; the answer arrives later in
        // onRequestPermissionsResult under request code 112.
        boolean ok = false;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            ok = true;
        if (!ok) {
            System.out.println("--------------------------------------------- No");
            requestPermissions(new
                    String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
        } else {
            System.out.println("--------------------------------------------- Ok");
        }
        return ok;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("--- " + requestCode);
        switch (requestCode) {
            case 112:
                // grantResults is empty when the request was interrupted, so the length check
                // comes before the index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("--------------------------------------------- Permissions Grants");
                    // Does the startup work that onCreate skipped while permission was missing;
                    // the rate dialog is not offered on this path.
                    loadSavedFiles();
                    showFirstRunHelp();
                }
                break;
        }
    }

    // Open Settings to give permissions
    private void openAppSettings() {
        // Opens the system details screen for this app's own package, where its permissions can be
        // changed.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of running the default back handling, so
        // the activity is not finished here.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    public void showFirstRunHelp() {
        // Uses the same PREFERENCE file as the click counter and the first-run version flag.
        SharedPreferences preferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        // Defaults to true, so help shows on the first call and the flag is then cleared for good.
        if (preferences.getBoolean("firstRunShowHelp", true)) {
            showHelpDialog();
            preferences.edit().putBoolean("firstRunShowHelp", false).apply();
        }
    }

    /**
     * Counts posts found in previews. Counts 0 and 1 are incremented, so the third find hits case
     * 2 and tries the ad. If the ad was shown the count resets to 0; if not, it stays at 2 and the
     * next find tries again.
     */
    public void countDownloadClicks() {
        SharedPreferences preferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        int clickCount = preferences.getInt("HowManyTimeDownloadClicked", 0);
        System.out.println("---ClicksCount: " + clickCount);
        switch (clickCount) {
            case 2:
                if (!showInterstitial()) return;
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putInt("HowManyTimeDownloadClicked",
                        0).apply();
                break;
            default:
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putInt("HowManyTimeDownloadClicked",
                        ++clickCount).apply();
        }

    }

    /**
     * Returns true exactly once for the stored preferences, then false; calling it uses up the
     * flag.
     */
    public boolean isFirstRunVersion() {
        SharedPreferences preferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        if (preferences.getBoolean("isFirstRunVer", true)) {
            preferences.edit().putBoolean("isFirstRunVer", false).apply();
            return true;
        } else return false;
    }

    // Check Clipboard text
    public void checkClipboard() {
        // Processes clipboard text automatically when it differs from the field and mentions
        // instagram.
        System.out.println("---Chopy---");
        ClipboardHelper clipboardHelper = new ClipboardHelper();
        String clipboardText = clipboardHelper.getClipboardText(this);

        // Skips text already in the field, so a link processed on an earlier resume is not opened
        // again.
        if (!clipboardText.equals(linkEditText.getText().toString())) {
            // isFirstRunVersion runs first and clears its flag on the first differing clipboard
            // text, so that first text is never processed automatically, whatever it holds.
            if (!isFirstRunVersion() && clipboardText.contains("instagram")) {
                processLink(clipboardText);
            }
        }
    }

    //Load the Interstitial ad if it is not loaded already
    public void loadInterstitial() {
        //Begin loading your interstitial
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            // Skips the request while one is loading or an ad is already ready.
            Log.d("ASD123", "The interstitial wasn't loaded yet. Loading New.");
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    //Present the interstitial ad
    private Boolean showInterstitial() {
        // Returns whether the ad was shown; countDownloadClicks keeps its count at 2 when this is
        // false.
        Boolean isShown = false;
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            Log.d("ASD123", "showInterstitial");
            isShown=true;
        } else {
            // Starts a load so that a later call may find an ad ready.
            loadInterstitial();
        }
        return isShown;
    }

    // Rate App
    public void showRateDialog() {
        RateAppDialog rateAppDialog = new RateAppDialog(this);
        rateAppDialog.setMinimum(0)
                .setMaximum(3)
                .setMessage(getResources().getString(R.string.dialog_rateMyApp))
                .setPackageName(getResources().getString(R.string.dialog_myAppPackage)).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("STATE", "- Welcome Back");
        // Runs after onCreate and on every return to the foreground, so a link copied in another
        // app is picked up on switching back.
        loadInterstitial();
        checkClipboard();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("STATE", "- Bye");
    }

}
