/*
 * A screen that gathers render options, builds an FFmpeg-style argument string for a transform
 * filter with MULTI_FISHEYE input, and runs it either on this device or on a server found by
 * network service discovery. onCreate wires the spinners and buttons. The start button calls
 * startRendering, which reads the shared ConfigContainer and passes the arguments to a RenderLocal
 * or RenderRemote task through RenderInterface; it picks RenderLocal when the static connection
 * m_msg is null and RenderRemote otherwise. Both tasks report through publishProgress codes and
 * finally onPostRender, which restores the buttons and clears the static m_rendering. A one-second
 * timer, running from onStart to onStop, advances the progress bar from FFmpeg.getProgress() once
 * a render has published its 10 percent mark.
 */
package com.mivoro.a360tube.a360tube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mivoro.FFmpeg;
import com.mivoro.a360tube.a360tube.remoterendering.ServiceDiscovery;
import com.mivoro.a360tube.a360tube.remoterendering.TubeMessages;
import com.mivoro.a360tube.a360tube.videoplayer.VR360PlayerActivity;
import com.wms.youtubeuploader.sdk.activity.UploadVideoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StartRenderActivity extends AppCompatActivity
{
    private static final String TAG = StartRenderActivity.class.getSimpleName();
    /**
     * Holds the rendered file's name without its directory, shown before the percentage in the
     * progress text. It stays empty when the config holds no rendered path.
     */
    private String  m_strTargetFileName = "";
    /**
     * Holds the highest percentage shown so far. setProgressBar drops lower values, and the timer
     * acts only once this reaches 10, so setting it to 0 both rewinds the bar and stops timer
     * updates.
     */
    private int     m_iPrevProgress = 0;
    /**
     * True when the app name resource is not "360Tube". It cuts the resolution list to two entries
     * and changes how spinner positions map to sizes.
     */
    private boolean m_bLite = false;
    /**
     * Read by onBackPressed. handleButtons keeps it in step with the enabled state of the upload,
     * home and play buttons.
     */
    private boolean m_bCanGoBack = true;
    /**
     * Holds the running render task, or null when none runs. Being static, it outlives this
     * activity instance. The start button uses null versus non-null to choose between starting a
     * new render and resuming a paused one.
     */
    private static RenderInterface m_rendering = null;

    private ServiceDiscovery m_serviceDiscovery;
    /**
     * Callback handed to ServiceDiscovery. The list change is posted to the UI thread because it
     * touches the spinner adapter. The toast reports the resolved host address and port.
     */
    private ServiceDiscovery.Discovered m_foundService = new ServiceDiscovery.Discovered()
    {
        @Override
        public void onServiceDiscovered(NsdServiceInfo serviceInfo)
        {
            final NsdServiceInfo info = serviceInfo;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    addServeToList(info);
                }
            });
            int port = info.getPort();
            InetAddress host = info.getHost();
            Toast.makeText(MainActivity.instance(),
                    "Registered resolved : " + host.getHostAddress() + " : " + Integer.toString(port) + " :: " + info.toString(),
                    Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_render);
        m_serviceDiscovery = new ServiceDiscovery(getApplicationContext(), m_foundService);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        String appName = getResources().getString(R.string.app_name).toString();
        // For example, an app name of "360Tube" gives the full mode, and any other name gives the
        // lite mode.
        m_bLite = !appName.equals("360Tube");

        MainActivity main = MainActivity.instance();
        ConfigContainer cont = main.CONFIG;
        String renderedFile = cont.getRenderedFile();

        // Upload is enabled only when the rendered file can be opened for reading, so output left
        // from an earlier session allows upload at once.
        boolean bEnable = checkFileExists(renderedFile);
        View uploadButton = findViewById(R.id.sr_btn_upload);
        uploadButton.setEnabled(bEnable);

        String str = getResources().getString(R.string.str_rendering);

        if (!renderedFile.isEmpty())
        {
            // Example: "/sdcard/a.mp4" gives "a.mp4". With no separator, lastIndexOf returns -1,
            // index0 becomes 0, and the whole string is kept.
            int index0 = renderedFile.lastIndexOf(File.separator) + 1;
            int index1 = renderedFile.length();
            m_strTargetFileName = renderedFile.substring(index0, index1);
        }

        setTitle(str);
        initializeDeviceList();
        // The lite list is ["1024x512", "512x256"]; the full list has five entries with 512x256
        // last. The position switch in the listener below depends on this exact order.
        List<String> resolution_list = new ArrayList<String>();
        resolution_list.add("1024x512");
        if ( !m_bLite )
        {
            resolution_list.add("2048x1024");
            resolution_list.add("2560x1280");
            resolution_list.add("3840x1920");
        }
        resolution_list.add("512x256");

        ArrayAdapter<String> resolution_adapter = new ArrayAdapter<String>(StartRenderActivity.this,
                android.R.layout.simple_spinner_dropdown_item, resolution_list);
        resolution_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinnerResolution = findViewById(R.id.spin_resolution);
        spinnerResolution.setAdapter(resolution_adapter);
        // The config is set to the size of the first entry right away, so it holds a valid size
        // even before any selection callback arrives.
        cont.setOutputWidth(1024);
        cont.setOutputHeight(512);
        spinnerResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                MainActivity main = MainActivity.instance();
                ConfigContainer cont = main.CONFIG;
                // Starting from 1024x512 covers position 0 in both modes. Example: in the full
                // list, position 3 sets 3840x1920; in the lite list, position 1 sets 512x256. Any
                // other position keeps the default.
                int width = 1024;
                int height = 512;
                if ( m_bLite == true )
                {
                    if (position == 0) { // Default
                    }
                    else if (position == 1) { // 512
                        width = 512;
                        height = 256;
                    }
                }
                else
                {
                    if (position == 0) { // Default
                    } else if (position == 1) { // 2048
                        width = 2048;
                        height = 1024;
                    } else if (position == 2) { // 2560
                        width = 2560;
                        height = 1280;
                    } else if (position == 3) { // 3840
                        width = 3840;
                        height = 1920;
                    } else if (position == 4) { // 512
                        width = 512;
                        height = 256;
                    }
                }
                cont.setOutputWidth(width);
                cont.setOutputHeight(height);
            }

            @Override
            public void onNothingSelected(AdapterView arg0)
            {

            }
        });

        List<String> sleep_list = new ArrayList<String>();
        sleep_list.add("Disabled");
        sleep_list.add("1 mSec");
        sleep_list.add("5 mSec");
        sleep_list.add("10 mSec");
        sleep_list.add("100 mSec");
        ArrayAdapter<String> sleep_adapter = new ArrayAdapter<String>(StartRenderActivity.this,
                android.R.layout.simple_spinner_dropdown_item, sleep_list);
        sleep_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinnerSleep = findViewById(R.id.spin_sleep);
        spinnerSleep.setAdapter(sleep_adapter);

        spinnerSleep.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String selected = parent.getItemAtPosition(position).toString();
                MainActivity main = MainActivity.instance();
                ConfigContainer cont = main.CONFIG;
            }

            @Override
            public void onNothingSelected(AdapterView arg0)
            {

            }
        });

        // The sampling spinner, its label and its info button are hidden. The subdivision count is
        // instead fixed to 1 further down.
        View spb = findViewById(R.id.spin_sampling);
        spb.setVisibility(View.GONE);
        View tv = findViewById(R.id.static_sampling);
        tv.setVisibility(View.GONE);
        View infoSampleButton = findViewById(R.id.info_sampling);
        infoSampleButton.setVisibility(View.GONE);

        handleInfoButton(R.id.info_where);
        handleInfoButton(R.id.info_sleep);
        handleInfoButton(R.id.info_sampling);
        handleInfoButton(R.id.info_resolution);
        handleInfoButton(R.id.info_startstop);

        // This single value goes into both w_subdivisons and h_subdivisons of the filter string.
        cont.setSubdiv(1);

        Button renderButton = findViewById(R.id.sr_btn_start_render);
        renderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Button startButton = findViewById(R.id.sr_btn_start_render);
                Button cancelButton = findViewById(R.id.sr_btn_cancel_render);
                String start_rendering = getResources().getString(R.string.str_start_rendering);
                String pause_rendering = getResources().getString(R.string.str_pause_rendering);
                String resume_rendering = getResources().getString(R.string.str_resume_rendering);
                // Locks upload, home, play and the back key before branching. onPostRender or
                // resetButtons unlock them, or the early return below does when no task started. A
                // pause leaves them locked.
                handleButtons(false);
                String btnStr = startButton.getText().toString();
                // The button's label holds the state: the start or resume text means run, and the
                // pause text means pause.
                if (btnStr.equals(start_rendering) || btnStr.equals((resume_rendering)))
                {
                    if ( m_rendering == null )
                    {
                        startRendering();
                        // Nothing started (e.g. a missing source): the button stays on start.
                        if ( m_rendering == null )
                        {
                            handleButtons(true);
                            return;
                        }
                    }
                    else
                    {
                        // Resuming hides cancel again, so cancel is offered only while a render is
                        // paused.
                        m_rendering.continueRendering();
                        cancelButton.setVisibility(View.GONE);
                    }
                    startButton.setText(pause_rendering);
                    startButton.setBackgroundColor(getResources().getColor(R.color.btn_blue));
                }
                else if ( m_rendering != null )
                {
                    m_rendering.pauseRendering();
                    startButton.setText(resume_rendering);
                    startButton.setBackgroundColor(getResources().getColor(R.color.btn_green));
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }
        });

        Button cancelButton = findViewById(R.id.sr_btn_cancel_render);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // cancelRendering only flags the task. The task then returns "CANCELED", and
                // onPostRender re-enables the start button, which stays disabled here until then,
                // and deletes the partial output.
                if ( m_rendering != null )
                {
                    m_rendering.cancelRendering();
                }
                resetButtons();
                View startButton = findViewById(R.id.sr_btn_start_render);
                startButton.setEnabled(false);
                String canceled_rendering = getResources().getString(R.string.str_canceled_rendering);
                Toast.makeText(getApplicationContext(), canceled_rendering, Toast.LENGTH_LONG).show();
            }
        });

        Button upButton = findViewById(R.id.sr_btn_upload);
        upButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity main = MainActivity.instance();
                // Both checks always run because & does not short-circuit. Upload starts only when
                // both return true.
                Boolean bReadContacts = main.checkPermsReadContacts();
                Boolean bGetAccounts = main.checkPermsGetAccounts();

                if (bReadContacts & bGetAccounts)
                {
                    String renderedFile = main.CONFIG.getRenderedFile();
                    String msg = "Rendering not yet complete.";
                    Context context = v.getContext();
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    // The upload screen receives the rendered file path under the key
                    // "UPLOAD_FILE".
                    Intent uploadIntent = new Intent(main, UploadVideoActivity.class);
                    uploadIntent.putExtra("UPLOAD_FILE", renderedFile);
                    startActivity(uploadIntent);
                }
            }
        });

        Button homeButton = findViewById(R.id.home_button);
        homeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity main = MainActivity.instance();
                Intent startInstall = new Intent(main, com.mivoro.a360tube.a360tube.MainActivity.class);
                startActivity(startInstall);
            }
        });

        Button playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent play;
                MainActivity main = MainActivity.instance();
                ConfigContainer cont = main.CONFIG;
                // A 360 version opens the VR player with the rendered file name. Otherwise the
                // plain player starts with no extra.
                if ( cont.has360Version() )
                {
                    play = new Intent(StartRenderActivity.this, VR360PlayerActivity.class);
                    String fileName = cont.getRenderedFile();
                    play.putExtra("FileName", fileName);
                }
                else
                {
                    play = new Intent(MainActivity.instance(), VideoPlayerActivity.class);
                }

                startActivity(play);
            }
        });
    }

    /**
     * The connection to the selected render server, or null for local rendering. startRendering
     * picks RenderRemote exactly when this is non-null. Being static, it is shared by every
     * instance of this activity.
     */
    private static TubeMessages m_msg = null;

    /**
     * Replaces any previous connection and logs in to the chosen server. If login fails, it logs
     * out, shows the connect string, drops the connection and moves the spinner back to position
     * 0, the local device.
     */
    private void switchToRemoteRenderingView(DeviceItem item_in)
    {
        if (m_msg != null)
        {
            m_msg.destroy();
        }
        // A new TubeMessages is built only on API level 21 or higher.
        if (Build.VERSION.SDK_INT >= 21)
        {
            m_msg = new TubeMessages(item_in.host_name, item_in.info);
        }
        if (m_msg.sendLogin() == false)
        {
            m_msg.sendLogout();
            String str_cannot_connect    = getResources().getString(R.string.str_cannot_connect_to_server) + m_msg.getConnectString();
            Toast.makeText(MainActivity.instance(), str_cannot_connect, Toast.LENGTH_LONG).show();
            m_msg.destroy();
            m_msg = null;
            Spinner spinner = findViewById(R.id.spin_where);
            // If this changes the selection, the spinner listener runs again and takes the local
            // path.
            spinner.setSelection(0);
        }
    }

    /**
     * Drops any server connection, so the next startRendering creates a RenderLocal.
     */
    private void switchToLocalrendering()
    {
        if (m_msg != null)
        {
            m_msg.destroy();
        }
        m_msg = null;
    }

    /**
     * Decides by label: the default DeviceItem carries the "this device" string, while discovered
     * entries are labeled with their host address.
     */
    private boolean isLocalRender()
    {
        boolean ret = false;
        Spinner spinner = findViewById(R.id.spin_where);
        DeviceItem item = (DeviceItem)spinner.getSelectedItem();
        String str_localDevice  = getResources().getString(R.string.str_this_device);
        String itemname = item.toString();
        if ( itemname.equals(str_localDevice) )
        {
            ret = true;
        }
        return ret;
    }

    /**
     * Starts the spinner with one entry for this device at position 0. addServeToList appends
     * discovered servers after it.
     */
    private void initializeDeviceList()
    {
        DeviceItem item = new DeviceItem();
        List<DeviceItem> list_devices = new ArrayList<DeviceItem>();
        list_devices.add(item);
        ArrayAdapter<DeviceItem> whereAdapter = new ArrayAdapter<DeviceItem>(StartRenderActivity.this,
                android.R.layout.simple_spinner_dropdown_item, list_devices);

        Spinner spinnerWhere = findViewById(R.id.spin_where);
        spinnerWhere.setAdapter(whereAdapter);

        spinnerWhere.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // A server item carries the host address and NsdServiceInfo that TubeMessages
                // needs for login.
                DeviceItem item = (DeviceItem)parent.getItemAtPosition(position);
                if ( isLocalRender() )
                {
                    switchToLocalrendering();
                }
                else
                {
                    switchToRemoteRenderingView(item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView arg0)
            {

            }
        });
    }

    /**
     * Discovered services are appended once per host address. The new item is added to the
     * spinner's own adapter, so the selection, and with it a server connection, stays as it is.
     */
    private void addServeToList(NsdServiceInfo info)
    {
        Spinner spinner = findViewById(R.id.spin_where);
        ArrayAdapter<DeviceItem> adapter = (ArrayAdapter<DeviceItem>) spinner.getAdapter();
        DeviceItem item;
        InetAddress host = info.getHost();
        String new_host = host.getHostAddress();
        // Scans the existing labels in a linear pass; a match returns before anything is added.
        for(int i = 0; i < adapter.getCount(); i++)
        {
            item = adapter.getItem(i);
            String host_name = item.toString();
            if ( new_host.equals(host_name) )
            {
                return;
            }
        }
        DeviceItem new_item = new DeviceItem();
        new_item.host_name  = new_host;
        new_item.info       = info;
        adapter.add(new_item);
    }

    /**
     * Example: handleButtons(false) during a render disables all three buttons and makes the back
     * key do nothing.
     */
    private void handleButtons(boolean bCanHit)
    {
        Button upButton     = findViewById(R.id.sr_btn_upload);
        Button homeButton   = findViewById(R.id.home_button);
        Button playButton   = findViewById(R.id.play_button);
        upButton.setEnabled(bCanHit);
        homeButton.setEnabled(bCanHit);
        playButton.setEnabled(bCanHit);
        m_bCanGoBack = bCanHit;
    }

    /**
     * Returns the screen to its idle state after a cancel: start label in green, cancel hidden,
     * progress at 0, other buttons unlocked.
     */
    private void resetButtons()
    {
        Button renderButton = findViewById(R.id.sr_btn_start_render);
        Button cancelButton = findViewById(R.id.sr_btn_cancel_render);
        String start_rendering = getResources().getString(R.string.str_start_rendering);
        renderButton.setText(start_rendering);
        renderButton.setBackgroundColor(getResources().getColor(R.color.btn_green));
        FFmpeg.cleanProgressFile();
        cancelButton.setVisibility(View.GONE);
        // Must come before setProgressBar(0); otherwise that call would be dropped as lower than
        // the previous value and the bar would keep its old position.
        m_iPrevProgress = 0;
        handleButtons(true);
        setProgressBar(0);
    }

    /**
     * Only moves forward. Example: with 50 shown, a call with 40 returns at once, while 60 updates
     * the bar, sets the text to "name : 60%" and records 60.
     */
    void setProgressBar(int progress)
    {
        if ( progress < m_iPrevProgress )
        {
            return;
        }

        ProgressBar pb = findViewById(R.id.sr_progress);
        pb.setProgress(progress);
        TextView tv = findViewById(R.id.sr_progress_text);
        String str = m_strTargetFileName + " : " + progress + "%";
        tv.setText(str);
        m_iPrevProgress = progress;
    }

    /**
     * Checks the source, reads the trim times, builds the argument string from the config and its
     * lens list, then creates and starts the local or remote task. A missing source shows a dialog
     * and leaves m_rendering null, which the start button checks.
     */
    private void startRendering()
    {
        MainActivity main = MainActivity.instance();
        ConfigContainer cont = main.CONFIG;
        int start_ms = 0;
        int stop_ms = 0;
        String source_file = cont.getLastFile();
        // Example: "/x/clip.mp4" becomes "/x/clip.mp4_render.mp4". onPostRender deletes a file of
        // this same name after a cancel.
        String target_file = source_file + "_render.mp4";
        String str_error = getResources().getString(R.string.str_error);
        boolean isLocalrender = isLocalRender();
        boolean src_exists = checkFileExists(source_file);
        if (!src_exists)
        {
            String str_source = getResources().getString(R.string.str_source_file_does_not_exist) + source_file;
            showDialog(str_error, str_source);
            return;
        }
        int num_lens = cont.getNumLens();


        Context context = StartRenderActivity.this;
        CharSequence text = "Warming up.";
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();

        try
        {
            // An empty start means the beginning, so a stop time alone still trims.
            String start_str = ((EditText) findViewById(R.id.av_sr_start)).getText().toString();
            start_ms = start_str.isEmpty() ? 0 : Integer.parseInt(start_str);
            // An empty or non-numeric stop lands in the catch and sets 0, which turns trimming
            // off. A non-numeric start throws before the stop is read, so start stays 0 as well.
            stop_ms = Integer.parseInt(((EditText) findViewById(R.id.av_sr_end)).getText().toString());
        }
        catch (NumberFormatException e)
        {
            stop_ms = 0;
        }

        // SOURCE and TARGET are literal placeholder words; the real paths are passed separately to
        // exec.
        String ff = "";
        String str;
        ff += "-loglevel quiet ";

        ff += "-y";
        ff += " -i SOURCE";


        // The filter gets the frame delay, the subdivisions and the output size chosen on this
        // screen.
        ff += " -vf transform=input_format=MULTI_FISHEYE";
        ff += ":breath=" + cont.getDelayPerFrame();
        ff += ":w_subdivisons=" + cont.getSubdiv();
        ff += ":h_subdivisons=" + cont.getSubdiv();
        ff += ":w=" + cont.getOutputWidth();
        ff += ":h=" + cont.getOutputHeight();
        // The quoted LensData is the lens count, then one record per lens. Each record holds nine
        // comma-separated numbers: hfov, vfov, yaw, pitch, roll, offset x, offset y, radius and
        // blend zone. Example for two lenses: '2;h,v,y,p,r,x,y,rad,b;h,v,...'.
        ff += ":LensData='";
        ff += num_lens + ";";
        for (int i = 0; i < num_lens; i++)
        {

            LensData ld = cont.getLens(i);

            ff += ld.m_fHFov;
            ff += "," + ld.m_fVFov;

            // The first lens gets the pitch and roll deltas with inverted sign
            if ( i == 0 )
            {
                // The yaw delta is added for every lens; only pitch and roll change sign.
                ff += "," + (ld.m_fYaw + cont.getDeltaYaw());
                ff += "," + (ld.m_fPitch - cont.getDeltaPitch());
                ff += "," + (ld.m_fRoll- cont.getDeltaRoll());
            }
            else
            {
                ff += "," + (ld.m_fYaw + cont.getDeltaYaw());
                ff += "," + (ld.m_fPitch + cont.getDeltaPitch());
                ff += "," + (ld.m_fRoll + cont.getDeltaRoll());
            }

            ff += "," + ld.m_fInputOffsetX;
            ff += "," + ld.m_fInputOffsetY;
            ff += "," + ld.m_fInputRadius;
            ff += "," + ld.m_fBlendZone;
            // A semicolon goes only between records, so the list has no trailing separator.
            if (i < num_lens - 1)
                ff += ";";
        }
        ff += "' -vb 21M";

        // Times are in milliseconds. Example: start 2000 and stop 7500 append " -ss 2.0 -t 5.5".
        // Trimming needs a stop of at least one second that lies after the start.
        if (start_ms >= 0 && stop_ms >= 1000 && stop_ms > start_ms)
        {
            String duration_str = "" + (((double)start_ms) / 1000.0);
            str = " -ss " + duration_str;
            ff += str;
            duration_str = "" + (((double)(stop_ms - start_ms)) / 1000.0);
            ff += " -t " + duration_str;
        }
        else if (stop_ms > 0 && stop_ms < 1000)
        {
            // A stop from 1 to 999 shows this note and renders the whole clip. A stop of 0 renders
            // it silently.
            CharSequence note = getResources().getText(R.string.str_ignoring_start_stop).toString();
            toast = Toast.makeText(MainActivity.instance().getBaseContext(), note, Toast.LENGTH_LONG);
            toast.show();
        }
        str = " TARGET";
        ff += str;

        // Logs the full argument string at error level.
        Log.e(TAG, ff + "\n");

        // Zeroed so a new run's 10 percent mark shows even after an earlier run ended higher.
        m_iPrevProgress = 0;
        if ( m_msg == null )
        {
            m_rendering = new RenderLocal();
        }
        else
        {
            m_rendering = new RenderRemote(m_msg);
        }
        // Starts the background task and returns at once; the result arrives later in
        // onPostRender.
        m_rendering.exec(ff, source_file, target_file);
    }

    /**
     * Handles every task result on the UI thread. "CANCELED" means cancelled; text containing
     * "ERROR: " is a server error; a string shorter than 2, as the failure paths return "", is a
     * generic failure; anything else is the output path.
     */
    protected void onPostRender(String result)
    {
        Button renderButton = findViewById(R.id.sr_btn_start_render);
        String start_rendering = getResources().getString(R.string.str_start_rendering);
        renderButton.setText(start_rendering);
        renderButton.setBackgroundColor(getResources().getColor(R.color.btn_green));
        m_iPrevProgress = 0;
        // Cleared so the next start tap builds a fresh task, since an AsyncTask can be executed
        // only once.
        m_rendering = null;
        handleButtons(true);
        if (result.equals("CANCELED"))
        {
            View startButton = findViewById(R.id.sr_btn_start_render);
            startButton.setEnabled(true);
            // Also hides cancel and zeros the bar, which the lines above leave as they are.
            resetButtons();
            MainActivity main = MainActivity.instance();
            ConfigContainer cont = main.CONFIG;
            String file = cont.getLastFile() + "_render.mp4";
            if ( checkFileExists(file) )
            {
                delFile(file);
            }
        }
        else
        {
            if (result.indexOf("ERROR: ") > -1)
            {
                showDialog("Render Error", "Server reported error:\n" + result + "\n");
            }
            else if (result.length() < 2)
            {
                showDialog("Render Error", "There seems to have been an error rendering the video\n");
            }
            else
            {
                // Upload becomes available only after a successful result.
                View uploadButton = findViewById(R.id.sr_btn_upload);
                uploadButton.setEnabled(true);
                String str = "Rendered : " + result + " \n";
                showDialog("Rendering Complete", str);
            }
        }
    }

    /**
     * Spinner entry that the ArrayAdapter shows through toString. It is an inner class because its
     * constructor reads the activity's resources for the default label.
     */
    private class DeviceItem
    {
        public String host_name;
        public NsdServiceInfo info;

        public DeviceItem()
        {
            host_name = getResources().getString(R.string.str_this_device);
        }

        @Override
        public String toString()
        {
            return host_name;
        }
    }

    /**
     * Every info button shares one listener body that picks its text by the clicked view's id. An
     * id not in the switch returns without a dialog.
     */
    private void handleInfoButton(int button_id)
    {
        ImageButton infoButton = findViewById(button_id);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String info = "None";
                int id = v.getId();
                switch (id)
                {
                    case R.id.info_where:
                    {
                        info = getResources().getString(R.string.str_desc_where);

                    }
                    break;
                    case R.id.info_resolution:
                    {
                        info = getResources().getString(R.string.str_desc_resolution);

                    }
                    break;
                    case R.id.info_sampling:
                    {
                        info = getResources().getString(R.string.str_desc_sampling);

                    }
                    break;
                    case R.id.info_sleep:
                    {
                        info = getResources().getString(R.string.str_desc_sleep);

                    }
                    break;
                    case R.id.info_startstop:
                    {
                        info = getResources().getString(R.string.str_desc_startstop);
                    }
                    break;
                    default:
                    {

                    }
                    return;
                }
                String title = getResources().getString(R.string.str_info);
                showDialog(title, info);
            }
        });
    }

    /**
     * Html.fromHtml turns markup in the message into plain text. The dialog cannot be cancelled,
     * so only its ok button closes it.
     */
    private void showDialog(String title, String msg)
    {
        msg = Html.fromHtml(msg).toString();
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Tests whether the file can be opened for reading, not just whether it exists. An unreadable
     * file, or a failure in close, gives false.
     */
    private boolean checkFileExists(String fname)
    {
        boolean bRet = false;
        FileInputStream in = null;

        try
        {
            in = new FileInputStream(new File(fname));
            bRet = true;
            in.close();
        }
        catch (IOException fne)
        {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Returns true only when the file could be opened and File.delete succeeded. Any exception is
     * logged and gives false.
     */
    private boolean delFile(String file)
    {
        boolean ret = false;
        try
        {
            if (checkFileExists(file))
            {
                File f = new File(file);
                ret = f.delete();
            }
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        return ret;
    }

    /**
     * Copies the file in 1 KiB chunks. Exceptions are logged, and the streams are closed only on
     * the normal path.
     */
    private void copyFile(String inputPath, String outputPath)
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            out.flush();
            out.close();
            out = null;
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Set in startTimer and cancelled in onStop. A cancelled Timer cannot be scheduled again, so
     * each onStart creates a new one.
     */
    Timer myTimer = null;

    void startTimer()
    {
        myTimer     = new Timer();
        // Runs first with no delay, then every 1000 ms. TimerTask runs on the timer's thread, so
        // the callback is posted to the UI thread because it touches views.
        myTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(timerCallback);
            }
        }, 0, 1000);
    }

    // Maps the encoder progress onto the 10..90 % range of the progress bar
    private Runnable timerCallback = new Runnable()
    {
        @Override
        public void run()
        {
            double more;
            // Acts only after a task has published 10, and stops once m_iPrevProgress is reset to
            // 0.
            if ( m_iPrevProgress >= 10 )
            {
                // Example: 50 gives 10 + 40 = 50, 100 gives 90, and 33 gives 36.4, which the int
                // cast truncates to 36.
                more = 10.0 + FFmpeg.getProgress() * 0.8;
                setProgressBar((int) more);
            }
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();
        // Each start of the screen begins a fresh one-second progress timer.
        startTimer();
        MainActivity main = MainActivity.instance();
        if ( main == null )
        {
            Log.e(TAG, "ERROR: Why am I here ?");
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // onStart starts a new one.
        myTimer.cancel();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * While handleButtons has locked the screen, the back key is ignored, so a render cannot be
     * left running behind a closed screen.
     */
    @Override
    public void onBackPressed()
    {
        if ( m_bCanGoBack )
        {
            finish();
        }
    }

    /**
     * Common control surface for both render tasks: exec starts the work once, and pause, continue
     * and cancel are called from the start and cancel buttons.
     */
    interface RenderInterface
    {
        void exec(String ff, String srcFile, String targetFile);
        void pauseRendering();
        void continueRendering();
        void cancelRendering();
    }

    /**
     * Runs the transform with the native FFmpeg wrapper, then writes the spatial metadata into the
     * final rendered file and removes the intermediate output.
     */
    private class RenderLocal extends AsyncTask<String, Integer, String> implements RenderInterface
    {

        private String  m_strMsg = "";
        private String  m_strTitle = "";
        /**
         * Created in doInBackground on the worker thread; the control methods below check it for
         * null.
         */
        FFmpeg          m_ff = null;
        /**
         * Set by cancelRendering and read after m_ff.execute returns.
         */
        private boolean m_bCanceled = false;

        @Override
        public void exec(String ff, String srcFile, String targetFile)
        {
            // The argument order must match what doInBackground reads: the argument string, then
            // the source, then the intermediate target.
            execute(ff, srcFile, targetFile);
        }

        @Override
        protected String doInBackground(String... args)
        {
            String  ff = args[0];
            String  srcFile = args[1];
            String  targetFile = args[2];

            MainActivity main = MainActivity.instance();
            ConfigContainer cont = main.CONFIG;
            // The final file the metadata step writes; targetFile is only the intermediate output.
            String renderedFile = cont.getRenderedFile();

            try
            {
                // If the wrapper cannot be created, the empty result makes onPostRender show the
                // generic error.
                m_ff = new FFmpeg();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error: could not load transcform - library");
                return "";
            }

            if ( m_ff != null )
            {
                m_bCanceled = false;
                int progress = 10;
                // Publishing 10 lets the timer start moving the bar.
                publishProgress(progress);

                m_ff.execute(ff, srcFile, targetFile);
                // A cancel is reported before any file checks, and onPostRender then deletes the
                // partial output.
                if ( m_bCanceled )
                {
                    return "CANCELED";
                }

                // 90 is the top of the range the timer maps onto.
                progress = 90;
                publishProgress(progress);

                // The intermediate output must exist before metadata is written.
                boolean src_exists   = checkFileExists(targetFile);
                if ( src_exists == false )
                {
                    synchronized (m_strMsg)
                    {
                        m_strMsg = getResources().getString(R.string.str_could_not_write_file);
                        m_strMsg += targetFile;
                    }
                    // Code -2 shows m_strMsg in a dialog. The following "" return also makes
                    // onPostRender show its generic error dialog.
                    publishProgress(-2);
                    return "";
                }

                // Writes renderedFile from targetFile and deletes targetFile.
                if ( !writeSpatialMedia(targetFile, renderedFile) )
                {
                    synchronized (m_strMsg)
                    {
                        m_strMsg = getResources().getString(R.string.str_could_not_write_meta);
                        m_strMsg += targetFile;
                    }
                    publishProgress(-2);
                    return "";
                }

                // Success needs both conditions: the final file exists and the intermediate file
                // is gone.
                boolean rendered_exists = checkFileExists(renderedFile);
                if ( rendered_exists == false )
                {
                    synchronized (m_strMsg)
                    {
                        m_strMsg = getResources().getString(R.string.str_could_not_write_file);
                        m_strMsg += renderedFile;
                    }
                    publishProgress(-2);
                    return "";
                }
                boolean target_exists = checkFileExists(targetFile);
                if ( target_exists )
                {
                    synchronized (m_strMsg)
                    {
                        m_strMsg = getResources().getString(R.string.str_file_still_exists);
                        m_strMsg += renderedFile;
                    }
                    publishProgress(-2);
                    return "";
                }
                progress = 100;
                publishProgress(progress);
            }
            else
            {
                return "";
            }

            // The returned path appears in the completion dialog.
            return renderedFile;

        }

        @Override
        protected void onPostExecute(String result)
        {
            onPostRender(result);
        }

        @Override
        protected void onPreExecute()
        {
            m_strTitle = getResources().getString(R.string.str_error);
            super.onPostExecute("Tata I am done.");
        }

        /**
         * Handles the progress codes: -1 shows m_strMsg as a toast, -2 shows it in a dialog, and
         * any other value goes to setProgressBar.
         */
        @Override
        protected void onProgressUpdate(Integer... progressPer)
        {
            Integer p = progressPer[0].intValue();
            if (p == -1)
            {
                synchronized (m_strMsg)
                {
                    CharSequence text = m_strMsg;
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (p == -2)
            {
                synchronized (m_strMsg)
                {
                    showDialog(m_strTitle, m_strMsg);
                    return;
                }
            }
            setProgressBar(p);
        }

        /**
         * Returns true only when Util.writeMetaData succeeds and the input is then deleted.
         */
        private boolean writeSpatialMedia(String spatial_in, String media_out)
        {
            boolean ret = true;
            // the message is shown as a toast on the UI thread
            synchronized (m_strMsg)
            {
                m_strMsg = "writeSpatialMedia from " + spatial_in + " to " + media_out;
            }
            publishProgress(-1);
            ret &= Util.writeMetaData(spatial_in, media_out);

            // The input is deleted only when writing succeeded and the output can be opened. A
            // failed delete makes the result false, which doInBackground reports as a metadata
            // failure.
            if (ret && checkFileExists(media_out))
            {
                ret &= delFile(spatial_in);
            }

            return ret;
        }

        @Override
        public void pauseRendering()
        {
            // m_ff is made on the worker thread, so a quick tap can come before it exists.
            if ( m_ff != null ) m_ff.pauseExecution();
        }

        @Override
        public void continueRendering()
        {
            if ( m_ff != null ) m_ff.continueExecution();
        }

        @Override
        public void cancelRendering()
        {
            // The flag is set before cancelExecution, so when execute returns, doInBackground sees
            // it and returns "CANCELED".
            m_bCanceled = true;
            if ( m_ff != null ) m_ff.cancelExecution();

        }
    }



    /**
     * Sends the argument string to the render server over the given TubeMessages connection. It
     * reports progress only at 10 and 100.
     */
    private class RenderRemote extends AsyncTask<String, Integer, String> implements RenderInterface
    {
        private String      m_strMsg = "";
        private String      m_strTitle = "";
        /**
         * Shadows the outer static m_msg and holds the connection passed to the constructor.
         */
        private TubeMessages    m_msg = null;
        private boolean     m_bCanceled = false;

        RenderRemote(TubeMessages msg)
        {
            m_msg = msg;
        }

        @Override
        public void exec(String ff, String srcFile, String targetFile)
        {
            execute(ff, srcFile, targetFile);
        }

        @Override
        protected String doInBackground(String... args)
        {
            // Only the argument string is used; the source and target are read again from the
            // config, and the target here is the rendered file path.
            String ff = args[0];
            int progress;
            FFmpeg.cleanProgressFile();
            MainActivity main           = MainActivity.instance();
            ConfigContainer cont        = main.CONFIG;
            String source_file          = cont.getLastFile();
            String target_file          = cont.getRenderedFile();
            boolean src_exists = checkFileExists(source_file);
            if (src_exists == false)
            {
                synchronized (m_strMsg)
                {
                    m_strMsg = getResources().getString(R.string.str_could_not_find_file);
                    m_strMsg += source_file;
                }
                publishProgress(-2);
                return "";
            }

            progress = 10;
            // An existing rendered file is deleted first; if it is still there afterwards, the run
            // stops with a dialog.
            src_exists = checkFileExists(target_file);
            if (src_exists == true)
            {
                delFile(target_file);
                src_exists = checkFileExists(target_file);
                if (src_exists == true)
                {
                    synchronized (m_strMsg)
                    {
                        m_strMsg = getResources().getString(R.string.str_file_still_exists);
                        m_strMsg += target_file;
                    }
                    publishProgress(-2);
                    return "";
                }
            }
            m_bCanceled = false;
            // Publishing 10 just before the request starts the timer's updates.
            publishProgress(progress);
            // A non-null reply is returned as the result. onPostRender shows it as a server error
            // when it contains "ERROR: ", so the failures execute() reports itself get that mark.
            String error = m_msg.execute(ff);
            if (error != null)
            {
                return (error.indexOf("ERROR: ") > -1) ? error : "ERROR: " + error;
            }
            // A cancel is checked only after a null reply from execute.
            if ( m_bCanceled )
            {
                return "CANCELED";
            }

            progress = 100;
            publishProgress(progress);
            // Returns the rendered path, which onPostRender treats as success.
            return target_file;
        }

        @Override
        protected void onPostExecute(String result)
        {
           onPostRender(result);
        }

        @Override
        protected void onPreExecute()
        {
            m_strTitle = getResources().getString(R.string.str_error);
            super.onPostExecute("Tata I am done.");
        }

        @Override
        protected void onProgressUpdate(Integer... progressPer)
        {
            Integer p = progressPer[0].intValue();
            if (p == -1)
            {
                synchronized (m_strMsg)
                {
                    CharSequence text = m_strMsg;
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (p == -2)
            {
                synchronized (m_strMsg)
                {
                    showDialog(m_strTitle, m_strMsg);
                    return;
                }
            }
            setProgressBar(p);
        }

        @Override
        public void pauseRendering()
        {
            // Pause, continue and cancel are forwarded to the server connection.
            m_msg.pauseExecution();
        }

        @Override
        public void continueRendering()
        {
            m_msg.continueExecution();
        }

        @Override
        public void cancelRendering()
        {
            // The flag is set first, so a null reply after the cancel is still reported as
            // "CANCELED".
            m_bCanceled = true;
            m_msg.cancelExecution();
        }
    }
}
