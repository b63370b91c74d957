/*
 * Shows a feedback form where the user types a title and a message and sends them to the server,
 * or taps a phone number to call it. The confirm tap runs feedBack(), which checks the input and
 * the network, builds a JSON body with the stored uid and token, and queues a Volley POST. The
 * reply is toasted, and a success code pops this fragment off the back stack. One static Context
 * serves every callback, so it must already hold the host MainActivity before the view is built.
 */
package com.gardadex.app.yangcongtongxue.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;
import com.gardadex.app.yangcongtongxue.widget.ClearEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackFragment extends Fragment {

    private LinearLayout back_ll;
    private ClearEditText title_et;
    private EditText content_et;
    private TextView phone_tv;
    private TextView ok_tv;

    /**
     * Every instance reads this one static Context. It is set in newInstance and again when the
     * fragment is attached.
     */
    private static Context context;

    /**
     * Stores cont in the shared static field before any lifecycle callback runs. It sets no
     * arguments, because none of this fragment's code reads them.
     */
    public static FeedBackFragment newInstance(Context cont) {
        context = cont;
        FeedBackFragment fragment = new FeedBackFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // a fragment the system restores (its activity recreated) is attached without newInstance
        context = activity;
    }

    /**
     * When a transition resource is given (nextAnim not 0), it is inflated, and its end sets the
     * shared Constant.finishLoad flag from false to true. compareAndSet leaves the flag alone if
     * it is already true. A zero nextAnim falls back to the default animator, which adds no
     * listener and so never touches the flag.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator;
        if (nextAnim != 0) {
            animator = AnimatorInflater.loadAnimator(context, nextAnim);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    Constant.finishLoad.compareAndSet(false, true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        } else {
            animator = super.onCreateAnimator(transit, enter, nextAnim);
        }

        return animator;
    }

    /**
     * The inflated view is not attached to container (false), because the fragment manager adds
     * the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_back, container, false);
    }

    /**
     * Requires the static context to be a MainActivity, since it is cast here and again in
     * onPause; any other host would throw ClassCastException.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((MainActivity) context).setBottomShowOrHide(false, true);

        initView(view);
    }

    /**
     * bindListener must run after every findViewById, because it calls setOnClickListener on these
     * fields.
     */
    private void initView(View view) {
        back_ll = (LinearLayout) view.findViewById(R.id.feed_back_ll);
        title_et = (ClearEditText) view.findViewById(R.id.feed_back_title_et);
        content_et = (EditText) view.findViewById(R.id.feed_back_contnet_et);
        phone_tv = (TextView) view.findViewById(R.id.feed_back_phone_tv);
        ok_tv = (TextView) view.findViewById(R.id.feed_back_sure_tv);

        bindListener();
    }

    private void bindListener() {
        back_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // The phone and confirm views share one listener, which tells them apart by view id.
        phone_tv.setOnClickListener(listener);
        ok_tv.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.feed_back_phone_tv:
                    // The call starts only when the SIM reports SIM_STATE_READY. The number is the
                    // phone view's current text prefixed with "tel:", and ACTION_CALL dials it at
                    // once rather than opening the dialer.
                    TelephonyManager telephoneManager=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if(telephoneManager.getSimState()== TelephonyManager.SIM_STATE_READY){
                        intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone_tv.getText()));
                        startActivity(intent);
                    }else{
                        Toast.makeText(context, "SIM卡异常！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.feed_back_sure_tv:

                    feedBack();
                    break;
            }
        }
    };

    /**
     * Checks run in order: title, then content, then network. The first one that fails shows its
     * toast and stops, so no request is sent. A title of only spaces trims to empty and counts as
     * missing.
     */
    private void feedBack() {
        if (TextUtil.isEmpty(title_et.getText().toString().trim())) {
            Toast.makeText(context, "请输入标题！", Toast.LENGTH_SHORT).show();
        } else if (TextUtil.isEmpty(content_et.getText().toString().trim())) {
            Toast.makeText(context, "请输入反馈意见！", Toast.LENGTH_SHORT).show();
        } else {
            if (!NetWorkUtil.isNetWorkAvailable(context)) {
                Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
            } else {
                String url = Constant.getInterface(Constant.FEEDBACK);
                JSONObject object = new JSONObject();
                try {
                    // uid and token come from shared preferences; when a key is absent, the given
                    // default is sent instead.
                    object.put("uid", SharedPrefsUtil.getStringValue(context, "uid", ""));
                    object.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
                    // Title and content are sent as typed, untrimmed; trim() above serves only the
                    // empty checks.
                    object.put("Title", title_et.getText().toString());
                    object.put("Content", content_et.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON object is sent as a string body, and the reply reaches the listener
                // already parsed as a JSONObject.
                JSONStringRequest request = new JSONStringRequest(Request.Method.POST,
                        url, object.toString(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // The server's message is toasted whatever the code, but only
                                    // 200 closes the screen, if the user has not left it already. A
                                    // missing code or message field throws, and then nothing is shown.
                                    int code = response.getInt("code");
                                    String message = response.getString("message");
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                    if (code == 200 && isAdded()) {
                                        getFragmentManager().popBackStack();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error gets a generic toast. The screen stays open with the
                        // typed text intact, so the user can tap confirm again.
                        Toast.makeText(context, "反馈失败，请稍候再试！", Toast.LENGTH_SHORT).show();
                    }
                });

                // If getNetInstance throws MyException, the request is never queued and the user
                // sees nothing.
                try {
                    NetManager.getNetInstance(context).addToRequestQueue(request);
                } catch (MyException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Leaving the screen hides the soft keyboard, using the window token of the activity's decor
     * view, but only while the input method manager reports it is active.
     */
    @Override
    public void onPause() {
        super.onPause();
        View view = ((MainActivity) context).getWindow().peekDecorView();
        InputMethodManager inputmanger = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputmanger.isActive()) {
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
