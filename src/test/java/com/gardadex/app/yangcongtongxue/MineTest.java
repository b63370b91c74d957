/*
 * Exercises the 我的 tab for a user logged in before each test: the in-progress and done task lists,
 * the progress ring drawn from reports, favourite tasks and recruitment posts, and the entries for
 * bank cards, feedback and log-out. Each test first sets up the server's applicants, reports or
 * favourites, then opens the tab, reads rows straight from the pull-to-refresh list's children and
 * follows a tap into a details screen. Waits poll until both the data and the laid-out rows are
 * present, since the lists load asynchronously.
 */
package com.gardadex.app.yangcongtongxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.util.NetManager;
import com.gardadex.app.yangcongtongxue.fragment.BankCardListFragment;
import com.gardadex.app.yangcongtongxue.fragment.FeedBackFragment;
import com.gardadex.app.yangcongtongxue.fragment.MineFragment;
import com.gardadex.app.yangcongtongxue.fragment.RecruitDetailsFragment;
import com.gardadex.app.yangcongtongxue.fragment.ShouYeFragment;
import com.gardadex.app.yangcongtongxue.fragment.TaskDetailsFragment;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import stub.StubServer;

public class MineTest extends StandInTest {

    private MainActivity main;
    private JSONObject user;
    private String uid;

    /**
     * Runs before each test, so every test starts with this user logged in and its uid known.
     */
    @Before
    public void logInUser() throws Exception {
        user = logIn("13800000009");
        uid = user.getString("uid");
    }

    private void apply(String... taskids) {
        for (String taskid : taskids) {
            // Replaces the task's applicants instead of adding to them, so this user is the only
            // applicant.
            server.applicants.put(taskid, new HashSet<>(Arrays.asList(uid)));
        }
    }

    /** MainActivity as the app starts it, then its 我的 tab. */
    private void openMine() throws Exception {
        main = startMain();
        tap(R.id.main_bottom_mine_ll);
        waitUntil(() -> current() instanceof MineFragment && main.findViewById(R.id.mine_content_fl) != null);
    }

    private Object current() {
        return main.getFragmentManager().findFragmentById(R.id.main_fl);
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return ((PullToRefreshListView) main.findViewById(R.id.task_list_lv)).getRefreshableView();
    }

    private int rows() {
        // Counts only the data rows by taking the list's header and footer views off the adapter
        // total.
        return list().getAdapter().getCount() - list().getHeaderViewsCount() - list().getFooterViewsCount();
    }

    /** Waits for the shown page to hold that many rows and answers row i (from 1, after the header). */
    private View row(int rows, int i) throws Exception {
        // Also waits for the children to be laid out: with the header as child 0, more children
        // than rows means row i is present.
        waitUntil(() -> rows() == rows && list().getChildCount() > rows);
        return list().getChildAt(i);
    }

    private void click(View row, int position) {
        // Uses the position as the row id too.
        list().performItemClick(row, position, position);
    }

    @Test
    public void myTasksInProgressAndDoneOpenTheirDetails() throws Exception {
        // Applying to two tasks puts one in the in-progress list and one in the done list, one row
        // each.
        apply("2", "5");
        openMine();
        assertEquals("图书馆整理志愿者", text(row(1, 1), R.id.adapter_my_task_title_tv));

        tap(R.id.mine_done_tv);
        View done = row(1, 1);
        assertEquals("展会礼仪兼职", text(done, R.id.adapter_my_task_title_tv));
        // A done task shows 100 as its progress.
        assertEquals("100", text(done, R.id.adapter_my_task_speed_tv));
        click(done, 1);
        waitUntil(() -> current() instanceof TaskDetailsFragment && main.findViewById(R.id.task_details_name_tv) != null
                && text(main.getWindow().getDecorView(), R.id.task_details_name_tv).equals("展会礼仪兼职"));
    }

    @Test
    public void ringShowsShareOfLatestReportOnTheTasksChildTasks() throws Exception {
        // The user reports 30 on child task 3 and 60 on child task 4; a third report on task 3
        // comes from another user and must not count.
        server.reports.add(new JSONObject().put("uid", uid).put("tasksonid", "3").put("upschedule", "30"));
        server.reports.add(new JSONObject().put("uid", uid).put("tasksonid", "4").put("upschedule", "60"));
        server.reports.add(new JSONObject().put("uid", "other").put("tasksonid", "3").put("upschedule", "90"));
        apply("2", "4");
        openMine();

        // 60 percent of the full 360-degree ring is 216 degrees; the second task has no report
        // from the user and draws a zero sweep.
        assertEquals(216f, sweep(row(2, 1)), 0.01f);
        assertEquals("60", text(row(2, 1), R.id.adapter_my_task_speed_tv));
        assertEquals(0f, sweep(row(2, 2)), 0.01f);
        assertEquals("0", text(row(2, 2), R.id.adapter_my_task_speed_tv));
    }

    private float sweep(View row) {
        // Draws the ring onto a 100 by 100 bitmap and reads back, from the canvas shadow, the
        // single arc it drew, which starts at -90, the top.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        row.findViewById(R.id.adapter_my_task_circle_speed_cr).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(1, drawn.getArcPaintHistoryCount());
        assertEquals(-90f, drawn.getDrawnArc(0).startAngle, 0.01f);
        return drawn.getDrawnArc(0).sweepAngle;
    }

    @Test
    public void expiredTokenLeavesMyTasksEmpty() throws Exception {
        apply("2");
        // Swaps the token in the server's user record for a new one from StubServer.newToken
        // before the tab opens.
        user.put("token", StubServer.newToken());
        // A concurrent set, since request-finished callbacks write it while the waits read it.
        Set<String> finished = ConcurrentHashMap.newKeySet();
        NetManager.getNetInstance(RuntimeEnvironment.getApplication()).getRequestQueue().addRequestFinishedListener(r -> finished.add(r.getUrl()));
        openMine();

        // Once the checktask request has finished, answered or not, the list must show no rows.
        waitUntil(() -> finished.contains(Constant.getInterface("checktask")));
        assertEquals(0, rows());
    }

    @Test
    public void favouriteTaskOpensTaskDetails() throws Exception {
        // Entries are a kind and an id joined by a colon; as the favourite tests show, kind 1
        // lists under tasks and kind 2 under recruitment posts.
        server.favourites.put(uid, new HashSet<>(Arrays.asList("1:3", "2:1")));
        openMine();

        tap(R.id.mine_collect_task_tv);
        View task = row(1, 1);
        assertEquals("家教数学辅导", text(task, R.id.adapter_task_title_tv));
        assertEquals("任务发布中", text(task, R.id.adapter_task_state_tv));
        click(task, 1);
        waitUntil(() -> current() instanceof TaskDetailsFragment && main.findViewById(R.id.task_details_name_tv) != null
                && text(main.getWindow().getDecorView(), R.id.task_details_name_tv).equals("家教数学辅导"));
    }

    @Test
    public void favouriteTasksBeforeABrokenEntryAreShown() throws Exception {
        server.favourites.put(uid, new HashSet<>(Arrays.asList("1:1", "1:3")));
        // Removing paymethod from task 3 breaks its entry; task 1 still shows as the single row.
        server.find("tasks", "taskid", "3").remove("paymethod");
        openMine();

        tap(R.id.mine_collect_task_tv);
        assertEquals("校园活动海报设计", text(row(1, 1), R.id.adapter_task_title_tv));
    }

    @Test
    public void favouriteRecruitShowsLogoAndDateAndOpensItsDetails() throws Exception {
        server.favourites.put(uid, new HashSet<>(Arrays.asList("1:3", "2:1")));
        openMine();

        tap(R.id.mine_collect_recruit_tv);
        View post = row(1, 1);
        assertEquals("Java开发实习生", text(post, R.id.adapter_school_recruit_name_tv));
        assertEquals("杭州青禾文化有限公司", text(post, R.id.adapter_school_recruit_company_name_tv));
        assertEquals("12月11日", text(post, R.id.adapter_school_recruit_time_tv));
        assertEquals("杭州市", text(post, R.id.adapter_school_recruit_city_tv));
        // The logo loads after the row is bound, so the wait polls until the image's bitmap is 64
        // pixels wide.
        waitUntil(() -> logoWidth(post.findViewById(R.id.adapter_school_recruit_thumbnail_iv)) == 64);

        click(post, 1);
        waitUntil(() -> current() instanceof RecruitDetailsFragment && main.findViewById(R.id.recruit_details_name_tv) != null
                && logoWidth(main.findViewById(R.id.recruit_details_logo_iv)) == 64);
        View page = main.getWindow().getDecorView();
        assertEquals("Java开发实习生", text(page, R.id.recruit_details_name_tv));
        assertEquals("杭州青禾文化有限公司", text(page, R.id.recruit_details_company_name_tv));
        assertEquals("4000-6000", text(page, R.id.recruit_details_salary_tv));
        assertEquals("杭州市", text(page, R.id.recruit_details_city_tv));
        assertEquals("本科", text(page, R.id.recruit_details_seniority_tv));
        assertEquals("实习", text(page, R.id.recruit_details_character_tv));
        assertEquals("2025-12-11", text(page, R.id.recruit_details_time_tv));
        assertEquals("参与后台接口开发，熟悉Java。", text(page, R.id.recruit_details_description_tv));
        // The details screen hides the bottom bar entirely; going back to the tab makes it visible
        // again.
        assertEquals(View.GONE, main.findViewById(R.id.main_bottom_ll).getVisibility());

        tap(R.id.recruit_details_back_rl);
        waitUntil(() -> current() instanceof MineFragment && main.findViewById(R.id.mine_content_fl) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_ll).getVisibility());
    }

    private static int logoWidth(ImageView view) {
        // 0 while the image view holds no bitmap, so the waits keep polling until the logo
        // arrives.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void bankCardAndFeedbackEntriesOpenTheirScreens() throws Exception {
        openMine();
        tap(R.id.mine_bank_card_tv);
        waitUntil(() -> current() instanceof BankCardListFragment);
        // popBackStackImmediate returns to the 我的 tab at once; the wait then makes sure its
        // feedback entry is present before the tap.
        main.getFragmentManager().popBackStackImmediate();
        waitUntil(() -> main.findViewById(R.id.mine_feed_back_tv) != null);
        tap(R.id.mine_feed_back_tv);
        waitUntil(() -> current() instanceof FeedBackFragment);
    }

    @Test
    public void logOutShowsHomeWithLoginBar() throws Exception {
        openMine();
        tap(R.id.mine_logout_tv);
        waitUntil(() -> current() instanceof ShouYeFragment);
        // Log-out clears both the token and the uid from shared preferences.
        assertNull(SharedPrefsUtil.getStringValue(main, "token", null));
        assertNull(SharedPrefsUtil.getStringValue(main, "uid", null));
        // The home screen shows its login bar and keeps the bottom bar invisible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.shou_ye_bottom_menu_ll).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_bottom_ll).getVisibility());
    }
}
