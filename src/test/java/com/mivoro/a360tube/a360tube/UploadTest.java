/*
 * These tests drive the drawer's upload item and read the "UPLOAD_FILE" extra of whatever activity
 * it starts. A last file too small to be a video is refused with a toast. A video without
 * spherical metadata brings up a dialog: its negative button uploads the file as it is, while its
 * positive button writes the metadata into the _equi file and uploads that. Once that rendered
 * file exists, the upload starts without a dialog.
 */
package com.mivoro.a360tube.a360tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Drawer job "Upload to YouTube": which file UploadVideoActivity gets. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity main;

    /**
     * A button of 0 means no dialog is expected; otherwise the given button of the latest dialog
     * is pressed and the looper is idled. Returns null when no activity was started.
     */
    private String upload(int button) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_upload_youtube));
        if (button != 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // getNextStartedActivity consumes the intent, so each call sees only its own start.
        android.content.Intent started = shadowOf(main).getNextStartedActivity();
        return started == null ? null : started.getStringExtra("UPLOAD_FILE");
    }

    @Test
    public void uploadsRenderedFileElseChecksLastFile() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        File small = tmp.newFile("small.mp4");
        // 999 bytes fails the size check, while the real clip below has at least 1000.
        Files.write(small.toPath(), new byte[999]);
        MainActivity.CONFIG.setLastFile(small.getPath());
        assertNull(upload(0));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("is corrupt."));

        File clip = new File(tmp.getRoot(), "clip.mp4");
        // inheritIO shows any ffmpeg errors in the test output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x160:rate=10",
                "-t", "1", clip.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        assertTrue(clip.length() >= 1000);
        MainActivity.CONFIG.setLastFile(clip.getPath());
        File rendered = new File(tmp.getRoot(), "clip_equi.mp4");

        // No spherical metadata: cancel uploads the file as it is, yes writes it into the rendered file.
        assertEquals(clip.getPath(), upload(DialogInterface.BUTTON_NEGATIVE));
        // The negative button leaves no rendered file behind.
        assertFalse(rendered.exists());
        assertEquals(rendered.getPath(), upload(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Util.checkForMetaData(rendered.getPath()));
        // The positive button writes the metadata only into the copy and leaves the source as it
        // was.
        assertFalse(Util.checkForMetaData(clip.getPath()));

        // With a rendered file it is uploaded at once.
        assertEquals(rendered.getPath(), upload(0));
    }
}
