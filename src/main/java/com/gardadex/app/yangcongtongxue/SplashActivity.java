/*
 * Shows the splash layout, then after 3000 ms a Timer thread starts MainActivity and finishes the
 * splash screen; onDestroy cancels the timer, so leaving early skips that launch.
 */
package com.gardadex.app.yangcongtongxue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.plash_activity);
		
		final Intent intent = new Intent();
		intent.setClass(SplashActivity.this, MainActivity.class);

		timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				startActivity(intent);
				finish();
			}
		};
		timer.schedule(task, 3000);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
}
