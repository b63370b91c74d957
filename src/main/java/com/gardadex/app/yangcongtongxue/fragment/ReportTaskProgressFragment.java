package com.gardadex.app.yangcongtongxue.fragment;

import android.app.Fragment;
import android.content.Context;

public class ReportTaskProgressFragment extends Fragment {
    private static Context context;

    public static ReportTaskProgressFragment newInstance(Context c) {
        context = c;
        return new ReportTaskProgressFragment();
    }
}
