package com.gardadex.app.yangcongtongxue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.plash_activity);
		
		final Intent intent = new Intent();
		intent.setClass(SplashActivity.this, MainActivity.class);

		Timer timer = new Timer();
		TimerTask timer1 = new TimerTask() {

			@Override
			public void run() {
				startActivity(intent);
			}
		};
		timer.schedule(timer1, 3000);

	}
}
