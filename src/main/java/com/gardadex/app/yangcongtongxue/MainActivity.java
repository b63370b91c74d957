/*
 * Runs the app's main screen. On creation it reads the city list on a background thread, sets up a
 * shared bitmap cache, starts the notification and location services, and shows the home fragment
 * in the main container. A bottom tab bar swaps among four fragments, cancelling every pending
 * Volley request on each tab click and tracking the selected tab in currentTab. The bottom bar and
 * the login/register strip are switched by whether a token and a uid are both stored. A WebSocket
 * client, built only when initWebSocket is called, passes each incoming text message to one
 * registered listener, so sendMessage and disConnection need initWebSocket to have run first.
 */
package com.gardadex.app.yangcongtongxue;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue.RequestFilter;
import com.android.volley.util.LruBitmapCache;
import com.android.volley.util.NetManager;
import com.gardadex.app.yangcongtongxue.db.DBManager;
import com.gardadex.app.yangcongtongxue.fragment.LoginFragment;
import com.gardadex.app.yangcongtongxue.fragment.MessageFragment;
import com.gardadex.app.yangcongtongxue.fragment.MineFragment;
import com.gardadex.app.yangcongtongxue.fragment.RegisterFragment;
import com.gardadex.app.yangcongtongxue.fragment.ShouYeFragment;
import com.gardadex.app.yangcongtongxue.fragment.TaskListFragment;
import com.gardadex.app.yangcongtongxue.service.LocationService;
import com.gardadex.app.yangcongtongxue.service.NotificationService;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页 Activity
 */
public class MainActivity extends Activity {

	/**
	 * Set to the live activity in onCreate and cleared in onDestroy, so other classes reach the
	 * running screen through getInstance.
	 */
	private static MainActivity mInstance = null;

	private LinearLayout home_ll, task_ll, message_ll, mine_ll, bottom_ll, loginRegist_ll;

	private ImageView home_iv, task_iv, message_iv, mine_iv;

	private TextView home_tv, task_tv, message_tv, mine_tv, login_tv, regist_tv;

	private ShouYeFragment homeFragment;

	private TaskListFragment taskListFragment;

	private MineFragment mineFragment;

	private MessageFragment messageFragment;

	// 0:home, 1:task, 2:message , 3:mine
	private int currentTab = 0;
	/**
	 * True for two seconds after a back press with an empty back stack; a second press in that
	 * window leaves the app. Switching tabs, enterShouYe and the handler's delayed message all
	 * reset it.
	 */
	private boolean isExit = false;

	/**
	 * Both intents are kept so that onDestroy stops the same two services that onCreate started.
	 */
	private Intent backDataIntent;
	private Intent locationintent;

	private Context context;
	
	/**
	 * Stays null until initWebSocket runs.
	 */
	private WebSocketClient client;
	
	private String webSocketUrl = "ws://www.app-server.example:7272";
	
	/**
	 * Only one listener is held, and setting a new one replaces the old. onOpen and onMessage do
	 * nothing while it is null.
	 */
	private OnMessageReceiveListener receiveListener;

	private String city;

	/**
	 * Becomes true only after the background thread has stored Constant.cityList. Callers check
	 * getCanSelectCity before using that list.
	 */
	private boolean isCanSelectCity = false;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * While the activity is alive, this returns the instance stored in onCreate.
	 */
	public static synchronized MainActivity getInstance() {
		if (mInstance == null) {
			mInstance = new MainActivity();
		}
		return mInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		// Overwrites whatever getInstance may have stored before the framework created this
		// activity.
		mInstance = this;

		// Started first so the database read overlaps with the rest of setup.
		getAllCity();

		// 30 MB
		Constant.lruBitmapCache = new LruBitmapCache(31457280);

		backDataIntent = new Intent(context, NotificationService.class);
		startService(backDataIntent);

		locationintent = new Intent(context, LocationService.class);
		startService(locationintent);

		// Must follow setContentView, since initPage looks up views in the inflated layout.
		initPage();

		// Each fragment is created once and reused by every tab switch, so a fragment keeps its
		// instance across switches.
		homeFragment = ShouYeFragment.newInstance(context);
		taskListFragment = TaskListFragment.newInstance(context);
		mineFragment = MineFragment.newInstance(context);
		messageFragment = MessageFragment.newInstance(context);

		// Shows the first screen without a back stack entry, which matches the initial currentTab
		// of 0.
		getFragmentManager().beginTransaction().replace(R.id.main_fl, homeFragment).commit();
	}

	/**
	 * Reads the city list from the database off the main thread, then raises the flag that allows
	 * city selection.
	 */
	private void getAllCity() {
		new Thread() {
			@Override
			public void run() {
				Constant.cityList = DBManager.getInstance(context).getCityList();
				isCanSelectCity = true;
			}
		}.start();
	}

	public boolean getCanSelectCity() {
		return isCanSelectCity;
	}

	/**
	 * 初始化控件
	 */
	private void initPage() {
		bottom_ll = (LinearLayout) findViewById(R.id.main_bottom_ll);

		home_ll = (LinearLayout) findViewById(R.id.main_bottom_home_ll);
		home_iv = (ImageView) findViewById(R.id.main_bottom_home_iv);
		home_tv = (TextView) findViewById(R.id.main_bottom_home_tv);

		task_ll = (LinearLayout) findViewById(R.id.main_bottom_task_ll);
		task_iv = (ImageView) findViewById(R.id.main_bottom_task_iv);
		task_tv = (TextView) findViewById(R.id.main_bottom_task_tv);

		message_ll = (LinearLayout) findViewById(R.id.main_bottom_message_ll);
		message_iv = (ImageView) findViewById(R.id.main_bottom_message_iv);
		message_tv = (TextView) findViewById(R.id.main_bottom_message_tv);

		mine_ll = (LinearLayout) findViewById(R.id.main_bottom_mine_ll);
		mine_iv = (ImageView) findViewById(R.id.main_bottom_mine_iv);
		mine_tv = (TextView) findViewById(R.id.main_bottom_mine_tv);

		loginRegist_ll = (LinearLayout) findViewById(R.id.shou_ye_bottom_menu_ll);
		login_tv = (TextView) findViewById(R.id.main_login_tv);
		regist_tv = (TextView) findViewById(R.id.main_regist_tv);

		// The user counts as logged in only when both values are non-empty. For example, a stored
		// token with an empty uid shows the login/register strip and makes the bottom bar
		// INVISIBLE, so it still takes up space.
		if (!TextUtils.isEmpty(SharedPrefsUtil.getStringValue(context, "token", ""))
				&& !TextUtils.isEmpty(SharedPrefsUtil.getStringValue(context, "uid", ""))) {
			setBottomShowOrHide(true, true);
			setLoginRegistShowOrHide(false);
		} else {
			setLoginRegistShowOrHide(true);
			setBottomShowOrHide(false, false);
		}

		bindLinstener();
	}

	/**
	 * 绑定监听器
	 */
	private void bindLinstener() {
		// All four tabs share clickListener, which dispatches on the clicked view's id.
		home_ll.setOnClickListener(clickListener);
		task_ll.setOnClickListener(clickListener);
		mine_ll.setOnClickListener(clickListener);
		message_ll.setOnClickListener(clickListener);

		login_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new login fragment is created on each click and shown through the fragment
				// manager, tagged with this class's simple name.
				LoginFragment fragment = LoginFragment.newInstance(context);
				fragment.show(getFragmentManager(), MainActivity.class.getSimpleName());
			}
		});

		regist_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterFragment fragment = RegisterFragment.newInstance(context);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 0);
				bundle.putInt("animType", 0);
				fragment.setArguments(bundle);
				fragment.show(getFragmentManager(), MainActivity.class.getSimpleName());
			}
		});
	}

	/**
	 * 跳到首页
	 */
	public void enterShouYe() {
		// Returns to the logged-out home state: it shows the login/register strip, makes the
		// bottom bar INVISIBLE, selects the home tab, resets the exit and paging state, and puts
		// homeFragment in the container. Unlike a click on the home tab, it runs even when
		// currentTab is already 0.
		setLoginRegistShowOrHide(true);
		setBottomShowOrHide(false, false);

		currentTab = 0;
		isExit = false;
		// Leaves finishLoad false whatever its value was, which is the flag onKeyDown checks
		// before popping the back stack. currentPage goes back to 1 so list paging restarts.
		Constant.finishLoad.compareAndSet(true, false);
		Constant.currentPage = 1;
		home_iv.setBackgroundResource(R.drawable.homet);
		home_tv.setTextColor(Color.parseColor("#282647"));

		task_iv.setBackgroundResource(R.drawable.renwu);
		task_tv.setTextColor(Color.parseColor("#000000"));

		message_iv.setBackgroundResource(R.drawable.chat);
		message_tv.setTextColor(Color.parseColor("#000000"));

		mine_iv.setBackgroundResource(R.drawable.user);
		mine_tv.setTextColor(Color.parseColor("#000000"));

		FragmentTransaction tran = getFragmentManager().beginTransaction();
		tran.replace(R.id.main_fl, homeFragment);
		tran.commit();
	}

	/**
	 * With showOrHide true, the bar becomes visible and the login and register texts are enabled.
	 * With false, goneOrIn picks GONE, which frees the bar's space, or INVISIBLE, which keeps it.
	 * Before initPage sets bottom_ll, the call does nothing.
	 */
	public void setBottomShowOrHide(boolean showOrHide, boolean goneOrIn) {
		if (bottom_ll != null) {
			if (showOrHide) {
				login_tv.setEnabled(true);
				regist_tv.setEnabled(true);
				bottom_ll.setVisibility(View.VISIBLE);
			} else {
				if (goneOrIn) {
					bottom_ll.setVisibility(View.GONE);
				} else {
					bottom_ll.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

	/**
	 * Hiding the strip also shows the bottom bar, while showing the strip leaves the bar as it is,
	 * so callers pair it with setBottomShowOrHide(false, …). Needs initPage to have run first.
	 */
	public void setLoginRegistShowOrHide(boolean showOrHide) {
		if (showOrHide) {
			loginRegist_ll.setVisibility(View.VISIBLE);
		} else {
			loginRegist_ll.setVisibility(View.GONE);
			setBottomShowOrHide(true, true);
		}
	}

	/**
	 * 按钮点击监听器
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The filter accepts every request, so all queued and running Volley requests are
			// cancelled on any tab click. This includes a click on the tab already selected, which
			// swaps no fragment.
			NetManager.getNetInstance(context).getRequestQueue().cancelAll(new RequestFilter() {

				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
			// A transaction is begun on every click but committed only when the tab actually
			// changes.
			FragmentTransaction tran = getFragmentManager().beginTransaction();

			switch (v.getId()) {

			case R.id.main_bottom_home_ll: { // 首页
				// Re-selecting the current tab is skipped. For example, tapping home while
				// currentTab is 0 only cancels the requests above.
				if (currentTab != 0) {
					currentTab = 0;
					isExit = false;
					Constant.finishLoad.compareAndSet(true, false);
					Constant.currentPage = 1;
					home_iv.setBackgroundResource(R.drawable.homet);
					home_tv.setTextColor(Color.parseColor("#282647"));

					task_iv.setBackgroundResource(R.drawable.renwu);
					task_tv.setTextColor(Color.parseColor("#333333"));

					message_iv.setBackgroundResource(R.drawable.chat);
					message_tv.setTextColor(Color.parseColor("#333333"));

					mine_iv.setBackgroundResource(R.drawable.user);
					mine_tv.setTextColor(Color.parseColor("#333333"));

					tran.replace(R.id.main_fl, homeFragment);
					tran.commit();
				}
				break;
			}

			case R.id.main_bottom_task_ll: { // 任务
				if (currentTab != 1) {
					currentTab = 1;
					isExit = false;
					Constant.finishLoad.compareAndSet(true, false);
					Constant.currentPage = 1;
					task_iv.setBackgroundResource(R.drawable.renwut);
					task_tv.setTextColor(Color.parseColor("#282647"));

					home_iv.setBackgroundResource(R.drawable.home);
					home_tv.setTextColor(Color.parseColor("#333333"));

					message_iv.setBackgroundResource(R.drawable.chat);
					message_tv.setTextColor(Color.parseColor("#333333"));

					mine_iv.setBackgroundResource(R.drawable.user);
					mine_tv.setTextColor(Color.parseColor("#333333"));

					tran.replace(R.id.main_fl, taskListFragment);
					tran.commit();
				}
				break;
			}

			case R.id.main_bottom_message_ll: { // 消息
				if (currentTab != 2) {
					currentTab = 2;
					isExit = false;
					Constant.finishLoad.compareAndSet(true, false);
					Constant.currentPage = 1;
					task_iv.setBackgroundResource(R.drawable.renwu);
					task_tv.setTextColor(Color.parseColor("#333333"));

					home_iv.setBackgroundResource(R.drawable.home);
					home_tv.setTextColor(Color.parseColor("#333333"));

					message_iv.setBackgroundResource(R.drawable.chatt);
					message_tv.setTextColor(Color.parseColor("#282647"));

					mine_iv.setBackgroundResource(R.drawable.user);
					mine_tv.setTextColor(Color.parseColor("#333333"));

					tran.replace(R.id.main_fl, messageFragment);
					tran.commit();
				}
				break;
			}

			case R.id.main_bottom_mine_ll: { // 个人帐户
				if (currentTab != 3) {
					currentTab = 3;
					isExit = false;
					Constant.finishLoad.compareAndSet(true, false);
					Constant.currentPage = 1;
					home_iv.setBackgroundResource(R.drawable.home);
					home_tv.setTextColor(Color.parseColor("#333333"));

					task_iv.setBackgroundResource(R.drawable.renwu);
					task_tv.setTextColor(Color.parseColor("#333333"));

					message_iv.setBackgroundResource(R.drawable.chat);
					message_tv.setTextColor(Color.parseColor("#333333"));

					mine_iv.setBackgroundResource(R.drawable.usert);
					mine_tv.setTextColor(Color.parseColor("#282647"));

					tran.replace(R.id.main_fl, mineFragment);
					tran.commit();
				}
				break;
			}
			}
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only requestCode 1 is handled. Granting the first permission triggers
		// homeFragment.location(). An empty result array, as for a cancelled request, is treated
		// as a denial and shows the failure toast.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 允许
				homeFragment.location();
			} else { // 不允许
				Toast.makeText(context, "定位失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With back stack entries, a pop happens only while Constant.finishLoad is true;
			// otherwise the press is ignored. With an empty stack, the press goes to exit's
			// double-press check. The method never calls the superclass and always returns false.
			if (getFragmentManager().getBackStackEntryCount() >= 1) {
				if (Constant.finishLoad.get()) {
					getFragmentManager().popBackStack();
				}
			} else {
				exit();
			}
		}
		return false;
	}

	/**
	 * 退出程序
	 */
	private void exit() {
		// The first press sets isExit and posts message 1 to arrive after 2000 ms and clear it. A
		// second press before then sends a home intent and ends the process with System.exit(0).
		// For example, presses at 0 ms and 1500 ms exit the app, while presses at 0 ms and 2500 ms
		// show the toast twice.
		if (!isExit) {
			isExit = true;
			Toast.makeText(context, "再按一次退出应用！", Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessageDelayed(1, 2000);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			context.startActivity(intent);
			System.exit(0);
		}
	}

	/**
	 * Created on the main thread. Message 1 ends the double-press window by clearing isExit.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				isExit = false;
				break;
			}
		}
	};
	
	/**
	 * 初始化WebSocket
	 */
	public void initWebSocket() {
		URI uri = null;
		try {
			uri = new URI(webSocketUrl);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		// onClose and onError are empty, so a dropped or failed connection is not reported to the
		// listener.
		client = new WebSocketClient(uri) {

			@Override
			public void onClose(int code, String reason, boolean remote) {
			}

			@Override
			public void onError(Exception ex) {
			}

			@Override
			public void onMessage(String message) {
				if (receiveListener != null) {
					receiveListener.onReceiveMessage(message);
				}
			}

			@Override
			public void onOpen(ServerHandshake handshakedata) {
				// The login message is sent only if a listener is set when the connection opens.
				// room_id comes from the listener's onOpen. If a put throws, the partly filled
				// object is still sent.
				if (receiveListener != null) {
					JSONObject loginObject = new JSONObject();
					try {
						loginObject.put("uid", SharedPrefsUtil.getStringValue(context, "uid", ""));
						loginObject.put("type", "login");
						loginObject.put("client_name", Constant.userName);
						loginObject.put("room_id", receiveListener.onOpen());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					sendMessage(loginObject.toString());
				}
			}
		};
		
		// connect returns at once; onOpen fires later, when the handshake completes.
		client.connect();
		
	}
	
	/**
	 * onOpen supplies the room id that goes into the login message. onReceiveMessage receives each
	 * incoming text message unchanged.
	 */
	public interface OnMessageReceiveListener {
		/**
		 * 打开连接时调用
		 * @return 返回roomIdNo 用作分房间接收消息用
		 */
		public String onOpen();
		
		/**
		 * 每次接收消息时调用
		 * @param message
		 */
		public void onReceiveMessage(String message);
	}

	public void setOnMessageReceiveListener(OnMessageReceiveListener receiveListener) {
		this.receiveListener = receiveListener;
	}
	
	/**
	 * Uses client, which initWebSocket creates, so this and disConnection need that call first.
	 */
	public void sendMessage(String msg) {
		client.send(msg);
	}
	
	public void disConnection() {
		client.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference and stops both services started in onCreate, using the same
		// intents.
		mInstance = null;
		stopService(backDataIntent);
		stopService(locationintent);
	}

}
