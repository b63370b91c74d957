/*
 * Robolectric tests that drive MainActivity's login, register and forgot-password dialogs through
 * their views, while the inherited server records users, devices and issued SMS codes. Helpers
 * find the dialog by its fragment tag, type into fields, click, and idle the main looper so posted
 * work runs. Each test ends by waiting on the dialog or the server, then checking the saved uid
 * and token against the server's user and which bottom bar shows.
 */
package com.gardadex.app.yangcongtongxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.fragment.RegisterFragment;
import com.gardadex.app.yangcongtongxue.fragment.agreeFragment;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends StandInTest {

    /**
     * smsCode reads codes issued under this number and assertLoggedIn expects it as the user's
     * phone.
     */
    private static final String PHONE = "13812345678";

    @Test
    public void newUserRegistersAndEndsLoggedIn() throws Exception {
        MainActivity main = startMain();
        View v = open(main, R.id.main_regist_tv);
        type(v, R.id.regist_phone_num_et, PHONE);
        type(v, R.id.regist_input_pwd_et, "secret1");
        // The phone must already be typed, since smsCode waits for a code issued to PHONE.
        type(v, R.id.regist_code_num_et, smsCode(v));
        click(v, R.id.regist_tv);
        assertLoggedIn(main, "secret1");
        // Registration also leaves a device entry under the new uid.
        assertTrue(server.devices.containsKey(SharedPrefsUtil.getStringValue(main, "uid", "")));
    }

    @Test
    public void registerChecksPhoneCountdownAndTakenPhone() throws Exception {
        MainActivity main = startMain();
        View v = open(main, R.id.main_regist_tv);
        click(v, R.id.regist_get_code_num_tv);
        assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast());
        // After the empty-field toast, this number gets the wrong-format toast.
        type(v, R.id.regist_phone_num_et, "12812345678");
        click(v, R.id.regist_get_code_num_tv);
        assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());

        // Seeding the user makes the later registration fail as already taken.
        server.addUser(PHONE, "secret1");
        type(v, R.id.regist_phone_num_et, PHONE);
        type(v, R.id.regist_input_pwd_et, "other");
        String code = smsCode(v);
        TextView getCode = v.findViewById(R.id.regist_get_code_num_tv);
        assertFalse(getCode.isEnabled());
        // Right after a code is requested the button is disabled and counts down from 59.
        assertEquals("59秒后重新获取", getCode.getText().toString());
        type(v, R.id.regist_code_num_et, code);
        click(v, R.id.regist_tv);
        waitForToast("该手机号已注册");
        // Advancing the looper clock sixty seconds runs the countdown out and re-enables the
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(getCode.isEnabled());
        assertEquals("重新获取", getCode.getText().toString());
    }

    @Test
    public void registerDialogKeptThroughRecreationLogsInTheNewScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        open(controller.get(), R.id.main_regist_tv);
        // Recreation restores the dialog into a new activity, and registering there must log in
        // that new instance.
        controller.recreate();
        MainActivity main = controller.get();
        // Idling lets the restored dialog build its view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        View v = dialog(main).getView();
        type(v, R.id.regist_phone_num_et, PHONE);
        type(v, R.id.regist_input_pwd_et, "secret1");
        type(v, R.id.regist_code_num_et, smsCode(v));
        click(v, R.id.regist_tv);
        assertLoggedIn(main, "secret1");
    }

    @Test
    public void userLogsInAfterWrongPassword() throws Exception {
        server.addUser(PHONE, "secret1");
        MainActivity main = startMain();
        View v = open(main, R.id.main_login_tv);
        type(v, R.id.login_phone_num_et, PHONE);
        // The password is still blank, so the empty-field toast comes first.
        click(v, R.id.login_tv);
        assertEquals("请输入手机号或密码！", ShadowToast.getTextOfLatestToast());
        type(v, R.id.login_pwd_et, "wrong");
        click(v, R.id.login_tv);
        waitForToast("手机号或密码错误");
        // A failed login leaves the logged-out home menu showing.
        assertEquals(View.VISIBLE, main.findViewById(R.id.shou_ye_bottom_menu_ll).getVisibility());
        type(v, R.id.login_pwd_et, "secret1");
        click(v, R.id.login_tv);
        assertLoggedIn(main, "secret1");
        assertTrue(server.devices.containsKey(SharedPrefsUtil.getStringValue(main, "uid", "")));
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        server.addUser(PHONE, "secret1");
        MainActivity main = startMain();
        // Forgot-password reuses RegisterFragment, told apart only by its title.
        click(open(main, R.id.main_login_tv), R.id.login_forget_pwd_tv);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog(main) instanceof RegisterFragment);
        View v = dialog(main).getView();
        assertEquals("忘记密码", ((TextView) v.findViewById(R.id.regist_title_tv)).getText().toString());
        type(v, R.id.regist_phone_num_et, PHONE);
        type(v, R.id.regist_input_pwd_et, "newpwd");
        String code = smsCode(v);
        // Appending a digit gives a wrong code, which is refused before the correct code succeeds.
        type(v, R.id.regist_code_num_et, code + "1");
        click(v, R.id.regist_tv);
        waitForToast("验证码错误");
        type(v, R.id.regist_code_num_et, code);
        click(v, R.id.regist_tv);
        assertLoggedIn(main, "newpwd");
    }

    @Test
    public void agreementOpensAndGoesBack() throws Exception {
        MainActivity main = startMain();
        click(open(main, R.id.main_regist_tv), R.id.regist_xieyi_tv);
        // The agreement link starts an activity; it is checked by class name, then built from the
        // same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(agreeFragment.class.getName(), intent.getComponent().getClassName());
        Activity agree = Robolectric.buildActivity(agreeFragment.class, intent).setup().get();
        ArrayList<View> found = new ArrayList<>();
        agree.getWindow().getDecorView().findViewsWithText(found, "洋葱同学用户协议", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        agree.findViewById(R.id.agree_back_rl).performClick();
        assertTrue(agree.isFinishing());
    }

    private DialogFragment dialog(MainActivity main) {
        // Dialogs are looked up under the tag MainActivity; null when none is attached.
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("MainActivity");
    }

    private View open(MainActivity main, int button) {
        main.findViewById(button).performClick();
        // Idling runs the work the click posted before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog(main).getView();
    }

    private static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
        // Idling here means the click's posted effects have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks for a code with 获取验证码 and reads it where the stand-in keeps what it "texted". */
    private String smsCode(View v) throws Exception {
        // Waits because the code is stored by the server after the click returns.
        click(v, R.id.regist_get_code_num_tv);
        waitUntil(() -> server.codes.containsKey(PHONE));
        return server.codes.get(PHONE);
    }

    private void assertLoggedIn(MainActivity main, String pwd) throws Exception {
        // A detached dialog marks the end of login; the saved uid must then map to a server user
        // whose phone, password and token match what was typed and saved.
        waitUntil(() -> dialog(main) == null);
        JSONObject user = server.users.get(SharedPrefsUtil.getStringValue(main, "uid", ""));
        assertEquals(PHONE, user.getString("phone"));
        assertEquals(pwd, user.getString("pwd"));
        assertEquals(user.getString("token"), SharedPrefsUtil.getStringValue(main, "token", ""));
        // Logged in means the home menu is gone and the main bottom bar shows.
        assertEquals(View.GONE, main.findViewById(R.id.shou_ye_bottom_menu_ll).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_ll).getVisibility());
    }
}
