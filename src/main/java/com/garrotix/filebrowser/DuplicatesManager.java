/*
 * Walks the folder named by the "dir" extra and all its subfolders, keys every readable file by
 * its length and the MD5 of its content, and shows one list row per key that collected more than
 * one path, with the paths joined by newlines. The LinkedHashMap keeps keys in the order the walk
 * first met them, so groups appear in that order. A file whose digest fails is left out.
 */
package com.garrotix.filebrowser;

import android.app.ListActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the files of equal content under the folder of the "dir" extra and lists each group of
 * equal files.
 */
public class DuplicatesManager extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tools_duplicates);

		// Keyed by length, a colon and the hex digest; each value holds absolute paths in the
		// order scan met them.
		Map<String, List<String>> byContent = new LinkedHashMap<String, List<String>>();
		scan(new File(getIntent().getStringExtra("dir")), byContent);
		List<String> groups = new ArrayList<String>();
		for (List<String> files : byContent.values()) {
			// A key with a single path is a unique file and gets no row.
			if (files.size() > 1) {
				groups.add(TextUtils.join("\n", files));
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, groups));
	}

	private void scan(File dir, Map<String, List<String>> byContent) {
		// listFiles gives null for a folder that cannot be read, which ends this branch quietly.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				scan(file, byContent);
			} else if (file.canRead()) {
				try {
					// Files group only when both size and digest match; two 5-byte files with the
					// same bytes share the key "5:" followed by the same hex.
					String key = file.length() + ":" + digest(file);
					List<String> group = byContent.get(key);
					if (group == null) {
						group = new ArrayList<String>();
						byContent.put(key, group);
					}
					group.add(file.getAbsolutePath());
				} catch (IOException e) {
					// An unreadable file can not be compared; it is left out.
				}
			}
		}
	}

	private static String digest(File file) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					md.update(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// Signum 1 reads the digest as a positive number; toString(16) drops leading zeros, so
			// the hex can be shorter than 32 digits, but equal contents still give equal strings.
			return new BigInteger(1, md.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			// Wrapped so callers deal with IOException alone; scan then skips the file.
			throw new IOException(e);
		}
	}
}
