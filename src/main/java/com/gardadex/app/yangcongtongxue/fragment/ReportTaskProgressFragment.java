package com.gardadex.app.yangcongtongxue.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import com.gardadex.app.yangcongtongxue.util.ListViewUtils;
import com.gardadex.app.yangcongtongxue.util.PicUtil;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;
import com.gardadex.app.yangcongtongxue.widget.seekbar.NumberSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 汇报任务进度：任务的子任务列表，拖动进度后保存，点击子任务查看历史进度
 */
public class ReportTaskProgressFragment extends Fragment {
    private static Context context;

    private ListView task_lv;
    // 子任务：tasksonid、tasktitle、money、taskcontent、upschedule、upimg
    private List<JSONObject> childTaskList;
    private ChildTaskAdapter adapter;

    public static ReportTaskProgressFragment newInstance(Context c) {
        context = c;
        return new ReportTaskProgressFragment();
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
        return inflater.inflate(R.layout.fragment_report_task_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        childTaskList = new ArrayList<>();
        task_lv = (ListView) view.findViewById(R.id.report_task_lv);
        adapter = new ChildTaskAdapter();
        task_lv.setAdapter(adapter);
        view.findViewById(R.id.report_back_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        initData();
    }

    /**
     * 网络请求任务的子任务及最近一次汇报的进度和图片
     */
    private void initData() {
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
            paramObject.put("stuid", SharedPrefsUtil.getStringValue(context, "uid", ""));
            paramObject.put("taskid", getArguments().getInt("taskid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(Constant.getInterface(Constant.SONTASK), paramObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("result");
                    for (int i = 0; i < array.length(); i++) {
                        childTaskList.add(array.getJSONObject(i));
                    }
                    adapter.notifyDataSetChanged();
                    ListViewUtils.setListViewHeightBasedOnChildren(task_lv);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 网络请求保存子任务的进度
     */
    private void saveProgress(JSONObject childTask) {
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
            paramObject.put("stuid", SharedPrefsUtil.getStringValue(context, "uid", ""));
            paramObject.put("tasksonid", childTask.getString("tasksonid"));
            paramObject.put("upschedule", childTask.getInt("upschedule"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(Constant.getInterface(Constant.UPTASK), paramObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Toast.makeText(context, response.optString("message"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 发送请求，code为200时交给onSuccess，444重新登录，其它提示服务器信息
     */
    private void send(String url, JSONObject paramObject, final Response.Listener<JSONObject> onSuccess) {
        JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url, paramObject.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            if (code == 200) {
                                onSuccess.onResponse(response);
                            } else if (code == 444) {
                                Toast.makeText(context, "请重新登录！", Toast.LENGTH_SHORT).show();
                                SharedPrefsUtil.remove(context, "token");
                                SharedPrefsUtil.remove(context, "uid");
                                ((MainActivity) context).setLoginRegistShowOrHide(true);
                                ((MainActivity) context).getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } else {
                                String message = response.getString("message");
                                if (!message.contains("参数")) {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
            }
        });
        try {
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开子任务的历史进度
     */
    private void openHistory(String tasksonid) {
        Constant.finishLoad.compareAndSet(true, false);
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        HistoryProgressFragment fragment = HistoryProgressFragment.newInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("tasksonid", tasksonid);
        fragment.setArguments(bundle);
        tran.setCustomAnimations(
                R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out
        );
        tran.replace(R.id.main_fl, fragment)
                .addToBackStack(ReportTaskProgressFragment.class.getSimpleName())
                .commit();
    }

    private class ChildTaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return childTaskList.size();
        }

        @Override
        public Object getItem(int position) {
            return childTaskList.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = View.inflate(context, R.layout.adapter_report_task_progress_child_task, null);
            }
            final JSONObject childTask = childTaskList.get(i);
            LinearLayout info_ll = (LinearLayout) view.findViewById(R.id.adapter_child_task_history_info_ll);
            NumberSeekBar progress_ns = (NumberSeekBar) view.findViewById(R.id.adapter_child_task_progress_ns);
            ImageView[] img_ivs = {(ImageView) view.findViewById(R.id.adapter_child_task_first_iv),
                    (ImageView) view.findViewById(R.id.adapter_child_task_second_iv),
                    (ImageView) view.findViewById(R.id.adapter_child_task_third_iv)};
            ((TextView) view.findViewById(R.id.adapter_child_task_title_tv)).setText(childTask.optString("tasktitle"));
            ((TextView) view.findViewById(R.id.adapter_child_task_money_tv)).setText(childTask.optString("money"));
            ((TextView) view.findViewById(R.id.adapter_child_task_content_tv)).setText(childTask.optString("taskcontent"));
            view.findViewById(R.id.adapter_child_task_time_tv).setVisibility(View.GONE);

            progress_ns.setOnSeekBarChangeListener(null);
            progress_ns.setProgress(childTask.optInt("upschedule"));
            // 拖动的进度记在子任务上，保存时提交
            progress_ns.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        childTask.put("upschedule", progress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // 最近一次汇报的图片，最多展示三张
            String upimg = childTask.optString("upimg");
            String[] imgs = TextUtil.isEmpty(upimg) ? new String[0] : upimg.split(",");
            for (int k = 0; k < img_ivs.length; k++) {
                img_ivs[k].setVisibility(k < imgs.length ? View.VISIBLE : View.GONE);
                if (k < imgs.length) {
                    PicUtil.getPic(context, "http://www.media-host.example/media" + imgs[k], img_ivs[k], R.drawable.thumbnail, R.drawable.thumbnail);
                }
            }

            view.findViewById(R.id.adapter_child_task_save_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveProgress(childTask);
                }
            });
            info_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHistory(childTask.optString("tasksonid"));
                }
            });
            return view;
        }
    }
}
