/*
 * Lets the user bind a bank card by entering a cardholder name and a card number. Tapping next
 * hides the keyboard and runs addCard. addCard checks the network, then that both fields are
 * filled, then the card format, and the first failure shows a toast and stops. Otherwise it posts
 * the token, user id and card number through the shared Volley queue. The reply handler shows the
 * server message and pops back on 200, ends the stored session on 444, and otherwise shows the
 * message unless it contains 参数. Every toast, prefs read and queue call uses the static context,
 * so newInstance or onAttach must have set it first.
 */
package com.gardadex.app.yangcongtongxue.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.gardadex.app.yangcongtongxue.widget.ClearEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 绑定银行卡信息
 */

public class AddCardFragment extends Fragment {

    /**
     * Shared by every instance and set in newInstance and on attach, so the latest call wins.
     * onCreateAnimator, addCard and every response handler read it.
     */
    private static Context context;

    private RelativeLayout back_rl;          //返回
    /**
     * Set in initView from the inflated layout. onPause reads cardno_et, so it relies on
     * onViewCreated having run.
     */
    private ClearEditText cardholder_et;     //持卡人
    private ClearEditText cardno_et;         //卡号
    private TextView next_tv;                //下一步

    /**
     * Stores ctx in the shared static context, then builds the fragment. No arguments bundle is
     * set, so the new instance carries nothing else.
     */
    public static AddCardFragment newInstance(Context ctx) {
        context = ctx;
        AddCardFragment fragment = new AddCardFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // a fragment the system restores (its activity recreated) is attached without newInstance
        context = activity;
    }

    public AddCardFragment() {
    }


    /**
     * 界面切换动画
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator;
        // A non-zero nextAnim comes from the transaction's setCustomAnimations and is inflated
        // here with a listener. Zero falls back to the default, which gets no listener.
        if (nextAnim != 0) {
            animator = AnimatorInflater.loadAnimator(context, nextAnim);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The card list sets finishLoad to false just before opening this screen, so
                    // the flag stays false while the slide runs and becomes true when it ends.
                    // compareAndSet leaves a flag that is already true unchanged.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up and listeners bound only after inflation, so every view field is set
        // once per created view.
        initView(view);
    }

    private void initView(View view) {
        back_rl = (RelativeLayout) view.findViewById(R.id.add_bank_card_back_rl);
        cardholder_et = (ClearEditText) view.findViewById(R.id.add_bank_card_cardholder_et);
        cardno_et = (ClearEditText) view.findViewById(R.id.add_bank_card_cardno_et);
        next_tv = (TextView) view.findViewById(R.id.add_bak_card_next_tv);

        back_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back to the previous back-stack entry, which is the card list when this
                // screen was opened from there.
                getFragmentManager().popBackStack();
            }
        });

        next_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) cardno_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the card number field's window token before
                // addCard runs, whichever field had focus.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(cardno_et.getApplicationWindowToken(), 0);
                }
                addCard();
            }
        });
    }

    //绑定银行卡信息
    private void addCard() {
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both fields must be non-empty, but only the card number is put into the request body
        // below.
        if (TextUtil.isEmpty(cardholder_et.getText().toString()) || TextUtil.isEmpty(cardno_et.getText().toString())) {
            Toast.makeText(context, "请填写信息！", Toast.LENGTH_SHORT).show();
            return;
        }

        // The raw text is checked here and the same untrimmed text is sent.
        if (!RegularValidation.checkBankCard(cardno_et.getText().toString())) {
            Toast.makeText(context, "请填写正确的卡号！", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = Constant.getInterface(Constant.ADDCARD);
        JSONObject paramObject = new JSONObject();
        try {
            // A missing token or uid defaults to an empty string, so the request is still sent
            // without a stored session.
            paramObject.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
            paramObject.put("userid", SharedPrefsUtil.getStringValue(context, "uid", ""));
            paramObject.put("cardNo", cardno_et.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON body is posted as a string, and the reply is parsed as a JSONObject carrying
        // code and message.
        JSONStringRequest request = new JSONStringRequest(
                Request.Method.POST,
                url,
                paramObject.toString(),
                new Response.Listener<JSONObject>() {
                    /**
                     * Called when a response is received.
                     */
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            // message is read before code is tested, so a reply missing either key
                            // goes straight to the catch and nothing is shown.
                            String message = response.getString("message");
                            if (code == 200) {
                                // On success the server message is shown and this screen, unless
                                // the user has left it already, is popped back to the card list.
                                // That list fetches its cards again when its view is recreated.
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                if (isAdded()) {
                                    getFragmentManager().popBackStack();
                                }
                            } else if (code == 444) {
                                // 444 ends the session: the stored token and uid are removed, the
                                // login view is shown and the whole back stack is popped, from the
                                // activity, as this screen may be gone. The cast requires context to
                                // be a MainActivity.
                                Toast.makeText(context, "请重新登录！", Toast.LENGTH_SHORT).show();
                                SharedPrefsUtil.remove(context, "token");
                                SharedPrefsUtil.remove(context, "uid");
                                ((MainActivity) context).setLoginRegistShowOrHide(true);
                                ((MainActivity) context).getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } else {
                                // For any other code the server message is shown, unless it
                                // contains 参数, in which case nothing is shown.
                                if (!message.contains("参数"))
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Every Volley error gets this one toast, and the form keeps what was
                        // typed.
                        Toast.makeText(context, "绑定失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                    }
                }
        );
        try {
            // If the queue can't be obtained, MyException is only logged and the user sees
            // nothing.
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    /**
     * 进入后台
     */
    @Override
    public void onPause() {
        super.onPause();

        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) cardno_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden whenever this screen pauses, for example when going back or
        // leaving the app.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(cardno_et.getApplicationWindowToken(), 0);
        }
    }

}
