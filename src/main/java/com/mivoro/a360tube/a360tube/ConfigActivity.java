/*
 * Setup screen for choosing the camera model. The constructor copies the main configuration.
 * Picking a model in the spinner loads that model's stored values into the copy through a
 * DatabaseHandler and updates the preview image and description. The settings button opens
 * CameraSettingsActivity for the model and reloads the model on return. Accept copies the main
 * configuration's file and app-wide settings into the copy, merges it into the main configuration
 * with setFrom, saves, and returns RESULT_OK with the last file; back returns RESULT_CANCELED with
 * the file and saves nothing.
 */
package com.mivoro.a360tube.a360tube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ConfigActivity extends AppCompatActivity
{
	/**
	 * Also the key of the intent extra that carries the last file back to the caller.
	 */
	private static final String TAG = ConfigActivity.class.getSimpleName();

	/**
	 * Working copy; the main configuration changes only when accept calls setFrom.
	 */
	private ConfigContainer	CONFIG;
	/**
	 * Request code for CameraSettingsActivity, matched in onActivityResult.
	 */
	public static final int CONFIG_ACTIVITY = 300;
	private int m_iCameraModel = 0;
	public ConfigActivity()
	{
		// Runs before onCreate, so MainActivity's instance and its CONFIG must already exist when
		// this screen is started.
		CONFIG = new ConfigContainer(MainActivity.instance().CONFIG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		MainActivity mainActivity = MainActivity.instance();
		mainActivity.set360Title();

		setContentView(R.layout.activity_config);

		setTitle(getResources().getString(R.string.str_setup));

		// The model starts from the copied configuration; the spinner changes it later.
		m_iCameraModel = CONFIG.getCameraModel();

		setPreview(m_iCameraModel);
		setText(m_iCameraModel);

		// Each button acts on ACTION_UP only and returns false, leaving the touch to the view's
		// own handling.
		findViewById(R.id.av_btn_settings).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(MainActivity.instance(), CameraSettingsActivity.class);
					// The model goes as an extra, so the settings screen edits the one chosen here
					// even if the main configuration still holds another.
					intent.putExtra(CameraSettingsActivity.CAMERA_MODEL, m_iCameraModel);
					startActivityForResult(intent, CONFIG_ACTIVITY);
				}
				return false;
			}
		});

		findViewById(R.id.prev_button).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(MainActivity.instance(), MainActivity.class);

					// Back returns the last file from the copy and leaves the main configuration
					// untouched.
					String file = CONFIG.getLastFile();
					intent.putExtra(TAG, file);
					setResult(Activity.RESULT_CANCELED, intent);
					finish();
				}
				return false;
			}
		});

		findViewById(R.id.accept_button).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					String file;
					MainActivity mainActivity = MainActivity.instance();
					// This local CONFIG is the main configuration and hides the field, which is
					// why the copy is reached through ConfigActivity.this.
					ConfigContainer CONFIG = mainActivity.CONFIG;

					file = CONFIG.getLastFile();
					ConfigActivity.this.CONFIG.setLastFile(file);

					// The copy takes the main configuration's current output, render, cache and
					// account settings, so these travel into setFrom together with the chosen
					// model's data.
					ConfigActivity.this.CONFIG.setOutputWidth		(CONFIG.getOutputWidth());
					ConfigActivity.this.CONFIG.setOutputHeight		(CONFIG.getOutputHeight());
					ConfigActivity.this.CONFIG.setSubdiv			(CONFIG.getSubdiv());
					ConfigActivity.this.CONFIG.setThumbAtSec		(CONFIG.getThumbAtSec());
					ConfigActivity.this.CONFIG.setRenderHostIP		(CONFIG.getRenderHostIP());
					ConfigActivity.this.CONFIG.setRenderFarm		(CONFIG.getRenderFarm());
					ConfigActivity.this.CONFIG.setLocalCacheSize	(CONFIG.getLocalCacheSize());
					ConfigActivity.this.CONFIG.setYouTubeCredentials(CONFIG.getYouTubeCredentials());
					ConfigActivity.this.CONFIG.setDefaultChannel	(CONFIG.getDefaultChannel());
					ConfigActivity.this.CONFIG.setFacebookCredentials(CONFIG.getFacebookCredentials());

					MainActivity.instance().CONFIG.setFrom(ConfigActivity.this.CONFIG);
					// The merged configuration is saved before the screen finishes.
					MainActivity.instance().CONFIG.save();

					Intent intent = new Intent(MainActivity.instance(), MainActivity.class);
					intent.putExtra(TAG, file);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}

				return false;
			}
		});

		Spinner theSpinner = findViewById(R.id.av_spinner_model);
		// The selection is set before the listener is attached. The spinner position is used
		// directly as the model index, so the spinner's entries must be in model order.
		theSpinner.setSelection(m_iCameraModel);

		theSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			// Loading replaces the copy's model values with those stored for the new index, so
			// values loaded for the previous model are no longer in the copy.
			m_iCameraModel = i;
			loadModel(m_iCameraModel);
			setPreview(i);
			setText(m_iCameraModel);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true shows the inflated menu.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The settings screen stores its edits in the model's table: reload them into this copy.
		if (requestCode == CONFIG_ACTIVITY)
			loadModel(m_iCameraModel);
	}

	protected void loadModel(int iIndex)
	{
		DatabaseHandler db = new DatabaseHandler(MainActivity.instance());
		// Loads the model stored at iIndex into the copy through a new DatabaseHandler on the main
		// activity's context.
		CONFIG.load(db, iIndex);
	}

	protected void setPreview(int iIndex)
	{
		ImageView iv	= findViewById(R.id.av_iv_preview);
		// Indices 1, 2 and 3 each have their own image; 0 and any other index get the default
		// panorama image.
		if(iv != null)
			iv.setImageResource(iIndex == 1 ? R.mipmap.elecam_360 : iIndex == 2? R.mipmap.gear_360 : iIndex == 3? R.mipmap.theta:R.mipmap.pano_view);
	}

	protected void setText(int iIndex)
	{
		TextView tv	= findViewById(R.id.av_tv_info);

		// One HTML description for each model index from 0 to 3; any other index gives an empty
		// string, which clears the text. Html.fromHtml turns the tags into styled text for the
		// TextView.
		tv.setText(Html.fromHtml	(
			iIndex == 0?"<b><strong><span style=\"color:#0000cd;\">Specification</span> : </strong><br></b>\n" +
				"<p>\n" +
				"\n" +
				"<strong>Number of Lens : </strong>1 * FNO2.4，FOV:220 ( 220.0 x 90.0 )<br>\n" +
				"<strong>Video Resolution : </strong>4K: 2448X2448 30fps, 1440X1440 60fps/30fps, 1072X1072 60fps/30fps<br>\n" +
				"<strong>Image resolution : </strong>Panoramic (5M/8M/12M/16M)<br>\n" +
				"<strong>Maximum storage : </strong>Micro SD, up to 64GB<br>\n" +
				"<strong>Battery life : </strong>3.7V 1200mAh / 80 min recording<br>\n" +
				"<strong>Connectivity : </strong>Micro USB 2.0, HDMI 1.4, Wifi <br>\n" +
				"<p>\n" +
				"\n" +
				"<b><strong><span style=\"color:#0000cd;\">Deteiled spec </span> : </strong><br></b>\n" +
				"<strong>CPU : </strong>Allwinner V3 ARM @ Cortex-A7 1.2GHZ /H.264 Video Encoder<br>\n" +
				"<strong>SDRAM : </strong>DDR3 2Gb 667MHz<br>\n" +
				"<strong>WIFI Module : </strong>RTL8189ETV (IEEE 802.11 /b/g/n 2.4GHz )<br>\n" +
				"<strong>LCD Display : </strong>0.96 128*64 TFT<br>\n" +
				"<strong>Image Sensor : </strong>Sony IMX179 8M 1/3.2 inch BSI CMOS<br>\n" +
				"<strong>1080P/60FPS Video Recording : </strong> 80 minutes<br>\n" +
				"<strong>H.264 Video Encoder : </strong>Panoramic H.264 Video Encoder<br>\n" +
				"<strong>4K: 2448X2448 30fps : </strong>2048X2048 30fps<br>\n" +
				"1440X1440 60fps/30fps<br>\n" +
				"1072X1072 60fps/30fps<br>\n" +
				"<strong>Photographed function : </strong>2. Panoramic (5M/8M/12M/16M)<br>\n" +
				"<strong>Drama shot/timing shot : </strong>Supported<br>\n" +
				"<strong>Slow Motion<br>\ntime-lapse photography<br>\nloop recording : </strong>Supported<br>\n" +
				"<strong>Driving record : </strong>Supported<br>\n" +
				"<strong>Remote Control : </strong>Support IR controller or RF2.4 controller<br>\n" +
				"<strong>Power saving function : </strong>Supported<br>\n" +
				"<strong>USB mode : </strong>Support Mobile disk/Charging<br>\n" +
				"<strong>Firmware update : </strong>Support TF Card update<br>\n" +
				"<strong>Android APK, apple APP : </strong>Supported, Search XDV-360<br>\n" +
				"<strong>Windows APP : </strong>Supported windows xp,windows 7,windows 8.1,windows 10<br>\n" +
				"<strong>Color : </strong>black,white,blue,yellow,gold,silver,pinkOperation System: Linux<br>\n" +
				"<p>\n":

			iIndex == 1?"<b><strong><span style=\"color:#0000cd;\">Specification</span> : </strong><br></b>" +
				"<p>" +
				"<strong>Number of Lens : </strong>2 * f2.0，FOV:220 ( 220.0 x 90.0 )<br>\n" +
				"<strong>Sensor : </strong>Omnivision OV4689 4MP<br>\n" +
				"<strong>Video Resolution : </strong>1920x960 @ 30fps<br>\n" +
				"<strong>Image resolution : </strong>3008x1504<br>\n" +
				"<strong>Maximum storage : </strong>Micro SD, up to 64GB<br>\n" +
				"<strong>Battery life : </strong>3.7V 1500mAh / 60 min recording<br>\n" +
				"<strong>Connectivity : </strong>Wifi, Micro USB 2.0, Micro HDMI<br>" +
				"<p>\n":


			iIndex == 2?"<b><strong><span style=\"color:#0000cd;\">Specification</span> : </strong><br></b>" +
				"<p>" +
				"<strong>Number of Lens : </strong>2 * f2.0，FOV:220 ( 220.0 x 90.0 )<br>\n" +
				"<strong>Sensor : </strong>CMOS 15MP<br>\n" +
				"<strong>Video Resolution : </strong>360° 3840x1920 @ 30fps / 180° 2560x1440 @ 30fps<br>\n" +
				"<strong>Image resolution : </strong>360° 7776x3888 / 180° 3072x1728<br>\n" +
				"<strong>Maximum storage : </strong>Micro SD, up to 128GB<br>\n" +
				"<strong>Battery life : </strong>3.7V 1350mAh<br>\n" +
				"<strong>Connectivity : </strong>Wifi, Bluetooh, NFC, Micro USB 2.0<br>" +
				"<p>\n":

			iIndex == 3?"<b><strong><span style=\"color:#0000cd;\">Specification</span> : </strong><br></b>" +
				"<p>" +
				"<strong>Experimental at this time. Engine requires tweaking.</strong><br>\n" +
				"<strong>Number of Lens : </strong>2 * f2.0，FOV:190 ( 190.0 x 90.0 )<br>\n" +
				"<strong>Sensor : </strong>CMOS 12MP<br>\n" +
				"<strong>Video Resolution : </strong>360° 1920x1080 @ 30fps<br>\n" +
				"<strong>Image resolution : </strong>360° 5376x2688<br>\n" +
				"<strong>Maximum storage : </strong>8GB, No Micro SD<br>\n" +
				"<strong>Battery life : </strong>3.6V 1350mAh 4.9Wh<br>\n" +
				"<strong>Connectivity : </strong>Wifi, Micro USB 2.0<br>" +
				"<p>\n":

			""));
	}
}
