package com.gardadex.app.yangcongtongxue.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.RegularValidation;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginFragment extends DialogFragment {
    private static Context context;
    private RelativeLayout back_rl;
    private EditText phoneNum_et, pwd_et;
    private TextView login_tv, forgetPwd_tv;

    public static LoginFragment newInstance(Context con) {
        context = con;
        return new LoginFragment();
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
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setWindowAnimations(R.style.AnimBottom);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        back_rl = (RelativeLayout) view.findViewById(R.id.login_back_rl);
        phoneNum_et = (EditText) view.findViewById(R.id.login_phone_num_et);
        pwd_et = (EditText) view.findViewById(R.id.login_pwd_et);
        login_tv = (TextView) view.findViewById(R.id.login_tv);
        forgetPwd_tv = (TextView) view.findViewById(R.id.login_forget_pwd_tv);
        back_rl.setOnClickListener(listener);
        login_tv.setOnClickListener(listener);
        forgetPwd_tv.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_back_rl:
                    dismiss();
                    break;
                case R.id.login_tv:
                    String phone = phoneNum_et.getText().toString();
                    if (TextUtil.isEmpty(phone) || TextUtil.isEmpty(pwd_et.getText().toString())) {
                        Toast.makeText(context, "请输入手机号或密码！", Toast.LENGTH_SHORT).show();
                    } else if (!RegularValidation.isMobileNO(phone)) {
                        Toast.makeText(context, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
                    } else {
                        login();
                    }
                    break;
                case R.id.login_forget_pwd_tv:
                    RegisterFragment fragment = RegisterFragment.newInstance(context);
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 1);
                    bundle.putInt("animType", 1);
                    fragment.setArguments(bundle);
                    fragment.show(getFragmentManager(), MainActivity.class.getSimpleName());
                    dismiss();
                    break;
            }
        }
    };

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
                                    stuapp();
                                } else {
                                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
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

    private void stuapp() {
        if (!NetWorkUtil.isNetWorkAvailable(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        } else {
            String url = Constant.getInterface(Constant.STUAPP);
            JSONObject object = new JSONObject();
            try {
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
                            dismiss();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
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
