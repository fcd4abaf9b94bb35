/*
 * Shared helpers used by the other activity tests, together with a test of the camera-model
 * screen. startMain gives the app a fixed device id and runs MainActivity through setup.
 * selectModel opens the config screen from the intent MainActivity started and picks a model. The
 * test checks that backing out leaves the configuration untouched, both in memory and in storage.
 * It then checks that accepting saves the new model, merged with settings edits and with main
 * settings changed while the screen was open, and that MainActivity's title updates.
 */
package com.mivoro.a360tube.a360tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * Sets a fixed ANDROID_ID before MainActivity starts, then runs it through create, start and
     * resume.
     */
    static MainActivity startMain() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void tap(Activity a, int id) {
        // Sends a single ACTION_UP at (0,0) through dispatchTouchEvent instead of calling
        // performClick. The buttons these tests tap react to this lone event.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static ConfigActivity selectModel(IntentForResult started, int model) {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, started.intent).setup().get();
        ((Spinner) config.findViewById(R.id.av_spinner_model)).setSelection(model);
        // Idling runs the spinner's selection callback, so the screen shows the chosen model
        // before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return config;
    }

    /**
     * Loads the configuration stored under the default slot through the no-argument load.
     */
    static ConfigContainer stored() {
        ConfigContainer c = new ConfigContainer();
        c.load();
        return c;
    }

    @Test
    public void chooseCameraModel() {
        MainActivity main = startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_setup, 0);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConfigActivity.CONFIG_ACTIVITY, started.requestCode);
        // A copy of the main configuration, used to prove that cancelling changes nothing.
        ConfigContainer before = new ConfigContainer(MainActivity.CONFIG);

        // back after choosing another model keeps everything as it was
        ConfigActivity config = selectModel(started, 3);
        // The previous button cancels, even though model 3 was selected.
        tap(config, R.id.prev_button);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        assertTrue(before.sameAs(MainActivity.CONFIG));
        assertTrue(before.sameAs(stored()));

        config = selectModel(started, 2);
        ImageView preview = config.findViewById(R.id.av_iv_preview);
        // Model 2 shows the gear_360 preview image and its info text.
        assertEquals(R.mipmap.gear_360, shadowOf(preview.getDrawable()).getCreatedFromResId());
        String info = ((TextView) config.findViewById(R.id.av_tv_info)).getText().toString();
        assertTrue(info, info.contains("CMOS 15MP"));

        // an edit on the settings screen reaches the main configuration on accept
        tap(config, R.id.av_btn_settings);
        IntentForResult edit = shadowOf(config).getNextStartedActivityForResult();
        CameraSettingsActivity settings = Robolectric.buildActivity(CameraSettingsActivity.class, edit.intent).setup().get();
        settings.<EditText>findViewById(R.id.av_cs_fov).setText("200");
        tap(settings, R.id.accept_button);
        // Hands the settings screen's result back to the config screen. The data intent is null,
        // so the edit reaches the config screen by another route.
        shadowOf(config).receiveResult(edit.intent, shadowOf(settings).getResultCode(), null);

        // main settings changed while the screen is open are kept on accept
        MainActivity.CONFIG.setLastFile("clip.mp4");
        MainActivity.CONFIG.setOutputWidth(2048);
        // Accept must keep both the fov edit and the last file and width set on
        // MainActivity.CONFIG after the screen opened.
        tap(config, R.id.accept_button);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        ConfigContainer saved = stored();
        // The saved profile equals MainActivity.CONFIG, so accept writes into the shared main
        // configuration as well as into storage.
        assertTrue(saved.sameAs(MainActivity.CONFIG));
        assertEquals("Gear 360", saved.getCameraName());
        assertEquals(2, saved.getCameraModel());
        assertEquals(2, saved.getNumLens());
        assertEquals(0.485, saved.getLens(1).m_fInputRadius, 1e-6);
        assertEquals(200.0, saved.getLens(1).m_fHFov, 1e-9);
        assertEquals("clip.mp4", saved.getLastFile());
        assertEquals(2048, saved.getOutputWidth());

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(config).getResultIntent());
        // With two lenses the title ends in (Double); MainActivityTest shows (Single) for one
        // lens.
        assertEquals("360Tube Gear 360 (Double)", main.getTitle().toString());
    }
}
