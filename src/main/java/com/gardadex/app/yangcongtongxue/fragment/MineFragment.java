package com.gardadex.app.yangcongtongxue.fragment;

import android.app.Fragment;
import android.content.Context;

public class MineFragment extends Fragment {
    private static Context context;

    public static MineFragment newInstance(Context c) {
        context = c;
        return new MineFragment();
    }
}
