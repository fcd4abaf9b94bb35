/*
 * Robolectric tests of the per-lens camera settings screen. The per-lens fields sit on the pages
 * of a ViewPager, one page per lens, while the field of view and blend fields sit on the activity
 * itself. Opening the adjust screen copies the field values into the static
 * CameraSettingsActivity.CONFIG. The adjust screen's result refills the fields from CONFIG, saves
 * them and clears CONFIG. Accept saves every page, including pages that were restored after the
 * activity was recreated. A last test pins down the text format used to fill the fields.
 */
package com.mivoro.a360tube.a360tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsActivityTest {

    /**
     * The activity under test, set by each test before field or text is called.
     */
    private CameraSettingsActivity settings;

    /**
     * A negative page reads a field on the activity itself, such as fov or blend. Any other page
     * reads the view of the fragment the adapter returns at that index, so the fragment's view
     * must already exist, as it does after setup.
     */
    private EditText field(int page, int id) {
        ViewPager pager = settings.findViewById(R.id.av_cs_pager);
        if (page < 0)
            return settings.findViewById(id);
        return ((CameraSettingsActivity.Adaptor) pager.getAdapter()).getItem(page).getView().findViewById(id);
    }

    private String text(int page, int id) {
        return field(page, id).getText().toString();
    }

    /**
     * Loads a fresh ConfigContainer for the model, so the asserts see what was persisted and not
     * the in-memory CONFIG.
     */
    private static LensData storedLens(int model, int lens) {
        ConfigContainer c = new ConfigContainer();
        c.load(model);
        return c.getLens(lens);
    }

    @Test
    public void editLensSettings() {
        // MainActivity has to run first so that its resume writes the camera tables that the later
        // loads read.
        ConfigActivityTest.startMain();
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        config.<android.widget.Spinner>findViewById(R.id.av_spinner_model).setSelection(2);
        // Idling lets the spinner deliver its selection, so the settings intent carries model 2
        // and not the initial model.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ConfigActivityTest.tap(config, R.id.av_btn_settings);
        Intent intent = shadowOf(config).getNextStartedActivityForResult().intent;
        assertEquals(2, intent.getIntExtra(CameraSettingsActivity.CAMERA_MODEL, -1));

        settings = Robolectric.buildActivity(CameraSettingsActivity.class, intent).setup().get();
        // Model 2 has two lenses, so the pager has two pages.
        assertEquals(2, settings.<ViewPager>findViewById(R.id.av_cs_pager).getAdapter().getCount());
        assertEquals("0.25", text(0, R.id.av_cs_offset_x));
        assertEquals("90.0", text(0, R.id.av_cs_pitch));
        assertEquals("0.485", text(1, R.id.av_cs_radius));
        assertEquals("180.0", text(1, R.id.av_cs_yaw));
        // Field of view and blend are read with page -1 because they are outside the pager.
        assertEquals("194.0", text(-1, R.id.av_cs_fov));
        assertEquals("4.0", text(-1, R.id.av_cs_blend));

        field(1, R.id.av_cs_yaw).setText("170.5");
        field(-1, R.id.av_cs_fov).setText("200");
        ConfigActivityTest.tap(settings, R.id.config_button);
        IntentForResult adjust = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AdjustLensActivity.class.getName(), adjust.intent.getComponent().getClassName());
        assertEquals(CameraSettingsActivity.ID_ADJUST_LENS_RESULT, adjust.requestCode);
        // Tapping the config button has already written the edited fields into CONFIG before the
        // adjust screen starts: yaw 170.5 into lens 1 and fov 200 into lens 0.
        assertEquals(170.5, CameraSettingsActivity.CONFIG.getLens(1).m_fYaw, 1e-9);
        assertEquals(200.0, CameraSettingsActivity.CONFIG.getLens(0).m_fHFov, 1e-9);

        // what the adjust screen hands back fills the fields and is saved
        CameraSettingsActivity.CONFIG.getLens(0).m_fInputRadius = 0.42;
        // The result intent here is empty, so the refill comes from CONFIG, which the adjust
        // screen is expected to have changed in place.
        shadowOf(settings).receiveResult(adjust.intent, CameraSettingsActivity.ID_ADJUST_LENS_RESULT, new Intent());
        assertNull(CameraSettingsActivity.CONFIG);
        assertEquals("0.42", text(0, R.id.av_cs_radius));
        assertEquals(0.42, storedLens(2, 0).m_fInputRadius, 1e-9);

        // An empty field and a non-numeric field are both stored as 0.0, as the asserts below
        // show.
        field(0, R.id.av_cs_pitch).setText("");
        field(1, R.id.av_cs_roll).setText("abc");
        field(1, R.id.av_cs_offset_y).setText("0.55");
        ConfigActivityTest.tap(settings, R.id.accept_button);
        LensData lens0 = storedLens(2, 0), lens1 = storedLens(2, 1);
        assertEquals(0.0, lens0.m_fPitch, 0);
        assertEquals(0.0, lens1.m_fRoll, 0);
        assertEquals(0.55, lens1.m_fInputOffsetY, 1e-6);
        assertEquals(170.5, lens1.m_fYaw, 1e-9);
        // The single fov field set to 200 also reaches lens 1, so the shared field applies to
        // every lens.
        assertEquals(200.0, lens1.m_fHFov, 1e-9);
        assertEquals(0.42, lens0.m_fInputRadius, 1e-6);
    }

    @Test
    public void threeLensesAndRecreation() {
        ConfigActivityTest.startMain();
        // Saves model 3 with a third lens whose yaw is 45, beyond the two lenses the profile loads
        // with.
        ConfigContainer three = new ConfigContainer();
        three.load(3);
        java.util.ArrayList<LensData> lenses = new java.util.ArrayList<>();
        lenses.add(three.getLens(0));
        lenses.add(three.getLens(1));
        lenses.add(new LensData());
        lenses.get(2).m_fYaw = 45;
        three.setLensData(lenses);
        three.save(3);
        Intent intent = new Intent().putExtra(CameraSettingsActivity.CAMERA_MODEL, 3);
        ActivityController<CameraSettingsActivity> ctl = Robolectric.buildActivity(CameraSettingsActivity.class, intent).setup();
        settings = ctl.get();
        field(1, R.id.av_cs_yaw).setText("170.0");
        ConfigActivityTest.tap(settings, R.id.accept_button);
        // The untouched third page is read on accept too, so its 45 is written back unchanged.
        assertEquals(45.0, storedLens(3, 2).m_fYaw, 0);

        // after recreation the shown pages are read, and a return from the adjust screen fills them
        settings = ctl.recreate().get();
        ConfigActivityTest.tap(settings, R.id.config_button);
        // Plays the adjust screen by changing CONFIG in place while that screen would be open.
        CameraSettingsActivity.CONFIG.getLens(2).m_fYaw = 50;
        Bundle state = new Bundle();
        // Saves the state and destroys the activity, so the result below arrives at a new instance
        // that has been restored but not yet resumed.
        ctl.pause().stop().saveInstanceState(state).destroy();
        ctl = Robolectric.buildActivity(CameraSettingsActivity.class, intent).create(state).start().restoreInstanceState(state).postCreate(state);
        settings = ctl.get();
        // The result code here is not RESULT_OK, yet the fields are still refilled from CONFIG.
        settings.onActivityResult(CameraSettingsActivity.ID_ADJUST_LENS_RESULT, 1234, new Intent());
        ctl.resume().visible();
        assertEquals("50.0", text(2, R.id.av_cs_yaw));
        field(1, R.id.av_cs_roll).setText("5.0");
        ConfigActivityTest.tap(settings, R.id.accept_button);
        // Lens 1's yaw of 170.0 was saved before the recreation and survives it, while the roll
        // edited afterwards is also saved.
        assertEquals(170.0, storedLens(3, 1).m_fYaw, 0);
        assertEquals(5.0, storedLens(3, 1).m_fRoll, 0);
        assertEquals(50.0, storedLens(3, 2).m_fYaw, 0);
    }

    @Test
    public void format() {
        // format keeps at least one decimal, as in 2 giving 2.0, and keeps more when the value has
        // them, as in 0.485.
        assertEquals("1.5", CameraSettingsActivity.format(1.5));
        assertEquals("2.0", CameraSettingsActivity.format(2));
        assertEquals("-90.0", CameraSettingsActivity.format(-90));
        assertEquals("0.485", CameraSettingsActivity.format(0.485));
        // Very small values round to 0.0, so there is a limit on the number of decimals kept.
        assertEquals("0.0", CameraSettingsActivity.format(0.00001));
        assertEquals("100.0", CameraSettingsActivity.format(100));
        // the fields are parsed with Float.parseFloat, so the text must not follow the locale
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("0.25", CameraSettingsActivity.format(0.25));
        } finally {
            Locale.setDefault(before);
        }
    }
}
