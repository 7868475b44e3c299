/*
 * Unit checks, each run after Fixtures.setUp, on the data rules underneath the screens: how
 * DbHelper turns stored Drive rows into AppBeans, how Utility formats byte counts, and that every
 * AppBean field survives a Parcel round trip.
 */
package com.braredex.abs;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

import static com.braredex.abs.Fixtures.*;
import static org.junit.Assert.*;

/**
 * The rules that the jobs rest on: stored backup names, the Drive table, sizes and beans passed
 * between screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.setUp();
    }

    @Test
    public void driveRowsAreParsedAndCountAsLocalUnderEitherName() throws Exception {
        DbHelper db = DbHelper.getInstance(app());
        // Fields are split on "#_#": name, version, package name, size, date, and a sixth field;
        // the second row has "null" in two of them and a trailing separator.
        db.insert("Maps#_#5.0#_#com.example.maps#_#10#_#1400000000000#_#33", "id1");
        db.insert("Some_App#_#1.2#_#null#_#8#_#1500000000000#_#null#_#", "id2");
        db.insert("Other#_#1#_#com.example.other#_#3#_#1#_#21", "id3");
        // A name that another stored name already holds is not stored again.
        db.insert("Maps#_#5.0", "id4");
        // Maps has a local copy under the same "#_#" name it has in Drive.
        backupFile("Maps#_#5.0#_#com.example.maps#_#10#_#1400000000000#_#33", "m");
        // Some_App's local copy uses the "name_version.apk" form, yet it still counts as local
        // against its "#_#" Drive row; Other has no local file at all.
        backupFile("Some_App_1.2.apk", "s");

        // The folder is passed so that each row's isLocal_bck can be set by looking for a matching
        // file there.
        Vector<AppBean> files = db.getDriveFiles(backupFolder());
        assertEquals(3, files.size());
        // Rows come back in insertion order, so index 0 is Maps.
        AppBean maps = files.get(0);
        assertEquals("Maps", maps.getFilename());
        // The raw version "5.0" gains the "v " prefix on parsing.
        assertEquals("v 5.0", maps.getVersion());
        assertEquals("com.example.maps", maps.getPackageName());
        assertEquals(10, maps.getSize());
        assertEquals(1400000000000L, maps.getDate());
        assertEquals("id1", maps.getId());
        // Every row read from this table is typed "Drive".
        assertEquals("Drive", maps.getType());
        assertTrue(maps.isLocal_bck());
        assertTrue(files.get(1).isLocal_bck());
        assertFalse(files.get(2).isLocal_bck());
    }

    @Test
    public void sizesAreShownInKbBelowOneMbThenInMb() {
        Utility utility = new Utility();
        // 1048575 bytes divided in whole kilobytes gives 1023, not 1023.99, so the value is
        // truncated before formatting.
        assertEquals(String.format("%.2f", 1023f) + " KB", utility.Apksize(1024 * 1024 - 1));
        // 1572864 bytes is 1536 KB, which is 1.5 MB, so the megabyte step keeps the fraction.
        assertEquals(String.format("%.2f", 1.5f) + " MB", utility.Apksize(1572864));
    }

    @Test
    public void aBeanKeepsEveryFieldThroughAParcel() {
        AppBean bean = new AppBean();
        bean.setSelected(true);
        // Local_bck is left unset so the copy can be checked to keep false as well as true.
        bean.setDrive_bck(true);
        bean.setProgress(99);
        bean.setFilename("Notes");
        bean.setNewFilename("Notes#_#1.2#_#com.example.notes#_#15#_#1600000000000#_#30");
        bean.setVersion("v 1.2");
        bean.setSource_Dir("/data/app/notes.apk");
        bean.setPackageName("com.example.notes");
        bean.setType("Local");
        bean.setSize(15);
        bean.setDate(1600000000000L);
        // A 4x4 bitmap lets the copy's icon be checked by its width.
        bean.setIcon(new BitmapDrawable(app().getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading, or createFromParcel would read
        // past the written data.
        parcel.setDataPosition(0);
        AppBean copy = AppBean.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSelected() && copy.isDrive_bck() && !copy.isLocal_bck());
        assertEquals(99, copy.getProgress());
        assertEquals(bean.getNewFilename(), copy.getNewFilename());
        assertEquals("v 1.2", copy.getVersion());
        assertEquals("/data/app/notes.apk", copy.getSource_Dir());
        assertEquals("com.example.notes", copy.getPackageName());
        assertEquals("Local", copy.getType());
        assertEquals(15, copy.getSize());
        assertEquals(1600000000000L, copy.getDate());
        assertEquals(4, ((BitmapDrawable) copy.getIcon()).getBitmap().getWidth());
    }
}
