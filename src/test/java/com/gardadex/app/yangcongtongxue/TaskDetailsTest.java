/*
 * Tests the task details screen opened from the home list for a logged-in user. openFromList
 * starts MainActivity once per test and taps the task's row. The details fragment is then current
 * at once, and waiting for the report button's text marks that the details answer has arrived. The
 * tests tap views on that screen and check labels, the heart drawable, toasts and the server's
 * records. They cover display and content pictures, favourites, applying, the real-name check, a
 * completed task, an expired token and a tap made too early.
 */
package com.gardadex.app.yangcongtongxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.fragment.ChatFragment;
import com.gardadex.app.yangcongtongxue.fragment.ReportTaskProgressFragment;
import com.gardadex.app.yangcongtongxue.fragment.TaskDetailsFragment;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;

import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

public class TaskDetailsTest extends StandInTest {

    /**
     * Kept between calls, so a test that reopens a task does so in the same activity.
     */
    private MainActivity main;

    private void openFromList(int taskid, boolean waitForDetails) throws Exception {
        if (main == null) {
            main = startMain();
        }
        openFromHome(main, taskid);
        // openFromHome runs the pending fragment transactions, so the details are current right
        // after the tap.
        assertTrue(current() instanceof TaskDetailsFragment);
        if (waitForDetails) {
            // The button's text stays empty until the details answer has been applied.
            waitUntil(() -> text(R.id.task_details_progress_report_tv).length() > 0);
        }
    }

    private Object current() {
        return main.getFragmentManager().findFragmentById(R.id.main_fl);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int heart() {
        // Identifies the collection icon by the drawable resource it was created from.
        return shadowOf(((ImageView) main.findViewById(R.id.task_details_collection_iv)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void taskFromListShowsItsDetailsWithPictures() throws Exception {
        logIn("13800000001");
        openFromList(1, true);

        assertEquals("校园活动海报设计", text(R.id.task_details_name_tv));
        assertEquals("300", text(R.id.task_details_budget_tv));
        assertEquals("杭州市", text(R.id.task_details_city_tv));
        assertEquals("任务发布中", text(R.id.task_details_state_tv));
        assertEquals("西湖教育科技有限公司", text(R.id.task_details_company_name_tv));
        // The first number is the applicant count: it becomes 1/10 after applying.
        assertEquals("0/10", text(R.id.task_details_person_num_tv));
        assertEquals("报名申请", text(R.id.task_details_progress_report_tv));
        // A user who has not applied gets no group chat entry.
        assertEquals(View.GONE, main.findViewById(R.id.task_details_enter_group_chat_tv).getVisibility());
        assertEquals(R.drawable.heart, heart());
        TextView content = (TextView) main.findViewById(R.id.task_details_content_tv);
        // The content becomes Spanned once its HTML, with the picture, has been set.
        waitUntil(() -> content.getText() instanceof Spanned);
        ImageSpan[] pictures = ((Spanned) content.getText()).getSpans(0, content.getText().length(), ImageSpan.class);
        assertTrue(content.getText().toString().startsWith("设计一张社团招新海报"));
        assertEquals(1, pictures.length);
        int third = main.getResources().getDisplayMetrics().widthPixels / 3;
        // Each picture is bounded to a square one third of the screen wide: on a 1080-pixel screen
        // that is 360 by 360.
        assertEquals(new Rect(0, 0, third, third), pictures[0].getDrawable().getBounds());
    }

    @Test
    public void favouriteThenUnfavourite() throws Exception {
        JSONObject user = logIn("13800000001");
        openFromList(2, true);

        tap(R.id.task_details_collection_rl);
        waitUntil(() -> heart() == R.drawable.heart_success);
        // The favourites are keyed by uid and must hold exactly the entry 1:2.
        assertEquals(Collections.singleton("1:2"), server.favourites.get(user.getString("uid")));

        tap(R.id.task_details_collection_rl);
        waitUntil(() -> heart() == R.drawable.heart);
        // Unfavouriting empties the set but keeps the uid key.
        assertTrue(server.favourites.get(user.getString("uid")).isEmpty());
    }

    @Test
    public void applyCountsOnceAndSecondApplyIsRefused() throws Exception {
        logIn("13800000001");
        openFromList(1, true);

        tap(R.id.task_details_progress_report_tv);
        waitForToast("报名成功");
        assertEquals("1/10", text(R.id.task_details_person_num_tv));

        tap(R.id.task_details_progress_report_tv);
        waitForToast("您已报名该任务");
        // A refused second application leaves the count unchanged.
        assertEquals("1/10", text(R.id.task_details_person_num_tv));
    }

    @Test
    public void reportAndChatNeedRealName() throws Exception {
        JSONObject user = logIn("13800000001");
        // Puts the user in a new mutable set, which makes them an applicant of task 2 before the
        // screen loads.
        server.applicants.put("2", new HashSet<>(Collections.singleton(user.getString("uid"))));
        openFromList(2, true);
        // An applicant sees the report label and the chat entry.
        assertEquals("汇报任务进度", text(R.id.task_details_progress_report_tv));
        assertEquals(View.VISIBLE, main.findViewById(R.id.task_details_enter_group_chat_tv).getVisibility());

        tap(R.id.task_details_enter_group_chat_tv);
        waitForToast("请先实名认证！");
        tap(R.id.task_details_progress_report_tv);
        main.getFragmentManager().executePendingTransactions();
        // Without a name, tapping report stays on the details screen.
        assertTrue(current() instanceof TaskDetailsFragment);

        user.put("name", "李同学");
        // The screen is left and reopened so that the details load again after the name has been
        // set.
        tap(R.id.task_details_back_rl);
        main.getFragmentManager().executePendingTransactions();
        openFromList(2, true);
        tapUntil(main, R.id.task_details_progress_report_tv, ReportTaskProgressFragment.class);
        // After going back, the wait lets the details views reappear before chat is tried.
        main.getFragmentManager().popBackStackImmediate();
        waitUntil(() -> main.findViewById(R.id.task_details_enter_group_chat_tv) != null
                && text(R.id.task_details_progress_report_tv).length() > 0);
        tapUntil(main, R.id.task_details_enter_group_chat_tv, ChatFragment.class);
    }

    @Test
    public void completedTaskShowsFinishedAndHidesChatAndCount() throws Exception {
        logIn("13800000001");
        openFromList(5, true);

        assertEquals("任务已完成", text(R.id.task_details_progress_report_tv));
        assertEquals("任务已完成", text(R.id.task_details_state_tv));
        assertEquals(View.GONE, main.findViewById(R.id.task_details_enter_group_chat_tv).getVisibility());
        // For a completed task the applicant count row is hidden as well.
        assertEquals(View.GONE, main.findViewById(R.id.task_details_person_num_ll).getVisibility());
    }

    @Test
    public void expiredTokenLogsOut() throws Exception {
        JSONObject user = logIn("13800000001");
        openFromList(1, true);
        // Replaces the token on the server only, so the device's token no longer matches.
        user.put("token", StubServer.newToken());

        tap(R.id.task_details_collection_rl);
        waitForToast("请重新登录！");
        assertNull(SharedPrefsUtil.getStringValue(main, "token", null));
        assertNull(SharedPrefsUtil.getStringValue(main, "uid", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.shou_ye_bottom_menu_ll).getVisibility());
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void refusalAboutParametersStaysQuiet() throws Exception {
        logIn("13800000001");
        openFromList(1, false);
        // Clears earlier toasts so that only ones caused by the tap below count.
        ShadowToast.reset();

        tap(R.id.task_details_collection_rl); // before the details have come
        waitUntil(() -> text(R.id.task_details_progress_report_tv).length() > 0);
        // The sleep lets a late answer arrive, and the trivial waitUntil runs the looper once more
        // to deliver it before checking.
        Thread.sleep(300);
        waitUntil(() -> true);
        // The latest toast's text serves as the failure message, so a failure names the toast that
        // appeared.
        assertNull(ShadowToast.getTextOfLatestToast(), ShadowToast.getLatestToast());
        // The heart must still be the unfavourited drawable.
        assertEquals(R.drawable.heart, heart());
    }
}
