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
import android.widget.ImageView;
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
import com.gardadex.app.yangcongtongxue.util.DateUtils;
import com.gardadex.app.yangcongtongxue.util.PicUtil;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 招聘详情 参数 id:招聘信息id city:地址（省,市,区）
 */
public class RecruitDetailsFragment extends Fragment {
    private static Context context;

    private RelativeLayout back_rl;
    private ImageView logo_iv;
    private TextView name_tv, salary_tv, companyName_tv, city_tv, seniority_tv, character_tv, time_tv, description_tv;

    public static RecruitDetailsFragment newInstance(Context c) {
        context = c;
        return new RecruitDetailsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // a fragment the system restores (its activity recreated) is attached without newInstance
        context = activity;
    }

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recruit_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //隐藏底部布局
        ((MainActivity) context).setBottomShowOrHide(false, true);
        initView(view);
    }

    private void initView(View view) {
        back_rl = (RelativeLayout) view.findViewById(R.id.recruit_details_back_rl);
        logo_iv = (ImageView) view.findViewById(R.id.recruit_details_logo_iv);
        name_tv = (TextView) view.findViewById(R.id.recruit_details_name_tv);
        salary_tv = (TextView) view.findViewById(R.id.recruit_details_salary_tv);
        companyName_tv = (TextView) view.findViewById(R.id.recruit_details_company_name_tv);
        city_tv = (TextView) view.findViewById(R.id.recruit_details_city_tv);
        seniority_tv = (TextView) view.findViewById(R.id.recruit_details_seniority_tv);
        character_tv = (TextView) view.findViewById(R.id.recruit_details_character_tv);
        time_tv = (TextView) view.findViewById(R.id.recruit_details_time_tv);
        description_tv = (TextView) view.findViewById(R.id.recruit_details_description_tv);

        back_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // 城市是地址的第二段
        String[] address = getArguments().getString("city", "").split(",");
        if (address.length > 1) {
            city_tv.setText(address[1]);
        }
        initData();
    }

    /**
     * 网络请求招聘详情
     */
    private void initData() {
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = Constant.getInterface(Constant.DETAIL_RECRUIT);
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
            paramObject.put("userid", SharedPrefsUtil.getStringValue(context, "uid", ""));
            paramObject.put("id", getArguments().getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url, paramObject.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            String message = response.getString("message");
                            if (code == 200) {
                                JSONObject result = response.getJSONObject("result");
                                name_tv.setText(result.getString("name"));
                                salary_tv.setText(result.getString("salary"));
                                companyName_tv.setText(result.getString("companyname"));
                                seniority_tv.setText(result.getString("seniority"));
                                character_tv.setText(result.getString("character"));
                                time_tv.setText(DateUtils.times(result.getString("issued_time")));
                                description_tv.setText(result.getString("description"));
                                PicUtil.getPic(context, "http://www.images.example/files" + result.getString("logo_img").replace("/onion", ""),
                                        logo_iv, R.drawable.thumbnail, 0);
                            } else if (code == 444) {
                                Toast.makeText(context, "请重新登录！", Toast.LENGTH_SHORT).show();
                                SharedPrefsUtil.remove(context, "token");
                                SharedPrefsUtil.remove(context, "uid");
                                ((MainActivity) context).setLoginRegistShowOrHide(true);
                                ((MainActivity) context).getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } else if (!message.contains("参数")) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        try {
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }
}
