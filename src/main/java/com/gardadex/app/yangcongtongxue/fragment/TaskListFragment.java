/*
 * Shows the task screen: a search box above a task list whose view comes from
 * TaskListContentAdpater and is placed into a FrameLayout. newInstance must run first, because it
 * stores the Context that every later step uses, and onViewCreated casts that Context to
 * MainActivity. onViewCreated sets whether MainActivity's bottom bar is shown, from whether a
 * login is saved, then builds the list adapter and wires the search button. When the fragment's
 * transition animation ends, the shared Constant.finishLoad flag is raised.
 */
package com.gardadex.app.yangcongtongxue.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.gardadex.app.yangcongtongxue.MainActivity;
import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.adapter.TaskListContentAdpater;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;

/**
 * 任务：搜索框和任务列表
 */
public class TaskListFragment extends Fragment {
    /**
     * Static, so it is shared by every TaskListFragment and is replaced by each newInstance call;
     * all later steps read it.
     */
    private static Context context;

    private EditText search_et;
    private TaskListContentAdpater content;

    public static TaskListFragment newInstance(Context c) {
        context = c;
        return new TaskListFragment();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource was given, so the base class decides the
        // transition.
        if (nextAnim != 0) {
            Animator animator = AnimatorInflater.loadAnimator(context, nextAnim);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Moves Constant.finishLoad from false to true only if it is still false, so
                    // later animation ends leave it unchanged.
                    Constant.finishLoad.compareAndSet(false, true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            return animator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After the base call, the first argument to setBottomShowOrHide is true only when
        // TextUtil.isEmpty rejects neither the stored "token" nor the stored "uid"; a missing key
        // reads as "".
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) context).setBottomShowOrHide(!TextUtil.isEmpty(SharedPrefsUtil.getStringValue(context, "token", ""))
                && !TextUtil.isEmpty(SharedPrefsUtil.getStringValue(context, "uid", "")), false);
        search_et = (EditText) view.findViewById(R.id.task_list_search_et);
        // The adapter starts with type 0 and an empty search string, and its view is added to
        // task_list_fl.
        content = new TaskListContentAdpater(context, 0, "");
        ((FrameLayout) view.findViewById(R.id.task_list_fl)).addView(content.getMainView());
        view.findViewById(R.id.task_list_search_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the adapter's current type and searches only the new text, with leading
                // and trailing spaces trimmed.
                content.search(content.getType(), search_et.getText().toString().trim());
            }
        });
    }
}
