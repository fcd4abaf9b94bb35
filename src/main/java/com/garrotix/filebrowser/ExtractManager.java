/*
 * Unpacks every entry of a zip file under a target folder, one entry after another through one
 * shared buffer, and reports success or failure in a short toast on the given activity. Files
 * written before an IOException stay on disk.
 */
package com.garrotix.filebrowser;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Unpacks a zip file into a folder. */
public class ExtractManager {
	private final Activity activity;

	public ExtractManager(Activity activity) {
		this.activity = activity;
	}

	public void extract(File zip, String folder) {
		byte[] buf = new byte[8192];
		// try-with-resources closes the zip whether or not extraction finishes.
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names resolve against the folder, so "d/e.txt" lands at folder/d/e.txt.
				File out = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are made first because a zip may list a file without a separate
				// entry for its folder.
				out.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry);
						OutputStream os = new FileOutputStream(out)) {
					int n;
					while ((n = in.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
				}
			}
			Toast.makeText(activity, "Extracted to " + folder, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(activity, "Could not extract " + zip.getName(), Toast.LENGTH_SHORT).show();
		}
	}
}
