package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import bml.android.ustc.bbs.ui.MainView;
import bml.android.ustc.bbs.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {
    @Test
    public void splashAppliesBaseUrlAndOpensMainView() {
        String url = Ustcbbs.baseUrl;
        RuntimeEnvironment.getApplication().getSharedPreferences("site", 0).edit().putString("base_url", url).commit();
        Ustcbbs.baseUrl = "unset";
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(url, Ustcbbs.baseUrl);
        waitFor(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.text1).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.getTitle().toString().contains("瀚海星云"));
    }
}
