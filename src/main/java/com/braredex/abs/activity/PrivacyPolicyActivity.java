/*
 * Shows either the privacy policy or the EULA, chosen by the "contentView" extra. For "privacy"
 * the WebView loads the URL held in a string resource. Any other value wraps the eula string in an
 * HTML page styled with a bundled asset font. That page is loaded with the asset folder as its
 * base URL. An exception during setup is printed, and the screen keeps whatever was set up before
 * it.
 */
package com.braredex.abs.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.braredex.abs.MyTextView;
import com.braredex.abs.R;
import com.braredex.abs.ThemeManager;

public class PrivacyPolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            new ThemeManager(this).setTheme();
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_privacy_policy);
            findViewById(R.id.aboutback_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            WebView webView = findViewById(R.id.webView);
            MyTextView app_name = findViewById(R.id.app_name);

            // Without the extra, getStringExtra returns null and equals throws; the catch below
            // swallows it, leaving the page blank.
            if (getIntent().getStringExtra("contentView").equals("privacy")) {
                app_name.setText("Privacy Policy");
                webView.loadUrl(getString(R.string.privacypolicy));
            } else {

                app_name.setText("App Share End-User License Agreement (EULA)");

                String content = getResources().getString(R.string.eula);

                // The @font-face url points into android_asset using the font file name from
                // def_font.
                String css = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;" +
                        "src: url(\"file:///android_asset/" + getString(R.string.def_font) + "\")}" +
                        "body {font-family: MyFont;font-size: ";

                String fontsize = String.valueOf(16);
                String textColor = "#123";


                css += fontsize + "px;" +
                        "text-align: justify;" +
                        "color: " + textColor + ";" +
                        "line-height: 200%}" +
                        "</style></head><body>";

                String after = "</body></html>";
                // The whole EULA is set in bold, at 16px, justified, colour #123 and double line
                // height.
                String html = css + "<b>" + content + "</b>" + after;

                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
