package com.mivoro.a360tube.a360tube.videoplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Stand-in for the 360 player. Its spherical view would need an OpenGL renderer, which is not
 * rebuilt here: it plays the file named by the FileName extra full screen with media controls,
 * and the equirectangular frame shows whole.
 */
public class VR360PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the frame gets the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        VideoView videoView = new VideoView(this);
        setContentView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        videoView.setMediaController(new MediaController(this));
        // The path comes from the FileName extra, the same key the file browser returns its pick
        // under.
        videoView.setVideoPath(getIntent().getStringExtra("FileName"));
        // Playback starts at once; the media controller gives pause and seek.
        videoView.start();
    }
}
