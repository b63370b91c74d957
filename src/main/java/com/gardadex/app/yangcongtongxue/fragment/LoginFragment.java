package com.gardadex.app.yangcongtongxue.fragment;

import android.app.DialogFragment;
import android.content.Context;

public class LoginFragment extends DialogFragment {
    private static Context context;

    public static LoginFragment newInstance(Context con) {
        context = con;
        return new LoginFragment();
    }
}
