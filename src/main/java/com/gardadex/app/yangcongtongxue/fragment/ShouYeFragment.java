package com.gardadex.app.yangcongtongxue.fragment;

import android.app.Fragment;
import android.content.Context;

public class ShouYeFragment extends Fragment {
    private static Context context;

    public static ShouYeFragment newInstance(Context c) {
        context = c;
        return new ShouYeFragment();
    }

    /**
     * 开始定位
     */
    public void location() {
    }
}
