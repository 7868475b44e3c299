/*
 * Sets a text view's typeface from the font asset path saved under fontfamily in the APP_LIST
 * preferences, defaulting to R.string.def_font; all three constructors run init. For the one Uni
 * Ila.Sundaram path, or if the asset fails to load, the typeface stays null and that null is
 * passed to setTypeface.
 */
package com.braredex.abs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyTextView extends AppCompatTextView {
    SharedPreferences sharedPreferences;

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public MyTextView(Context context) {
        super(context);

        init(context);
    }

   public void init(Context context) {
        Typeface typeface = null;
        try {
            sharedPreferences = context.getSharedPreferences("APP_LIST", Context.MODE_PRIVATE);
            if(!sharedPreferences.getString("fontfamily", context.getString(R.string.def_font)).equals("font/Uni Ila.Sundaram-0.ttf")) {
                typeface = Typeface.createFromAsset(getContext().getAssets(), sharedPreferences.getString("fontfamily", context.getString(R.string.def_font)));
            }
        }catch (Exception e){

        }
        setTypeface(typeface);

    }


}
