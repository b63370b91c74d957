package com.gardadex.app.yangcongtongxue.fragment;

import android.app.Fragment;
import android.content.Context;

public class RecruitDetailsFragment extends Fragment {
    private static Context context;

    public static RecruitDetailsFragment newInstance(Context c) {
        context = c;
        return new RecruitDetailsFragment();
    }
}
