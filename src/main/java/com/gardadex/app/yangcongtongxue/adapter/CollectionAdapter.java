/*
 * Builds a standalone screen of the user's collected items: a pull-to-refresh list with pulling
 * disabled, holding part-time tasks when type is 1 or recruitment posts for any other type. The
 * constructor wires the list and its click handling, then calls initData. initData posts the
 * stored token, uid and type to the collection endpoint, appends the parsed entries to taskList or
 * recruitList, and notifies the matching adapter. Tapping a row opens the task or recruit details
 * fragment in MainActivity's main container, but only when a token and uid are stored.
 */
package com.gardadex.app.yangcongtongxue.adapter;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.gardadex.app.yangcongtongxue.MainActivity;
import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.entity.Recruit;
import com.gardadex.app.yangcongtongxue.entity.Task;
import com.gardadex.app.yangcongtongxue.fragment.RecruitDetailsFragment;
import com.gardadex.app.yangcongtongxue.fragment.TaskDetailsFragment;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionAdapter {
	private Context context;
	private View mainView;
	private ListView content_lv;
	private PullToRefreshListView refresh_lv;
	/**
	 * Only one of taskList and recruitList is created, chosen by type, and the other stays null.
	 * Every branch must therefore test type the same way.
	 */
	private List<Task> taskList;
	private List<Recruit> recruitList;
	private TaskAdapter collectionAdapter;
	private SchoolRecruitResultAdapter recruitAdapter;

	/**
	 * A value of 1 selects tasks and any other value selects recruits. It is also sent to the
	 * server as fav_type.
	 */
	private int type;

	public CollectionAdapter(Context ctx, int type) {
		this.context = ctx;
		this.type = type;

		mainView = View
				.inflate(context, R.layout.adapter_task_list_content, null);

		
		refresh_lv = (PullToRefreshListView) mainView
				.findViewById(R.id.task_list_lv);

		// Pulling is switched off, so the list is filled once by initData and never refreshed by
		// gesture.
		refresh_lv.setMode(PullToRefreshBase.Mode.DISABLED);
		content_lv = refresh_lv.getRefreshableView();
		
		if (type == 1) {// 兼职
			// 兼职全部数据
			taskList = new ArrayList<Task>();
			collectionAdapter = new TaskAdapter();
			content_lv.setAdapter(collectionAdapter);
		} else {// 招聘
			recruitList = new ArrayList<Recruit>();
			recruitAdapter = new SchoolRecruitResultAdapter(context, recruitList);
			content_lv.setAdapter(recruitAdapter);
		}
		
		content_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// An empty token or uid stops navigation and shows a login prompt instead.
				if (TextUtil.isEmpty(SharedPrefsUtil.getStringValue(context,
						"token", "")) || TextUtil.isEmpty(SharedPrefsUtil.getStringValue(context,
								"uid", ""))) {
					Toast.makeText(context, "请先登录！", Toast.LENGTH_SHORT).show();
		
				} else {
					// If the shared finishLoad flag is true, it is atomically set to false before
					// the details screen opens. A false value is left as it is.
					Constant.finishLoad.compareAndSet(true, false);
					// The context must be the MainActivity, or this cast throws on the first tap.
					FragmentTransaction tran = ((MainActivity) context)
							.getFragmentManager().beginTransaction();
					
					if(type == 1){
						Bundle bundle = new Bundle();
						// List positions run one ahead of the data, so tapping position 1 opens
						// taskList[0].
						bundle.putString("id", taskList.get(position - 1).getTaskId());
						TaskDetailsFragment fragment = TaskDetailsFragment.newInstance(context);
						fragment.setArguments(bundle);
						tran.setCustomAnimations(
								R.animator.slide_right_to_left_in,
								R.animator.slide_right_to_left_out,
								R.animator.slide_left_to_right_in,
								R.animator.slide_left_to_right_out);
						// Replacing main_fl and adding to the back stack lets the back button
						// return to this list, using the reverse slide animations.
						tran.replace(R.id.main_fl, fragment)
								.addToBackStack(CollectionAdapter.class.getSimpleName())
								.commit();
					}else{
						
						RecruitDetailsFragment fragment = RecruitDetailsFragment.newInstance(context);
						Bundle bundle = new Bundle();
						bundle.putString("id", recruitList.get(position - 1).getId());
						bundle.putString("city", recruitList.get(position - 1).getAddress());
						fragment.setArguments(bundle);
						tran.setCustomAnimations(
								R.animator.slide_right_to_left_in,
								R.animator.slide_right_to_left_out,
								R.animator.slide_left_to_right_in,
								R.animator.slide_left_to_right_out);
						tran.replace(R.id.main_fl, fragment)
								.addToBackStack(CollectionAdapter.class.getSimpleName())
								.commit();
					}
					
				
				}
			}
		});
		
		
		// Loading starts during construction, so data arrives asynchronously after the view is
		// handed out by getMainView.
		initData();
	}

	// 初始化数据
	private void initData() {
		// Without a connection, only a toast is shown and no request is made, so the list stays
		// empty.
		if (!NetWorkUtil.isNetWorkConnected(context)) {
			Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();

		} else {
			String url = Constant.getInterface(Constant.MYCOLLECT);
			JSONObject paramObject = new JSONObject();
			try {
				paramObject.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
				paramObject.put("userid", SharedPrefsUtil.getStringValue(context, "uid", ""));
				paramObject.put("fav_type", type);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(
					Request.Method.POST, url, paramObject.toString(),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							try {
								// A code other than 200 is ignored without any message, leaving
								// the lists and views unchanged.
								if (response.getInt("code") == 200) {

									if (type == 1) {// 兼职
										String resultStr = response.getString("result");
										// The result is first read as a string so that an empty
										// value skips parsing. If it is present but not an array,
										// getJSONArray throws and the catch below refreshes the
										// adapter.
										if (!TextUtil.isEmpty(resultStr)) {
											JSONArray taskArray = response.getJSONArray("result");
											if (taskArray != null && taskArray.length() > 0) {
												for (int i = 0; i < taskArray.length(); i++) {
													JSONObject taskObject = taskArray
															.getJSONObject(i);
													Task task = new Task();

													// A missing key throws JSONException into the catch
													// below, which still shows the entries read before it.
													task.setTaskId(taskObject.getString("taskid"));
													task.setTitle(taskObject.getString("title"));
													task.setContent(taskObject.getString("content"));
													task.setMoney(taskObject.getString("money"));
													task.setAddress(taskObject.getString("address"));
													task.setType(taskObject.getString("type"));
													task.setPaymethod(taskObject.getString("paymethod"));

													// Entries are only appended and never cleared. This
													// suits a load that runs once per instance.
													taskList.add(task);
												}
											}
										}

										collectionAdapter.notifyDataSetChanged();
									} else {// 招聘
										String resultStr = response.getString("result");
										if (!TextUtil.isEmpty(resultStr)) {
											JSONArray array = response
													.getJSONArray("result");
											if (array != null && array.length() > 0) {

												for (int i = 0; i < array
														.length(); i++) {
													Recruit recruit = new Recruit();
													JSONObject object = array
															.getJSONObject(i);

													recruit.setId(object.getString("id"));
													recruit.setName(object.getString("name"));
													recruit.setCharacter(object.getString("character"));
													recruit.setAddress(object.getString("address"));
													recruit.setSalary(object.getString("salary"));
													recruit.setSeniority(object.getString("seniority"));
													recruit.setIssuedTime(object.getString("issued_time"));
													recruit.setCompanyname(object.getString("companyname"));
													// Every "/onion" segment is removed from the logo
													// path, e.g. "/onion/img/a.png" becomes
													// "/img/a.png".
													recruit.setLogoImg(object.getString("logo_img").replace("/onion", ""));

													recruitList.add(recruit);
												}
											}
										}

										recruitAdapter.notifyDataSetChanged();
									}

								}
							} catch (JSONException e) {
								e.printStackTrace();
								// This mirrors the branches above, so only the adapter created for
								// this type is notified.
								if (type == 1) {
									collectionAdapter.notifyDataSetChanged();
								} else {
									recruitAdapter.notifyDataSetChanged();
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// A network or HTTP failure only shows this toast and leaves the list
							// as it was.
							Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
						}
					});

			try {
				// A MyException from the shared request queue is only printed, so the list stays
				// empty with no message to the user.
				NetManager.getNetInstance(context).addToRequestQueue(request);
			} catch (MyException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Binds rows straight from the outer taskList, so notifyDataSetChanged must follow every
	 * change to that list.
	 */
	private class TaskAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return taskList.size();
		}

		@Override
		public Object getItem(int position) {
			// This returns the position itself rather than the Task, so a caller must index
			// taskList.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder;

			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.adapter_home_hot_task, null);
				viewholder = new ViewHolder();
				viewholder.tip_tv = (TextView) convertView
						.findViewById(R.id.adapter_task_tip_tv);
				viewholder.title_tv = (TextView) convertView
						.findViewById(R.id.adapter_task_title_tv);
				viewholder.budget_tv = (TextView) convertView
						.findViewById(R.id.adapter_task_budget_tv);
				viewholder.state_tv = (TextView) convertView
						.findViewById(R.id.adapter_task_state_tv);
				viewholder.city_tv = (TextView) convertView
						.findViewById(R.id.adapter_task_city_tv);
				viewholder.time_tv = (TextView) convertView
						.findViewById(R.id.adapter_task_time_tv);
				viewholder.prePay_tv = (TextView) convertView
						.findViewById(R.id.adapter_task_pre_pay_tv);
				viewholder.content_tv = (TextView) convertView
						.findViewById(R.id.adpater_task_content_tv);

				convertView.setTag(viewholder);

			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}

			// The tip label appears only above the first task. The else branch is needed because a
			// recycled view may still have it visible.
			if (position == 0) {
				viewholder.tip_tv.setVisibility(View.VISIBLE);
			} else {
				viewholder.tip_tv.setVisibility(View.GONE);
			}

			viewholder.title_tv.setText(taskList.get(position).getTitle());
			// An empty money value is shown as "0".
			viewholder.budget_tv
					.setText(TextUtil.isEmpty(taskList.get(position).getMoney()) ? "0"
							: taskList.get(position).getMoney());

			// The address is comma separated and its second part is the city, e.g. "浙江,杭州" shows
			// "杭州". With fewer than two parts, city_tv is empty.
			viewholder.city_tv.setText("");
			String[] address = taskList.get(position).getAddress().split(",");
			if (address != null && address.length > 1) {
				viewholder.city_tv.setText(address[1]);
			}

			viewholder.prePay_tv.setText(TextUtil.isEmpty(taskList.get(
					position).getPaymethod()) ? "" : ""
					+ taskList.get(position).getPaymethod());

			// Type codes "0", "1" and "2" map to published, in progress and completed. getType
			// must not be null, since equals is called on it.
			if (taskList.get(position).getType().equals("0")) {
				viewholder.state_tv.setText("任务发布中");
			} else if (taskList.get(position).getType().equals("1")) {
				viewholder.state_tv.setText("任务进行中");
			} else if (taskList.get(position).getType().equals("2")) {
				viewholder.state_tv.setText("任务已完成");
			}

			// Concatenating the parsed HTML with "" turns it into a plain String, so tags are
			// removed and no styling is kept.
			viewholder.content_tv.setText(TextUtil.isEmpty(taskList.get(
					position).getContent()) ? "" : ""
					+ Html.fromHtml(taskList.get(position).getContent()));

			return convertView;
		}

		class ViewHolder {
			TextView tip_tv, title_tv, budget_tv, content_tv;
			TextView city_tv, time_tv, state_tv, prePay_tv;
		}
	
	};
	
	
	
	/**
	 * Returns the view built in the constructor. The caller must attach it to a parent for the
	 * list to show.
	 */
	public View getMainView(){
		return mainView;
	}
}
