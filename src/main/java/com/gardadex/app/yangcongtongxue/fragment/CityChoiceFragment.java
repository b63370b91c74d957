/*
 * Shows a list of cities from Constant.cityList and returns to ShouYeFragment in the main_fl
 * container. Picking a city first records it in Constant.locationCity and clears
 * Constant.locateOrChoose. The back button returns without changing the city. The view is inflated
 * once in onCreate and handed back unchanged by onCreateView.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardadex.app.yangcongtongxue.MainActivity;
import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.adapter.CityListAdapter;
import com.gardadex.app.yangcongtongxue.entity.Banner;
import com.gardadex.app.yangcongtongxue.entity.Task;
import com.gardadex.app.yangcongtongxue.util.Constant;

import java.util.ArrayList;
import java.util.List;

public class CityChoiceFragment extends Fragment {
    /**
     * Static and shared by every instance. newInstance sets it and onAttach replaces it with the
     * activity.
     */
    private static Context context;

    // 当前页面
    private int currentPage = 1;

    // 定义listView控件
    private ListView city_lv;
    private List<Task> taskList;
    private List<Banner> bannerList;
    private LinearLayout llBack;
    private View mainView;

    /**
     * Stores the context statically for use before and after attach, then returns a plain instance
     * with no arguments.
     */
    public static CityChoiceFragment newInstance(Context c) {
        context = c;
        return new CityChoiceFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // a fragment the system restores (its activity recreated) is attached without newInstance
        context = activity;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animator resource was given, so the default from super is used.
        // Only the inflated animator sets Constant.finishLoad when it ends.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so context is already the activity here. The layout is
        // inflated with no parent, and onCreateView relies on this having run first.
        mainView = LayoutInflater.from(context).inflate(R.layout.city_choice_fragment, null);
        initView(mainView);
        initCityChoiceListView();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view built in onCreate rather than inflating from the inflater and container
        // given here.
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) context).setBottomShowOrHide(false, true);

    }

    private void initView(View view) {
        taskList = new ArrayList<>();
        bannerList = new ArrayList<>();
        // The views are looked up on mainView, which onCreate has just inflated and passed in as
        // view.
        city_lv = (ListView) mainView.findViewById(R.id.all_city_lv1);
        llBack = (LinearLayout) mainView.findViewById(R.id.home_title_ll1);
    }

    private void initCityChoiceListView() {


        CityListAdapter cityListAdapter = new CityListAdapter(context, Constant.cityList);
        cityListAdapter.setOnCityClickListener(new CityListAdapter.OnCityClickListener() {
            @Override
            public void onCityClick(String city) {
                // commit() only schedules the replace. The Constant assignments below therefore
                // run before ShouYeFragment is created and can read them.
                getFragmentManager().beginTransaction().replace(R.id.main_fl, ShouYeFragment.newInstance(context)).commit();
                Constant.locateOrChoose = false;
                Constant.locationCity = city;
                // Resets this fragment's page counter and clears its task and banner lists after a
                // city is chosen.
                currentPage=1;
                taskList.clear();
                bannerList.clear();
            }
        });
        city_lv.setAdapter(cityListAdapter);


        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same replace as in the city click, but the Constant city fields are left as
                // they are.
                getFragmentManager().beginTransaction().replace(R.id.main_fl, ShouYeFragment.newInstance(context)).commit();
            }
        });

    }

}
