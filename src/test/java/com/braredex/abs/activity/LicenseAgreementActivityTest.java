/*
 * Covers the licence screen's continue button, which asks for both storage permissions. Granting
 * starts StarterActivity once and clears "DisplayAgreement" so later launches skip the screen;
 * refusing keeps the user here. The EULA and privacy links open PrivacyPolicyActivity, one with
 * HTML data and one with a bundled asset URL, so neither needs a network.
 */
package com.braredex.abs.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.braredex.abs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Scanner;

import static com.braredex.abs.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseAgreementActivityTest {
    /**
     * The order matters: the requested array is compared element by element.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Builds and shows a licence screen, taps continue, checks which permissions were asked for,
     * and delivers the same result for both under the request's own code.
     */
    private LicenseAgreementActivity continueWith(int result) {
        LicenseAgreementActivity licence = Robolectric.buildActivity(LicenseAgreementActivity.class).setup().get();
        licence.findViewById(R.id.continue_tv).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(licence).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        licence.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{result, result});
        return licence;
    }

    @Test
    public void grantedStorageOpensTheIntroAndIsNotAskedAgain() {
        LicenseAgreementActivity licence = continueWith(PackageManager.PERMISSION_GRANTED);
        assertEquals(StarterActivity.class.getName(), shadowOf(licence).getNextStartedActivity().getComponent().getClassName());
        assertTrue(licence.isFinishing());
        // "DisplayAgreement" defaults to true here, so false proves it was written.
        assertFalse(prefs().getBoolean("DisplayAgreement", true));

        LicenseAgreementActivity again = Robolectric.buildActivity(LicenseAgreementActivity.class).setup().get();
        // A second launch never inflates the agreement layout and goes straight on to the intro.
        assertNull(again.findViewById(R.id.continue_tv));
        assertEquals(StarterActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedStorageToastsAndStays() {
        LicenseAgreementActivity licence = continueWith(PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Storage Access not granted"));
        // Drains every started intent; each must lack a component, so nothing but the implicit
        // permission prompt was started.
        for (Intent started; (started = shadowOf(licence).getNextStartedActivity()) != null; ) {
            assertNull("only the permission prompt", started.getComponent());
        }
        assertFalse(licence.isFinishing());
        // The agreement flag stays unwritten, so the screen appears again next launch.
        assertTrue(prefs().getBoolean("DisplayAgreement", true));
    }

    @Test
    public void android6AsksForStorageToo() {
        LicenseAgreementActivity licence = Robolectric.buildActivity(LicenseAgreementActivity.class).setup().get();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Marshmallow only around the click and restored in finally, so no
        // later test sees the changed value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            licence.findViewById(R.id.continue_tv).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertArrayEquals(STORAGE, shadowOf(licence).getLastRequestedPermission().requestedPermissions);
        // On Android 6 the request is made and the screen stays open until a result arrives.
        assertFalse(licence.isFinishing());
        assertTrue(prefs().getBoolean("DisplayAgreement", true));
    }

    @Test
    public void showsTheEulaAndThePrivacyPolicyOffline() throws Exception {
        LicenseAgreementActivity licence = Robolectric.buildActivity(LicenseAgreementActivity.class).setup().get();
        licence.findViewById(R.id.textView4).performClick();
        PrivacyPolicyActivity eula = next(licence, PrivacyPolicyActivity.class);
        String html = shadowOf((WebView) eula.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // The EULA page is built from the eula string as HTML data.
        assertTrue(html.contains(eula.getString(R.string.eula)));
        // The page's font is an asset of that name.
        eula.getAssets().open(eula.getString(R.string.def_font)).close();

        licence.findViewById(R.id.textView5).performClick();
        PrivacyPolicyActivity privacy = next(licence, PrivacyPolicyActivity.class);
        String url = shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url.startsWith("file:///android_asset/"));
        // Stripping the asset URL prefix leaves the asset path; the "\A" delimiter makes Scanner
        // return the whole stream as one token.
        try (InputStream in = privacy.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("Privacy Policy"));
        }
    }
}
