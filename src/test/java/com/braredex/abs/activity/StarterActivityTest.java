/*
 * Walks the three-page intro and checks that its start button, which exists only on the last page,
 * opens the main screen, finishes the intro and clears "FirstTime" so a second launch goes
 * straight to MainActivity without a pager.
 */
package com.braredex.abs.activity;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.braredex.abs.MainActivity;
import com.braredex.abs.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.braredex.abs.Fixtures.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {
    @Test
    public void threePagesThenStartOpensTheMainScreenOnce() {
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        ViewPager pager = starter.findViewById(R.id.viewpager);
        assertEquals(3, ((TabLayout) starter.findViewById(R.id.tabs)).getTabCount());
        // The start button is not in the view tree until the pager creates the last page.
        assertNull(pager.findViewById(R.id.start));
        pager.setCurrentItem(2);
        // Running the looper lets the pager lay out page 2 so that the button can be found.
        shadowOf(Looper.getMainLooper()).idle();
        pager.findViewById(R.id.start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(starter).getNextStartedActivity().getComponent().getClassName());
        assertTrue(starter.isFinishing());
        assertFalse(prefs().getBoolean("FirstTime", true));

        StarterActivity again = Robolectric.buildActivity(StarterActivity.class).setup().get();
        // Once the flag is cleared, a new launch never inflates the pager layout.
        assertNull(again.findViewById(R.id.viewpager));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
