package com.braredex.abs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.braredex.abs.activity.LicenseAgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, as the launcher starts it, and does the
 * host's part only. It creates LicenseAgreementActivity, taps the views named in -Dtaps (ids,
 * comma-separated) as a user would, passes each activity that the app starts on as the system
 * would, grants the permission prompts, then prints the texts on the screen and saves it as
 * target/start/screen.png. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        // On a device the app's data folder exists; here the host makes it.
        new File("/data/data/com.braredex.abs/databases").mkdirs();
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

    // A view id is clicked, a menu item id chosen; "swipe" turns a page, "rowN" taps row N.
    private void tap(Activity activity, String tap) {
        int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (tap.equals("swipe")) {
            ViewPager pager = activity.findViewById(R.id.viewpager);
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else if (tap.startsWith("row")) {
            ListView list = activity.findViewById(R.id.listView);
            int row = Integer.parseInt(tap.substring(3));
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        } else if (view != null) {
            view.performClick();
        } else {
            shadowOf(activity).clickMenuItem(id);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
        Intent next = shadow.getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return activity;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return passOn(Robolectric.buildActivity(type, next).setup().get());
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
