/*
 * Shows a fixed help text as HTML in a WebView. The text uses the user's chosen font from assets
 * and a colour that follows the night-mode preference. The back button closes the screen.
 */
package com.braredex.abs.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.braredex.abs.R;
import com.braredex.abs.ThemeManager;

public class HelpActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		try
		{
			new ThemeManager(HelpActivity.this).setTheme();
			super.onCreate(savedInstanceState);
			setContentView(R.layout.help);
			ImageView backBtn=findViewById(R.id.back_btn);
			WebView webView=findViewById(R.id.webview);
			SharedPreferences settings =getSharedPreferences("APP_LIST", Context.MODE_PRIVATE);
			String color;
			String content;
			String webContent;
			// White text in night mode, dark grey otherwise; the value goes into the CSS body
			// colour.
			if (settings.getBoolean("NightMode", false))
			{
				color="#FFFFFF";
			}
			else
			{
				color="#292928";
			}
			// Questions are green paragraphs and answers plain ones. The last paragraph links to a
			// mail address taken from a string resource.
			content =" <P STYLE=\"color:#048341\">1.How to share apps?</P> "+
			         "<P>Select apps that you want to share, and click Share button, then you will get a poped up menu, choose one to share the apps.</P> "+
				     "<P STYLE=\"color:#048341\">2.How to see information about each application?</P> "+
		             "<P>Long click on the desired application in the list. The popup will be displayed with the option \"App Info\". Click on it.</P> "+
					 "<P STYLE=\"color:#048341\">3.How to search app in the list?</P> "+
			         "<P>Click search icon in top right corner and type the keyword in the textbox, then the list will be filtered automatically. Click \"X\" to close searchbox.</P> "+
					 "<P STYLE=\"color:#048341\">4.How to sort the app list?</P> "+
			         "<P>Click on the sort icon (top right corner). Choose desired sort option in the popup menu</P> "+
					 "<P STYLE=\"color:#048341\">5.How to backup applications?</P> "+
			         "<P>First choose desired applications. Then click on the Backup button in the bottom of the screen. You can either store in device (local) or in drive</P> "+
					 "<P STYLE=\"color:#048341\">\n\nIf you didn't get help here, Kindly send Feedback to us. EMAIL ID: "+" <A HREF=\"mailto:"+getString(R.string.mailid)+"\">"+getString(R.string.mailid)+"</A></P>       ";

			String font = settings.getString("fontfamily", getString(R.string.def_font));
			// The @font-face rule points at the preferred font inside assets. The body rule
			// applies it with the chosen colour, justified text and doubled line height.
			webContent  = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;"
					+ "src: url(\"file:///android_asset/"+font+"\")"
					+ "}"
					+ "body "
					+ "{"
					+ "font-family: MyFont;"
					+ "font-size: 16px;"
					+ "text-align: justify;"
					+ "color: "+color+";"
					+ "line-height: 200%"
					+ "}"
					+ "</style></head>"
					+ "<body>";

			// The whole help content is wrapped in bold.
			String htmlData = webContent+"<b>"+content+"</b></body></html>";
			// The assets folder is the base URL, so the page may load the font from it; the final
			// argument is the history URL, not an encoding.
			webView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", "UTF-8");
			// Transparent, so the themed background behind the WebView shows through.
			webView.setBackgroundColor(Color.TRANSPARENT);
			backBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){
						finish();
					}
				});
			
	
		}
		catch(Exception e){
			e.printStackTrace();}
	}
}
