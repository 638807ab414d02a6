/*
 * Checks four things: launching through the splash stores the given URL in Ustcbbs.baseUrl;
 * MainView opens with a three-page pager on its middle page; the first and third tab labels switch
 * pages; and a splash left with Back starts nothing.
 */
package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.support.v4.view.ViewPager;

import bml.android.ustc.bbs.ui.MainView;
import bml.android.ustc.bbs.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    @Test
    public void splashAppliesBaseUrlAndHandsOverToTheThreePagesUnlessLeft() throws Exception {
        String url = Ustcbbs.baseUrl;
        // A sentinel value, so the assertion after launch proves the splash wrote the URL rather
        // than it being left over.
        Ustcbbs.baseUrl = "unset";
        MainView main = StartApp.launch(url);
        assertEquals(url, Ustcbbs.baseUrl);
        assertEquals("瀚海星云", main.getTitle().toString());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Page 1 of 0..2 is the middle page, which the pager shows first.
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.text1).performClick();
        assertEquals(0, pager.getCurrentItem());
        main.findViewById(R.id.text3).performClick();
        assertEquals(2, pager.getCurrentItem());

        SplashActivity left = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        left.onBackPressed();
        // Real time is let pass before checking that the splash, once left, started no activity.
        Thread.sleep(3500);
        waitFor(() -> true);
        assertNull(shadowOf(left).getNextStartedActivity());
    }
}
