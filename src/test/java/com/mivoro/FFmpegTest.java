/*
 * Exercises the FFmpeg wrapper in three ways: ffprobe output parsed into keys, progress read from
 * a text file, and execute with placeholder file names. Before each test, the static progress file
 * is pointed at a fresh temporary path, so getProgress reads a file unique to that test. The
 * sample clip comes from StartRenderActivityTest.clip.
 */
package com.mivoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivoro.a360tube.a360tube.StartRenderActivityTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class FFmpegTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File progress;

    @Before
    public void progressFile() {
        progress = new File(tmp.getRoot(), "progress.txt");
        // The path is static state in FFmpeg, so it is set again before every test to keep values
        // from leaking between tests.
        FFmpeg.setProgressFile(progress.getPath());
    }

    private void write(String text) throws Exception {
        // FileWriter truncates the file, so each call replaces the previous progress text.
        try (FileWriter w = new FileWriter(progress)) {
            w.write(text);
        }
    }

    @Test
    public void probeGivesTheStreamKeys() throws Exception {
        // A small clip whose first stream must be H.264 and 64 pixels wide.
        File src = StartRenderActivityTest.clip(new File(tmp.getRoot(), "in.mp4"), 1, "64x32");
        FFmpeg ff = new FFmpeg();
        assertTrue(ff.ffprobe("-show_streams SOURCE", src.getPath(), ""));
        // Keys are the stream label, a colon and the field name; the first stream is STREAM1.
        TreeMap<String, String> keys = ff.readLogFileToHashMap();
        assertEquals("h264", keys.get("STREAM1:codec_name"));
        assertEquals("64", keys.get("STREAM1:width"));
    }

    @Test
    public void progressIsTheMiddleFieldOfTheLastLine() throws Exception {
        // Before the file exists, progress reads 0.
        assertEquals(0.0, FFmpeg.getProgress(), 0);
        write("");
        // tail of an empty file is the empty string, and progress stays 0.
        assertEquals("", FFmpeg.tail(progress, 1));
        assertEquals(0.0, FFmpeg.getProgress(), 0);
        write("progress : 12.5 : 100.0\nprogress : 40.0 : 100.0\n");
        // Only the last line counts, and a trailing newline is skipped: the middle field of
        // "progress : 40.0 : 100.0" gives 40.
        assertEquals(40.0, FFmpeg.getProgress(), 0);
        write("progress : 12.5 : 100.0\nprogress : 60.0 : 100.0");
        // Without a trailing newline, tail returns the whole last line.
        assertEquals("progress : 60.0 : 100.0", FFmpeg.tail(progress, 1));
        write("progress : 12.5 : 100.0\r\nprogress : 70.0 : 100.0\r\n");
        // CR LF line ends are handled the same way.
        assertEquals(70.0, FFmpeg.getProgress(), 0);
        write("progress : 40.0 : 100.0\nprogress : 50.0\n");
        // A last line with only two fields gives 0 instead of its second value.
        assertEquals(0.0, FFmpeg.getProgress(), 0);
    }

    @Test
    public void executeDropsEmptyArgumentsAndFillsInTheFiles() throws Exception {
        File src = StartRenderActivityTest.clip(new File(tmp.getRoot(), "in.mp4"), 1, "64x32");
        File out = new File(tmp.getRoot(), "out");
        FFmpeg ff = new FFmpeg();
        // Runs of spaces and the trailing space must not reach the tool as empty arguments; SOURCE
        // becomes src's path and TARGET becomes out's path, so TARGET.mp4 writes out.mp4.
        assertTrue(ff.execute("-loglevel  quiet   -y -i SOURCE  -c copy TARGET.mp4 ", src.getPath(), out.getPath()));
        assertTrue(new File(out.getPath() + ".mp4").length() > 0);
        // A finished run leaves progress at 100.
        assertEquals(100.0, FFmpeg.getProgress(), 0);
        // A missing input file makes execute return false.
        assertFalse(ff.execute("-loglevel quiet -y -i SOURCE TARGET", new File(tmp.getRoot(), "none.mp4").getPath(), out.getPath()));
    }
}
