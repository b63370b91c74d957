/*
 * Shows the progress history of one task for the stored user: a header with the user's name and
 * portrait, and a list of dated progress entries. Once the view is built, initData posts the
 * "tasksonid" argument with the stored uid (as stuid) and token. On code 200 it appends one
 * HistoryTask per element of "result" to childTaskList and fills the header from "stu". It then
 * refreshes ChildTaskAdapter and resizes the ListView to fit its rows. The adapter reads
 * childTaskList directly, and each row shows a title, an amount, content, a read-only progress
 * bar, a time and up to three pictures.
 */
package com.gardadex.app.yangcongtongxue.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.entity.HistoryTask;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.DateUtils;
import com.gardadex.app.yangcongtongxue.util.ListViewUtils;
import com.gardadex.app.yangcongtongxue.util.PicUtil;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;
import com.gardadex.app.yangcongtongxue.widget.RoundImageView;
import com.gardadex.app.yangcongtongxue.widget.seekbar.NumberSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryProgressFragment extends Fragment {

    private RelativeLayout back_rl;
    private RoundImageView portrait_iv;
    private TextView name_tv;
    private ListView task_lv;

    /**
     * Written only by the response handler and read by the adapter. It is created in initView
     * before the request starts, so the adapter never sees null.
     */
    private List<HistoryTask> childTaskList;
    private ChildTaskAdapter adapter;

    /**
     * Every instance reads this one static Context, set in newInstance and again when the fragment
     * is attached.
     */
    private static Context context;

    /**
     * Sets no arguments, yet initData reads "tasksonid" from getArguments(). The caller must
     * therefore attach a Bundle holding that key before the view is created, or getArguments()
     * returns null and throws.
     */
    public static HistoryProgressFragment newInstance(Context cont) {
        context = cont;
        HistoryProgressFragment fragment = new HistoryProgressFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // a fragment the system restores (its activity recreated) is attached without newInstance
        context = activity;
    }

    /**
     * Same as the other fragments: a non-zero nextAnim is inflated, and its end sets
     * Constant.finishLoad from false to true. Zero falls back to the default animator.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * The list and adapter are set up before initData starts the request, because the response
     * handler appends to this same list and notifies this adapter.
     */
    private void initView(View view) {
        childTaskList = new ArrayList<>();
        back_rl = (RelativeLayout) view.findViewById(R.id.history_back_rl);
        portrait_iv = (RoundImageView) view.findViewById(R.id.header_child_task_portrait_iv);
        name_tv = (TextView) view.findViewById(R.id.header_child_task_name_tv);
        task_lv = (ListView) view.findViewById(R.id.history_task_lv);
        adapter = new ChildTaskAdapter();
        task_lv.setAdapter(adapter);
        back_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        initData();
    }

    private void initData() {
        // With no connection, only a toast is shown; the list stays empty and no request is made.
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
        } else {
            String url = Constant.getInterface(Constant.STORYPLAN);
            JSONObject paramObject = new JSONObject();
            try {
                paramObject.put("tasksonid", getArguments().getString("tasksonid"));
                paramObject.put("stuid", SharedPrefsUtil.getStringValue(context, "uid", ""));
                paramObject.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONStringRequest request = new JSONStringRequest(Request.Method.POST,
                    url, paramObject.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Any code other than 200 skips both the list and the header, but
                                // still refreshes and resizes the list.
                                if (response.getInt("code") == 200) {
                                    // "result" is read as a string first only to skip an empty
                                    // value. For "result":[] the string "[]" is not empty, the
                                    // array has length 0, and nothing is added. A value that is
                                    // not an array makes getJSONArray throw, which jumps to the
                                    // catch.
                                    String resultStr = response.getString("result");
                                    if (!TextUtil.isEmpty(resultStr)) {
                                        JSONArray array = response.getJSONArray("result");
                                        if (array != null && array.length() > 0) {
                                            // Each element needs all six string fields. A missing
                                            // field throws mid-loop: tasks added before it stay in
                                            // the list, but the catch skips the header,
                                            // notifyDataSetChanged and the resize.
                                            for (int i = 0; i < array.length(); i++) {
                                                JSONObject result = array.getJSONObject(i);
                                                HistoryTask task = new HistoryTask();
                                                task.setAddtime(result.getString("addtime"));
                                                task.setMoney(result.getString("money"));
                                                task.setTaskcontent(result.getString("taskcontent"));
                                                task.setTasktitle(result.getString("tasktitle"));
                                                task.setUpimg(result.getString("upimg"));
                                                task.setUpschedule(result.getString("upschedule"));
                                                childTaskList.add(task);
                                            }
                                        }
                                    }
                                    // Read after the list, so any parse failure above leaves the
                                    // header untouched. The portrait path is idimg appended to the
                                    // media prefix, with R.drawable.portrait passed for both
                                    // drawable arguments of PicUtil.getPic.
                                    JSONObject stu = response.getJSONObject("stu");
                                    name_tv.setText(stu.getString("name"));
                                    PicUtil.getPic(context, "http://www.media-host.example/media" + stu.getString("idimg"), portrait_iv, R.drawable.portrait, R.drawable.portrait);
                                }
                                // The resize call comes after the adapter is notified, so the
                                // ListView is sized with the new rows in place.
                                adapter.notifyDataSetChanged();
                                ListViewUtils.setListViewHeightBasedOnChildren(task_lv);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                // A failure is toasted: the list stays empty and the header stays unset.
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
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
     * Reads childTaskList by position. getItem returns the position itself, not the HistoryTask.
     */
    private class ChildTaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return childTaskList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Standard view holder: a row is inflated and its children looked up only once, then the
         * holder is stored in the view's tag and reused when the row is recycled.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ChildTaskViewHolder holder;
            if (view == null) {
                holder = new ChildTaskViewHolder();
                view = View.inflate(context, R.layout.adapter_report_task_progress_child_task, null);
                holder.info_ll = (LinearLayout) view.findViewById(R.id.adapter_child_task_history_info_ll);
                holder.title_tv = (TextView) view.findViewById(R.id.adapter_child_task_title_tv);
                holder.money_tv = (TextView) view.findViewById(R.id.adapter_child_task_money_tv);
                holder.content_tv = (TextView) view.findViewById(R.id.adapter_child_task_content_tv);
                holder.progress_ns = (NumberSeekBar) view.findViewById(R.id.adapter_child_task_progress_ns);
                holder.first_iv = (ImageView) view.findViewById(R.id.adapter_child_task_first_iv);
                holder.second_iv = (ImageView) view.findViewById(R.id.adapter_child_task_second_iv);
                holder.third_iv = (ImageView) view.findViewById(R.id.adapter_child_task_third_iv);
                holder.save_tv = (TextView) view.findViewById(R.id.adapter_child_task_save_tv);
                holder.time_tv = (TextView) view.findViewById(R.id.adapter_child_task_time_tv);
                view.setTag(holder);
            } else {
                holder = (ChildTaskViewHolder) view.getTag();
            }
            // Only the top row gets the bottom-cornered background. The background is set on every
            // call because a recycled view can move between positions.
            if (i == 0) {
                holder.info_ll.setBackgroundResource(R.drawable.corner_white_bottom);
            } else {
                holder.info_ll.setBackgroundResource(R.drawable.corner_white_bg);
            }
            holder.title_tv.setText(childTaskList.get(i).getTasktitle());
            holder.money_tv.setText(childTaskList.get(i).getMoney());
            holder.content_tv.setText(childTaskList.get(i).getTaskcontent());
            // The bar is made non-draggable, and upschedule is parsed as an int; for example, "45"
            // sets progress to 45.
            holder.progress_ns.setCanScroll(false);
            holder.progress_ns.setProgress(Integer.parseInt(childTaskList.get(i).getUpschedule()));

            // The save view is always hidden and the time always shown. An empty addtime gets two
            // spaces, so a recycled row never keeps the previous row's time.
            holder.save_tv.setVisibility(View.GONE);
            holder.time_tv.setVisibility(View.VISIBLE);
            if (!TextUtil.isEmpty(childTaskList.get(i).getAddtime())) {
                holder.time_tv.setText(DateUtils.convert2times(childTaskList.get(i).getAddtime()));
            } else {
                holder.time_tv.setText("  ");
            }

            // A recycled row may have shown more pictures than this one has.
            holder.second_iv.setVisibility(View.GONE);
            holder.third_iv.setVisibility(View.GONE);
            // The pictures are a comma-separated list, and each path is appended to the media
            // prefix. "a,b,c,d" splits into 4 parts, which is more than 2, so a, b and c show and
            // d is ignored. "a" gives 1 part and only the first picture shows. "," splits into 0
            // parts, so the first view is hidden too.
            if (!TextUtil.isEmpty(childTaskList.get(i).getUpimg())) {
                String[] imgs = childTaskList.get(i).getUpimg().split(",");
                if (imgs.length > 2) {
                    holder.first_iv.setVisibility(View.VISIBLE);
                    holder.second_iv.setVisibility(View.VISIBLE);
                    holder.third_iv.setVisibility(View.VISIBLE);
                    PicUtil.getPic(context, "http://www.media-host.example/media" + imgs[0], holder.first_iv, R.drawable.thumbnail, R.drawable.thumbnail);
                    PicUtil.getPic(context, "http://www.media-host.example/media" + imgs[1], holder.second_iv, R.drawable.thumbnail, R.drawable.thumbnail);
                    PicUtil.getPic(context, "http://www.media-host.example/media" + imgs[2], holder.third_iv, R.drawable.thumbnail, R.drawable.thumbnail);
                } else if (imgs.length > 1) {
                    holder.first_iv.setVisibility(View.VISIBLE);
                    holder.second_iv.setVisibility(View.VISIBLE);
                    PicUtil.getPic(context, "http://www.media-host.example/media" + imgs[0], holder.first_iv, R.drawable.thumbnail, R.drawable.thumbnail);
                    PicUtil.getPic(context, "http://www.media-host.example/media" + imgs[1], holder.second_iv, R.drawable.thumbnail, R.drawable.thumbnail);
                } else if (imgs.length > 0) {
                    holder.first_iv.setVisibility(View.VISIBLE);
                    PicUtil.getPic(context, "http://www.media-host.example/media" + imgs[0], holder.first_iv, R.drawable.thumbnail, R.drawable.thumbnail);
                } else {
                    holder.first_iv.setVisibility(View.GONE);
                }
            } else {
                holder.first_iv.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Caches one row's child views so getView can skip repeated findViewById calls.
         */
        class ChildTaskViewHolder {
            LinearLayout info_ll;
            TextView title_tv;
            TextView money_tv;
            TextView content_tv;
            NumberSeekBar progress_ns;

            ImageView first_iv;
            ImageView second_iv;
            ImageView third_iv;
            TextView save_tv;
            TextView time_tv;
        }
    }
}
