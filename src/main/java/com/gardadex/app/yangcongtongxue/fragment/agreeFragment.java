/*
 * Despite its name, an Activity, not a Fragment: it shows the user agreement layout, and its back
 * control closes it.
 */
package com.gardadex.app.yangcongtongxue.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.gardadex.app.yangcongtongxue.R;

/**
 * 用户协议
 */
public class agreeFragment extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree);
        // finish() returns to whatever screen started this activity.
        findViewById(R.id.agree_back_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
