package com.gardadex.app.yangcongtongxue.fragment;

import android.app.Activity;

/**
 * 用户协议
 */
public class agreeFragment extends Activity {
}
