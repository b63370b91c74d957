package com.gardadex.app.yangcongtongxue.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.MainActivity;
import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.adapter.TaskListContentAdpater;
import com.gardadex.app.yangcongtongxue.service.LocationService;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;

/**
 * 首页：当前城市和该城市的任务
 */
public class ShouYeFragment extends Fragment {
    private static Context context;

    private TextView city_tv;
    private TaskListContentAdpater content;

    public static ShouYeFragment newInstance(Context c) {
        context = c;
        return new ShouYeFragment();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (nextAnim != 0) {
            Animator animator = AnimatorInflater.loadAnimator(context, nextAnim);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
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
        return inflater.inflate(R.layout.fragment_shou_ye, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) context).setBottomShowOrHide(!TextUtil.isEmpty(SharedPrefsUtil.getStringValue(context, "token", ""))
                && !TextUtil.isEmpty(SharedPrefsUtil.getStringValue(context, "uid", "")), false);
        city_tv = (TextView) view.findViewById(R.id.home_city_tv);
        city_tv.setText(Constant.locationCity);
        city_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MainActivity) context).getCanSelectCity()) {
                    Constant.finishLoad.compareAndSet(true, false);
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out, R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out)
                            .replace(R.id.main_fl, CityChoiceFragment.newInstance(context)).commit();
                }
            }
        });
        content = new TaskListContentAdpater(context, 0, "");
        ((FrameLayout) view.findViewById(R.id.home_task_fl)).addView(content.getMainView());

        IntentFilter filter = new IntentFilter(Constant.LOCATION_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(locationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(locationReceiver, filter);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        context.unregisterReceiver(locationReceiver);
    }

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            city_tv.setText(intent.getStringExtra(Constant.LOCATION));
            content.search(content.getType(), "");
        }
    };

    /**
     * 开始定位
     */
    public void location() {
        context.startService(new Intent(context, LocationService.class));
    }
}
