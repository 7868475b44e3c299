package com.braredex.abs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.braredex.abs.activity.AppDetailsActivity;
import com.google.android.material.tabs.TabLayout;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the app's data folder, storage access, installed packages whose
 * APK files exist, and running the main looper until background work is done.
 */
public final class Fixtures {
    private Fixtures() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("APP_LIST", Context.MODE_PRIVATE);
    }

    /**
     * A device's app data folder exists; here it is made, and the table emptied, as DbHelper's
     * singleton and its file outlive a test.
     */
    public static void setUp() throws ReflectiveOperationException {
        // Each test has its own external storage folder, which FileProvider would not see again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        new File("/data/data/com.braredex.abs/databases").mkdirs();
        DbHelper.getInstance(app()).remove_all();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static String backupFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + app().getString(R.string.backup_folder);
    }

    /**
     * Installs a package whose APK is a file of the given bytes.
     */
    public static PackageInfo install(String label, String packageName, String version, String apk, long date, boolean system) throws IOException {
        File file = new File(app().getCacheDir(), packageName + ".apk");
        Files.write(file.toPath(), apk.getBytes());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.lastUpdateTime = date;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = file.getAbsolutePath();
        info.applicationInfo.targetSdkVersion = 30;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app().getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * The stored name of an installed package, as the main screen builds it.
     */
    public static String backupName(PackageInfo info) {
        return info.applicationInfo.nonLocalizedLabel + "#_#" + info.versionName + "#_#" + info.packageName + "#_#"
                + new File(info.applicationInfo.sourceDir).length() + "#_#" + info.lastUpdateTime + "#_#30";
    }

    /**
     * Puts a file into the backup folder, as a backup there would be.
     */
    public static File backupFile(String name, String content) throws IOException {
        File file = new File(backupFolder(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    public static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Starts the activity that the given one started last, as the system would.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    /**
     * Taps row `position` of the activity's list.
     */
    public static void tapRow(Activity activity, int position) {
        ListView listView = list(activity);
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
    }

    /**
     * Runs the main looper, clock included, until the condition holds (10 s at most).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Long press on the app's row in the given tab, then "App Info".
    public static AppDetailsActivity openDetails(MainActivity main, int tab, String name) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        ListView listView = list(main);
        int position = 0;
        while (!((AppBean) listView.getAdapter().getItem(position)).getFilename().equals(name)) {
            position++;
        }
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getAdapter().getView(position, null, listView), position, position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("App Info", popup.getMenu().getItem(0).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        return next(main, AppDetailsActivity.class);
    }

    public static ArrayList<String> options(AppDetailsActivity details) {
        ListView options = details.findViewById(R.id.lv_options);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            View row = options.getAdapter().getView(i, null, options);
            labels.add(((TextView) row.findViewById(R.id.text)).getText().toString());
        }
        return labels;
    }

    public static void choose(AppDetailsActivity details, String option) {
        ListView options = details.findViewById(R.id.lv_options);
        int position = options(details).indexOf(option);
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
    }
}
