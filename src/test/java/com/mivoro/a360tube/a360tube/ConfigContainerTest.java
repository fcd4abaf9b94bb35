/*
 * Tests of ConfigContainer. One part checks the deep copy and the field-by-field sameAs
 * comparison. Other parts check saving and loading profiles by index through DatabaseHandler, and
 * the stored thumbnail time. The rest check how getRenderedFile derives an output name, and that
 * creating one camera table leaves the others alone.
 */
package com.mivoro.a360tube.a360tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConfigContainerTest {

    @Test
    public void sameAsAndCopy() {
        ConfigContainer a = new ConfigContainer();
        // The copy constructor gives the copy its own lens objects: changing b's lens leaves a's
        // yaw at 0.
        ConfigContainer b = new ConfigContainer(a);
        assertTrue(b.sameAs(a));
        b.getLens(0).m_fYaw = 5;
        assertEquals(0.0, a.getLens(0).m_fYaw, 0);
        assertFalse(b.sameAs(a));

        b = new ConfigContainer(a);
        // sameAs handles a null camera name: null against a name is unequal, and null against null
        // is equal.
        b.setCameraName(null);
        assertFalse(b.sameAs(a));
        a.setCameraName(null);
        assertTrue(b.sameAs(a));
        b.setLastFile("x.mp4");
        assertFalse(b.sameAs(a));

        ArrayList<LensData> two = new ArrayList<>();
        two.add(new LensData());
        two.add(new LensData());
        b = new ConfigContainer(a);
        // Profiles with different lens counts are unequal whichever side calls sameAs.
        b.setLensData(two);
        assertFalse(b.sameAs(a));
        assertFalse(a.sameAs(b));
    }

    @Test
    public void saveAndLoadProfiles() {
        // created only: the camera tables are written on resume, so they do not exist yet
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        DatabaseHandler db = new DatabaseHandler(main);

        ConfigContainer theta = new ConfigContainer();
        // Slot 3 loads the preset profile of a two-lens camera whose first lens has a yaw of -90.
        assertTrue(theta.load(db, 3));
        assertEquals("Ricoh Theta", theta.getCameraName());
        assertEquals(3, theta.getCameraModel());
        assertEquals(2, theta.getNumLens());
        assertEquals(-90.0, theta.getLens(0).m_fYaw, 0);

        theta.setLastFile("a.mp4");
        theta.setOutputWidth(4096);
        theta.getLens(1).m_fRoll = 12.5;
        // Saving into slot 1 and loading it back gives an equal profile, including the last file,
        // the width and the edited roll.
        assertTrue(theta.save(db, 1));
        ConfigContainer back = new ConfigContainer();
        assertTrue(back.load(db, 1));
        assertTrue(back.sameAs(theta));

        ConfigContainer pano = new ConfigContainer();
        assertTrue(pano.load(db, 0));
        assertEquals("PanoView 360", pano.getCameraName());
        assertEquals(1, pano.getNumLens());

        // Index 4 is out of range for loading and -1 for saving; both return false, and the failed
        // load leaves back unchanged.
        assertFalse(back.load(db, 4));
        assertFalse(back.save(db, -1));
        assertTrue(back.sameAs(theta));
        ConfigContainer elecam = new ConfigContainer();
        // Slot 1 still holds the profile saved there earlier.
        elecam.load(db, 1);
        assertTrue(elecam.sameAs(theta));
    }

    @Test
    public void thumbPositionIsSavedAndLoaded() {
        DatabaseHandler db = new DatabaseHandler(Robolectric.buildActivity(MainActivity.class).create().get());
        ConfigContainer saved = new ConfigContainer();
        saved.setThumbAtSec(2.5f);
        assertTrue(saved.save(db, 2));
        ConfigContainer back = new ConfigContainer();
        assertTrue(back.load(db, 2));
        assertEquals(2.5f, back.getThumbAtSec(), 0);
    }

    @Test
    public void renderedFileOfANameWithoutExtension() {
        ConfigContainer c = new ConfigContainer();
        c.setLastFile("/sd/a.b/clip.MP4");
        // Only the part after the last dot of the file name is dropped, not the dot in the folder
        // a.b. The suffix is always _equi.mp4 in lower case, even for .MP4.
        assertEquals("/sd/a.b/clip_equi.mp4", c.getRenderedFile());
        c.setLastFile("/sd/a.b/clip");
        assertEquals("/sd/a.b/clip_equi.mp4", c.getRenderedFile());
        c.setLastFile("/sd/clip");
        assertEquals("/sd/clip_equi.mp4", c.getRenderedFile());
    }

    @Test
    public void initOneTableAndReadByIndex() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        DatabaseHandler db = new DatabaseHandler(main);
        ConfigContainer theta = new ConfigContainer();
        theta.load(db, 3);
        theta.setOutputWidth(4096);
        theta.save(db, 3);
        // creating another camera's table, or an unknown one, leaves the Theta table as it is
        new ConfigContainer().load(db, 2);
        assertFalse(InitDatabase.initTable(db, "Other"));
        ConfigContainer back = new ConfigContainer();
        back.load(db, 3);
        assertEquals(4096, back.getOutputWidth());

        // rows are numbered from 1 in the order they were first written: the second is the width
        db.switchTable("Gear360");
        // getDataByIdx reads rows by their 1-based position, and an index past the end returns an
        // empty string rather than failing.
        assertEquals("1024", db.getDataByIdx(2));
        assertEquals("", db.getDataByIdx(9999));
    }
}
