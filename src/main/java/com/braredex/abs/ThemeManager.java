/*
 * Manages the app's colour themes and night mode, storing the choice in the "APP_LIST"
 * preferences. The constructor builds a fixed table of sixteen colour/style pairs, and the index
 * into that table is the saved "ColorPosition". showThemes opens a picker dialog; pressing apply
 * saves the position and style, then restarts the activity through changeTheme. An activity calls
 * setTheme at startup to apply the saved style, or the dark style when night mode is on.
 * setNightTheme flips night mode and restarts the activity in the same way.
 */
package com.braredex.abs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braredex.abs.adapter.ThemeAdapter;

import java.util.ArrayList;

public class ThemeManager {
    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * Each entry is {colour resource, style resource}: the adapter shows the colour, and the style
     * is what gets saved and applied; list index = saved position.
     */
    private ArrayList<Integer[]> themes = new ArrayList<>();

    public ThemeManager(Context context) {
        this.context = context;
        // Same preferences file that AboutActivity reads, so both see the same "NightMode" and
        // "fontfamily" values.
        sharedPreferences = context.getSharedPreferences("APP_LIST", Context.MODE_PRIVATE);
        themes.clear();
        themes.add(new Integer[]{R.color.c1,R.style.R_color_c1});
        themes.add(new Integer[]{R.color.c2,R.style.R_color_c2});
        themes.add(new Integer[]{R.color.c3,R.style.R_color_c3});
        themes.add(new Integer[]{R.color.c4,R.style.R_color_c4});
        themes.add(new Integer[]{R.color.c5,R.style.R_color_c5});
        themes.add(new Integer[]{R.color.c6,R.style.R_color_c6});
        themes.add(new Integer[]{R.color.c7,R.style.R_color_c7});
        themes.add(new Integer[]{R.color.c8,R.style.R_color_c8});
        themes.add(new Integer[]{R.color.c9,R.style.R_color_c9});
        themes.add(new Integer[]{R.color.c10,R.style.R_color_c10});
        themes.add(new Integer[]{R.color.c11,R.style.R_color_c11});
        themes.add(new Integer[]{R.color.c12,R.style.R_color_c12});
        themes.add(new Integer[]{R.color.c13,R.style.R_color_c13});
        themes.add(new Integer[]{R.color.c14,R.style.R_color_c14});
        themes.add(new Integer[]{R.color.c15,R.style.R_color_c15});
        themes.add(new Integer[]{R.color.c16,R.style.R_color_c16});
    }

    void showThemes() {
        try {
            final AlertDialog alertDialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View colorPickerView = inflater.inflate(R.layout.alert_colorpallete, null);
            builder.setView(colorPickerView);
            alertDialog = builder.create();
            alertDialog.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(false);
            // The window animation and transparent background are set on the window of the created
            // dialog, before show().
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.MyDialogAnimation;
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            RecyclerView recyclerView = colorPickerView.findViewById(R.id.recyclerview);
            // The adapter starts on the saved position, or on the number parsed from the
            // theme_color string when nothing is saved yet.
            final ThemeAdapter themeAdapter = new ThemeAdapter(context, themes,
                    sharedPreferences.getInt("ColorPosition", Integer.parseInt(context.getString(R.string.theme_color))));
            recyclerView.setAdapter(themeAdapter);
            // With a span count of 4 and HORIZONTAL orientation, the grid has 4 rows and scrolls
            // sideways, so the sixteen colours form 4 columns.
            recyclerView.setLayoutManager(new GridLayoutManager(context, 4, RecyclerView.HORIZONTAL, false));
            recyclerView.setNestedScrollingEnabled(false);
            colorPickerView.findViewById(R.id.applybutton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the index and its style resource id are stored; setTheme prefers the
                    // stored style and uses the index only to build its default.
                    sharedPreferences.edit().putInt("ColorPosition", themeAdapter.getItemPosition()).apply();
                    sharedPreferences.edit().putInt("Theme", themes.get(themeAdapter.getItemPosition())[1]).apply();
                    // The dialog is dismissed before the activity finishes and restarts.
                    alertDialog.dismiss();
                    changeTheme();
                }
            });
            colorPickerView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the current activity so its onCreate runs again and setTheme applies the new
     * preferences; the context must be an Activity.
     */
    private void changeTheme() {
        //changing theme by reloading activity
        try {
            Activity activity = (Activity) context;
            activity.finish();
            // Calling overridePendingTransition(0, 0) after finish and again after startActivity
            // suppresses both the exit and entry animations.
            activity.overridePendingTransition(0, 0);
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before the activity inflates its views. AboutActivity calls it before
     * super.onCreate.
     */
    public void setTheme() {
        //set theme according to user selection
        try {
            Activity activity = (Activity) context;
            // Night mode takes precedence over any saved colour theme.
            if (sharedPreferences.getBoolean("NightMode", false))
                activity.setTheme(R.style.dark);
            else {
                int position = sharedPreferences.getInt("ColorPosition", Integer.parseInt(context.getString(R.string.theme_color)));
                // The default argument is evaluated even when "Theme" is stored, so the position
                // must lie in 0..15. For example, 20 throws IndexOutOfBoundsException, which the
                // NumberFormatException handler does not catch.
                activity.setTheme(sharedPreferences.getInt("Theme", themes.get(position)[1]));

            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    void setNightTheme() {
        try {
            // Reads the current flag and writes its negation, so each call toggles it: false
            // becomes true, true becomes false.
            sharedPreferences.edit().putBoolean("NightMode", !sharedPreferences.getBoolean("NightMode", false)).apply();
            changeTheme();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
