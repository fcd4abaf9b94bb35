/*
 * Lists every app the package manager reports as installed, one row per app with its label above
 * its package name, and copies the chosen app's APK into a Backup folder on external storage. The
 * rows are built from the apps field in order, so a clicked row's position picks its
 * ApplicationInfo. Success and failure are both reported in a long toast.
 */
package com.garrotix.filebrowser;

import android.app.ListActivity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed apps; choosing one copies its APK into the backup folder on external storage.
 */
public class BackupManager extends ListActivity {

	/**
	 * Filled once in onCreate in the same order as the adapter rows; onListItemClick relies on
	 * that order.
	 */
	private List<ApplicationInfo> apps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tools_backup);

		PackageManager pm = getPackageManager();
		apps = pm.getInstalledApplications(0);
		List<String> names = new ArrayList<String>();
		for (ApplicationInfo app : apps) {
			names.add(app.loadLabel(pm) + "\n" + app.packageName);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes this list directly because each row was added in the same loop
		// order.
		ApplicationInfo app = apps.get(position);
		File dir = new File(Environment.getExternalStorageDirectory(), "Backup");
		// Named after the package, so backing up the same app again overwrites the earlier copy.
		File apk = new File(dir, app.packageName + ".apk");
		try {
			// The result of mkdirs is not checked; if the folder is still missing, the
			// FileOutputStream in copy throws and the failure toast shows.
			dir.mkdirs();
			// sourceDir is the path of the app's base APK.
			copy(new File(app.sourceDir), apk);
			Toast.makeText(this, "Backup saved to " + apk.getAbsolutePath(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, "Backup failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Copies in 8 KiB chunks until read reports the end; both streams are closed in the finally
	 * block even when a read or write throws.
	 */
	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
