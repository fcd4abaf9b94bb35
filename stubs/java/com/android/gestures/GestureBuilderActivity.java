/*
 * Stand-in: a small working replacement of the Android platform's GestureBuilder sample, which no
 * package registry serves. A gesture drawn on the overlay is added under the typed name to the
 * gesture library file "gestures" in the app's files and saved; the saved names are listed.
 */
package com.android.gestures;

import android.app.Activity;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.mivoro.a360tube.a360tube.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GestureBuilderActivity extends Activity {

	private GestureLibrary mStore;
	private Gesture mGesture;
	private ArrayAdapter<String> mNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.gesture_title);
		setContentView(R.layout.gesture_builder);

		mStore = GestureLibraries.fromFile(new File(getFilesDir(), "gestures"));
		// The library file is read on the UI thread here, and gestures are drawn and named on this
		// same screen; the platform's GestureBuilder sample loads its library in a background task
		// and takes new gestures in a separate activity.
		mStore.load();
		mNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.gesture_list)).setAdapter(mNames);
		showNames();

		final GestureOverlayView overlay = findViewById(R.id.gesture_overlay);
		overlay.addOnGestureListener(new GestureOverlayView.OnGestureListener() {
			public void onGestureStarted(GestureOverlayView view, MotionEvent event) {
				mGesture = null;
			}

			public void onGesture(GestureOverlayView view, MotionEvent event) {
			}

			public void onGestureEnded(GestureOverlayView view, MotionEvent event) {
				mGesture = view.getGesture();
			}

			public void onGestureCancelled(GestureOverlayView view, MotionEvent event) {
			}
		});

		findViewById(R.id.gesture_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText nameField = findViewById(R.id.gesture_name);
				String name = nameField.getText().toString().trim();
				if (mGesture == null || name.length() == 0) {
					Toast.makeText(GestureBuilderActivity.this, "Draw a gesture and give it a name",
							Toast.LENGTH_SHORT).show();
					return;
				}
				mStore.addGesture(name, mGesture);
				if (!mStore.save()) {
					Toast.makeText(GestureBuilderActivity.this, "Could not save the gesture",
							Toast.LENGTH_SHORT).show();
				}
				mGesture = null;
				overlay.clear(false);
				nameField.setText("");
				showNames();
			}
		});
	}

	private void showNames() {
		List<String> names = new ArrayList<String>(mStore.getGestureEntries());
		Collections.sort(names);
		mNames.clear();
		mNames.addAll(names);
	}
}
