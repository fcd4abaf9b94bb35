/*
 * writeMetaData copies a video with spherical metadata into the target, replacing whatever was
 * there. checkForMetaData finds that metadata in the copy but not in the untouched source, and
 * both return false for a missing source.
 */
package com.mivoro.a360tube.a360tube;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void metadataIsWrittenIntoACopyAndFound() throws Exception {
        File src = StartRenderActivityTest.clip(new File(tmp.getRoot(), "in.mp4"), 1, "64x32");
        File out = new File(tmp.getRoot(), "in_equi.mp4");
        // The target starts with unrelated bytes, which the write must replace.
        Files.write(out.toPath(), "old".getBytes());
        assertFalse(Util.checkForMetaData(src.getPath()));
        assertTrue(Util.writeMetaData(src.getPath(), out.getPath()));
        assertTrue(Util.checkForMetaData(out.getPath()));
        assertFalse(Util.checkForMetaData(src.getPath()));
        File missing = new File(tmp.getRoot(), "none.mp4");
        // A missing source makes the write fail and the check report false.
        assertFalse(Util.writeMetaData(missing.getPath(), out.getPath() + "2"));
        assertFalse(Util.checkForMetaData(missing.getPath()));
    }
}
