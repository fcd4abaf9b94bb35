/*
 * Tests of the drawer's two play items. Play video opens the last file directly if it exists;
 * otherwise it opens the file browser and starts the player with the path from the browser's
 * FileName extra. The player starts a MediaPlayer once its TextureView surface is ready, releases
 * it when the surface goes away, and finishes if the file cannot be opened. Play 360 video prefers
 * the rendered _equi.mp4 file next to the last file and falls back to the last file itself.
 */
package com.mivoro.a360tube.a360tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.garrotix.filebrowser.BrowserActivity;
import com.google.android.material.navigation.NavigationView;
import com.mivoro.a360tube.a360tube.videoplayer.VR360PlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** Drawer jobs "Play video" and "Play 360 video". */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {
    /**
     * A fresh folder for each test, so existing and missing files are under the test's control.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity main;

    /**
     * Selects a drawer item the way a tap would, then returns the activity that MainActivity
     * started.
     */
    private Intent choose(int id) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        return shadowOf(main).getNextStartedActivity();
    }

    private void start() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void playsLastFileElseThePickedOne() throws Exception {
        start();
        File last = tmp.newFile("last.mp4");
        MainActivity.CONFIG.setLastFile(last.getPath());
        assertEquals(VideoPlayerActivity.class.getName(), choose(R.id.nav_play_video).getComponent().getClassName());

        // With an empty last file the player cannot start directly, so the file browser is started
        // instead.
        MainActivity.CONFIG.setLastFile("");
        Intent browse = choose(R.id.nav_play_video);
        assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
        File picked = tmp.newFile("picked.mp4");
        shadowOf(main).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("FileName", picked.getPath()));
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());

        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the shadow of the MediaPlayer that the activity creates, so its data source and
        // state can be checked.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        // Registers the picked file as playable media with a duration of 1000 ms and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(picked.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The TextureView is the first child of the activity's root layout.
        TextureView view = (TextureView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // The surface listener is called directly to signal that the surface is ready, which is
        // when the activity opens the file.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 500, 500);
        // Idling lets the prepare step finish, so the player reaches STARTED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(picked.getPath()), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        // Leaving the player ends playback and frees the player.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        // Destroying the surface releases the player, which moves it to END.
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    @Test
    public void fileThatCannotBeOpenedClosesThePlayer() throws Exception {
        File broken = tmp.newFile("broken.mp4");
        MainActivity.CONFIG.setLastFile(broken.getPath());
        // Opening this path throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("unsupported"));
        // Built without an intent, the player opens MainActivity.CONFIG's last file.
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextureView view = (TextureView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 500, 500);
        // The activity finishes inside the surface callback, with no looper idling needed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void plays360RenderedFileElseLastFile() throws Exception {
        start();
        File last = tmp.newFile("clip.mp4");
        MainActivity.CONFIG.setLastFile(last.getPath());
        // No rendered file exists yet, so the last file is played.
        assertEquals(last.getPath(), choose(R.id.nav_play_360video).getStringExtra("FileName"));

        // clip_equi.mp4 in the same folder is the name getRenderedFile derives from clip.mp4.
        File rendered = tmp.newFile("clip_equi.mp4");
        Intent play = choose(R.id.nav_play_360video);
        assertEquals(rendered.getPath(), play.getStringExtra("FileName"));

        VR360PlayerActivity activity = Robolectric.buildActivity(VR360PlayerActivity.class, play).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The 360 player's VideoView is the first child of the content view, and it should be
        // playing the rendered file.
        ShadowVideoView video = shadowOf((VideoView) content.getChildAt(0));
        assertEquals(rendered.getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
