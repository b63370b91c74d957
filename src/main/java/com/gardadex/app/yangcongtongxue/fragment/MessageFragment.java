package com.gardadex.app.yangcongtongxue.fragment;

import android.app.Fragment;
import android.content.Context;

public class MessageFragment extends Fragment {
    private static Context context;

    public static MessageFragment newInstance(Context c) {
        context = c;
        return new MessageFragment();
    }
}
