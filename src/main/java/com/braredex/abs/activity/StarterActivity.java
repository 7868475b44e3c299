/*
 * Shows a three-page intro once and then hands over to MainActivity. The "FirstTime" flag in the
 * "APP_LIST" preferences picks the path. While it is true, a ViewPager with linked tabs shows the
 * pages; otherwise the activity forwards at once and finishes. Only the start button on the last
 * page clears the flag, so leaving the intro earlier shows it again on the next launch.
 */
package com.braredex.abs.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.braredex.abs.MainActivity;
import com.braredex.abs.R;

public class StarterActivity extends AppCompatActivity {

    SharedPreferences preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            preferences = getSharedPreferences("APP_LIST", Context.MODE_PRIVATE);
            if(preferences.getBoolean("FirstTime",true)) {

                setContentView(R.layout.activity_starter);
                ViewPager vp = findViewById(R.id.viewpager);
                vp.setAdapter(new StarterAdapter());
                TabLayout tl = findViewById(R.id.tabs);
                // Passing true keeps the tabs refreshed whenever the adapter's data changes.
                tl.setupWithViewPager(vp, true);
            }else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Pages are plain inflated views, not fragments. instantiateItem returns the view itself as
     * the page key, and isViewFromObject matches it by identity.
     */
    private class StarterAdapter extends PagerAdapter{
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view==o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Position 0 inflates the refresh page and position 1 the search page. Every other
            // position inflates the sorting page, and since getCount is 3 that is only position 2.
            View v=null;
            if(position==0){
                v=  getLayoutInflater().inflate(R.layout.fragment_refresh, container,false);
            }else if(position==1){
                v=  getLayoutInflater().inflate(R.layout.fragment_search, container,false);

            }else{
                v=  getLayoutInflater().inflate(R.layout.fragment_sorting, container,false);
            }
            // The start button is looked up on the sorting page only. The listener is attached
            // again each time the pager rebuilds that page.
            if(position==2){
                v.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preferences.edit().putBoolean("FirstTime",false).apply();
                        Intent intent = new Intent(StarterActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();

                    }
                });
            }
            // The adapter must add the page to the container itself; destroyItem removes that same
            // view.
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

}
