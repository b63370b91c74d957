/*
 * Tests the progress report screen for a task's child tasks and the history of one child task.
 * openReport logs a user in, gives them a name and makes them an applicant of task 2 on the
 * server, opens that task from the home list, and taps the report button until
 * ReportTaskProgressFragment shows. It then waits for both child rows. The helpers read rows,
 * labels and seek bars from main, which openReport sets, so every test calls it first; seedReports
 * must run before it, so that the screen loads the seeded reports. drag feeds touch events to a
 * seek bar the way a finger would, to check that progress is editable on the report screen and
 * read-only in history.
 */
package com.gardadex.app.yangcongtongxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.fragment.HistoryProgressFragment;
import com.gardadex.app.yangcongtongxue.fragment.ReportTaskProgressFragment;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;

import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

public class ReportTest extends StandInTest {

    /**
     * Set by openReport, and read by current and rows.
     */
    private MainActivity main;
    /**
     * Later changes to this object, such as its name or token, are expected to show in the
     * server's answers.
     */
    private JSONObject user;

    /** A named student who applied to task 2 (in progress, child tasks 3 and 4) opens 汇报任务进度 from its details, from the home list. */
    private ListView openReport() throws Exception {
        user = logIn("13800000007");
        // Without a name the report button only asks for real-name verification, as
        // TaskDetailsTest shows.
        user.put("name", "王同学");
        // computeIfAbsent adds the uid whether or not task 2 already has an applicant set.
        server.applicants.computeIfAbsent("2", k -> new HashSet<>()).add(user.getString("uid"));
        main = startMain();
        openFromHome(main, 2);
        tapUntil(main, R.id.task_details_progress_report_tv, ReportTaskProgressFragment.class);
        // Waits for the two child rows, one for task 3 and one for task 4.
        return rows(R.id.report_task_lv, 2);
    }

    private Object current() {
        return main.getFragmentManager().findFragmentById(R.id.main_fl);
    }

    private ListView rows(int id, int count) throws Exception {
        // getChildCount counts laid-out child views, so the count only matches once the list has
        // been filled and laid out.
        waitUntil(() -> main.findViewById(id) != null && ((ListView) main.findViewById(id)).getChildCount() == count);
        return (ListView) main.findViewById(id);
    }

    private ListView openHistory(ListView report, int row, int count) throws Exception {
        // Tapping the row's history area is what opens HistoryProgressFragment.
        report.getChildAt(row).findViewById(R.id.adapter_child_task_history_info_ll).performClick();
        waitUntil(() -> current() instanceof HistoryProgressFragment);
        return rows(R.id.history_task_lv, count);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static SeekBar bar(ListView list, int row) {
        return (SeekBar) list.getChildAt(row).findViewById(R.id.adapter_child_task_progress_ns);
    }

    /** Drags the bar's thumb from its start to the given share of its track, as a finger would. */
    private static void drag(SeekBar bar, float share) {
        // The thumb travels only between the paddings: for a width of 200 with 10 of padding on
        // each side, the track is 180 and a share of 0.6 ends at 10 + 108 = 118.
        float start = bar.getPaddingLeft(), end = start + share * (bar.getWidth() - start - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // All three events share one down time. The press lands on the start of the track, and
            // the move and release land on the end, at half the bar's height.
            MotionEvent event = MotionEvent.obtain(t, t + i, actions[i], i == 0 ? start : end, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            // Returns the obtained event to the pool once it has been dispatched.
            event.recycle();
        }
    }

    /** Reports by the first user (uid 1) on child task 3: upimg of none, then 1, 2, 3 and 4 pictures. */
    private void seedReports() throws Exception {
        // The upimg strings hold 0, 1, 2, 3 and 4 comma-separated paths; the fourth path repeats
        // the first.
        String[] upimgs = {"", "/report/1.png", "/report/1.png,/report/2.png", "/report/1.png,/report/2.png,/report/3.png",
                "/report/1.png,/report/2.png,/report/3.png,/report/1.png"};
        for (int i = 0; i < upimgs.length; i++) {
            // upschedule runs 0, 20, 40, 60, 80 and addtime rises with i, so the report with four
            // pictures and progress 80 is the newest.
            server.reports.add(new JSONObject().put("uid", "1").put("tasksonid", "3").put("upschedule", String.valueOf(20 * i))
                    .put("upimg", upimgs[i]).put("addtime", String.valueOf(1765000000 + i)));
        }
    }

    private static int pictures(View row) {
        int shown = 0;
        // A row has only three image views, so the count never exceeds 3.
        for (int id : new int[]{R.id.adapter_child_task_first_iv, R.id.adapter_child_task_second_iv, R.id.adapter_child_task_third_iv}) {
            shown += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void savedProgressShowsInThatChildTasksHistory() throws Exception {
        ListView report = openReport();
        assertEquals("准备阶段", text(report.getChildAt(0), R.id.adapter_child_task_title_tv));
        // The title and amount come from the server's seed data for child task 3.
        assertEquals("40", text(report.getChildAt(0), R.id.adapter_child_task_money_tv));
        // Progress is 0 because no report has been saved yet.
        assertEquals(0, bar(report, 0).getProgress());

        drag(bar(report, 0), 0.6f);
        int progress = bar(report, 0).getProgress();
        // Only a range around 60 is checked, since the bar's padding and width decide the exact
        // progress.
        assertTrue(progress > 50 && progress < 70);
        report.getChildAt(0).findViewById(R.id.adapter_child_task_save_tv).performClick();
        waitForToast("保存成功");
        // The server must have stored exactly one report.
        assertEquals(1, server.reports.size());

        ListView history = openHistory(report, 0, 1);
        // The header is looked up in the whole window and must show the name that openReport gave
        // the user.
        assertEquals("王同学", text(main.getWindow().getDecorView(), R.id.header_child_task_name_tv));
        assertEquals("准备阶段", text(history.getChildAt(0), R.id.adapter_child_task_title_tv));
        assertEquals(progress, bar(history, 0).getProgress());
        assertTrue(text(history.getChildAt(0), R.id.adapter_child_task_time_tv).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // History rows hide the save button.
        assertEquals(View.GONE, history.getChildAt(0).findViewById(R.id.adapter_child_task_save_tv).getVisibility());

        main.getFragmentManager().popBackStackImmediate();
        // After going back, the report list is rebuilt and must show the saved progress.
        assertEquals(progress, bar(rows(R.id.report_task_lv, 2), 0).getProgress());
    }

    @Test
    public void upToThreePicturesOfLastReportAndReadOnlyHistory() throws Exception {
        seedReports();
        ListView report = openReport();
        // Row 0 takes its progress from the newest report and shows only three of its four
        // pictures; child task 4 has no reports.
        assertEquals(80, bar(report, 0).getProgress());
        assertEquals(3, pictures(report.getChildAt(0)));
        assertEquals(0, bar(report, 1).getProgress());
        assertEquals(0, pictures(report.getChildAt(1)));

        ListView history = openHistory(report, 0, 5);
        for (int i = 0; i < 5; i++) {
            // Newest first: pictures capped at three for the first row, then 3, 2, 1, 0, with
            // progress falling by 20 per row.
            assertEquals(new int[]{3, 3, 2, 1, 0}[i], pictures(history.getChildAt(i)));
            assertEquals(80 - 20 * i, bar(history, i).getProgress());
        }
        // a row of three pictures reused for a report of one
        int top = history.getHeaderViewsCount();
        View reused = history.getAdapter().getView(top, null, history);
        // Item top + 3 is the report with one picture; drawing it into the three-picture row must
        // hide the other two image views.
        assertEquals(1, pictures(history.getAdapter().getView(top + 3, reused, history)));
        drag(bar(history, 0), 0.2f);
        // A drag on a history bar must leave its progress unchanged.
        assertEquals(80, bar(history, 0).getProgress());
    }

    @Test
    public void refusedSaveToastsAndExpiredTokenLogsOut() throws Exception {
        ListView report = openReport();
        View save = report.getChildAt(1).findViewById(R.id.adapter_child_task_save_tv);
        // With the applicant set emptied, the server refuses the save.
        server.applicants.get("2").clear();
        save.performClick();
        waitForToast("您未报名该任务");

        // A new token on the server makes the one stored on the device stale.
        user.put("token", StubServer.newToken());
        save.performClick();
        waitUntil(() -> ShadowToast.showedToast("请重新登录！"));
        // The expected outcome is no report stored, the saved token cleared, and a return to the
        // home screen with its bottom menu and an empty back stack.
        assertTrue(server.reports.isEmpty());
        assertNull(SharedPrefsUtil.getStringValue(main, "token", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.shou_ye_bottom_menu_ll).getVisibility());
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
    }
}
