/*
 * Runs the Drive jobs against a local DriveServer whose root URL is stored under "driveRootUrl".
 * For failure cases, faultyDrive swaps in a raw socket that returns one canned reply. Background
 * work is awaited through Fixtures.waitFor, which polls for MainActivity.insertCompleted after a
 * list sync and for transfer rows to reach 99 (done) or -1 (failed) in UploadDownloadActivity.
 * With "accountName" and often "Folder_Drive_Id" preset, jobs start without the account chooser.
 * Each test also checks its result on the server, in the backup folder, in DbHelper or in the
 * started intents.
 */
package com.braredex.abs.drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.braredex.abs.AppBean;
import com.braredex.abs.DbHelper;
import com.braredex.abs.MainActivity;
import com.braredex.abs.R;
import com.braredex.abs.activity.AppDetailsActivity;
import com.braredex.abs.activity.UploadDownloadActivity;
import com.braredex.abs.adapter.FileUploadProgress;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import driveserver.DriveServer;

import static com.braredex.abs.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Drive jobs from the main screen, against the Drive server replacement on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {
    /**
     * This is Drive's folder MIME type; serverFiles uses it to leave folders out.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private DriveServer server;
    private ServerSocket faulty;
    private PackageInfo notes;

    @Before
    public void setUp() throws Exception {
        com.braredex.abs.Fixtures.setUp();
        server = new DriveServer();
        // Port 0 lets the server take any free port; start returns the root URL the app will call.
        prefs().edit().putString("driveRootUrl", server.start(0)).apply();
        notes = install("Notes", "com.example.notes", "1.2", "notes-apk-bytes", 1600000000000L, false);
        install("Clock", "com.example.clock", "2.0", "clock-apk-bytes-longer", 1500000000000L, false);
    }

    @After
    public void tearDown() throws IOException {
        server.stop();
        // Closing the socket makes accept throw, which ends the faulty server's thread.
        if (faulty != null) {
            faulty.close();
        }
    }

    // Points the app at a Drive on this machine that gives every request the same raw answer,
    // and notes each request's first line.
    private List<String> faultyDrive(String answer) throws IOException {
        // A copy-on-write list, because the server thread appends while the test thread reads.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Binds a free port on loopback only, with a backlog of 50.
        faulty = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket client = faulty.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Only each request's first line is kept for assertions.
                    requests.add(in.readLine());
                    // The headers are skipped up to the blank line; any body is left unread before
                    // the canned reply is written.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    client.getOutputStream().write(answer.getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        // Overwrites the real server's URL, so every later Drive call reaches this socket.
        prefs().edit().putString("driveRootUrl", "http://127.0.0.1:" + faulty.getLocalPort() + "/").apply();
        return requests;
    }

    private static ArrayList<String> names(MainActivity main) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list(main).getAdapter().getCount(); i++) {
            // Reads through the ListView's adapter and casts each item, so it works on any tab's
            // adapter.
            names.add(((AppBean) list(main).getAdapter().getItem(i)).getFilename());
        }
        return names;
    }

    private static void tab(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
    }

    // Opens the Drive list and waits for its sync.
    private static void openDriveList(MainActivity main) throws Exception {
        // The flag is cleared before the tab switch so that waitFor sees this sync end, not an
        // earlier one.
        main.insertCompleted = false;
        tab(main, 2);
        waitFor(() -> main.insertCompleted);
        // Advances the main looper by a second so the UI updates posted after the sync run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // A signed-in main screen whose Drive folder holds the given files, shown in its Drive list.
    private ActivityController<MainActivity> driveListWith(String... names) throws Exception {
        // The folder is created as an empty file under "root" and then marked with the folder
        // type, since put alone does not set that type.
        String folder = server.put("App Share Backups", "root", new byte[0]).id;
        server.files().get(folder).mimeType = FOLDER;
        for (String name : names) {
            // Each file's content is its name plus " bytes", which the download tests read back.
            server.put(name, folder, (name + " bytes").getBytes());
        }
        // A stored account keeps the Drive tab from starting the account chooser.
        prefs().edit().putString("accountName", "me@example.com").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        openDriveList(controller.get());
        return controller;
    }

    private static void select(MainActivity main, String... names) {
        for (String name : names) {
            tapRow(main, names(main).indexOf(name));
        }
    }

    private static UploadDownloadActivity transfer(MainActivity main, int button) {
        main.findViewById(button).performClick();
        return next(main, UploadDownloadActivity.class);
    }

    // Waits until no row is queued or running.
    private static void waitForRows(UploadDownloadActivity transfer) throws Exception {
        // 99 means done and -1 means failed; any other value means a row is still queued or
        // running, and no rows at all passes at once.
        waitFor(() -> {
            for (int i = 0; i < transfer.fileUploadProgress.getCount(); i++) {
                int progress = ((AppBean) transfer.fileUploadProgress.getItem(i)).getProgress();
                if (progress != 99 && progress != -1) {
                    return false;
                }
            }
            return true;
        });
    }

    private static int[] progress(UploadDownloadActivity transfer) {
        int[] progress = new int[transfer.fileUploadProgress.getCount()];
        for (int i = 0; i < progress.length; i++) {
            progress[i] = ((AppBean) transfer.fileUploadProgress.getItem(i)).getProgress();
        }
        return progress;
    }

    private Map<String, String> serverFiles() {
        // Keyed by file name, so two Drive files with the same name would leave only one entry.
        Map<String, String> files = new HashMap<>();
        for (DriveServer.Entry entry : server.files().values()) {
            if (!entry.mimeType.equals(FOLDER)) {
                files.put(entry.name, new String(entry.content));
            }
        }
        return files;
    }

    private static MainActivity backUpToDrive(MainActivity main, String... names) {
        select(main, names);
        main.findViewById(R.id.btn_backup).performClick();
        // Item 1 of the backup dialog is the Drive choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return main;
    }

    @Test
    public void signInThenSyncCreatesTheFolderThenListsItsFiles() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        tab(main, 2);
        // With no stored account, opening the Drive tab starts the system account chooser for
        // "com.google" accounts.
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null).getAction(),
                signIn.intent.getAction());
        // Cleared before the result arrives, since that result starts the first sync.
        main.insertCompleted = false;
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        assertEquals("me@example.com", prefs().getString("accountName", ""));
        waitFor(() -> main.insertCompleted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The server was empty, so its only entry is the folder that the sync created.
        DriveServer.Entry folder = server.files().values().iterator().next();
        assertEquals(Arrays.asList("App Share Backups", FOLDER), Arrays.asList(folder.name, folder.mimeType));
        assertEquals(folder.id, prefs().getString("Folder_Drive_Id", ""));
        // A new folder has no backups, so the list is empty.
        assertEquals(0, list(main).getAdapter().getCount());

        server.put("Some_App_1.2.apk", folder.id, "some app".getBytes());
        server.put(backupName(notes), folder.id, "notes-apk-bytes".getBytes());
        // Pausing and resuming before the refresh matches the app's usual return from another
        // screen.
        controller.pause().resume();
        main.insertCompleted = false;
        shadowOf(main).clickMenuItem(R.id.refresh);
        waitFor(() -> main.insertCompleted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both Drive name forms are listed by their app name.
        assertEquals(Arrays.asList("Notes", "Some_App"), names(main));
        // For "Some_App_1.2.apk" the version is taken from the part after the last underscore,
        // before ".apk".
        assertEquals("v 1.2", ((AppBean) list(main).getAdapter().getItem(1)).getVersion());
        tab(main, 0);
        View row = list(main).getAdapter().getView(names(main).indexOf("Notes"), null, list(main));
        // Notes' backup name is in the Drive folder, so its row on the installed tab gets the
        // Drive badge.
        assertEquals(View.VISIBLE, row.findViewById(R.id.drive_backup_status).getVisibility());
    }

    @Test
    public void aSyncReadsEveryPageOfTheFolder() throws Exception {
        // Drive gives at most 100 files a page.
        String[] names = new String[101];
        // 101 zero-padded names, App000 to App100, go one over a single page, so a second page
        // must be fetched.
        for (int i = 0; i < names.length; i++) {
            names[i] = String.format("App%03d_1.0.apk", i);
        }
        MainActivity main = driveListWith(names).get();
        assertEquals(101, list(main).getAdapter().getCount());
    }

    @Test
    public void aDriveErrorOnTheFolderSearchCreatesNoSecondFolder() throws Exception {
        prefs().edit().putString("accountName", "me@example.com").apply();
        List<String> requests = faultyDrive("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        tab(startMain(), 2);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Connection Failed.", ShadowToast.getTextOfLatestToast());
        // Only one request is made, the folder search; the 503 stops the job before any folder is
        // created.
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /drive/v3/files?"));
    }

    @Test
    public void uploadsSelectedAppsAndLocalBackups() throws Exception {
        // A preset folder id lets the upload run without searching for or creating the folder.
        prefs().edit().putString("accountName", "me@example.com").putString("Folder_Drive_Id", "folder").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = backUpToDrive(controller.get(), "Notes", "Clock");
        UploadDownloadActivity upload = next(main, UploadDownloadActivity.class);
        waitForRows(upload);
        // Rows keep the selection order, and both end at 99.
        assertArrayEquals(new int[]{99, 99}, progress(upload));
        assertEquals("notes-apk-bytes", serverFiles().get(backupName(notes)));
        assertEquals(2, serverFiles().size());
        // A finished upload also records the backup name in DbHelper, which drives the Drive badge
        // checked below.
        assertTrue(DbHelper.getInstance(main).hasAppName(backupName(notes)));
        controller.pause().resume();
        View row = list(main).getAdapter().getView(names(main).indexOf("Notes"), null, list(main));
        assertEquals(View.VISIBLE, row.findViewById(R.id.drive_backup_status).getVisibility());

        backupFile("Old#_#0.9#_#com.example.old#_#5#_#1300000000000#_#28", "old!!");
        controller.pause().resume();
        tab(main, 1);
        select(main, "Old");
        upload = transfer(main, R.id.btn_upload);
        waitForRows(upload);
        // A local backup keeps its stored "#_#" name on Drive.
        assertEquals("old!!", serverFiles().get("Old#_#0.9#_#com.example.old#_#5#_#1300000000000#_#28"));
    }

    @Test
    public void aQueuedRowCanBeRemovedBeforeItIsSent() throws Exception {
        prefs().edit().putString("accountName", "me@example.com").putString("Folder_Drive_Id", "folder").apply();
        MainActivity main = backUpToDrive(startMain(), "Notes", "Clock");
        // The started intent is taken so that the transfer screen can be built by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Created only: the first row's upload can't end before the main looper runs.
        UploadDownloadActivity upload = Robolectric.buildActivity(UploadDownloadActivity.class, intent).create().get();
        FileUploadProgress rows = upload.fileUploadProgress;
        String removed = ((AppBean) rows.getItem(1)).getNewFilename();
        // Tapping a queued row's status view removes the row.
        rows.getView(1, null, (ListView) upload.findViewById(R.id.listView)).findViewById(R.id.drive_backup_status).performClick();
        assertEquals(1, rows.getCount());
        // The removed row leaves no copy in .temp.
        assertFalse(new File(backupFolder() + "/.temp", removed).exists());
        waitForRows(upload);
        // Back is refused while a transfer runs, the removed row's included.
        waitFor(() -> {
            upload.onBackPressed();
            return upload.isFinishing();
        });
        // Only the row that stayed is uploaded.
        assertEquals(1, serverFiles().size());
        assertFalse(serverFiles().containsKey(removed));
    }

    @Test
    public void downloadsInstallsAndSharesDriveBackups() throws Exception {
        String name = "Maps#_#5.0#_#com.example.maps#_#10#_#1400000000000#_#33";
        ActivityController<MainActivity> controller = driveListWith(name, "Some_App_1.2.apk");
        MainActivity main = controller.get();
        select(main, "Maps");
        UploadDownloadActivity download = transfer(main, R.id.btn_download);
        waitForRows(download);
        // The download is saved in the backup folder under its Drive name, with the server's
        // bytes.
        assertEquals(name + " bytes", new String(Files.readAllBytes(new File(backupFolder(), name).toPath())));

        controller.pause().resume();
        select(main, "Some_App");
        UploadDownloadActivity install = transfer(main, R.id.btn_install);
        // Installing downloads first and then starts the installer, so the test waits for that
        // start.
        waitFor(() -> shadowOf(install).peekNextStartedActivity() != null);
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        controller.pause().resume();
        select(main, "Maps", "Some_App");
        UploadDownloadActivity share = transfer(main, R.id.btn_share);
        // Sharing Drive backups also downloads first, and then one chooser carries both streams.
        waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
    }

    @Test
    public void aFailedTransferShowsRetryThatWorksOnceTheServerIsBack() throws Exception {
        prefs().edit().putString("accountName", "me@example.com").putString("Folder_Drive_Id", "folder").apply();
        // With the server down, the upload fails and its row ends at -1.
        server.stop();
        MainActivity main = backUpToDrive(startMain(), "Notes");
        UploadDownloadActivity upload = next(main, UploadDownloadActivity.class);
        waitForRows(upload);
        View row = upload.fileUploadProgress.getView(0, null, (ListView) upload.findViewById(R.id.listView));
        assertEquals(View.VISIBLE, row.findViewById(R.id.drive_retry).getVisibility());

        // Restarting on the same port keeps the stored driveRootUrl valid for the retry.
        server.start(server.port());
        row.findViewById(R.id.drive_retry).performClick();
        // A retried row goes from failed to done, without another selection.
        waitFor(() -> progress(upload)[0] == 99);
        assertEquals("notes-apk-bytes", serverFiles().get(backupName(notes)));
    }

    @Test
    public void aFailedItemOfADownloadShowsOnItsOwnRow() throws Exception {
        ActivityController<MainActivity> controller = driveListWith("Maps#_#5.0#_#com.example.maps#_#10#_#1400000000000#_#33");
        MainActivity main = controller.get();
        // Atlas was deleted from Drive, on another device, after this list was read.
        DbHelper.getInstance(main).insert("Atlas#_#1.0#_#com.example.atlas#_#6#_#1400000000000#_#33", "deleted");
        controller.pause().resume();
        select(main, "Atlas", "Maps");
        UploadDownloadActivity download = transfer(main, R.id.btn_download);
        waitForRows(download);
        // The rows follow the selection order: Atlas fails with -1 while Maps still finishes, so
        // one failed item does not stop the rest.
        assertArrayEquals(new int[]{-1, 99}, progress(download));
    }

    @Test
    public void aDownloadCutShortLeavesNoFileToInstall() throws Exception {
        String name = "Maps#_#5.0#_#com.example.maps#_#10#_#1400000000000#_#33";
        MainActivity main = driveListWith(name).get();
        // The reply promises 10 bytes but sends 4 and closes, so the download ends short.
        faultyDrive("HTTP/1.1 200 OK\r\nContent-Length: 10\r\nConnection: close\r\n\r\nMaps");
        select(main, "Maps");
        UploadDownloadActivity install = transfer(main, R.id.btn_install);
        // The wait ends on either outcome so that the assertions below can tell them apart.
        waitFor(() -> shadowOf(install).peekNextStartedActivity() != null || String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not fount"));
        assertNull(shadowOf(install).getNextStartedActivity());
        assertEquals(-1, progress(install)[0]);
        // The short download leaves no file in the backup folder that could be installed.
        assertFalse(new File(backupFolder(), name).exists());
    }

    @Test
    public void aFailedInstallIsRetriedThenInstalled() throws Exception {
        MainActivity main = driveListWith("Some_App_1.2.apk").get();
        server.stop();
        select(main, "Some_App");
        UploadDownloadActivity install = transfer(main, R.id.btn_install);
        waitForRows(install);
        // The same port keeps the stored URL valid, as in the upload retry.
        server.start(server.port());
        install.fileUploadProgress.getView(0, null, (ListView) install.findViewById(R.id.listView)).findViewById(R.id.drive_retry).performClick();
        waitFor(() -> shadowOf(install).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(install).getNextStartedActivity().getAction());
    }

    @Test
    public void deletesADriveBackup() throws Exception {
        MainActivity main = driveListWith("Maps#_#5.0#_#com.example.maps#_#10#_#1400000000000#_#33", "Some_App_1.2.apk").get();
        select(main, "Maps");
        main.findViewById(R.id.btn_delete).performClick();
        // The row leaves the list at once, while the server delete is awaited separately below.
        assertEquals(Arrays.asList("Some_App"), names(main));
        waitFor(() -> serverFiles().size() == 1);
        assertTrue(serverFiles().containsKey("Some_App_1.2.apk"));
        // Deleting also drops the name from DbHelper.
        assertFalse(DbHelper.getInstance(main).hasAppName("Maps#_#5.0#_#com.example.maps#_#10#_#1400000000000#_#33"));
    }

    @Test
    public void detailsScreenBacksAnInstalledAppUpToDrive() throws Exception {
        prefs().edit().putString("accountName", "me@example.com").putString("Folder_Drive_Id", "folder").apply();
        AppDetailsActivity details = openDetails(startMain(), 0, "Notes");
        // Drive Backup on the details screen starts the same transfer screen as the main screen's
        // Drive backup.
        choose(details, "Drive Backup");
        UploadDownloadActivity upload = next(details, UploadDownloadActivity.class);
        waitForRows(upload);
        assertEquals("notes-apk-bytes", serverFiles().get(backupName(notes)));
    }

    @Test
    public void detailsScreenBacksADriveBackupUpLocally() throws Exception {
        String name = "Maps#_#5.0#_#com.example.maps#_#10#_#1400000000000#_#33";
        // Tab 2 is the Drive list, so the details belong to the Drive backup.
        AppDetailsActivity details = openDetails(driveListWith(name).get(), 2, "Maps");
        choose(details, "Local Backup");
        UploadDownloadActivity download = next(details, UploadDownloadActivity.class);
        waitForRows(download);
        // Local Backup of a Drive backup downloads it into the backup folder under its Drive name.
        assertEquals(name + " bytes", new String(Files.readAllBytes(new File(backupFolder(), name).toPath())));
    }
}
