/*
 * Drives the main screen under Robolectric against the three packages that setUp installs. It
 * checks listing, search, sorting, local backup, the local-backups tab, sharing and theme choice.
 * The helpers read the list's AppListAdapter directly and build each row with getView and a null
 * convertView, so the assertions see freshly bound views rather than recycled ones. Menu choices
 * are checked twice: once in the list they produce, and once in the preference keys they store
 * ("system", "sortingOrder", "ColorPosition", "NightMode"), read back through Fixtures.prefs.
 */
package com.braredex.abs;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.braredex.abs.adapter.AppListAdapter;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static com.braredex.abs.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that tests can derive the Notes backup file name with backupName instead of spelling
     * it out.
     */
    private PackageInfo notes;

    @Before
    public void setUp() throws Exception {
        Fixtures.setUp();
        // Notes and Clock are user apps and Phone is the only system app; the sort test relies on
        // Clock's APK contents being longer than Notes' and on Notes' time value being larger.
        notes = install("Notes", "com.example.notes", "1.2", "notes-apk-bytes", 1600000000000L, false);
        install("Clock", "com.example.clock", "2.0", "clock-apk-bytes-longer", 1500000000000L, false);
        install("Phone", "com.example.phone", "9", "phone", 1400000000000L, true);
    }

    /**
     * The cast throws ClassCastException if the list shows any other adapter type, which fails the
     * test early.
     */
    private static AppListAdapter adapter(MainActivity main) {
        return (AppListAdapter) list(main).getAdapter();
    }

    /**
     * The labels come back in adapter order, which is the order the tests compare positions in.
     */
    private static ArrayList<String> names(MainActivity main) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < adapter(main).getCount(); i++) {
            names.add(adapter(main).getItem(i).getFilename());
        }
        return names;
    }

    /**
     * Finds the first item whose filename matches and binds a new view for it; an unlisted name
     * raises AssertionError so that badge checks can't silently pass on a missing row.
     */
    private static View row(MainActivity main, String name) {
        ListView listView = list(main);
        for (int i = 0; i < adapter(main).getCount(); i++) {
            if (adapter(main).getItem(i).getFilename().equals(name)) {
                return adapter(main).getView(i, null, listView);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * An unlisted name gives indexOf -1, which is passed on to tapRow unchanged.
     */
    private static void tapApp(MainActivity main, String name) {
        tapRow(main, names(main).indexOf(name));
    }

    @Test
    public void listsUserAppsWithDetailsOrSystemAppsWhenChosen() {
        MainActivity main = startMain();
        assertTrue(names(main).containsAll(java.util.Arrays.asList("Notes", "Clock")));
        assertFalse(names(main).contains("Phone"));
        View row = row(main, "Notes");
        assertEquals("v 1.2", ((TextView) row.findViewById(R.id.tv_version)).getText().toString());
        // The size shows as 0.00 KB because the 15-byte APK falls below one whole kilobyte (see
        // RulesTest for the kilobyte rounding).
        assertEquals(new Utility().ApkDate(1600000000000L) + " | 0.00 KB", ((TextView) row.findViewById(R.id.tv_date_size)).getText().toString());
        // The backup badge stays hidden because nothing has been backed up yet.
        assertEquals(View.GONE, row.findViewById(R.id.tv_backup_status).getVisibility());
        assertEquals("com.example.notes", adapter(main).getItem(names(main).indexOf("Notes")).getPackageName());

        // The system view replaces the user list rather than adding to it: Phone appears and Notes
        // disappears.
        shadowOf(main).clickMenuItem(R.id.system);
        assertTrue(prefs().getBoolean("system", false));
        assertTrue(names(main).contains("Phone"));
        assertFalse(names(main).contains("Notes"));
    }

    @Test
    public void searchFiltersByNameAndClosingShowsAll() {
        MainActivity main = startMain();
        int all = adapter(main).getCount();
        // Runs pending main-looper work before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("not", false);
        assertEquals(java.util.Collections.singletonList("Notes"), names(main));
        search.collapseActionView();
        // Collapsing the search view brings back every item counted before the search.
        assertEquals(all, adapter(main).getCount());
    }

    @Test
    public void sortsByTheChosenOrderAndKeepsIt() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.sizeDes);
        // The stored order is the menu item's own id, so it can be compared directly with
        // R.id.sizeDes.
        assertEquals(R.id.sizeDes, prefs().getInt("sortingOrder", 0));
        assertTrue(names(main).indexOf("Clock") < names(main).indexOf("Notes"));
        shadowOf(main).clickMenuItem(R.id.dateDes);
        assertTrue(names(main).indexOf("Notes") < names(main).indexOf("Clock"));
        // A new activity picks up the stored date order without any menu click.
        main = startMain();
        assertTrue(names(main).indexOf("Notes") < names(main).indexOf("Clock"));

        // The app is installed after the screen has started, yet it appears after the next sort,
        // so choosing an order rebuilds the list from the installed apps.
        install("alarm", "com.example.alarm", "1", "a", 1L, false);
        shadowOf(main).clickMenuItem(R.id.nameAsc);
        // A lowercase "alarm" comes first in name order only if the comparison ignores case; a
        // plain String compare would put it after "Clock" and "Notes".
        assertEquals(0, names(main).indexOf("alarm"));
        shadowOf(main).clickMenuItem(R.id.nameDes);
        assertEquals(names(main).size() - 1, names(main).indexOf("alarm"));
    }

    @Test
    public void backsUpSelectedAppsLocallyWithIconAndBadge() throws Exception {
        MainActivity main = startMain();
        tapApp(main, "Notes");
        // A tap marks the item selected in the adapter itself, which is what the backup button
        // acts on.
        assertTrue(adapter(main).getItem(names(main).indexOf("Notes")).isSelected());
        main.findViewById(R.id.btn_backup).performClick();
        // Item 0 of the backup dialog is the local backup; DriveJobsTest uses item 1 for Drive.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        File copy = new File(backupFolder(), backupName(notes));
        // The copy holds the APK's exact bytes under the backup name.
        assertEquals("notes-apk-bytes", new String(Files.readAllBytes(copy.toPath())));
        // The icon is saved under the same name in the hidden .icons subfolder and must not be
        // empty.
        assertTrue(new File(backupFolder() + "/.icons", backupName(notes)).length() > 0);
        assertEquals(View.VISIBLE, row(main, "Notes").findViewById(R.id.tv_backup_status).getVisibility());
        // Only the app that was backed up gets the badge.
        assertEquals(View.GONE, row(main, "Clock").findViewById(R.id.tv_backup_status).getVisibility());
    }

    @Test
    public void aFailedCopyLeavesNoFileAndAnIconWithoutSizeStillBacksUp() throws Exception {
        File apk = new File(notes.applicationInfo.sourceDir);
        String name = backupName(notes);
        MainActivity main = startMain();
        // The APK can't be read while the copy is made.
        assertTrue(apk.delete());
        tapApp(main, "Notes");
        main.findViewById(R.id.btn_backup).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The failed copy leaves no partial file behind under the backup name.
        assertFalse(new File(backupFolder(), name).exists());

        Files.write(apk.toPath(), "notes-apk-bytes".getBytes());
        // A ColorDrawable has no intrinsic size, so the icon-saving step must cope with a width
        // and height of -1 and still let the APK copy through.
        shadowOf(app().getPackageManager()).setApplicationIcon("com.example.notes", new ColorDrawable(Color.RED));
        main = startMain();
        tapApp(main, "Notes");
        main.findViewById(R.id.btn_backup).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("notes-apk-bytes", new String(Files.readAllBytes(new File(backupFolder(), name).toPath())));
    }

    @Test
    public void localTabListsBackupsWithInstalledBadge() throws Exception {
        // Two files follow the "#_#"-separated backup naming and one does not; the count of 2 on
        // the Local tab shows unrelated.txt is skipped.
        backupFile(backupName(notes), "notes-apk-bytes");
        backupFile("Gone#_#3.1#_#com.example.gone#_#5#_#1300000000000#_#28", "gone!");
        backupFile("unrelated.txt", "x");
        MainActivity main = startMain();
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        assertEquals(2, adapter(main).getCount());
        // The installed badge depends on whether the backup's package is installed:
        // com.example.notes is, com.example.gone is not.
        assertEquals(View.VISIBLE, row(main, "Notes").findViewById(R.id.install_status).getVisibility());
        assertEquals(View.GONE, row(main, "Gone").findViewById(R.id.install_status).getVisibility());
        // The version comes from the second field of the file name, shown with the "v " prefix.
        assertEquals("v 3.1", ((TextView) row(main, "Gone").findViewById(R.id.tv_version)).getText().toString());
        // On the Local tab the upload button takes the place of the backup button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_upload).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_backup).getVisibility());
    }

    @Test
    public void sharesTheSelectedAppsApks() throws Exception {
        MainActivity main = startMain();
        tapApp(main, "Notes");
        tapApp(main, "Clock");
        main.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the real ACTION_SEND_MULTIPLE intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        java.util.Set<String> shared = new java.util.HashSet<>();
        for (Uri uri : uris) {
            // Each stream's last path segment names a copy in the .temp subfolder of the backup
            // folder; the contents are collected as a set because the order of the streams is not
            // asserted.
            shared.add(new String(Files.readAllBytes(new File(backupFolder() + "/.temp", uri.getLastPathSegment()).toPath())));
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("notes-apk-bytes", "clock-apk-bytes-longer")), shared);

        // Again: the copies from the first time are shared too.
        tapApp(main, "Notes");
        tapApp(main, "Clock");
        main.findViewById(R.id.btn_share).performClick();
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The second share must again carry exactly two streams, no more.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void picksAThemeColourAndNightMode() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.theme);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView colours = dialog.findViewById(R.id.recyclerview);
        // The colour dialog offers 16 swatches.
        assertEquals(16, colours.getAdapter().getItemCount());
        colours.findViewHolderForAdapterPosition(3).itemView.performClick();
        dialog.findViewById(R.id.applybutton).performClick();
        // The stored value is the adapter position that was tapped, here 3.
        assertEquals(3, prefs().getInt("ColorPosition", 0));
        // Applying a colour finishes the activity so that a new one is created with the new theme.
        assertTrue(main.isFinishing());
        MainActivity restarted = next(main, MainActivity.class);
        // Position 3 maps to style R_color_c4, so the style names count from one.
        assertEquals(R.style.R_color_c4, restarted.getThemeResId());

        shadowOf(restarted).clickMenuItem(R.id.night);
        assertTrue(prefs().getBoolean("NightMode", false));
        // Night mode also restarts the screen, this time with the dark style.
        assertEquals(R.style.dark, next(restarted, MainActivity.class).getThemeResId());
    }
}
