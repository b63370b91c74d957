package com.gardadex.app.yangcongtongxue.fragment;

import android.app.Fragment;
import android.content.Context;

public class TaskListFragment extends Fragment {
    private static Context context;

    public static TaskListFragment newInstance(Context c) {
        context = c;
        return new TaskListFragment();
    }
}
