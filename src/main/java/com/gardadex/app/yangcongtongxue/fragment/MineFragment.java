package com.gardadex.app.yangcongtongxue.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.MainActivity;
import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.adapter.CollectionAdapter;
import com.gardadex.app.yangcongtongxue.adapter.MyTaskAdapter;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;

import java.util.Arrays;

/**
 * 我的：我的任务（进行中、已完成）、我的收藏（任务、招聘）、银行卡、意见反馈、退出登录
 */
public class MineFragment extends Fragment {
    private static Context context;

    private FrameLayout content_fl;
    private TextView[] tabs;
    // 各标签页的列表，首次选中时才创建（创建即请求数据）
    private View[] pages;

    public static MineFragment newInstance(Context c) {
        context = c;
        return new MineFragment();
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
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 从详情等界面返回时重新显示底部布局
        ((MainActivity) context).setBottomShowOrHide(true, true);
        initView(view);
    }

    private void initView(View view) {
        content_fl = (FrameLayout) view.findViewById(R.id.mine_content_fl);
        tabs = new TextView[]{(TextView) view.findViewById(R.id.mine_doing_tv), (TextView) view.findViewById(R.id.mine_done_tv),
                (TextView) view.findViewById(R.id.mine_collect_task_tv), (TextView) view.findViewById(R.id.mine_collect_recruit_tv)};
        pages = new View[tabs.length];
        for (TextView tab : tabs) {
            tab.setOnClickListener(listener);
        }
        view.findViewById(R.id.mine_bank_card_tv).setOnClickListener(listener);
        view.findViewById(R.id.mine_feed_back_tv).setOnClickListener(listener);
        view.findViewById(R.id.mine_logout_tv).setOnClickListener(listener);
        showPage(0);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mine_bank_card_tv:
                    open(BankCardListFragment.newInstance(context));
                    break;
                case R.id.mine_feed_back_tv:
                    open(FeedBackFragment.newInstance(context));
                    break;
                case R.id.mine_logout_tv:
                    SharedPrefsUtil.remove(context, "token");
                    SharedPrefsUtil.remove(context, "uid");
                    ((MainActivity) context).enterShouYe();
                    break;
                default:
                    showPage(Arrays.asList(tabs).indexOf(v));
            }
        }
    };

    /**
     * 0:进行中的任务 1:已完成的任务 2:收藏的任务 3:收藏的招聘
     */
    private void showPage(int index) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(Color.parseColor(i == index ? "#282647" : "#333333"));
        }
        if (pages[index] == null) {
            pages[index] = index < 2 ? new MyTaskAdapter(context, index + 1).getMainView()
                    : new CollectionAdapter(context, index - 1).getMainView();
        }
        content_fl.removeAllViews();
        content_fl.addView(pages[index]);
    }

    private void open(Fragment fragment) {
        Constant.finishLoad.compareAndSet(true, false);
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        tran.setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
        tran.replace(R.id.main_fl, fragment).addToBackStack(MineFragment.class.getSimpleName()).commit();
    }
}
