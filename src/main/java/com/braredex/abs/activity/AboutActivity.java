/*
 * Shows the about screen: the app name plus a WebView with feature and contact text, styled to
 * match the saved theme and font. onCreate applies the ThemeManager theme before super.onCreate,
 * then initActivity builds an HTML page around the string resources. Any link tapped in that page
 * opens feedback, which prepares an email intent with a device summary from getBasicDetail and
 * sends it through a chooser.
 */
package com.braredex.abs.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.braredex.abs.R;
import com.braredex.abs.ThemeManager;

import java.util.List;

public class AboutActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            sharedPreferences = getSharedPreferences("APP_LIST", MODE_PRIVATE);
            // The theme has to be set before super.onCreate and setContentView so the layout
            // inflates with the chosen style.
            new ThemeManager(this).setTheme();
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_about);
            initActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initActivity() {
        try {
            findViewById(R.id.aboutback_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            TextView app_info = findViewById(R.id.app_name);
            WebView about = findViewById(R.id.webview);
            app_info.setText(getString(R.string.app_name));
            String abt = "<h3 style=\"color:#007acc ;\">Features:-</h3>" + getString(R.string.whats_new) +
                    "<h3 style=\"color:#007acc ;\">Queries:-</h3>" + getString(R.string.about);
            String font = "#292928";
            // In night mode the HTML text and the title both turn white, to read on the dark
            // theme.
            if (sharedPreferences.getBoolean("NightMode", false)) {
                font = "#FFFFFF";
                app_info.setTextColor(getResources().getColor(R.color.white));
            }

            // @font-face loads the saved asset font file; the relative asset URL resolves because
            // of the base URL passed to loadDataWithBaseURL below.
            String htmlHead = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/" +
                    sharedPreferences.getString("fontfamily", getString(R.string.def_font)) + "\")}body {font-family: MyFont;" +
                    "font-size: 16px;text-align: justify;color: " + font + ";line-height: 200%}</style></head><body>";
            String htmlTail = "</body></html>";
            String myHtmlString = htmlHead + "<p style=\"text-indent: 0em;\">" + abt + "</p>" + htmlTail;

            // The android_asset base URL lets the page reach the bundled font file.
            about.loadDataWithBaseURL("file:///android_asset/", myHtmlString, "text/html", "UTF-8", "UTF-8");
            about.setBackgroundColor(Color.TRANSPARENT);
            about.setWebViewClient(new WebViewClient() {
                // Every link in the page opens the feedback email, and returning true stops the
                // WebView from navigating.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    feedback();
                    return true;
                }
            });
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    private void feedback() {
        try {
            // The message/rfc822 type limits handlers to mail apps; the recipient comes from the
            // mailid string and the subject includes the app name.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.mailid)});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback::" + getString(R.string.app_name) + "-3.0");
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\nDetails:" + getBasicDetail());
            intent.setType("message/rfc822");

            try {
                // Picks the first handler whose package ends in ".gm" or whose activity name
                // contains "gmail"; if none matches, or the lookup fails, the intent stays
                // unpinned.
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo info : resInfo) {
                    if (info.activityInfo.packageName.endsWith(".gm") || (info.activityInfo.name.toLowerCase().contains("gmail"))) {
                        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            startActivity(Intent.createChooser(intent, "Email via"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the device line: manufacturer "maker", model "M1", brand "maker", release "10", API
     * 29 gives "M1, maker (10), API-29". That string does not start with "maker", so the result is
     * "Maker M1, maker (10), API-29".
     */
    private String getBasicDetail() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String brand = Build.BRAND;
            model = model + ", " + brand + " (" + Build.VERSION.RELEASE + "), API-" + Build.VERSION.SDK_INT;
            if (model.startsWith(manufacturer))
                return capitalize(model);
            else
                return capitalize(manufacturer) + " " + model;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only the first character changes; null or empty input returns "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0)
            return "";
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
            return s;
        else
            return Character.toUpperCase(first) + s.substring(1);
    }

}
