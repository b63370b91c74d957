/*
 * Robolectric tests for the bank-card and feedback screens reached from a logged-in user's 我的 tab,
 * run against the inherited server's cards, card prefixes and feedback. Each test logs a fresh
 * user in, may seed cards on the server, opens a screen through its real buttons, then drives it
 * with clicks, typed text and dispatched MotionEvents so SwipeView and ClearEditText see real
 * gestures. Assertions wait on the fragment in the main container, toasts, list rows and the
 * server's stored cards. Two tests hold the server's lock to delay its replies and check requests
 * still in flight.
 */
package com.gardadex.app.yangcongtongxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.fragment.AddCardFragment;
import com.gardadex.app.yangcongtongxue.fragment.BankCardListFragment;
import com.gardadex.app.yangcongtongxue.fragment.FeedBackFragment;
import com.gardadex.app.yangcongtongxue.fragment.MineFragment;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.widget.SwipeView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

public class CardTest extends StandInTest {

    /**
     * The tests expect BAD to be rejected as a card number and the other three accepted; the
     * prefix passed to addCard picks each one's bank.
     */
    private static final String ICBC = "6222021234567894", CMB = "6225123456789011", BAD = "6225123456789012", ABC = "6228481234567893";

    private MainActivity main;
    private JSONObject user;

    @Before
    public void logInUser() throws Exception {
        // Runs before each test; expiredTokenOnTheListLogsOut relies on edits to this record
        // reaching the server.
        user = logIn("13800000010");
    }

    /** MainActivity as the app starts it, its 我的 tab, then the entry. */
    private void openFromMine(int entry, Class<?> screen) throws Exception {
        main = startMain();
        main.findViewById(R.id.main_bottom_mine_ll).performClick();
        // Waits for the tab's fragment and its entry view, since the tab switch finishes after the
        // click returns.
        waitUntil(() -> current() instanceof MineFragment && main.findViewById(entry) != null);
        main.findViewById(entry).performClick();
        // A null screen skips the wait, for entries not expected to open a screen.
        if (screen != null) {
            waitUntil(() -> screen.isInstance(current()) && current().getView() != null);
        }
    }

    private android.app.Fragment current() {
        return main.getFragmentManager().findFragmentById(R.id.main_fl);
    }

    private View view(int id) {
        return current().getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private ListView list() {
        return (ListView) view(R.id.bank_card_list_lv);
    }

    private SwipeView row(int rows, int i) throws Exception {
        // Waits until the adapter count, the laid-out children and a nonzero row width all agree,
        // since gesture coordinates come from the row's measured size.
        waitUntil(() -> list().getCount() == rows && list().getChildCount() == rows && list().getChildAt(0).getWidth() > 0);
        return (SwipeView) list().getChildAt(i);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates at the row's vertical centre, dispatched from the root so the list,
        // SwipeView and its children all see the event as they would a real touch.
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + x, at[1] + v.getHeight() / 2f, 0);
        v.getRootView().dispatchTouchEvent(e);
        // obtain takes events from a pool, so each is handed back after dispatch.
        e.recycle();
    }

    /** A finger dragged across the row from one x to another. */
    private static void swipe(View row, float from, float to) {
        touch(row, MotionEvent.ACTION_DOWN, from);
        // Five evenly spaced moves: from 470 to 10 they land at 378, 286, 194, 102 and 10, so the
        // first already passes the touch slop.
        for (int i = 1; i <= 5; i++) {
            touch(row, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5);
        }
        touch(row, MotionEvent.ACTION_UP, to);
    }

    private static void tap(View v, float x) throws Exception {
        touch(v, MotionEvent.ACTION_DOWN, x);
        touch(v, MotionEvent.ACTION_UP, x);
        waitUntil(() -> true);
    }

    private void addCard(String uid, String prefix, String no) throws Exception {
        // Copies the matching prefix record through its JSON text so the card does not share the
        // stored prefix object; computeIfAbsent creates the user's list on the first card.
        JSONObject c = new JSONObject(server.find("cardprefixes", "prefix", prefix).toString());
        server.cards.computeIfAbsent(uid, k -> new ArrayList<>()).add(c.put("cardno", no));
    }

    private ArrayList<String> serverCards() throws Exception {
        ArrayList<String> nos = new ArrayList<>();
        // Needs a card list for the user; a user who never had a card has no entry, which
        // addCardChecksFieldsLuhnAndCardsBoundAlready checks with assertNull.
        for (JSONObject c : server.cards.get(user.getString("uid"))) {
            nos.add(c.getString("cardno"));
        }
        return nos;
    }

    @Test
    public void newCardIsAddedAndListedWithLogo() throws Exception {
        openFromMine(R.id.mine_bank_card_tv, BankCardListFragment.class);
        view(R.id.add_bank_card_ll).performClick();
        waitUntil(() -> current() instanceof AddCardFragment && current().getView() != null);
        type(R.id.add_bank_card_cardholder_et, "张三");
        type(R.id.add_bank_card_cardno_et, ICBC);
        view(R.id.add_bak_card_next_tv).performClick();
        // After binding, the app returns to the list, whose row must show the bank, card type and
        // masked number.
        waitForToast("绑定成功");
        waitUntil(() -> current() instanceof BankCardListFragment && current().getView() != null);

        View row = row(1, 0);
        assertEquals("中国工商银行", text(row, R.id.adapter_bank_card_bank_tv));
        assertEquals("借记卡", text(row, R.id.adapter_bank_card_type_tv));
        assertEquals("**** **** **** 7894", text(row, R.id.adapter_bank_card_no_tv));
        ImageView logo = row.findViewById(R.id.adapter_bank_card_thumbnail_iv);
        // The logo arrives after the row appears, so the wait checks one pixel of the decoded
        // bitmap for the expected colour.
        waitUntil(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(24, 24) == 0xFFC62828);
        assertEquals(Arrays.asList(ICBC), serverCards());
    }

    @Test
    public void addCardChecksFieldsLuhnAndCardsBoundAlready() throws Exception {
        // Binding ICBC to another uid makes the final attempt fail as already bound, leaving this
        // user with no cards.
        addCard("other", "622202", ICBC);
        openFromMine(R.id.mine_bank_card_tv, BankCardListFragment.class);
        view(R.id.add_bank_card_ll).performClick();
        waitUntil(() -> current() instanceof AddCardFragment && current().getView() != null);
        View next = view(R.id.add_bak_card_next_tv);

        type(R.id.add_bank_card_cardno_et, ICBC);
        next.performClick();
        assertEquals("请填写信息！", ShadowToast.getTextOfLatestToast());

        EditText holder = (EditText) view(R.id.add_bank_card_cardholder_et);
        holder.requestFocus();
        holder.setText("张三");
        // Focus was requested first because the clear icon shows only while focused; the tap lands
        // two pixels inside the icon's left edge and empties the field.
        tap(holder, holder.getWidth() - holder.getTotalPaddingRight() + 2);
        assertEquals("", holder.getText().toString());
        next.performClick();
        assertEquals("请填写信息！", ShadowToast.getTextOfLatestToast());

        holder.setText("张三");
        // With both fields filled, BAD gets the wrong-number toast.
        type(R.id.add_bank_card_cardno_et, BAD);
        next.performClick();
        assertEquals("请填写正确的卡号！", ShadowToast.getTextOfLatestToast());

        type(R.id.add_bank_card_cardno_et, ICBC);
        next.performClick();
        waitForToast("该银行卡已绑定");
        assertTrue(current() instanceof AddCardFragment);
        assertNull(server.cards.get(user.getString("uid")));
    }

    @Test
    public void swipedRowDeletesItsCardOneRowOpenAtATime() throws Exception {
        addCard(user.getString("uid"), "622202", ICBC);
        addCard(user.getString("uid"), "6225", CMB);
        openFromMine(R.id.mine_bank_card_tv, BankCardListFragment.class);
        SwipeView first = row(2, 0), second = row(2, 1);
        assertEquals("招商银行", text(second, R.id.adapter_bank_card_bank_tv));
        // del is the width of the delete layer, the SwipeView's first child, and so the full open
        // distance.
        float w = first.getWidth(), del = first.getChildAt(0).getWidth();

        // Drags from near the right edge to near the left, well past half the delete width, so the
        // row opens.
        swipe(first, w - 10, 10);
        assertTrue(first.getState());
        // Opening the second row must close the first, so at most one row is open.
        swipe(second, w - 10, 10);
        assertFalse(first.getState());
        assertTrue(second.getState());
        // Waits for the 200 ms open animation to reach full distance before tapping the uncovered
        // button.
        waitUntil(() -> second.getChildAt(1).getTranslationX() == -del);

        // Tapping the middle of the uncovered delete area shows a confirmation popup; cancelling
        // keeps both cards.
        tap(second, w - del / 2);
        ShadowApplication app = shadowOf(main.getApplication());
        assertTrue(app.getLatestPopupWindow().isShowing());
        app.getLatestPopupWindow().getContentView().findViewById(R.id.delete_card_cancel_tv).performClick();
        assertEquals(2, list().getCount());
        tap(second, w - del / 2);
        app.getLatestPopupWindow().getContentView().findViewById(R.id.delete_card_sure_tv).performClick();
        waitForToast("删除成功");

        View left = row(1, 0);
        assertEquals("中国工商银行", text(left, R.id.adapter_bank_card_bank_tv));
        // The remaining row is shown closed.
        assertFalse(((SwipeView) left).getState());
        assertEquals(Arrays.asList(ICBC), serverCards());
    }

    @Test
    public void twoDeletesSentBeforeTheirAnswersRemoveTheirOwnCards() throws Exception {
        addCard(user.getString("uid"), "622202", ICBC);
        addCard(user.getString("uid"), "6225", CMB);
        addCard(user.getString("uid"), "622848", ABC);
        openFromMine(R.id.mine_bank_card_tv, BankCardListFragment.class);
        // the stand-in answers neither delete until both are sent
        synchronized (server) {
            deleteRow(row(3, 0));
            deleteRow(row(3, 1));
        }
        // Only ABC is left, both in the list and on the server.
        waitUntil(() -> list().getCount() == 1);
        assertEquals("中国农业银行", text(row(1, 0), R.id.adapter_bank_card_bank_tv));
        assertEquals(Arrays.asList(ABC), serverCards());
    }

    private void deleteRow(SwipeView row) throws Exception {
        // Opens the row, waits for the animation, taps the delete area and confirms in the popup.
        float w = row.getWidth(), del = row.getChildAt(0).getWidth();
        swipe(row, w - 10, 10);
        waitUntil(() -> row.getChildAt(1).getTranslationX() == -del);
        tap(row, w - del / 2);
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.delete_card_sure_tv).performClick();
    }

    @Test
    public void cardsWithoutThumbnailOrItsDotAreListed() throws Exception {
        addCard(user.getString("uid"), "622202", ICBC);
        addCard(user.getString("uid"), "6225", CMB);
        // The first card gets a different image path and the second loses its image field; both
        // rows must still render, and the first still loads the expected logo.
        server.cards.get(user.getString("uid")).get(0).put("blank_img", "/bank/icbc");
        server.cards.get(user.getString("uid")).get(1).remove("blank_img");
        openFromMine(R.id.mine_bank_card_tv, BankCardListFragment.class);

        assertEquals("招商银行", text(row(2, 1), R.id.adapter_bank_card_bank_tv));
        ImageView logo = row(2, 0).findViewById(R.id.adapter_bank_card_thumbnail_iv);
        waitUntil(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(24, 24) == 0xFFC62828);
    }

    @Test
    public void leavingAddCardBeforeTheAnswerStillBindsTheCard() throws Exception {
        openFromMine(R.id.mine_bank_card_tv, BankCardListFragment.class);
        view(R.id.add_bank_card_ll).performClick();
        waitUntil(() -> current() instanceof AddCardFragment && current().getView() != null);
        android.app.Fragment addCard = current();
        type(R.id.add_bank_card_cardholder_et, "张三");
        type(R.id.add_bank_card_cardno_et, ICBC);
        // the stand-in answers once the screen is gone
        synchronized (server) {
            view(R.id.add_bak_card_next_tv).performClick();
            view(R.id.add_bank_card_back_rl).performClick();
            waitUntil(() -> addCard.getFragmentManager() == null);
        }
        // The late reply still binds the card and shows the toast, with the list on screen.
        waitForToast("绑定成功");
        assertTrue(current() instanceof BankCardListFragment);
        assertEquals(Arrays.asList(ICBC), serverCards());
    }

    @Test
    public void expiredTokenOnTheListLogsOut() throws Exception {
        // Replacing the record's token with StubServer.newToken() leaves the token the app saved
        // at login out of date.
        user.put("token", StubServer.newToken());
        openFromMine(R.id.mine_bank_card_tv, null);
        waitForToast("请重新登录！");
        assertFalse(current() instanceof BankCardListFragment);
        // Logging out clears the saved token, brings back the logged-out menu and empties the back
        // stack.
        assertNull(SharedPrefsUtil.getStringValue(main, "token", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.shou_ye_bottom_menu_ll).getVisibility());
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void feedbackChecksTitleAndContentThenIsSent() throws Exception {
        openFromMine(R.id.mine_feed_back_tv, FeedBackFragment.class);
        View sure = view(R.id.feed_back_sure_tv);
        sure.performClick();
        assertEquals("请输入标题！", ShadowToast.getTextOfLatestToast());
        type(R.id.feed_back_title_et, "建议");
        // Whitespace-only content is treated as empty.
        type(R.id.feed_back_contnet_et, "  ");
        sure.performClick();
        assertEquals("请输入反馈意见！", ShadowToast.getTextOfLatestToast());
        type(R.id.feed_back_contnet_et, "希望多些兼职");
        sure.performClick();
        waitForToast("反馈成功");
        waitUntil(() -> current() instanceof MineFragment);
        assertEquals("希望多些兼职", server.feedback.get(0).getString("content"));
        assertEquals("建议", server.feedback.get(0).getString("title"));
        // The server keeps the title, content and sender's uid.
        assertEquals(user.getString("uid"), server.feedback.get(0).getString("uid"));
    }

    @Test
    public void phoneLineCallsOnlyWithReadySim() throws Exception {
        openFromMine(R.id.mine_feed_back_tv, FeedBackFragment.class);
        TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        View phone = view(R.id.feed_back_phone_tv);
        // Clears activities started earlier so the checks below see only the phone click.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        phone.performClick();
        assertEquals("SIM卡异常！", ShadowToast.getTextOfLatestToast());
        // An absent SIM shows a toast and starts nothing; a ready SIM starts ACTION_CALL to the
        // number shown on screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        phone.performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + text(current().getView(), R.id.feed_back_phone_tv), call.getDataString());
    }
}
