/*
 * Robolectric tests that drive the file browser end to end. The first starts it from MainActivity
 * as a video picker, walks into a subfolder, picks a file and checks the path returns into
 * MainActivity.CONFIG, then checks the DCIM start and cancel. The second opens it from the
 * navigation drawer and checks opening a text file through the content provider, extracting a zip
 * in several ways, and starting the PDF viewer and the music player. All files are written under a
 * "test" folder on external storage.
 */
package com.garrotix.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.garrotix.musicplayer.PlayerActivity;
import com.mivoro.a360tube.a360tube.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
	private Application app;
	private File root;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Gives code that reads the device id the same value on every run.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// Grants storage permissions so the activities can list and write the files the tests
		// create.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		root = new File(Environment.getExternalStorageDirectory(), "test");
	}

	/**
	 * Makes parent folders first so nested paths like "sub/inner.MKV" can be written; returns the
	 * file for reuse.
	 */
	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Reads the shown row texts as the adapter holds them, so folders appear with their trailing
	 * "/".
	 */
	private static List<String> items(Activity browser) {
		ListView list = browser.findViewById(R.id.list);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add((String) list.getAdapter().getItem(i));
		}
		return items;
	}

	private static void click(Activity browser, String item) {
		ListView list = browser.findViewById(R.id.list);
		// Clicks by shown text, so the item must be in the list; indexOf gives -1 otherwise.
		list.performItemClick(null, items(browser).indexOf(item), 0);
	}

	private static BrowserActivity browser(Intent intent) {
		// setup runs the activity through create, start and resume so its list is filled.
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
	}

	@Test
	public void picksVideoAsMainActivityStartsIt() throws Exception {
		File dir = new File(root, "videos");
		File clip = write(new File(dir, "clip.mp4"), "v");
		write(new File(dir, "notes.txt"), "t");
		File inner = write(new File(dir, "sub/inner.MKV"), "v");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.CONFIG.setLastFile(clip.getPath());
		main.startBrowser();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();

		BrowserActivity browser = browser(started.intent);
		// notes.txt is absent, so this picker hides the text file; "sub/" comes before clip.mp4
		// because folders sort first.
		assertEquals(Arrays.asList("..", "sub/", "clip.mp4"), items(browser));
		click(browser, "sub/");
		// inner.MKV is kept, so the video check ignores the extension's case.
		assertEquals(Arrays.asList("..", "inner.MKV"), items(browser));
		click(browser, "inner.MKV");
		// Picking a file finishes the browser with RESULT_OK and the path in the "FileName" extra.
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		Intent result = shadowOf(browser).getResultIntent();
		assertEquals(inner.getPath(), result.getStringExtra("FileName"));
		// Handing that result back to MainActivity must store the path as the last file.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals(inner.getPath(), MainActivity.CONFIG.getLastFile());

		// A missing FileName starts in DCIM; cancel returns RESULT_CANCELED.
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		write(new File(dcim, "cam.3gp"), "v");
		// The "dir" extra names an existing folder, yet the listing must be DCIM, so the missing
		// FileName wins for browser type 1001.
		browser = browser(new Intent(app, BrowserActivity.class).putExtra("dir", dir.getPath())
				.putExtra("FileName", "/missing.mp4").putExtra("BrowserType", 1001));
		assertEquals(dcim.getAbsolutePath(), FilebrowserULTRAActivity.currentdir);
		assertTrue(items(browser).contains("cam.3gp"));
		// A single touch down on the cancel button is enough to cancel.
		browser.findViewById(R.id.ub_main_cancel_button)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
	}

	/**
	 * Item 1 of the zip dialog opens a second dialog with a folder field and a current-folder
	 * checkbox; idling the main looper runs posted work before the caller asserts.
	 */
	private static void extractTo(String folder, boolean current) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) alert.findViewById(R.id.savetext)).setText(folder);
		((CheckBox) alert.findViewById(R.id.check_current)).setChecked(current);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsesFilesFromTheDrawer() throws Exception {
		File dir = new File(root, "files");
		File notes = write(new File(dir, "notes.txt"), "hello");
		write(new File(dir, "song.mp3"), "a");
		write(new File(dir, "doc.pdf"), "p");
		File zip = new File(dir, "pack.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("d/e.txt"));
			out.write("zipped".getBytes(StandardCharsets.UTF_8));
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.CONFIG.setLastFile(notes.getPath());
		NavigationView nav = main.findViewById(com.mivoro.a360tube.a360tube.R.id.nav_view);
		main.onNavigationItemSelected(nav.getMenu().findItem(com.mivoro.a360tube.a360tube.R.id.nav_browse_files));
		BrowserActivity browser = browser(shadowOf(main).getNextStartedActivity());
		// Opened from the drawer, the browser hides its bottom bar.
		assertEquals(View.GONE, browser.findViewById(R.id.bottomFlipper).getVisibility());

		click(browser, "notes.txt");
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The URI is the authority "<package>.provider" followed by the file's absolute path,
		// which FileContentProvider reads back as the file to open.
		assertEquals("content://" + app.getPackageName() + ".provider" + notes.getPath(), view.getData().toString());
		assertEquals("text/plain", app.getContentResolver().getType(view.getData()));
		InputStream in = app.getContentResolver().openInputStream(view.getData());
		assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));

		File extracted = new File(dir, "d/e.txt");
		click(browser, "pack.zip");
		// Item 0 extracts next to the zip, so d/e.txt appears in the zip's own folder.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("zipped", new String(Files.readAllBytes(extracted.toPath()), StandardCharsets.UTF_8));
		File target = new File(root, "target");
		target.mkdirs();
		click(browser, "pack.zip");
		extractTo(target.getPath(), false);
		assertTrue(new File(target, "d/e.txt").isFile());
		// Deleted and the browser rebuilt, so the next check proves a fresh extraction.
		extracted.delete();
		browser = browser(browser.getIntent());
		click(browser, "pack.zip");
		// With the current-folder box ticked, the typed folder, though it does not exist, is not
		// used and the zip unpacks into its own folder again.
		extractTo("/no/such/folder", true);
		assertTrue(extracted.isFile());
		click(browser, "pack.zip");
		extractTo("/no/such/folder", false);
		// With the box clear, the missing folder is refused and a toast says so.
		assertEquals("Path doesn't exist", ShadowToast.getTextOfLatestToast());

		// Starts now fail unless the activity is declared, so the PDF and player intents must name
		// real components.
		shadowOf(app).checkActivities(true);
		browser = browser(browser.getIntent());
		click(browser, "doc.pdf");
		Intent pdf = shadowOf(browser).getNextStartedActivity();
		assertEquals(PDFViewer.class.getName(), pdf.getComponent().getClassName());
		assertEquals(new File(dir, "doc.pdf").getPath(), pdf.getStringExtra("net.sf.andpdf.extra.PDFFILENAME"));
		click(browser, "song.mp3");
		Intent song = shadowOf(browser).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), song.getComponent().getClassName());
		String songPath = song.getStringExtra("filePath");
		// Registers media info of 1000 ms for the song's path so the shadow player can prepare and
		// start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songPath), new ShadowMediaPlayer.MediaInfo(1000, 0));
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, song).setup().get();
		assertEquals("song.mp3", ((TextView) player.findViewById(R.id.player_name)).getText().toString());
		Button pause = player.findViewById(R.id.player_pause);
		// Playback started in onCreate, so the first tap pauses and the label turns to "Play".
		pause.performClick();
		assertEquals("Play", pause.getText().toString());
	}
}
