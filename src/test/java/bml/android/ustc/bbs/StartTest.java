package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import bml.android.ustc.bbs.ui.MainView;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void splashAppliesBaseUrlAndHandsOverToTheThreePages() {
        String url = Ustcbbs.baseUrl;
        Ustcbbs.baseUrl = "unset";
        MainView main = StartApp.launch(url);
        assertEquals(url, Ustcbbs.baseUrl);
        assertEquals("瀚海星云", main.getTitle().toString());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.text1).performClick();
        assertEquals(0, pager.getCurrentItem());
        main.findViewById(R.id.text3).performClick();
        assertEquals(2, pager.getCurrentItem());
    }
}
