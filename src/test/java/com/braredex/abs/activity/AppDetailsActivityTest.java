/*
 * Opens AppDetailsActivity from the main screen's lists through Fixtures.openDetails, with tab 0
 * for installed apps and tab 1 for local backups. It checks the summary text, the option list and
 * what each chosen option starts. Two tests deny storage access to cover the prompt paths: one
 * where the runtime request is made, and one where GRANT sends the user to the system settings for
 * this app. In both, the details are filled in only once access is granted.
 */
package com.braredex.abs.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.braredex.abs.MainActivity;
import com.braredex.abs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

import static com.braredex.abs.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppDetailsActivityTest {
    private PackageInfo notes;

    @Before
    public void setUp() throws Exception {
        com.braredex.abs.Fixtures.setUp();
        // Notes' 15-byte APK is why the size reads 0.00 KB below.
        notes = install("Notes", "com.example.notes", "1.2", "notes-apk-bytes", 1600000000000L, false);
    }

    @Test
    public void showsAnInstalledAppWithItsOptions() {
        MainActivity main = startMain();
        AppDetailsActivity details = openDetails(main, 0, "Notes");
        assertEquals("Notes", ((TextView) details.findViewById(R.id.title_textView)).getText().toString());
        String text = ((TextView) details.findViewById(R.id.app_contents)).getText().toString();
        // The summary lines are separated by blank lines in a fixed order that starts with
        // package, version and size.
        assertTrue(text, text.startsWith("Package Name : com.example.notes\n\nVersion : 1.2\n\nAPK Size : 0.00 KB"));
        assertTrue(text, text.endsWith("Target SdkVersion : 30"));
        // These six options, in this order, are what an installed app offers.
        assertEquals(java.util.Arrays.asList("App Info", "Local Backup", "Drive Backup", "Open App", "Open in Play Store", "Uninstall"), options(details));

        choose(details, "Local Backup");
        // Local Backup from the details screen writes the same backup file the main screen's
        // button does.
        assertTrue(new File(backupFolder(), backupName(notes)).exists());
        choose(details, "Open in Play Store");
        assertEquals("market://details?id=com.example.notes", shadowOf(details).getNextStartedActivity().getDataString());

        details.findViewById(R.id.share_details).performClick();
        Intent send = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text joins the name and version with an underscore on its first line.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("App Name : Notes_1.2\n\nPackage Name : com.example.notes"));
        details.findViewById(R.id.ok_textView).performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void shareApkSharesTheAppsCopy() {
        AppDetailsActivity details = openDetails(startMain(), 0, "Notes");
        details.findViewById(R.id.share).performClick();
        Intent send = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        // The one shared stream is named like a backup file, so sharing goes through a copy rather
        // than the installed APK path.
        assertEquals(backupName(notes), uris.get(0).getLastPathSegment());
    }

    @Test
    public void localBackupOfAMissingAppOffersInstall() throws Exception {
        // com.example.gone is not installed, so this backup exists only as a file.
        File apk = backupFile("Gone#_#3.1#_#com.example.gone#_#5#_#1300000000000#_#28", "gone!");
        AppDetailsActivity details = openDetails(startMain(), 1, "Gone");
        // For a backup file, the location line shows the backup folder.
        assertTrue(((TextView) details.findViewById(R.id.app_contents)).getText().toString().contains("Installed Location : " + backupFolder()));
        // The fifth option becomes Install for an app that isn't installed.
        assertEquals("Install", options(details).get(4));
        choose(details, "Install");
        Intent install = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is pointed at the backup file itself.
        assertEquals(apk.getName(), install.getData().getLastPathSegment());
    }

    @Test
    public void asksForStorageAccessBeforeShowingTheApp() {
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppDetailsActivity details = openDetails(startMain(), 0, "Notes");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Required", shadowOf(dialog).getTitle().toString());
        // Until access is granted, the title stays empty.
        assertEquals("", ((TextView) details.findViewById(R.id.title_textView)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs posted main-looper work so that the permission request is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The activity uses request code 23, and the result below must carry the same code to be
        // handled.
        assertEquals(23, shadowOf(details).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.onRequestPermissionsResult(23, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once the grant arrives with code 23, the screen fills in the app's details.
        assertEquals("Notes", ((TextView) details.findViewById(R.id.title_textView)).getText().toString());
    }

    @Test
    public void accessTurnedOnInTheAppSettingsShowsTheApp() {
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The user refused the prompt for good before, so GRANT opens the app's settings.
        prefs().edit().putBoolean("STORAGEPERMISSION", false).apply();
        AppDetailsActivity details = openDetails(startMain(), 0, "Notes");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result code is RESULT_CANCELED, yet the app is shown, so returning from settings
        // rechecks the grant rather than trusting the result code.
        shadowOf(details).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Notes", ((TextView) details.findViewById(R.id.title_textView)).getText().toString());
    }
}
