/*
 * Main screen of the app: a navigation drawer leads to lens setup, clip adjustment, 2D and 360
 * playback, upload, file browsing and a demo download. Each file action first stores in
 * m_nextActivity which action to resume, then checks storage permission and, through checkForFile,
 * that a rendered or last-picked file exists. When a permission request or the file browser
 * interrupts, onRequestPermissionsResult or onActivityResult calls startNextActivity to replay the
 * stored action. The activity publishes itself through the static instance() and shares the static
 * ConfigContainer and Transform with other classes.
 */
package com.mivoro.a360tube.a360tube;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.garrotix.filebrowser.BrowserActivity;
import com.mivoro.FFmpeg;
import com.mivoro.a360tube.a360tube.videoplayer.VR360PlayerActivity;
import com.wms.youtubeuploader.sdk.activity.UploadVideoActivity;

import java.io.File;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Serves both as the SharedPreferences file name and as the intent extra key that carries the
     * source file to the adjustment screens.
     */
    static final String MAIN_MSG = "com.MivoRo.360Tube";

    /**
     * Shared settings: loaded in onCreate and saved when the browser returns a file; it supplies
     * the last picked file, the rendered file and the camera and lens names.
     */
    public static ConfigContainer CONFIG = new ConfigContainer();

    /**
     * Values kept in m_nextActivity so that startNextActivity knows which action to replay;
     * START_NO_ACTIVITY replays nothing.
     */
    private final static int START_NO_ACTIVITY = 200;
    private final static int START_ADJUST_ACTIVITY = 201;
    private final static int START_UPLOAD_ACTIVITY = 202;
    private final static int START_PLAY_ACTIVITY = 203;
    private final static int START_PLAY360_ACTIVITY = 204;
    private final static int START_DOWNLOAD_ACTIVITY = 205;

    /**
     * Static, so it is built only on the first onCreate in the process and survives activity
     * recreation such as rotation; other classes reach it through transform().
     */
    private static Transform m_transform = null;

    /**
     * Set in onCreate and cleared in onDestroy, so instance() returns null between a destroy and
     * the next create.
     */
    private static MainActivity __instance = null;

    public static MainActivity instance() {
        return __instance;
    }
    public static Transform transform() {
        return m_transform;
    }

    /**
     * Builds "<app name> <camera> (<lens>)" from the config; it is called again after
     * ConfigActivity returns, because the camera or lens may have changed.
     */
    public void set360Title() {
        setTitle(getResources().getString(R.string.app_name).concat(" ").concat(instance().CONFIG.getCameraName()).concat(" (").concat(instance().CONFIG.getLenseName()).concat(")"));
    }

    /**
     * Prefers the rendered file and falls back to the last picked file; if neither exists it opens
     * the browser and returns false, and the browser's result later replays the action stored in
     * m_nextActivity.
     */
    private boolean checkForFile() {
        String strFileFinal = instance().CONFIG.getRenderedFile();
        File finalFile = new File(strFileFinal);
        if(!finalFile.exists()) {
            strFileFinal = instance().CONFIG.getLastFile();
            finalFile = new File(strFileFinal);
        }

        if (strFileFinal.isEmpty() || !finalFile.exists()) {
            startBrowser();
            return false;
        }

        return true;
    }

    /**
     * Free space is block size times available blocks on the volume holding the file's parent
     * directory, e.g. 4096 bytes × 250000 blocks = 1024000000 bytes.
     */
    public static long getAvailBytes(File file)
    {
        String strPath = file.getParent();
        StatFs stat = new StatFs(strPath);
        long availableBytes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBytes = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }
        else {
            // Both factors are widened to long before multiplying; 4096 × 1000000 blocks would
            // exceed the int maximum of 2147483647.
            availableBytes = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        return availableBytes;
    }

    /**
     * Sets the resume action to adjustment, so that when DownloadDemoActivity returns under
     * DEMO_REQUEST, onActivityResult opens the adjustment screen.
     */
    private void downloadDemo() {
        m_nextActivity = START_ADJUST_ACTIVITY;

        new AlertDialog.Builder(this)
                .setTitle("Download demo")
                .setMessage("You are going to download some raw 360 material. Do you want to proceed ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent downloadDemo = new Intent(instance(), DownloadDemoActivity.class);
                        startActivityForResult(downloadDemo, DownloadDemoActivity.DEMO_REQUEST);
                    }})
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                        }
                    })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The upload screen gets the path under the "UPLOAD_FILE" extra.
     */
    private void startUploadIntent(String strFile) {
        Intent uploadActivity = new Intent(instance(), UploadVideoActivity.class);
        uploadActivity.putExtra("UPLOAD_FILE", strFile);
        startActivity(uploadActivity);
    }

    /**
     * A rendered file that exists is uploaded as it is; otherwise the last picked file is checked
     * for size and spherical metadata first.
     */
    private void uploadFile() {
        m_nextActivity = START_UPLOAD_ACTIVITY;

        if(!checkForFile()) {
            return;
        }

        String strFileFinal = instance().CONFIG.getRenderedFile();
        File finalFile = new File(strFileFinal);
        if(!finalFile.exists()) {
            strFileFinal = instance().CONFIG.getLastFile();
            finalFile = new File(strFileFinal);
            long FileSize = 0;
            if (finalFile.exists()) {
                FileSize = finalFile.length();
            }
            // A file under 1000 bytes counts as corrupt and stops the upload.
            if (!finalFile.exists() || FileSize < 1000) {
                Toast.makeText(this, "File \"" + strFileFinal + "\" is corrupt.", Toast.LENGTH_LONG).show();
                return;
            }

            // Without spherical metadata the user is asked; Yes writes the metadata into the
            // rendered-file path and uploads that file, Cancel uploads the original unchanged.
            if(!Util.checkForMetaData(strFileFinal)) {
                androidx.appcompat.app.AlertDialog.Builder alertDialog =
                        new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);

                alertDialog.setTitle("Missing MeteData");
                alertDialog.setMessage("Do you want to add the Spherical MetaData to \"" + strFileFinal + "\" ?");
                final String strFileFinal2 = strFileFinal;
                alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String strFile2Write = strFileFinal2;
                        String strSphericalFile = instance().CONFIG.getRenderedFile();
                        File sourceFile = new File(strFileFinal2);
                        long FileSize = sourceFile.length();
                        long BytesAvail = getAvailBytes(sourceFile);
                        // Only a positive free-space figure below the file size stops the write,
                        // e.g. 500 MB free for an 800 MB file; a reading of 0 lets the write go
                        // ahead.
                        if(BytesAvail < FileSize && BytesAvail > 0){
                            Toast.makeText(instance(), "Not sufficient space available on device to add 360 MetaData.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The output goes to the rendered-file path; if no file appears there, the
                        // original file is uploaded instead.
                        Util.writeMetaData(strFile2Write, strSphericalFile);

                        String finalFileToWrite = strFileFinal2;
                        // Uploads strSphericalFile only when the write produced it.
                        if (new File(strSphericalFile).exists()){
                            finalFileToWrite = strSphericalFile;
                        }
                        startUploadIntent(finalFileToWrite);
                    }
                });
                final String strFileFinal3 = strFileFinal;
                alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startUploadIntent(strFileFinal3);
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.create().show();

                // The dialog callbacks start the upload, so falling through here would start a
                // second upload.
                return;
            }
        }

        startUploadIntent(strFileFinal);
    }

    /**
     * Checks only that a file exists and passes no file name to the player.
     */
    private void playFile() {
        m_nextActivity = START_PLAY_ACTIVITY;

        if(!checkForFile()) {
            return;
        }

        Intent intent = new Intent(this, VideoPlayerActivity.class);
        startActivity(intent);
    }

    /**
     * Passes the rendered file if it exists, otherwise the last picked file, under the "FileName"
     * extra.
     */
    private void play360File() {
        m_nextActivity = START_PLAY360_ACTIVITY;

        if(!checkForFile()) {
            return;
        }

        Intent intent = new Intent(this, VR360PlayerActivity.class);
        String strFile = instance().CONFIG.getRenderedFile();
        File fileX = new File(strFile);
        if (!fileX.exists()) {
            strFile = instance().CONFIG.getLastFile();
        }
        intent.putExtra("FileName", strFile);
        startActivity(intent);
    }

    /**
     * bForce reaches the adjustment screen as FORCE_FILE_DIALOG; it is true when resumed after a
     * permission grant and false after a browser pick.
     */
    private void adjustFile(boolean bForce) {
        m_nextActivity = START_ADJUST_ACTIVITY;

        if(!checkForFile()) {
            return;
        }

        Intent alIntent = new Intent(this, AdjustVideoActivity.class);
        // Always passes the last picked file, never the rendered one.
        alIntent.putExtra(MAIN_MSG, instance().CONFIG.getLastFile());
        alIntent.putExtra("FORCE_FILE_DIALOG", bForce);
        startActivity(alIntent);
    }

    /**
     * Replays the action that was stored before a browser pick, permission request or demo
     * download interrupted it.
     */
    private void startNextActivity(boolean bForce) {
        switch(m_nextActivity) {
            case START_ADJUST_ACTIVITY:
                adjustFile(bForce);
                break;
            case START_UPLOAD_ACTIVITY:
                uploadFile();
                break;
            case START_PLAY_ACTIVITY:
                playFile();
                break;
            case START_PLAY360_ACTIVITY:
                play360File();
                break;
            case START_DOWNLOAD_ACTIVITY:
                downloadDemo();
                break;
            case START_NO_ACTIVITY:
            default:
                break;
        }
    }

    /**
     * Each drawer action and each file action writes this before it can be interrupted, so the
     * resume callbacks know what to continue.
     */
    private int m_nextActivity = START_NO_ACTIVITY;

    // 1001: file chooser, 1000: file manager
    private int m_browserType = BrowserActivity.PICK_VIDEO_FILE;

    /**
     * Opens the browser in the folder of the last file when that path is a regular file; otherwise
     * the stored path itself is sent as the folder. The result arrives in onActivityResult under
     * request code 1001.
     */
    public void startBrowser() {
        Intent intent = new Intent(this, BrowserActivity.class);
        String strFile = instance().CONFIG.getLastFile();
        File fileX = new File(strFile);
        if (fileX.isFile()) {
            strFile = strFile.substring(0, strFile.lastIndexOf(File.separator));
        }
        intent.putExtra("dir", strFile);
        strFile = instance().CONFIG.getLastFile();
        intent.putExtra("FileName", strFile);
        // Picks video-only or any-file mode as chosen by the drawer item.
        intent.putExtra("BrowserType", m_browserType);

        startActivityForResult(intent, 1001);
    }

    private void initInstance() {
        // The progress file sits in the app cache directory.
        FFmpeg.setProgressFile(getApplicationContext().getCacheDir() + File.separator + "render_progress.txt");

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // getNetworkInfo returns null on devices without Wi-Fi, which are not on Wi-Fi either.
        if (mWifi == null || !mWifi.isConnected()) {
            Toast.makeText(this, "Attention you are not connected to WIFI you may use your data plan.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy(); // Always call the superclass

        __instance = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that code running during creation can already use
        // instance().
        __instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        CONFIG.load();

        {
            // Thread pool setup, the progress file and the Wi-Fi warning run only once per
            // process, because m_transform stays set after the first creation.
            if (m_transform == null) {
                m_transform = new Transform();
                m_transform.initThreadPool();
                initInstance();
            }
        }

        prefs = this.getSharedPreferences(MAIN_MSG, Context.MODE_PRIVATE);
        initAds(true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Thank you for Beta testing 360Tube. Help me make this the best 360 Video app on Android.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        ImageView planetView = findViewById(R.id.iv_main_planet);
        // Portrait centres the planet image and clears right alignment; landscape does the
        // reverse. Passing 0 to addRule removes that rule.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            final RelativeLayout.LayoutParams imgPlanetLP = (RelativeLayout.LayoutParams) planetView.getLayoutParams();
            imgPlanetLP.addRule(RelativeLayout.CENTER_IN_PARENT);
            imgPlanetLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        else {
            final RelativeLayout.LayoutParams imgPlanetLP = (RelativeLayout.LayoutParams) planetView.getLayoutParams();
            imgPlanetLP.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            imgPlanetLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        // On versions before Lollipop these images and the gradient are not set, so the layout's
        // own defaults remain.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            planetView.setImageResource(R.drawable.a360_tube_planet);
            planetView = findViewById(R.id.iv_main_tube);
            planetView.setImageResource(R.drawable.a360_tube);
            View view = findViewById(R.id.v_main_background);
            view.setBackgroundResource(R.drawable.main_gradient);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        set360Title();

        // Built here but connected only in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Returns true below Android M, or when read access is already granted. Otherwise it asks for
     * both read and write access and returns false; a later grant reaches
     * onRequestPermissionsResult, which replays the stored action.
     */
    private Boolean checkPermsWriteExternal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try {
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_FOR_READ_EXTERNAL_STORAGE);
                    }
                    else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_FOR_READ_EXTERNAL_STORAGE);
                    }
                    return false;
                }
            }
            catch (NullPointerException npe) {
                // A NullPointerException from the permission check counts as not granted.
                return false;
            }
        }
        return true;
    }

    private static final int REQUEST_FOR_READ_EXTERNAL_STORAGE = 107;
    private static final int REQUEST_FOR_READ_CONTACTS = 108;
    private static final int REQUEST_FOR_GET_ACCOUNTS = 109;

    /**
     * Contacts and accounts grants start an upload and then fall through to the shared check
     * below, which also replays the stored action; unknown request codes return early.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FOR_GET_ACCOUNTS:
            case REQUEST_FOR_READ_CONTACTS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    uploadFile();
                }
                break;
            case REQUEST_FOR_READ_EXTERNAL_STORAGE:
                break;
            default:
                return;
        }
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startNextActivity(true);
        }
    }

    /**
     * Returns false after asking for contacts access; a grant then starts an upload through
     * onRequestPermissionsResult.
     */
    Boolean checkPermsReadContacts() {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS},
                        REQUEST_FOR_READ_CONTACTS);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS},
                        REQUEST_FOR_READ_CONTACTS);
            }
            return false;
        }
        return true;
    }

    /**
     * Works like checkPermsReadContacts, for GET_ACCOUNTS.
     */
    Boolean checkPermsGetAccounts() {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.GET_ACCOUNTS)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.GET_ACCOUNTS},
                        REQUEST_FOR_GET_ACCOUNTS);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS},
                        REQUEST_FOR_GET_ACCOUNTS);
            }
            return false;
        }
        return true;
    }

    public static void loadAdView(Activity activity, int idAdView)
    {
    }

    private void initAds(boolean bFirstRun) {
    }

    /**
     * Back closes an open drawer before it may leave the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private static int INT_VERSION = 1000003;
    SharedPreferences prefs = null;

    @Override
    protected void onResume()
    {
        super.onResume();
        // A first run reads 0, which is below 1000003, so the database is initialised once and the
        // new version is stored.
        int myVERSION = prefs.getInt("version", 0);

        if (myVERSION < INT_VERSION)
        {
            Log.e(TAG, "Re-initializing Database from Version: " + myVERSION + " to Version: " + INT_VERSION);

            new InitDatabase(myVERSION, INT_VERSION);
            // commit() writes synchronously, so the new version is stored before onResume goes on.
            prefs.edit().putInt("version", INT_VERSION).commit();
            INT_VERSION = myVERSION;
        }
    }

    /**
     * Client for the App Indexing API.
     */
    private GoogleApiClient client;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * File actions store the resume action and browser mode before the permission check. On a
     * missing permission the method returns false and leaves the drawer open; the grant callback
     * then resumes the action.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_setup) {
            Intent configIntent = new Intent(this, ConfigActivity.class);
            startActivityForResult(configIntent, ConfigActivity.CONFIG_ACTIVITY);
        } else if (id == R.id.nav_create_video) {
            Log.d(TAG, "Clicked on Load Video");
            m_nextActivity = START_ADJUST_ACTIVITY;
            m_browserType = BrowserActivity.PICK_VIDEO_FILE;
            if(!checkPermsWriteExternal())
                return false;
            startBrowser();
        } else if (id == R.id.nav_play_video) {
            m_nextActivity = START_PLAY_ACTIVITY;
            m_browserType = BrowserActivity.PICK_VIDEO_FILE;
            if(!checkPermsWriteExternal())
                return false;
            playFile();
        } else if (id == R.id.nav_play_360video) {
            m_nextActivity = START_PLAY360_ACTIVITY;
            m_browserType = BrowserActivity.PICK_VIDEO_FILE;
            if(!checkPermsWriteExternal())
                return false;
            play360File();
        } else if (id == R.id.nav_upload_youtube) {
            m_nextActivity = START_UPLOAD_ACTIVITY;
            // Upload skips the storage permission check and goes straight to the file checks.
            uploadFile();
        } else if (id == R.id.nav_browse_files) {
            m_nextActivity = START_NO_ACTIVITY;
            m_browserType = BrowserActivity.PICK_ANY_FILE;
            if(!checkPermsWriteExternal())
                return false;
            startBrowser();
        } else if (id == R.id.nav_demo) {
            m_nextActivity = START_DOWNLOAD_ACTIVITY;
            if(!checkPermsWriteExternal())
                return false;
            downloadDemo();
        } else if (id == R.id.nav_test) {
            Log.d(TAG, "Clicked on Load Video");
            m_nextActivity = START_ADJUST_ACTIVITY;
            m_browserType = BrowserActivity.PICK_VIDEO_FILE;
            // Opens the lens adjustment screen directly, with the file dialog forced, and skips
            // the permission and file checks.
            Intent alIntent = new Intent(this, AdjustLensActivity.class);
            alIntent.putExtra(MAIN_MSG, instance().CONFIG.getLastFile());
            alIntent.putExtra("FORCE_FILE_DIALOG", true);
            startActivity(alIntent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Receive the result from a previous call to
     * {@link #startActivityForResult(Intent, int)}.  This follows the
     * related Activity API as described there in
     * {@link Activity#onActivityResult(int, int, Intent)}.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so no stored action is replayed.
        if(RESULT_OK == resultCode){
            if (requestCode == 1001) {
                Bundle results = data.getExtras();
                String strFileName = "";
                // A missing extras bundle leaves an empty name, and no file exists under it.
                if (results != null)
                    strFileName = results.getString("FileName");
                File fileX = new File(strFileName);
                // Only an existing file becomes the new last file; it is saved before the replay
                // so the resumed action reads it.
                if (fileX.exists()) {
                    instance().CONFIG.setLastFile(strFileName);
                    instance().CONFIG.save();

                    startNextActivity(false);
                }
                // The returned name is shown whether or not the file exists.
                Toast.makeText(this, strFileName, Toast.LENGTH_LONG).show();
            } else if(requestCode == DownloadDemoActivity.DEMO_REQUEST) {
                // Resumes adjustment, which downloadDemo stored as the next action.
                startNextActivity(false);
            } else if(requestCode == ConfigActivity.CONFIG_ACTIVITY) {
                set360Title();
            }
        }
    }

    /**
     * Builds the VIEW action with completed status that onStart reports and onStop ends.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder().setName("Main Page").setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();
        return new Action.Builder(Action.TYPE_VIEW).setObject(object).setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu nav_menu = navigationView.getMenu();
        ConfigContainer config = MainActivity.CONFIG;
        // Hides the demo item once its files exist, and the upload item while no file has been
        // picked.
        boolean bDownload = DownloadDemoActivity.demoFilesExist();
        if (bDownload)
            nav_menu.findItem(R.id.nav_demo).setVisible(false);
        else
            nav_menu.findItem(R.id.nav_demo).setVisible(true);
        if (config.getLastFile().isEmpty())
            nav_menu.findItem(R.id.nav_upload_youtube).setVisible(false);
        else
            nav_menu.findItem(R.id.nav_upload_youtube).setVisible(true);
        nav_menu.findItem(R.id.nav_play_360video).setVisible(true);

        final String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The test item shows only when the device's ANDROID_ID matches one of the two listed
        // values.
        if (deviceID.equalsIgnoreCase("1086e0f44a28aa59") || deviceID.equalsIgnoreCase("5311c170e748ce76"))
            nav_menu.findItem(R.id.nav_test).setVisible(true);
        else
            nav_menu.findItem(R.id.nav_test).setVisible(false);

        initAds(false);

        // Starts indexing after connecting; onStop ends it before disconnecting.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
