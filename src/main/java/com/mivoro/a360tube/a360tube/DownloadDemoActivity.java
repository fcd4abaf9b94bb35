/*
 * Downloads three demo videos into the public Movies directory one at a time, each with its own
 * progress bar, then stores one of them as the last file in the shared config and finishes with
 * RESULT_OK. onCreate resets the three bars and labels and calls downloadFile(1). Each stage
 * either skips a file that is already present or enqueues it with the system DownloadManager and
 * polls it on a background thread. A successful stage calls the next one, and stage 3 hands off to
 * startCreateVideo. The field mProgressBar is shared by every stage and by the polling threads, so
 * each poller captures its own bar in a local before the chain moves on.
 */
package com.mivoro.a360tube.a360tube;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 *
 * Use this activity to download demo files
 *
 * 1) Check if files already exists, if so, advance to next file
 * 2) Download demo file using the download manager
 */
public class DownloadDemoActivity extends AppCompatActivity
{
    public final static String TAG = AdjustVideoActivity.class.getSimpleName();

    public final static int DEMO_REQUEST = 2000;
    /**
     * Each demo has a file name and a base URL; downloadFile joins them as base + name + "?dl=1",
     * and the same name is the file under Movies that checkFileExists looks for.
     */
    private static String m_strSingleFileName = "PanoView_single_lense_demo.mp4";
    private static String m_strSingleFilePath = "https://files.example/s/single/";

    private static String m_strDoubleFileName = "EleCam_double_lense_demo.mp4";
    private static String m_strDoubleFilePath = "https://files.example/s/double/";;

    private static String m_str360GearFileName = "360Gear_double_lense_demo.mp4";
    private static String m_str360GearFilePath = "https://files.example/s/gear360/";

    /**
     * Reassigned for each stage to point at the bar of the stage being handled; it is not a stable
     * reference across threads.
     */
    private ProgressBar mProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_demo);

        // Zeroes all three bars and leaves the field on bar 1, which downloadFile(1) selects again
        // anyway.
        mProgressBar = findViewById(R.id.add_pb_progress3);
        mProgressBar.setProgress(0);

        mProgressBar = findViewById(R.id.add_pb_progress2);
        mProgressBar.setProgress(0);

        mProgressBar = findViewById(R.id.add_pb_progress1);
        mProgressBar.setProgress(0);

        TextView tv_file = findViewById(R.id.add_tv_filename1);
        tv_file.setText(m_strSingleFileName);

        tv_file = findViewById(R.id.add_tv_filename2);
        tv_file.setText(m_strDoubleFileName);

        tv_file = findViewById(R.id.add_tv_filename3);
        tv_file.setText(m_str360GearFileName);

        // Starts the chain at stage 1; every later stage is reached only through downloadFile or
        // its polling thread.
        downloadFile(1);
    }

    /**
     * iState 1, 2 and 3 pick the file name, URL and bar. Any other value keeps the single-lens
     * name and URL and the current bar, and no next stage follows it.
     */
    private void downloadFile(final int iState)
    {
        String strFileName = m_strSingleFileName;

        if (iState == 1) {
            mProgressBar = findViewById(R.id.add_pb_progress1);
        }
        else if (iState == 2) {
            strFileName = m_strDoubleFileName;
            mProgressBar = findViewById(R.id.add_pb_progress2);
        }
        else if (iState == 3) {
            strFileName = m_str360GearFileName;
            mProgressBar = findViewById(R.id.add_pb_progress3);
        }

        // An existing file skips the network entirely; if all three are present, the calls run 1,
        // 2, 3 and then startCreateVideo synchronously on the calling thread.
        if (checkFileExists(strFileName)) {
            // file is available, do next one
            mProgressBar.setProgress(100);

            if (iState == 1)
                downloadFile(2);
            else if (iState == 2)
                downloadFile(3);
            else if (iState == 3)
                startCreateVideo();
        }
        else {
            String strURLPath = m_strSingleFilePath;

            if (iState == 2)
                strURLPath = m_strDoubleFilePath;
            else if (iState == 3)
                strURLPath = m_str360GearFilePath;
            String url = strURLPath + strFileName + "?dl=1";

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            request.setDescription(strFileName);

            //set notification bar message
            request.setTitle("Sample 360 Video file " + Integer.toString(iState));

            //show notification even after download completes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Lets the media scanner index the video and keeps the notification shown during
                // the download and after it completes.
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            // Writes to Movies/<name>, the same path checkFileExists tests, so a finished download
            // is skipped the next time the activity runs.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES,
                    strFileName);

            final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            // The returned id is the only handle the poller uses to find this download again.
            final long downloadId = manager.enqueue(request);

            // Updates still queued when the chain moves on must reach this file's bar
            final ProgressBar progressBar = mProgressBar;

            // poll the download manager and update the progress bar until the download is done
            Thread dlThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean downloading = true;
                    boolean downloaded = false;
                    double dl_progress = 0;

                    while (downloading) {
                        // Filters the query to this single download, so at most one row is
                        // expected.
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);

                        Cursor cursor = manager.query(q);

                        // A missing row, as after a cancel from the notification, ends the loop
                        // without the file.
                        if ((cursor == null) || (!cursor.moveToFirst())) {
                            downloading = false;
                            if (cursor != null)
                                cursor.close();
                        }
                        else {
                            int bytes_downloaded = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            int status = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // Only SUCCESSFUL and FAILED stop the loop; pending, running and
                            // paused states keep polling.
                            downloaded = (status == DownloadManager.STATUS_SUCCESSFUL);
                            if (downloaded || (status == DownloadManager.STATUS_FAILED)) {
                                downloading = false;
                            }

                            dl_progress = 0;

                            // The guard leaves 0 when the total is not yet known or is zero. With
                            // 2,500,000 of 10,000,000 bytes, the bar shows 25.
                            if (bytes_total > 0)
                                dl_progress = bytes_downloaded / (double)bytes_total * 100;

                            // A final copy is needed so the posted Runnable can read this poll's
                            // value.
                            final double progress = dl_progress;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress((int)progress);
                                }
                            });

                            cursor.close();
                        }

                        // A pause between polls, so the progress posts do not flood the UI thread.
                        if (downloading) {
                            try { Thread.sleep(100); } catch (InterruptedException e) { }
                        }
                    }

                    // A failed or cancelled download ends the chain; the activity closes without
                    // a result.
                    if (!downloaded) {
                        // Without this return, a cancelled stage would still trigger the next
                        // download.
                        finish();
                        return;
                    }

                    // The next stage runs on this polling thread, not the UI thread, and it starts
                    // only after this file is complete.
                    if (iState == 1) {
                        mProgressBar = findViewById(R.id.add_pb_progress2);
                        downloadFile(2);
                    }
                    else if (iState == 2) {
                        mProgressBar = findViewById(R.id.add_pb_progress3);
                        downloadFile(3);
                    }
                    else if (iState == 3) {
                        startCreateVideo();
                    }
                }
            });

            // onCreate returns while the download continues; the stage's result arrives only
            // through the thread above.
            dlThread.start();
        }
    }

    /**
     * Returns true only when all three files exist, and stops at the first one that is missing.
     */
    public static boolean demoFilesExist()
    {
        if (!checkFileExists(m_strSingleFileName))
            return false;

        if (!checkFileExists(m_strDoubleFileName))
            return false;

        if (!checkFileExists(m_str360GearFileName))
            return false;
        return true;
    }

    /**
     * Builds Movies + "/" + name, which matches the destination chosen in downloadFile.
     */
    private static boolean checkFileExists(String strFileName)
    {
        File file = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + strFileName);
        if (file.exists())
            return true;
        return false;
    }

    private void startCreateVideo()
    {
        // get absolute path of the movies directory
        String strExternalPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .getAbsolutePath();

        // MainActivity.CONFIG is shared static state, so the caller sees the updated last file
        // after the result.
        ConfigContainer config = MainActivity.CONFIG;

        // pick demo file based on number of lenses
        if (config.getNumLens() == 1)
            config.setLastFile(strExternalPath + "/" + m_strSingleFileName);
        else
            config.setLastFile(strExternalPath + "/" + m_strDoubleFileName);

        try {
            // A NullPointerException from saving is swallowed, so the result is still set and the
            // activity still finishes.
            config.save();
        } catch(NullPointerException e) {
        }

        // Returns the intent that started the activity as the result data. When the activity is
        // embedded in a parent, the result is set on the parent instead.
        Intent returnIntent = getIntent();
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, returnIntent);
        }
        else {
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        }
        finish();
    }
}
