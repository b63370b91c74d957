package com.gardadex.app.yangcongtongxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.fragment.ShouYeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensHomeWithLoginAndRegisterForNewUser() throws Exception {
        MainActivity main = Launcher.startApp();

        assertSame(main, MainActivity.getInstance());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_fl) instanceof ShouYeFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.shou_ye_bottom_menu_ll).getVisibility());
        assertEquals("登录", ((TextView) main.findViewById(R.id.main_login_tv)).getText().toString());
        assertEquals("注册", ((TextView) main.findViewById(R.id.main_regist_tv)).getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_bottom_ll).getVisibility());
    }

    @Test
    public void splashFinishesWhenItStartsMainAndStartsNothingOnceLeft() throws Exception {
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.pause().stop().destroy();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            Thread.sleep(100);
        }

        assertTrue(splash.isFinishing());
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
