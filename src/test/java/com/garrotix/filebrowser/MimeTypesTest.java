/*
 * Checks how file names map to extensions and MIME types through MimeTypes, the browser's
 * getFileExtension, and FileUtils' video test.
 */
package com.garrotix.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeTypesTest {
	@Test
	public void mimeTypeFromExtension() {
		// A name without a dot has an empty extension; the extension keeps its dot and its case.
		assertEquals("", MimeTypes.getExtension("README"));
		assertEquals(".PNG", MimeTypes.getExtension("photo.PNG"));
		assertEquals("image/png", MimeTypes.getMimeType("photo.png"));
		assertEquals("image/png", MimeTypes.getMimeType("photo.PNG"));
		assertEquals("*/*", MimeTypes.getMimeType("README"));
		assertEquals("*/*", MimeTypes.getMimeType("data.qqq"));
	}

	@Test
	public void fileExtensions() {
		FilebrowserULTRAActivity browser = Robolectric.buildActivity(FilebrowserULTRAActivity.class).setup().get();
		// Only the last path segment counts: the dot in the folder a.b does not give README an
		// extension.
		assertEquals(".zip", browser.getFileExtension("/sd/a.b/pack.zip"));
		assertEquals("", browser.getFileExtension("/sd/a.b/README"));
		// MP4 in upper case still counts as a video.
		assertTrue(FileUtils.isExtVideo(FileUtils.getFileExt("/sd/clip.MP4")));
		assertTrue(FileUtils.isExtVideo(FileUtils.getFileExt("clip.webm")));
		// A folder named a.mp4, or a file named mp4 with no dot, must not count as a video, so the
		// extension is taken from the file name after its last dot.
		assertFalse(FileUtils.isExtVideo(FileUtils.getFileExt("/sd/a.mp4/notes.txt")));
		assertFalse(FileUtils.isExtVideo(FileUtils.getFileExt("/sd/mp4")));
	}
}
