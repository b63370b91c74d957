package com.gardadex.app.yangcongtongxue;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.volley.util.NetManager;
import com.gardadex.app.yangcongtongxue.db.DBManager;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * Base of the tests that run the app against the server stand-in, started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected StubServer server;

    @Before
    public void startStandIn() throws Exception {
        Field instance = NetManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        instance = DBManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Constant.locationCity = "全国";
        Constant.locateOrChoose = true;
        Constant.finishLoad.set(true);
        Constant.currentPage = 1;
        Constant.userName = "";
        server = StubServer.start();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** MainActivity as the splash screen starts it, with its services. */
    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launcher.startServices();
        return main;
    }

    /** A registered user of the stand-in, logged in on this device. */
    protected JSONObject logIn(String phone) throws Exception {
        JSONObject user = server.addUser(phone, "secret1");
        SharedPrefsUtil.putStringValue(RuntimeEnvironment.getApplication(), "token", user.getString("token"));
        SharedPrefsUtil.putStringValue(RuntimeEnvironment.getApplication(), "uid", user.getString("uid"));
        return user;
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds; answers come back on it. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Taps the home list's row for the task (its first page holds tasks 1 to 10 in order). */
    protected static void openFromHome(MainActivity main, int taskid) throws Exception {
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.task_list_lv)).getRefreshableView();
        waitUntil(() -> list.getAdapter().getCount() > 10);
        list.performItemClick(null, taskid, taskid);
        main.getFragmentManager().executePendingTransactions();
    }

    /** Taps the view while it shows until the screen comes (the real-name answer may still be on its way). */
    protected static void tapUntil(MainActivity main, int id, Class<?> screen) throws Exception {
        waitUntil(() -> {
            View view = main.findViewById(id);
            if (!screen.isInstance(main.getFragmentManager().findFragmentById(R.id.main_fl)) && view != null && view.isShown()) {
                view.performClick();
            }
            return screen.isInstance(main.getFragmentManager().findFragmentById(R.id.main_fl));
        });
    }

    protected static void waitForToast(String text) throws Exception {
        waitUntil(() -> ShadowToast.showedToast(text));
    }
}
