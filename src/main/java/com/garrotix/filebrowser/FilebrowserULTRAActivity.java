/*
 * Shows one folder in a list, with a ".." row for the parent and folders before files, each group
 * sorted by name ignoring case. The paths list and the adapter are filled in step, so a clicked
 * row's position picks its absolute path, which goes to OnclickOperation; this class opens folders
 * only, and subclasses can override it and filterByExtension to act on files or hide them.
 * currentdir is static and set to each folder listed. The tools button opens the QuickAction menu
 * built by ExampleAction.
 */
package com.garrotix.filebrowser;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garrotix.quickaction3D.QuickAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The file browser screen: lists one folder, folders first, and hands each click to
 * OnclickOperation, which subclasses override to pick or open files.
 */
public class FilebrowserULTRAActivity extends AppCompatActivity {
	/**
	 * Static, so it holds the last folder listed by any browser instance and outlives the
	 * activity.
	 */
	public static String currentdir;
	public static boolean searchflag = false;
	protected ActionBar actionBar;
	/**
	 * Absolute paths parallel to the adapter rows: index i in both is the same entry, the ".." row
	 * included.
	 */
	private final List<String> paths = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_main);
		actionBar = getSupportActionBar();

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Valid only because getFileList fills paths and the adapter together.
				OnclickOperation(paths.get(position));
			}
		});
		findViewById(R.id.tools_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ExampleAction(FilebrowserULTRAActivity.this).show(v);
			}
		});

		// Runs before the first listing, so a subclass override of manageUi sets the bar before
		// rows appear.
		manageUi();

		String dir = getIntent().getStringExtra("dir");
		// Falls back to the external storage root when the extra is missing, not a folder, or
		// unreadable.
		if (dir == null || !new File(dir).isDirectory() || !new File(dir).canRead()) {
			dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		getFileList(dir);
	}

	public void getFileList(String path) {
		File dir = new File(path);
		// A path that is not a folder leaves both the list and currentdir unchanged.
		if (!dir.isDirectory()) {
			return;
		}
		currentdir = path;
		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable folder; the empty array then lists only "..".
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Folders sort first; within each group names compare ignoring case, so "b.txt"
				// precedes "C.txt".
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});

		paths.clear();
		adapter.clear();
		// The filesystem root has no parent and so gets no ".." row.
		if (dir.getParent() != null) {
			paths.add(dir.getParent());
			adapter.add("..");
		}
		for (File file : files) {
			// True means skip; this class returns false, so nothing is hidden.
			if (filterByExtension(file)) {
				continue;
			}
			paths.add(file.getAbsolutePath());
			// The trailing "/" marks folders in the shown text only; paths keeps the plain
			// absolute path.
			adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
		if (actionBar != null) {
			actionBar.setSubtitle(path);
		}
	}

	public void manageUi() {
		findViewById(R.id.bottomFlipper).setVisibility(View.VISIBLE);
	}

	/**
	 * Files are ignored here; a click on a folder lists it.
	 */
	public void OnclickOperation(String pathofselecteditem) {
		if (new File(pathofselecteditem).isDirectory()) {
			getFileList(pathofselecteditem);
		}
	}

	/** Returns true for a file the list leaves out. */
	public boolean filterByExtension(File file) {
		return false;
	}

	/**
	 * Unlike FileUtils.getFileExt this keeps the dot: "a/b.tar.gz" gives ".gz", and a name with no
	 * dot gives "".
	 */
	public String getFileExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot) : "";
	}

	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void fatalError(String title, String message) {
		// A null listener on OK just closes the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	/** The tools menu of the browser's bottom bar. */
	public static class ExampleAction {
		final FilebrowserULTRAActivity activity;
		private final QuickAction quickAction;

		public ExampleAction(FilebrowserULTRAActivity activity) {
			this.activity = activity;
			quickAction = new QuickAction(activity);
			// Ids 1 to 5 are what QuickAction passes as actionId to the click listener for each
			// title, in the order added.
			quickAction.addActionItem(1, "Process manager");
			quickAction.addActionItem(2, "Backup");
			quickAction.addActionItem(3, "Gestures");
			quickAction.addActionItem(4, "Duplicates");
			quickAction.addActionItem(5, "Dropbox");
			quickAction.setOnActionItemClickListener(new ExampleActionItemClickListener(this));
			quickAction.setOnDismissListener(new ExampleActionDismissListener(this));
		}

		public void show(View anchor) {
			quickAction.show(anchor);
		}
	}
}
