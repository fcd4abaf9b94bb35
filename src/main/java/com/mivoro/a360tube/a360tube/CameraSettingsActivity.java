/*
 * Edits the lens calibration of one camera model. The activity loads that model's stored
 * configuration. It shows the shared field of view and blend zone in its own fields, and each
 * lens's offsets, radius and angles on one LensFragment page per lens. Accept reads every field
 * back through setConfigValues over a freshly loaded configuration and saves it under the model
 * index. The adjust button fills the static CONFIG the same way and starts AdjustLensActivity; on
 * its return setFullValues writes CONFIG into the fields, saves it and clears CONFIG.
 */
package com.mivoro.a360tube.a360tube;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class CameraSettingsActivity extends AppCompatActivity
{
	/**
	 * Request code for AdjustLensActivity; onActivityResult refills the fields only for this code.
	 */
	public final static int ID_ADJUST_LENS_RESULT = 1234;

	/**
	 * Intent extra key for the model index; onCreate reads it with the stored model as the
	 * default.
	 */
	public final static String CAMERA_MODEL = "CameraModel";
	/**
	 * Configuration handed to the adjust screen: the adjust button sets it just before
	 * AdjustLensActivity starts, and setFullValues sets it back to null. While it is null,
	 * setFullValues loads a configuration of its own.
	 */
	public static ConfigContainer CONFIG = null;

	private static final String TAG = CameraSettingsActivity.class.getSimpleName();
	TextWatcher		m_textWatcher;
	ViewPager		m_viewPager;

	/**
	 * Index of the camera model that every load and save in this activity uses; onCreate sets it
	 * once.
	 */
	private int m_iCameraModel = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_settings);
		setTitle(getResources().getString(R.string.str_engine_room));

		// This local copy is not the static CONFIG. It fills the pager and the shared fields and is
		// never stored in the static.
		ConfigContainer config	= new ConfigContainer();

		m_iCameraModel = MainActivity.CONFIG.getCameraModel();

		// The model from the intent, which a recreated screen gets again, takes precedence over
		// the one from MainActivity.CONFIG.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
			m_iCameraModel = extras.getInt(CAMERA_MODEL, m_iCameraModel);
		config.load(m_iCameraModel);

		m_viewPager = findViewById(R.id.av_cs_pager);
		FragmentManager fm = getSupportFragmentManager();
		m_viewPager.setAdapter(new Adaptor(fm, config));
		// Every lens page keeps its view, so each one can be read and filled.
		m_viewPager.setOffscreenPageLimit(config.getNumLens());

		setValues(config);

		Button acceptButton = findViewById(R.id.accept_button);
		// Accept overwrites the model's stored configuration with the form and finishes. Returning
		// false leaves the touch to the button's normal handling.
		acceptButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					saveValues();

					Intent intent = new Intent();
					intent.putExtra("MESSAGE", "DONE");
					setResult(2, intent);
					finish();
				}
				return false;
			}
		});

		Button configButton = findViewById(R.id.config_button);
		configButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(MainActivity.instance(), AdjustLensActivity.class);
					// A fresh load means the adjust screen starts from the stored values, with the
					// unsaved form edits laid over them by setConfigValues. The last file comes
					// from the main configuration.
					CameraSettingsActivity.CONFIG = new ConfigContainer();
					CameraSettingsActivity.CONFIG.load(m_iCameraModel);

					CameraSettingsActivity.CONFIG.setLastFile(MainActivity.CONFIG.getLastFile());

					setConfigValues(CameraSettingsActivity.CONFIG);
					startActivityForResult(intent, ID_ADJUST_LENS_RESULT);
				}
				return false;
			}
		});

		Button backButton = findViewById(R.id.prev_button);
		backButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent();
					setResult(2, intent);

					intent.putExtra("MESSAGE", "DONE");
					finish();
				}
				return false;
			}
		});

		m_textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		};

		// Ids not found in the view hierarchy at this point are skipped by the null check rather
		// than failing.
		int	anEditText[] = {
			R.id.av_cs_fov, R.id.av_cs_blend,
			R.id.av_cs_offset_x, R.id.av_cs_offset_y, R.id.av_cs_radius,
			R.id.av_cs_yaw, R.id.av_cs_pitch, R.id.av_cs_roll,
		};
		for(int i = 0; i < anEditText.length; i++) {
			EditText et = findViewById(anEditText[i]);
			if(et != null)
				et.addTextChangedListener(m_textWatcher);
		}

		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Reads a field of the activity layout as a float. A missing field, empty text or text that
	 * Float.parseFloat rejects each give 0.0, so a cleared field saves as zero.
	 */
	private float getFloat(int id)
	{
		EditText et = findViewById(id);
		if(et != null) {
			try {
				return Float.parseFloat(et.getText().toString());
			}catch(NumberFormatException e) {
			}
		}
		return 0.0f;
	}

	private void setFloat(int id, double v)
	{
		EditText et = findViewById(id);
		if(et != null)
			et.setText(format(v));
	}

	/**
	 * Builds all lens fragments up front. getItem returns the same stored instance each time, so
	 * setConfigValues and setFullValues can reach them by index. After recreation the pager shows
	 * the fragments restored under its tags, so those are stored in place of new ones.
	 */
	class Adaptor extends FragmentPagerAdapter
	{
		private List<Fragment> m_fragments;

		public Adaptor(FragmentManager fm, ConfigContainer config)
		{
			super(fm);
			this.m_fragments = new Vector<Fragment>();

			// Used only as a factory: createFragment returns a new instance, and lensFrag itself
			// is never added.
			LensFragment lensFrag = new LensFragment();
			for(int i = 0; i < config.getNumLens(); i++) {
				// FragmentPagerAdapter tags each page fragment with "android:switcher:", the pager
				// id and the position, so this finds a page that the fragment manager restored.
				Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.av_cs_pager + ":" + i);
				if(fragment == null)
					fragment = lensFrag.createFragment(config.getLens(i));
				m_fragments.add(fragment);
			}
		}

		@Override
		public Fragment getItem(int position)
		{
			return this.m_fragments.get(position);
		}

		@Override
		public int getCount()
		{
			if(this.m_fragments == null || this.m_fragments.isEmpty())
				return 0;

			return this.m_fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return "Lens #" + position;
		}

	}

	/**
	 * One lens page. Its lens data is set only through createFragment, so a page rebuilt by the
	 * framework through the empty constructor has none and leaves its fields as inflated.
	 */
	public static class LensFragment extends Fragment
	{
		public LensData		m_lensData;

		public LensFragment()
		{
		}

		public LensFragment createFragment(LensData data)
		{
			LensFragment lf = new LensFragment();
			lf.m_lensData = data;
			return lf;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View layout = inflater.inflate(R.layout.lens_settings, container, false);
			setValues(layout);
			return layout;
		}

		private void setValues(View v)
		{
			EditText editText = v.findViewById(R.id.av_cs_offset_x);
			// Stops when the layout lacks the first field or no lens data was set. The later
			// lookups assume that the other five fields exist whenever the first one does.
			if(editText == null || m_lensData == null)
				return;

			editText.setText(format(m_lensData.m_fInputOffsetX));
			editText = v.findViewById(R.id.av_cs_offset_y);
			editText.setText(format(m_lensData.m_fInputOffsetY));

			editText = v.findViewById(R.id.av_cs_radius);
			editText.setText(format(m_lensData.m_fInputRadius));

			editText = v.findViewById(R.id.av_cs_yaw);
			editText.setText(format(m_lensData.m_fYaw));

			editText = v.findViewById(R.id.av_cs_pitch);
			editText.setText(format(m_lensData.m_fPitch));

			editText = v.findViewById(R.id.av_cs_roll);
			editText.setText(format(m_lensData.m_fRoll));
		}

		/**
		 * Must be called only while the page's view exists, since the result of getView is used
		 * directly; empty or unparseable text gives 0.0.
		 */
		public float getFloat(int id)
		{
			View v = getView();
			EditText et = v.findViewById(id);
			if(et != null) {
				String text = et.getText().toString();
				if(text != null && text != "") {
					try {
						return Float.parseFloat(text);
					} catch (NumberFormatException e) {
					}
				}
			}
			return 0.0f;
		}

		private void setFloat(int id, double v)
		{
			View vv = getView();
			EditText et = vv.findViewById(id);
			if(et != null)
				et.setText(format(v));
		}
	}

	/**
	 * Copies the form into config. Field of view and blend zone, which the form shows once, go to
	 * every lens: with two lenses, a form fov of 195 gives both lenses m_fHFov 195. Each lens
	 * takes its offsets, radius and angles from the page with the same index.
	 */
	protected void setConfigValues(ConfigContainer config)
	{
		Adaptor adaptor = (Adaptor) m_viewPager.getAdapter();
		if(adaptor == null) return;

		for(int i = 0; i < config.getNumLens(); i++) {
			LensData lens = config.getLens(i);
			lens.m_fHFov		= getFloat(R.id.av_cs_fov);
			lens.m_fBlendZone	= getFloat(R.id.av_cs_blend);

			LensFragment lensFragment = (LensFragment) adaptor.getItem(i);
			if(lensFragment != null) {
				lens.m_fInputOffsetX = lensFragment.getFloat(R.id.av_cs_offset_x);
				lens.m_fInputOffsetY = lensFragment.getFloat(R.id.av_cs_offset_y);
				lens.m_fInputRadius = lensFragment.getFloat(R.id.av_cs_radius);
				lens.m_fYaw = lensFragment.getFloat(R.id.av_cs_yaw);
				lens.m_fRoll = lensFragment.getFloat(R.id.av_cs_roll);
				lens.m_fPitch = lensFragment.getFloat(R.id.av_cs_pitch);
			}
		}
	}

	/**
	 * Loading first keeps every stored value that the form does not show; only the form's fields
	 * replace values before the save.
	 */
	protected void saveValues()
	{
		ConfigContainer config = new ConfigContainer();
		config.load(m_iCameraModel);
		
		setConfigValues(config);
		config.save(m_iCameraModel);
	}

	/**
	 * Formats with four decimals and a dot in any locale, so Float.parseFloat can read the text
	 * back. It then strips trailing zeros and restores one zero after a bare dot: 1.5 gives
	 * "1.5000" then "1.5", and 100.0 gives "100.0000", then "100.", then "100.0".
	 */
	protected static String format(double d)
	{
		String s = String.format(Locale.US, "%.4f", d);
		s = s.replaceFirst("0++$", "");
		String end = s.substring(s.length() - 1);
		if(end.endsWith("."))
			s += "0";
		return s;
	}

	/**
	 * Only lens 0 fills the shared fields; on accept, the single form value is written to every
	 * lens.
	 */
	protected void setValues(ConfigContainer config)
	{
		LensData lens = config.getLens(0);

		EditText editText = findViewById(R.id.av_cs_fov);
		if (editText == null)
			return;
		editText.setText(format(lens.m_fHFov));

		editText = findViewById(R.id.av_cs_blend);
		editText.setText(format(lens.m_fBlendZone));
	}

	/**
	 * Writes the configuration back to the form and saves it under the model index. Each pass
	 * rewrites the shared fov and blend fields, so they end with the last lens's values, while
	 * each page gets its own lens. CONFIG is then cleared.
	 */
	protected void setFullValues()
	{
		ConfigContainer config = this.CONFIG;
		if(config == null) {
			config = new ConfigContainer();
			config.load();
		}

		Adaptor adaptor = (Adaptor) m_viewPager.getAdapter();
		if(adaptor == null) return;

		for(int i = 0; i < config.getNumLens(); i++) {
			LensData lens = config.getLens(i);
			setFloat(R.id.av_cs_fov, lens.m_fHFov);
			setFloat(R.id.av_cs_blend, lens.m_fBlendZone);

			LensFragment lensFragment = (LensFragment) adaptor.getItem(i);
			if(lensFragment != null) {
				lensFragment.setFloat(R.id.av_cs_offset_x, lens.m_fInputOffsetX);
				lensFragment.setFloat(R.id.av_cs_offset_y, lens.m_fInputOffsetY);
				lensFragment.setFloat(R.id.av_cs_radius, lens.m_fInputRadius);
				lensFragment.setFloat(R.id.av_cs_yaw, lens.m_fYaw);
				lensFragment.setFloat(R.id.av_cs_roll, lens.m_fRoll);
				lensFragment.setFloat(R.id.av_cs_pitch, lens.m_fPitch);
			}
		}
		config.save(m_iCameraModel);
		this.CONFIG = null;
	}

	/**
	 * Only the adjust request's result triggers setFullValues; the result code itself is not
	 * checked.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == ID_ADJUST_LENS_RESULT)
			setFullValues();
	}

	public CameraSettingsActivity()
	{
	}

	/**
	 * Client for the App Indexing API.
	 */
	private GoogleApiClient client;

	public Action getIndexApiAction()
	{
		Thing object = new Thing.Builder()
				.setName("CameraSettings Page") // TODO: Define a title for the content shown.
				.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
				.build();
		return new Action.Builder(Action.TYPE_VIEW)
				.setObject(object)
				.setActionStatus(Action.STATUS_TYPE_COMPLETED)
				.build();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Connects before starting the indexing action; onStop ends the action before
		// disconnecting, so the calls pair up around the visible period.
		client.connect();
		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	public void onStop()
	{
		super.onStop();

		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		client.disconnect();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}


}
