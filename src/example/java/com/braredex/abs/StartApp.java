package com.braredex.abs;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.braredex.abs.activity.LicenseAgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import driveserver.DriveServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, as the launcher starts it, and does the
 * host's part only. It creates LicenseAgreementActivity, taps the views named in -Dtaps (ids,
 * comma-separated) as a user would, passes each activity that the app starts on as the system
 * would, grants the permission prompts, then prints the texts on the screen and saves it as
 * target/start/screen.png. With -Ddrive it starts the Drive server replacement on this machine
 * and points the app at it; the account chooser is answered with -Daccount. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        // On a device the app's data folder exists; here the host makes it.
        new File("/data/data/com.braredex.abs/databases").mkdirs();
        // With -Ddrive the app talks to the Drive server replacement (stubs/drive) on this machine.
        if (System.getProperty("drive") != null) {
            prefs().edit().putString("driveRootUrl", new DriveServer().start(0)).apply();
        }
        Activity activity = Robolectric.buildActivity(LicenseAgreementActivity.class).setup().get();
        activity = passOn(activity);
        String taps = System.getProperty("taps", "");
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            tap(activity, tap.trim());
            activity = passOn(activity);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APP_LIST", 0);
    }

    // A view id is clicked, a menu item id chosen; "swipe" turns a page, "tabN", "rowN" and
    // "itemN" tap tab, row or dialog item N.
    private void tap(Activity activity, String tap) throws InterruptedException {
        int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (tap.equals("swipe")) {
            ViewPager pager = activity.findViewById(R.id.viewpager);
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else if (tap.startsWith("tab")) {
            ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(Integer.parseInt(tap.substring(3))).select();
        } else if (tap.startsWith("item")) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(tap.substring(4)));
        } else if (tap.startsWith("row")) {
            ListView list = activity.findViewById(R.id.listView);
            int row = Integer.parseInt(tap.substring(3));
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        } else if (view != null) {
            view.performClick();
        } else {
            shadowOf(activity).clickMenuItem(id);
        }
        settle();
    }

    // Gives background work (Drive calls, transfers) two seconds, running the main looper.
    private void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    // Grants a pending permission prompt, then starts the activity that the app started last.
    private Activity passOn(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        if (next == null || next.intent.getComponent() == null) {
            return activity;
        }
        if (next.intent.getComponent().getClassName().equals("android.accounts.ChooseTypeAndAccountActivity")) {
            // The account chooser: the user picks the account given in -Daccount.
            shadow.receiveResult(next.intent, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, System.getProperty("account", "me@example.com")));
            settle();
            return passOn(activity);
        }
        Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(type, next.intent).setup().get();
        settle();
        return passOn(started);
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            System.out.println("  " + (web.getLastLoadDataWithBaseURL() == null ? web.getLastLoadedUrl()
                    : web.getLastLoadDataWithBaseURL().data.replaceAll("(?s)<style.*</style>|<[^>]*>", " ").replaceAll("\\s+", " ")));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
