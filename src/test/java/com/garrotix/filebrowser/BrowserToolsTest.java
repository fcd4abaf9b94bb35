/*
 * Drives the file browser's Tools popup and the screens it opens under Robolectric. It checks that
 * each action starts the expected activity, and that the process, backup, duplicates and gesture
 * screens produce their results. pick is the shared path: it expects the popup to be showing after
 * the Tools button is clicked and dismissed after a row is clicked, so each step of the first test
 * clicks the button again. Files are written under a TemporaryFolder rule, which JUnit creates and
 * deletes around each test. The backup test registers a fake package before its screen is built.
 */
package com.garrotix.filebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.gestures.GestureBuilderActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BrowserToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Turns an adapter row into a string with String.valueOf, so a null item compares as the text
	 * "null" instead of throwing.
	 */
	private static String text(ListAdapter adapter, int pos) {
		return String.valueOf(adapter.getItem(pos));
	}

	/**
	 * Creates missing parent directories first, because the duplicates test writes into a sub
	 * folder that does not exist yet. It returns the same file so a caller can keep it in one
	 * expression. Content is encoded as UTF-8, the same charset the backup test decodes with.
	 */
	private static File write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
		return file;
	}

	/** Clicks the browser's Tools button, then the action at pos of the shown popup. */
	private static PopupWindow pick(Activity browser, int pos) {
		browser.findViewById(R.id.tools_button).performClick();
		// The popup is not reached through the activity's views, so it is taken as the most recent
		// popup recorded by the application shadow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView();
		// Passes the row's own id from the list so the item listener gets the id a real click
		// would give; no row view is needed, so the view is null.
		list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
		// Choosing an action must dismiss the popup; the returned popup still holds its list,
		// which the first test reads the titles from.
		assertFalse(popup.isShowing());
		return popup;
	}

	@Test
	public void toolsButtonShowsActionsThatOpenTheScreens() {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// Tools button can be clicked.
		FilebrowserULTRAActivity browser = Robolectric.buildActivity(FilebrowserULTRAActivity.class).setup().get();
		// Picking row 0 also starts the first screen; the titles are read afterwards from the
		// closed popup's list.
		ListAdapter titles = ((ListView) pick(browser, 0).getContentView()).getAdapter();
		String[] shown = new String[titles.getCount()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = text(titles, i);
		}
		// The positions 0 to 4 used by the later picks follow this order of titles.
		assertArrayEquals(new String[] {"Process manager", "Backup", "Gestures", "Duplicates", "Dropbox"}, shown);
		// getNextStartedActivity removes the intent from the shadow's queue, so each later check
		// sees only the activity started by the pick just before it.
		assertEquals(ProcessManager.class.getName(),
				shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

		pick(browser, 1);
		assertEquals(BackupManager.class.getName(),
				shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		pick(browser, 2);
		assertEquals(GestureBuilderActivity.class.getName(),
				shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		pick(browser, 3);
		Intent duplicates = shadowOf(browser).getNextStartedActivity();
		assertEquals(DuplicatesManager.class.getName(), duplicates.getComponent().getClassName());
		// The duplicates screen learns which folder to scan from the "dir" extra, filled from the
		// browser's static current directory.
		assertEquals(FilebrowserULTRAActivity.currentdir, duplicates.getStringExtra("dir"));

		// No Dropbox app is installed: fatalError's alert is shown and nothing is started.
		pick(browser, 4);
		// null means the queue of started activities stays empty after the fifth action.
		assertEquals(null, shadowOf(browser).getNextStartedActivity());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("No Wifi Connection", shadowOf(alert).getTitle().toString());
	}

	@Test
	public void processListShowsOwnProcess() {
		ProcessManager screen = Robolectric.buildActivity(ProcessManager.class).setup().get();
		ListAdapter rows = screen.getListAdapter();
		// A row holds the package name and the PID on two lines; for package com.example and pid
		// 1234 the row reads "com.example\nPID: 1234".
		String own = RuntimeEnvironment.getApplication().getPackageName() + "\nPID: " + Process.myPid();
		boolean found = false;
		for (int i = 0; i < rows.getCount(); i++) {
			// |= keeps the loop going after a match, so the row may sit anywhere in the list.
			found |= own.equals(text(rows, i));
		}
		assertTrue(found);
	}

	@Test
	public void backupCopiesChosenAppApk() throws IOException {
		// The fake APK is plain text; only its bytes are compared after the copy.
		File apk = write(tmp.newFile("base.apk"), "apk bytes");
		PackageInfo info = new PackageInfo();
		info.packageName = "org.example.fake";
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.sourceDir = apk.getAbsolutePath();
		// Registering the package with the shadow package manager before the screen is built lets
		// it appear in the list that BackupManager fills during setup.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

		BackupManager screen = Robolectric.buildActivity(BackupManager.class).setup().get();
		ListView list = screen.getListView();
		int pos = -1;
		// Rows end with a newline and the package name; pos stays -1 if no row matches.
		for (int i = 0; i < list.getCount(); i++) {
			if (text(list.getAdapter(), i).endsWith("\norg.example.fake")) {
				pos = i;
			}
		}
		list.performItemClick(null, pos, pos);

		// The copy is expected in a Backup folder on external storage, named after the package
		// with an .apk suffix.
		File copy = new File(Environment.getExternalStorageDirectory(), "Backup/org.example.fake.apk");
		assertEquals("apk bytes", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
		// The toast must name the copy's full path.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(copy.getAbsolutePath()));
	}

	@Test
	public void duplicatesGroupsEqualFiles() throws IOException {
		// a and b share content in different folders while c differs, so exactly one group with
		// two members is expected.
		File dir = tmp.newFolder("scan");
		File a = write(new File(dir, "a.txt"), "same content");
		File b = write(new File(dir, "sub/b.txt"), "same content");
		write(new File(dir, "c.txt"), "other content");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DuplicatesManager.class)
				.putExtra("dir", dir.getAbsolutePath());
		// The folder goes in the "dir" extra, as the browser sends it, and the scan has finished
		// by the time setup returns, so the adapter is already filled.
		ListAdapter groups = Robolectric.buildActivity(DuplicatesManager.class, intent).setup().get().getListAdapter();
		assertEquals(1, groups.getCount());
		String group = text(groups, 0);
		// One row holds every path of a group; b's path shows that the scan enters sub folders.
		assertTrue(group.contains(a.getAbsolutePath()) && group.contains(b.getAbsolutePath()));
		// c's unique content keeps it out of every group.
		assertFalse(group.contains("c.txt"));
	}

	@Test
	public void drawnGestureIsSavedAndListed() {
		GestureBuilderActivity screen = Robolectric.buildActivity(GestureBuilderActivity.class).setup().get();
		((EditText) screen.findViewById(com.mivoro.a360tube.a360tube.R.id.gesture_name)).setText("circle");
		GestureOverlayView overlay = screen.findViewById(com.mivoro.a360tube.a360tube.R.id.gesture_overlay);
		// All events share the down time t, and event times rise by 20 ms per move, so the overlay
		// sees an ordered stroke.
		long t = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves go 20 px right and 15 px down each, ending at (210, 160) where the UP
			// lands; the test needs this stroke accepted as a gesture.
			overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 20, 10 + i * 15, 0));
		}
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 210, 160, 0));
		// The add button stores the drawn gesture under the typed name.
		screen.findViewById(com.mivoro.a360tube.a360tube.R.id.gesture_add).performClick();

		ListView names = screen.findViewById(com.mivoro.a360tube.a360tube.R.id.gesture_list);
		assertEquals(1, names.getCount());
		assertEquals("circle", text(names.getAdapter(), 0));
		// The gesture is read back from a file named gestures in the app's files directory, so the
		// library on disk is checked and not only the list.
		GestureLibrary saved = GestureLibraries.fromFile(new File(screen.getFilesDir(), "gestures"));
		assertTrue(saved.load());
		// One stroke under "circle" must give exactly one gesture saved under that name.
		assertEquals(1, saved.getGestures("circle").size());
	}
}
