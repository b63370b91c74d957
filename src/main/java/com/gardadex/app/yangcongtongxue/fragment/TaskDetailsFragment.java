/*
 * Loads one task's details from the server, shows them, and then uses that reply to drive the
 * bottom button and the favourite heart. onViewCreated hides the host's bottom bar, binds the
 * views, sends the detail request and attaches click listeners. The detail reply fills the views,
 * builds task, and sets btState and isCollection; it also fires a second request that sets
 * isCanEnterNext. The click handlers read this shared state to choose between signing up, opening
 * the progress report screen, opening the group chat, or toggling the favourite. Each of these is
 * either a JSON POST or a fragment transaction into the container main_fl.
 */
package com.gardadex.app.yangcongtongxue.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.gardadex.app.yangcongtongxue.MainActivity;
import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.entity.Task;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;
import com.gardadex.app.yangcongtongxue.util.ThreadImgGetter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the task id as a string argument under "id". The hosting activity must be MainActivity and
 * must own main_fl, because the report and chat screens replace this fragment there.
 */
public class TaskDetailsFragment extends Fragment {

	/**
	 * Set by newInstance and on attach, and shared by every instance; it must be the hosting MainActivity,
	 * because several places cast it to MainActivity.
	 */
	private static Context context;

	/**
	 * Bound in initView before the detail request is queued. The request callbacks write into
	 * these views, so the binding has to come first.
	 */
	private RelativeLayout back_rl, collection_rl;
	private TextView report_tv, name_tv, budget_tv, state_tv, city_tv, advancePayment_tv, personNum_tv, companyName_tv,
			content_tv, enterGroupChat_tv;
	private ImageView collection_iv;
	private LinearLayout personNum_ll;

	/**
	 * Mirrors the server's favo flag, where 1 means true and 2 means false. It picks whether a tap
	 * on the heart calls collection or cancelCollection, and it changes only on a 200 reply from
	 * one of those calls.
	 */
	private boolean isCollection = false;
	// 用来标记底部按钮的状态，0:已完成 1:汇报任务进度 2:立即报名
	private int btState = 0;
	
	// 判断学生是否已经实名认证
	private boolean isCanEnterNext = false;

	/**
	 * Stays null until a detail reply with code 200 arrives. Its taskId string is parsed as an int
	 * for the sign-up, report and unfavourite requests.
	 */
	private Task task;

	/**
	 * Only records the given context in the shared static field. No arguments are set here, so the
	 * caller must attach a Bundle holding the id under "id" before the view is created.
	 */
	public static TaskDetailsFragment newInstance(Context c) {
		context = c;
		TaskDetailsFragment fragment = new TaskDetailsFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// a fragment the system restores (its activity recreated) is attached without newInstance
		context = activity;
	}

	/**
	 * When a custom animator is given, Constant.finishLoad is switched from false to true as that
	 * animator ends. The report and chat handlers switch it back to false just before their
	 * transactions. compareAndSet changes the flag only from the expected value, so repeated ends
	 * leave it true.
	 */
	@Override
	public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
		Animator animator = null;
		// nextAnim is 0 when the transaction set no custom animation. In that case the base class
		// result is returned and the flag is left alone.
		if (nextAnim != 0) {
			animator = AnimatorInflater.loadAnimator(context, nextAnim);
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					Constant.finishLoad.compareAndSet(false, true);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
		} else {
			animator = super.onCreateAnimator(transit, enter, nextAnim);
		}
		return animator;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_task_details, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//隐藏底部布局
		( (MainActivity) context).setBottomShowOrHide(false, true);
		// Binding the views here comes before any network reply can touch them.
		initView(view);
	}

	private void initView(View view) {
		back_rl = (RelativeLayout) view.findViewById(R.id.task_details_back_rl);
		collection_rl = (RelativeLayout) view.findViewById(R.id.task_details_collection_rl);
		collection_iv = (ImageView) view.findViewById(R.id.task_details_collection_iv);
		report_tv = (TextView) view.findViewById(R.id.task_details_progress_report_tv);
		name_tv = (TextView) view.findViewById(R.id.task_details_name_tv);
		budget_tv = (TextView) view.findViewById(R.id.task_details_budget_tv);
		state_tv = (TextView) view.findViewById(R.id.task_details_state_tv);
		city_tv = (TextView) view.findViewById(R.id.task_details_city_tv);
		advancePayment_tv = (TextView) view.findViewById(R.id.task_details_advance_payment_tv);
		content_tv = (TextView) view.findViewById(R.id.task_details_content_tv);
		companyName_tv = (TextView) view.findViewById(R.id.task_details_company_name_tv);
		personNum_ll = (LinearLayout) view.findViewById(R.id.task_details_person_num_ll);
		personNum_tv = (TextView) view.findViewById(R.id.task_details_person_num_tv);
		enterGroupChat_tv = (TextView) view.findViewById(R.id.task_details_enter_group_chat_tv);
		
		// The request goes out before the listeners are bound. A tap that comes before the reply
		// finds btState 0 and isCanEnterNext false, so the bottom button does nothing and the chat
		// button shows the verification toast.
		initDetailsData();
		bindListener();
	}

	private void bindListener() {
		back_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});

		collection_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The heart icon and isCollection change only when the server answers 200, not on
				// the tap itself.
				if (isCollection) {
					cancelCollection();
				} else {
					collection();
				}
			}
		});

		report_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 0:已完成的任务 1:汇报任务进度 2:立即报名
				if (btState == 2) {
					entryTask();
				} else if (btState == 1) {
					
					// The verification flag starts false and becomes true only after the check
					// request returns code 200.
					if (!isCanEnterNext) {
						Toast.makeText(context, "请先实名认证！", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Clears the flag before the transition starts; the listener in
					// onCreateAnimator sets it back to true when the animation ends.
					Constant.finishLoad.compareAndSet(true, false);
					FragmentTransaction tran = getFragmentManager().beginTransaction();
					//页面切换到汇报任务进度界面
					ReportTaskProgressFragment fragment = ReportTaskProgressFragment.newInstance(context);
					Bundle bundle = new Bundle();
					// The report screen gets the id as an int, while the chat screen gets the raw
					// string. parseInt throws NumberFormatException if the id is not numeric.
					bundle.putInt("taskid", Integer.parseInt(task.getTaskId()));
					fragment.setArguments(bundle);
					// The four animators are: enter and exit for this push, then enter and exit
					// used when the back stack is popped.
					tran.setCustomAnimations(
							R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
							R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out
					);
					// Replacing the container and adding the transaction to the back stack lets
					// Back return to these details. The entry is named after this class's simple
					// name.
					tran.replace(R.id.main_fl, fragment)
							.addToBackStack(TaskDetailsFragment.class.getSimpleName())
							.commit();
				}
			}
		});

		enterGroupChat_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				if (!isCanEnterNext) {
					Toast.makeText(context, "请先实名认证！", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Constant.finishLoad.compareAndSet(true, false);
				FragmentTransaction tran = getFragmentManager().beginTransaction();
				ChatFragment fragment = ChatFragment.newInstance(context);
				Bundle bundle = new Bundle();
				// The chat screen receives the task title and the task id as a string.
				bundle.putString("title", task.getTitle());
				bundle.putString("taskid", task.getTaskId());
				fragment.setArguments(bundle);
				tran.setCustomAnimations(
						R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
						R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out
				);
				tran.replace(R.id.main_fl, fragment)
						.addToBackStack(TaskDetailsFragment.class.getSimpleName())
						.commit();
			}
		});
	}

	// 判断学生是否已实名认证，才能进入群聊和汇报任务进度
	private void isCanEnterNext() {
		// With no connection the flag keeps its previous value, which is false on the first load.
		if (!NetWorkUtil.isNetWorkConnected(context)) {
			Toast.makeText(TaskDetailsFragment.context, "无网络连接！", Toast.LENGTH_SHORT).show();
			return;
		}

		String url = Constant.getInterface(Constant.PLANTASK);
		url += "?token=" + SharedPrefsUtil.getStringValue(context, "token", "") +
				"&StuId=" + SharedPrefsUtil.getStringValue(context, "uid", "") +
				"&TaskId=" + task.getTaskId();

		JSONStringRequest request = new JSONStringRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {

						try {
							int code = jsonObject.getInt("code");

							// Only code 200 sets the flag to true. For any other code it is set
							// false only when the message is exactly the verification notice;
							// otherwise the old value stays.
							if (code == 200) {
								isCanEnterNext = true;
							} else if (jsonObject.getString("message").equals("请先实名认证")) {
								isCanEnterNext = false;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// A failed request leaves isCanEnterNext unchanged.
				Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
			}
		});
		try {
			NetManager.getNetInstance(context).addToRequestQueue(request);
		} catch (MyException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 网络请求任务详情信息
	 */
	private void initDetailsData() {
		if (!NetWorkUtil.isNetWorkConnected(context)) {
			Toast.makeText(TaskDetailsFragment.context, "无网络连接！", Toast.LENGTH_SHORT).show();
			return;
		}
		String url = Constant.getInterface(Constant.DETAIL_TASK);
		url += "?token=" + SharedPrefsUtil.getStringValue(context, "token", "") +
				"&StuId=" + SharedPrefsUtil.getStringValue(context, "uid", "");

		// Defaults to "0" when no arguments were set. If arguments exist but hold no "id",
		// getString returns null and the parseInt below throws before any request is queued.
		String taskid = "0";

		if (getArguments() != null) {
			taskid = getArguments().getString("id");
		}
		url += "&TaskId=" + Integer.parseInt(taskid);

		JSONStringRequest request = new JSONStringRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						try {
							int code = jsonObject.getInt("code");
							String message = jsonObject.getString("message");
							// Replies with any code other than 200 are dropped without a message,
							// so the views keep their layout defaults and task stays null.
							if (code == 200) {
								// message:【任务已完成、任务进行中（汇报任务进度）、报名申请】
								if (message.equals("任务已完成") || message.equals("任务已结束")) {
									report_tv.setBackgroundResource(R.drawable.corner_gray);
									enterGroupChat_tv.setVisibility(View.GONE);
									btState = 0;
								}
								if (message.equals("汇报任务进度")) {
									enterGroupChat_tv.setVisibility(View.VISIBLE);
									report_tv.setBackgroundResource(R.drawable.corner_ok_submit);
									btState = 1;
								}
								if (message.equals("报名申请")) {
									enterGroupChat_tv.setVisibility(View.GONE);
									report_tv.setBackgroundResource(R.drawable.corner_ok_submit);
									btState = 2;
								}
								// The button text is the server message itself. An unrecognised
								// message is shown as it is, and btState keeps its prior value, 0
								// on the first load.
								report_tv.setText(message);

								// result
								task = new Task();
								// getString and getJSONObject throw JSONException on a missing
								// key. That ends this handler at the catch below, while the button
								// state already set stays in place.
								JSONObject result = jsonObject.getJSONObject("result");
								task.setTaskId(result.getString("taskid"));
								task.setTitle(result.getString("title"));
								task.setContent(result.getString("content"));
								task.setMoney(result.getString("money"));
								task.setAddress(result.getString("address"));
								task.setCompanyid(result.getString("companyid"));
								task.setType(result.getString("type"));
								task.setPaymethod(result.getString("paymethod"));

								//第一次判断一下学生是否实名认证了
								isCanEnterNext();

								// companyname sits at the top level of the reply, beside result
								// rather than inside it.
								JSONObject companyname = jsonObject.getJSONObject("companyname");

								name_tv.setText(task.getTitle());
								final String content = !TextUtil.isEmpty(task.getContent()) ? task.getContent()
										: "暂无要求";
								// 展示文字和图片
								if (!TextUtil.isEmpty(task.getContent())) {
									// The raw content goes to ThreadImgGetter together with
									// content_tv. The text view is set directly only in the empty
									// case.
									new ThreadImgGetter(context, content_tv, content);
								} else {
									content_tv.setText("暂无要求");
								}
								// An empty money value is shown as "0".
								budget_tv.setText(!TextUtil.isEmpty(task.getMoney()) ? task.getMoney() : "0");
								companyName_tv.setText(companyname.getString("companyname"));
								// 地址
								String[] address = task.getAddress().split(",");
								// Only the second comma-separated part of the address is shown.
								// For example, "A,B,C" shows "B", and an address with no comma
								// leaves the city view as it was.
								if (address != null && address.length > 1) {
									city_tv.setText(address[1]);
								}

								// Type codes 0, 1 and 2 map to published, in progress and
								// finished. Any other value leaves state_tv untouched, and only
								// type 2 hides the people row.
								if (task.getType().equals("0")) {// 发布中
									state_tv.setText("任务发布中");
								} else if (task.getType().equals("1")) {// 进行中
									state_tv.setText("任务进行中");
								} else if (task.getType().equals("2")) {// 已完成
									personNum_ll.setVisibility(View.GONE);
									state_tv.setText("任务已完成");
								}

								// 申请数application和任务所需人数people
								String app = "0";
								// application is read from the top level of the reply and people
								// from result. Either one missing or empty falls back to "0".
								if (jsonObject.has("application")) {
									app = jsonObject.getString("application");
								}
								String pep = "0";
								if (result.has("people")) {
									if (!TextUtil.isEmpty(result.getString("people"))) {
										pep = result.getString("people");
									}
								}
								// For example, application 3 and people 5 show "3/5". entryTask
								// later splits this text on "/" to raise the first number.
								personNum_tv.setText(!TextUtil.isEmpty(app) ? (app + "/" + pep) : ("0/" + pep));

								// favo
								int favo = jsonObject.getInt("favo");
								if (favo == 2) {// 未收藏
									collection_iv.setImageResource(R.drawable.heart);
									isCollection = false;
								} else if (favo == 1) {// 已收藏
									collection_iv.setImageResource(R.drawable.heart_success);
									isCollection = true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
			}
		});
		try {
			NetManager.getNetInstance(context).addToRequestQueue(request);
		} catch (MyException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 网络请求立即报名任务
	 */
	private void entryTask() {
		if (!NetWorkUtil.isNetWorkConnected(context)) {
			Toast.makeText(TaskDetailsFragment.context, "无网络连接！", Toast.LENGTH_SHORT).show();
			return;
		}
		String url = Constant.getInterface(Constant.ENTRYTASK);

		JSONObject paramObject = new JSONObject();
		try {
			// token、StuId、TaskId
			paramObject.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
			paramObject.put("StuId", SharedPrefsUtil.getStringValue(context, "uid", ""));
			// task must be loaded here. btState reaches 2, the only way this method is called,
			// inside the same detail handler that then builds task.
			paramObject.put("TaskId", Integer.parseInt(task.getTaskId()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url,
				paramObject.toString(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
					String message = jsonObject.getString("message");
					int code = jsonObject.getInt("code");
					if (code == 200) {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

						// The count is updated locally instead of reloading the details. For
						// example, "3/5" becomes "4/5".
						String[] personNum = personNum_tv.getText().toString().split("/");
						int currentNum = Integer.parseInt(personNum[0]);
						currentNum += 1;
						personNum_tv.setText(currentNum + "/" + personNum[1]);
					} else if (code == 400) {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					} else if (code == 444) {
						// Code 444 is treated as an expired session. popBackStackImmediate with a
						// null name and POP_BACK_STACK_INCLUSIVE pops every entry before
						// returning, so this screen closes too.
						Toast.makeText(context, "请重新登录！", Toast.LENGTH_SHORT).show();
						// 清空缓存的信息
						SharedPrefsUtil.remove(context, "token");
						SharedPrefsUtil.remove(context, "uid");

						// 在MainActivity里修改【注册登录框】的展示与隐藏
						( (MainActivity) context).setLoginRegistShowOrHide(true);
						// 弹出栈中还存在的fragment
						( (MainActivity) context).getFragmentManager().popBackStackImmediate(null,
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
			}
		});
		try {
			NetManager.getNetInstance(context).addToRequestQueue(request);
		} catch (MyException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 网络请求收藏任务
	 */
	private void collection() {
		if (!NetWorkUtil.isNetWorkConnected(context)) {
			Toast.makeText(TaskDetailsFragment.context, "无网络连接！", Toast.LENGTH_SHORT).show();
			return;
		}

		String url = Constant.getInterface(Constant.COLLECTION);

		JSONObject paramObject = new JSONObject();
		try {
			// token、userid、fav_type、fav_id
			paramObject.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
			paramObject.put("userid", SharedPrefsUtil.getStringValue(context, "uid", ""));

			// fav_type:表示收藏的类型 1:任务收藏
			paramObject.put("fav_type", 1);

			// fav_id is sent here as the id string, while cancelCollection sends it parsed as an
			// int. With no task loaded, the key is left out of the body.
			if (task != null) {
				paramObject.put("fav_id", task.getTaskId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url,
				paramObject.toString(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
					int code = jsonObject.getInt("code");
					String message = jsonObject.getString("message");
					// On success the heart is filled and isCollection is set, so the next tap
					// calls cancelCollection.
					if (code == 200) {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						//改成已收藏
						collection_iv.setImageResource(R.drawable.heart_success);
						isCollection = true;
					} else if (code == 444) {
						Toast.makeText(context, "请重新登录！", Toast.LENGTH_SHORT).show();
						// 清空缓存的信息
						SharedPrefsUtil.remove(context, "token");
						SharedPrefsUtil.remove(context, "uid");

						// 在MainActivity里修改【注册登录框】的展示与隐藏
						( (MainActivity) context).setLoginRegistShowOrHide(true);
						// 弹出栈中还存在的fragment
						( (MainActivity) context).getFragmentManager().popBackStackImmediate(null,
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
					} else {
						// Any other failure shows the server message, unless the message contains
						// the word for "parameter".
						if (!message.contains("参数")) {
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
			}
		});
		try {
			NetManager.getNetInstance(context).addToRequestQueue(request);
		} catch (MyException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 网络请求取消收藏任务
	 */
	private void cancelCollection() {
		if (!NetWorkUtil.isNetWorkConnected(context)) {
			Toast.makeText(TaskDetailsFragment.context, "无网络连接！", Toast.LENGTH_SHORT).show();
			return;
		}

		String url = Constant.getInterface(Constant.CANCEL_COLLECTION);

		JSONObject paramObject = new JSONObject();
		try {
			// token、userid、fav_type、fav_id
			paramObject.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
			paramObject.put("userid", SharedPrefsUtil.getStringValue(context, "uid", ""));

			// fav_type:表示收藏的类型 1:任务收藏
			paramObject.put("fav_type", 1);

			if (task != null) {
				// The unfavourite body carries the id as a number, so a non-numeric id throws here
				// before the request is built.
				paramObject.put("fav_id", Integer.parseInt(task.getTaskId()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONStringRequest request = new JSONStringRequest(Request.Method.POST, url,
				paramObject.toString(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
					int code = jsonObject.getInt("code");
					String message = jsonObject.getString("message");
					// On success the heart is emptied and isCollection is cleared, so the next tap
					// calls collection again.
					if (code == 200) {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						//改成未收藏
						collection_iv.setImageResource(R.drawable.heart);
						isCollection = false;
					} else if (code == 444) {
						Toast.makeText(context, "请重新登录！", Toast.LENGTH_SHORT).show();
						// 清空缓存的信息
						SharedPrefsUtil.remove(context, "token");
						SharedPrefsUtil.remove(context, "uid");

						// 在MainActivity里修改【注册登录框】的展示与隐藏
						( (MainActivity) context).setLoginRegistShowOrHide(true);
						// 弹出栈中还存在的fragment
						( (MainActivity) context).getFragmentManager().popBackStackImmediate(null,
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
					} else {
						if (!message.contains("参数")) {
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
			    // This error path also logs the Volley error before showing the same toast as the
			    // other requests.
			    Log.e("sssssssssssss", volleyError.toString());
				Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
			}
		});
		try {
			NetManager.getNetInstance(context).addToRequestQueue(request);
		} catch (MyException e) {
			e.printStackTrace();
		}
	}
}
