/*
 * Drives one dialog screen that either registers a new account or resets a forgotten password,
 * depending on the "type" argument. Validated input goes to one of two POST endpoints:
 * registration then logs in and sends a follow-up request before closing, while a password reset
 * stores the returned credentials and closes at once. The SMS code button starts a 60-second
 * countdown, run by a Runnable and a Handler that share the second field and re-enable the button
 * when it ends. Every toast, network call and MainActivity cast goes through the static context
 * field.
 */
package com.gardadex.app.yangcongtongxue.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.gardadex.app.yangcongtongxue.MainActivity;
import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.util.PicUtil;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.RegularValidation;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A full-screen style DialogFragment whose host must be MainActivity, because several handlers
 * cast context to it.
 */
public class RegisterFragment extends DialogFragment {
    /**
     * Static, so one value is shared by every instance; newInstance and onAttach overwrite it, and
     * the last one set is the one all callbacks use.
     */
    private static Context context;
    private RelativeLayout back_rl;
    private TextView title_tv;
    private EditText phoneNum_et, pwd_et, code_et;
    private TextView getCode_tv, regist_tv, agreement_tv;
    private LinearLayout agreement_ll;

    /**
     * Sets no arguments, so a caller that needs the forgot-password mode or the right-side
     * animation must call setArguments with "type" or "animType" itself.
     */
    public static RegisterFragment newInstance(Context con) {
        context = con;
        RegisterFragment fragment = new RegisterFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // a fragment the system restores (its activity recreated) is attached without newInstance
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the dialog the app's theme instead of the default dialog theme; this has to happen
        // in onCreate, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window animation is applied here because getDialog() returns a dialog with a window
        // only once the dialog exists. A missing argument or 0 picks the bottom animation, and any
        // other value picks the right-side one.
        int animType = 0;
        if (getArguments() != null) {
            animType = getArguments().getInt("animType");
        }
        if (animType == 0) {
            getDialog().getWindow().setWindowAnimations(R.style.AnimBottom);
        } else {
            getDialog().getWindow().setWindowAnimations(R.style.AnimRight);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        back_rl = (RelativeLayout) view.findViewById(R.id.regist_back_rl);
        // The background image is decoded through PicUtil with the shared context and set in code
        // rather than from the layout.
        Bitmap bitmap = PicUtil.ReadBitMap(context, R.drawable.background00);
        ((ImageView) view.findViewById(R.id.regist_bg_iv)).setImageBitmap(bitmap);
        title_tv = (TextView) view.findViewById(R.id.regist_title_tv);
        phoneNum_et = (EditText) view.findViewById(R.id.regist_phone_num_et);
        pwd_et = (EditText) view.findViewById(R.id.regist_input_pwd_et);
        code_et = (EditText) view.findViewById(R.id.regist_code_num_et);
        getCode_tv = (TextView) view.findViewById(R.id.regist_get_code_num_tv);
        regist_tv = (TextView) view.findViewById(R.id.regist_tv);
        agreement_ll = (LinearLayout) view.findViewById(R.id.regist_xiey_ll);
        agreement_tv = (TextView) view.findViewById(R.id.regist_xieyi_tv);
        // A type of exactly 1 switches the labels to password recovery and hides the agreement
        // row; 0, a missing value or anything else keeps the registration labels.
        int type = 0;
        if (getArguments() != null) {
            type = getArguments().getInt("type");
        }
        if (type == 1) {
            title_tv.setText("忘记密码");
            regist_tv.setText("确认修改");
            agreement_ll.setVisibility(View.GONE);
        } else {
            title_tv.setText("注册");
            regist_tv.setText("立即注册");
            agreement_ll.setVisibility(View.VISIBLE);
        }
        // Listeners are bound only after every view field is assigned, because the shared click
        // listener reads those fields.
        bindListener();
    }

    private void bindListener() {
        back_rl.setOnClickListener(listener);
        getCode_tv.setOnClickListener(listener);
        regist_tv.setOnClickListener(listener);
        agreement_tv.setOnClickListener(listener);
    }

    /**
     * One listener handles four views, told apart by view id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Tells MainActivity to show its bottom bar again before closing; this cast fails
                // if the host is any other activity.
                case R.id.regist_back_rl:
                    ((MainActivity) context).setBottomShowOrHide(true, true);
                    dismiss();
                    break;
                case R.id.regist_get_code_num_tv:
                    // The code request needs only a valid phone number. The button is disabled and
                    // the countdown posted with no delay before the request is sent, so repeated
                    // taps cannot queue extra SMS requests while it is in flight.
                    if (!isNull(0)) {
                        getCode_tv.setEnabled(false);
                        handler.postDelayed(runnable, 0);
                        getCode();
                    }
                    break;
                case R.id.regist_tv:
                    // Read again on each click. 0 or a missing argument registers, and any other
                    // value resets the password, whatever labels initView chose.
                    int type = 0;
                    if (getArguments() != null) {
                        type = getArguments().getInt("type");
                    }
                    // isNull(1) needs the phone, password and code all filled and the phone well
                    // formed before either request is sent.
                    if (!isNull(1)) {
                        if (type == 0) {
                            regist();
                        } else {
                            modifyPwd();
                        }
                    }
                    break;
                case R.id.regist_xieyi_tv:
                    // Opens the agreement screen as a separate activity.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), agreeFragment.class);
                    getActivity().startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Seconds left on the countdown; the Runnable decrements it and the Handler resets it to 60.
     */
    private int second = 60;
    /**
     * Decrements before checking, so starting from 60 the first run shows 59. After 58 more
     * one-second posts, second reaches 0 and the reset branch runs, about 59 seconds after the
     * tap.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            second--;
            Message msg = handler.obtainMessage();
            if (second > 0) {
                msg.what = 0;
                // handleMessage is called directly, not sent, so the label update runs right away
                // on the thread running this Runnable and the Message is never queued.
                handler.handleMessage(msg);
                handler.postDelayed(this, 1000);
            } else {
                msg.what = 1;
                handler.handleMessage(msg);
            }
        }
    };

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the fragment;
     * both the posted Runnable and the label updates run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    getCode_tv.setText(second + "秒后重新获取");
                    break;
                case 1:
                    // Resetting second here lets the next tap start again from 60. removeCallbacks
                    // drops any pending tick so the countdown cannot resume on its own.
                    second = 60;
                    getCode_tv.setText("重新获取");
                    getCode_tv.setEnabled(true);
                    removeCallbacks(runnable);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown updates this dialog's views, so it ends with them.
        handler.removeCallbacks(runnable);
    }

    /**
     * 判断电话号是否为空 密码 验证码是否为空
     */
    private boolean isNull(int which) {
        // Despite its name, returns true whenever input is rejected and shows a toast for the
        // first problem found. which == 0 checks only the phone, and any other value checks the
        // full form.
        boolean isNull = false;
        if (which == 0) {
            if (TextUtils.isEmpty(phoneNum_et.getText().toString())) {
                isNull = true;
                Toast.makeText(context, "请输入手机号！", Toast.LENGTH_SHORT).show();
            } else if (!RegularValidation.isMobileNO(phoneNum_et.getText().toString())) {
                isNull = true;
                Toast.makeText(context, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
            }
        } else {
            // An empty phone or password gives one combined message. The phone format is checked
            // next, and the code last. The password only has to be non-empty; no length or pattern
            // is checked.
            if (!TextUtils.isEmpty(phoneNum_et.getText().toString()) &&
                    !TextUtils.isEmpty(pwd_et.getText().toString())) {
                if (!RegularValidation.isMobileNO(phoneNum_et.getText().toString())) {
                    isNull = true;
                    Toast.makeText(context, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(code_et.getText().toString())) {
                    isNull = true;
                    Toast.makeText(context, "请输入验证码！", Toast.LENGTH_SHORT).show();
                }
            } else {
                isNull = true;
                Toast.makeText(context, "请输入手机号或密码！", Toast.LENGTH_SHORT).show();
            }
        }
        return isNull;
    }

    private void getCode() {
        // Offline, only a toast is shown, but the countdown started by the click keeps running.
        if (!NetWorkUtil.isNetWorkAvailable(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        } else {
            String url = Constant.getInterface(Constant.SENDSMS);
            JSONObject object = new JSONObject();
            try {
                object.put("phone", phoneNum_et.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The body is the JSON text of the object built above, holding only "phone".
            JSONStringRequest request = new JSONStringRequest(Request.Method.POST,
                    url,
                    object.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context, "注册失败，请稍候再试！", Toast.LENGTH_SHORT).show();
                        }
                    });
            // If queuing throws, the exception is only printed: no toast appears and the countdown
            // still runs.
            try {
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends phone, code and password. Only a response with code 200 counts as success; any other
     * code shows the server's "message" field.
     */
    private void regist() {
        if (!NetWorkUtil.isNetWorkAvailable(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        } else {
            String url = Constant.getInterface(Constant.REGIST);
            JSONObject object = new JSONObject();
            try {
                object.put("phone", phoneNum_et.getText().toString());
                object.put("SendCode", code_et.getText().toString());
                object.put("Pwd", pwd_et.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONStringRequest request = new JSONStringRequest(Request.Method.POST,
                    url,
                    object.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.i("AAAA", "response  走了吗" + response);
                                if (response.getInt("code") == 200) {
                                    Toast.makeText(context, "注册成功！", Toast.LENGTH_SHORT).show();
                                    // A successful registration chains straight into login with
                                    // the same phone and password, so the user does not sign in by
                                    // hand.
                                    login();
                                } else {
                                    String message = response.getString("message");
                                    Log.i("AAAA", "message" + message);
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Matches on the error's text. Throwable.toString begins with the
                            // class name, so Volley's TimeoutError picks the network message, and
                            // every other failure picks the server-error message.
                            if (error.toString().contains("Timeout")) {
                                Log.i("AAAA", "error  走了吗" + error);
                                Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "服务器异常，请与管理员联系！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            try {
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Posts the same three fields as regist to a different endpoint. A success response must carry
     * "token" and "uid", because they are stored directly without a login step.
     */
    private void modifyPwd() {
        if (!NetWorkUtil.isNetWorkAvailable(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        } else {
            String url = Constant.getInterface(Constant.ECOVERED);
            JSONObject object = new JSONObject();
            try {
                object.put("phone", phoneNum_et.getText().toString());
                object.put("SendCode", code_et.getText().toString());
                object.put("Pwd", pwd_et.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONStringRequest request = new JSONStringRequest(Request.Method.POST,
                    url,
                    object.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getInt("code") == 200) {
                                    Toast.makeText(context, "修改成功！", Toast.LENGTH_SHORT).show();
                                    // Credentials are saved before the login/register entry is
                                    // hidden, so code reacting to that change already finds them
                                    // in preferences.
                                    SharedPrefsUtil.putStringValue(context, "token", response.getString("token"));
                                    SharedPrefsUtil.putStringValue(context, "uid", response.getString("uid"));
                                    ((MainActivity) context).setLoginRegistShowOrHide(false);
                                    // The dialog closes only on code 200; on an error the dialog
                                    // stays open so the user can correct the input.
                                    dismiss();
                                } else {
                                    String message = response.getString("message");
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error.toString().contains("Timeout")) {
                                Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "服务器异常，请与管理员联系！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            try {
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called only after a successful registration; it posts phone and password and expects "token"
     * and "uid" back on code 200.
     */
    private void login() {
        if (!NetWorkUtil.isNetWorkAvailable(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        } else {
            String url = Constant.getInterface(Constant.LOGIN);
            JSONObject object = new JSONObject();
            try {
                object.put("phone", phoneNum_et.getText().toString());
                object.put("Pwd", pwd_et.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONStringRequest request = new JSONStringRequest(Request.Method.POST,
                    url, object.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getInt("code") == 200) {
                                    SharedPrefsUtil.putStringValue(context, "token", response.getString("token"));
                                    SharedPrefsUtil.putStringValue(context, "uid", response.getString("uid"));
                                    ((MainActivity) context).setLoginRegistShowOrHide(false);
                                    // stuapp reads uid and token back from preferences, so it must
                                    // run after the two puts above.
                                    stuapp();
                                } else {
                                    String message = response.getString("message");
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed login leaves the dialog open even though the account was
                            // already created.
                            Toast.makeText(context, "登录失败，请稍候再试！", Toast.LENGTH_SHORT).show();
                        }
                    });
            try {
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The last step of the registration chain. It posts the stored credentials together with fixed
     * "apptoken" and "apptype" values.
     */
    private void stuapp() {
        if (!NetWorkUtil.isNetWorkAvailable(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        } else {
            String url = Constant.getInterface(Constant.STUAPP);
            JSONObject object = new JSONObject();
            try {
                // Defaults to an empty string if no value was stored, so the request is still sent
                // rather than failing locally.
                object.put("uid", SharedPrefsUtil.getStringValue(context, "uid", ""));
                object.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
                object.put("apptoken", "");
                object.put("apptype", "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONStringRequest request = new JSONStringRequest(Request.Method.POST,
                    url, object.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The dialog closes whatever the response holds, so the server's reply
                            // here never changes what the user sees.
                            dismiss();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed request also closes the dialog, since login has already
                            // stored the credentials and updated MainActivity.
                            dismiss();
                        }
                    });
            try {
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
        }
    }
}
