/*
 * Opens the About and Help screens from the main menu. For each, it inspects the HTML handed to
 * the WebView through loadDataWithBaseURL and checks that the back control finishes the screen.
 * About also has its mailto link turned into a send intent addressed to the app's mail id.
 */
package com.braredex.abs.activity;

import android.content.Intent;
import android.webkit.WebView;

import com.braredex.abs.MainActivity;
import com.braredex.abs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.braredex.abs.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutAndHelpTest {
    @Test
    public void aboutShowsTheFeaturesAndALinkTapWritesFeedback() throws Exception {
        com.braredex.abs.Fixtures.setUp();
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.about);
        AboutActivity about = next(main, AboutActivity.class);
        WebView page = about.findViewById(R.id.webview);
        // The page is built from the whats_new string rather than loaded from a URL.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(about.getString(R.string.whats_new)));

        // A true return means the WebViewClient consumes the mailto link itself instead of letting
        // the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:" + about.getString(R.string.mailid)));
        // The mail is sent through a chooser wrapping an ACTION_SEND intent.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{about.getString(R.string.mailid)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        about.findViewById(R.id.aboutback_icon).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void helpShowsTheAnswers() throws Exception {
        com.braredex.abs.Fixtures.setUp();
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.help);
        HelpActivity help = next(main, HelpActivity.class);
        String page = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // The answers page is built in code and includes the first question and a mailto link to
        // the same address.
        assertTrue(page.contains("1.How to share apps?"));
        assertTrue(page.contains("mailto:" + help.getString(R.string.mailid)));
        help.findViewById(R.id.back_btn).performClick();
        assertTrue(help.isFinishing());
    }
}
