/*
 * Checks the first screen after a fresh launch through Launcher.startApp: MainActivity is the
 * registered instance, the home fragment fills the main container, and the logged-out menu with
 * its login and register labels is visible while the main bottom bar stays invisible.
 */
package com.gardadex.app.yangcongtongxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.fragment.ShouYeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs directly under Robolectric rather than through StandInTest, so it gets none of that base
 * class's setup.
 */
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
}
