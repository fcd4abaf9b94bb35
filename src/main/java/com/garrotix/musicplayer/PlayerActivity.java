/*
 * Plays the audio at the path in the "filePath" extra with one MediaPlayer made with the activity:
 * it is prepared and started in onCreate, the button toggles pause and play, and onDestroy
 * releases it. If setDataSource or prepare throws IOException, a toast shows and the button is
 * disabled.
 */
package com.garrotix.musicplayer;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrotix.filebrowser.R;

import java.io.File;
import java.io.IOException;

/** Plays the audio file of the "filePath" extra; the button pauses and resumes. */
public class PlayerActivity extends AppCompatActivity {
	/**
	 * Created with the activity and released in onDestroy; it must not be used after that.
	 */
	private final MediaPlayer player = new MediaPlayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_main);
		String filePath = getIntent().getStringExtra("filePath");
		((TextView) findViewById(R.id.player_name)).setText(new File(filePath).getName());
		final Button pause = findViewById(R.id.player_pause);
		try {
			player.setDataSource(filePath);
			// prepare blocks until the file is ready to play.
			player.prepare();
			player.start();
		} catch (IOException e) {
			Toast.makeText(this, "Cannot play " + filePath, Toast.LENGTH_SHORT).show();
			pause.setEnabled(false);
		}
		pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label names what the next tap does: play while paused, pause while playing.
				if (player.isPlaying()) {
					player.pause();
					pause.setText(R.string.player_play);
				} else {
					player.start();
					pause.setText(R.string.player_pause);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		player.release();
		super.onDestroy();
	}
}
