/*
 * Builds a self-contained task list view. The constructor inflates a layout holding a
 * pull-to-refresh list with pulling turned off, attaches the inner TaskAdapter, and posts a single
 * request for the user's tasks of the given type. The network callback parses the JSON reply into
 * taskList, which TaskAdapter reads to draw each row, and then tells the list to redraw. Tapping a
 * row, when a token and a uid are both stored, swaps the main_fl container for a task detail
 * fragment for that task's id. Callers get the inflated view through getMainView.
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
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.gardadex.app.yangcongtongxue.MainActivity;
import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.entity.Task;
import com.gardadex.app.yangcongtongxue.fragment.TaskDetailsFragment;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;
import com.gardadex.app.yangcongtongxue.widget.CircularRingView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTaskAdapter {
	private Context context;
	/**
	 * Filled only by the response handler in initData and never cleared. TaskAdapter reads it
	 * directly, so row positions index straight into it.
	 */
	private List<Task> taskList;
	/**
	 * Sent as the request's type field. When it is 1, each row's progress comes from the server's
	 * totalrecord; for any other value it is fixed at 100.
	 */
	private int type;
	private View mainView;
	private PullToRefreshListView refresh_lv;
	private ListView content_lv;
	private TaskAdapter adapter;

	public MyTaskAdapter(Context context, int type) {
		this.context = context;
		this.type = type;
		taskList = new ArrayList<>();
		mainView = ViewGroup.inflate(context, R.layout.adapter_task_list_content, null);
		refresh_lv = (PullToRefreshListView) mainView.findViewById(R.id.task_list_lv);
		// With pulling turned off, the list loads once from the constructor and has no refresh
		// path.
		refresh_lv.setMode(PullToRefreshBase.Mode.DISABLED);
		content_lv = refresh_lv.getRefreshableView();
		adapter = new TaskAdapter();
		content_lv.setAdapter(adapter);
		content_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both a stored token and a stored uid must be non-empty before details open.
				// Otherwise only a login toast appears.
				if ((!TextUtil.isEmpty(SharedPrefsUtil.getStringValue(context, "token", "")))
						&& (!TextUtil.isEmpty(SharedPrefsUtil.getStringValue(context, "uid", "")))) {
					// Sets the shared finishLoad flag from true to false before the detail
					// fragment is built. If the flag is already false, it stays unchanged.
					Constant.finishLoad.compareAndSet(true, false);
					// The context must be a MainActivity, because it is cast to one to reach the
					// fragment manager. Any other context throws ClassCastException here.
					FragmentTransaction tran = ((MainActivity)context).getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					// position is offset by the pull-to-refresh header row
					bundle.putString("id", taskList.get(position - 1).getTaskId());
					TaskDetailsFragment fragment = TaskDetailsFragment.newInstance(context);
					fragment.setArguments(bundle);
					tran.setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out, R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
					// Replacing main_fl and adding to the back stack under this class's simple
					// name lets Back return to the list with the reverse slide animations.
					tran.replace(R.id.main_fl, fragment).addToBackStack(MyTaskAdapter.class.getSimpleName()).commit();
				} else {
					Toast.makeText(context, "请先登录！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Runs last, so the adapter and list view already exist before any response calls
		// notifyDataSetChanged.
		initData();
	}

	private void initData() {
		// Without a connection only a toast appears and no request is queued, so the list stays
		// empty.
		if(!NetWorkUtil.isNetWorkConnected(context)) {
			Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
		} else {
			String url = Constant.getInterface(Constant.CHECKTASK);
			JSONObject paramObject = new JSONObject();
			// A JSONException here is only printed, and the request is still sent with whatever
			// fields were put.
			try {
				paramObject.put("token", SharedPrefsUtil.getStringValue(context,"token",""));
				paramObject.put("userid", SharedPrefsUtil.getStringValue(context, "uid", ""));
				paramObject.put("type", type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONStringRequest request = new JSONStringRequest(Request.Method.POST,url,paramObject.toString(),new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// Any code other than 200 adds nothing, but the list is still notified
						// below.
						if(response.getInt("code")==200) {
							String result = response.getString("result");
							if(!TextUtil.isEmpty(result)) {
								// result is read first as a string to test for emptiness, then
								// again as an array. A result that is not an array throws and is
								// caught below.
								JSONArray array = response.getJSONArray("result");
								if((array!=null) && (array.length()>0)) {
									for (int i = 0;i<array.length();i++) {
										String objectStr = array.getString(i);
										if(!TextUtil.isEmpty(objectStr)) {
											JSONObject object = array.getJSONObject(i);
											// Entries without taskid are skipped. A missing title,
											// money, content, address or paymethod, or a missing
											// totalrecord when type is 1, throws and ends the
											// loop. Tasks added before that point stay in the
											// list.
											if((object!=null) && (object.has("taskid"))) {
												Task task = new Task();
												task.setTaskId(object.getString("taskid"));
												task.setTitle(object.getString("title"));
												task.setMoney(object.getString("money"));
												task.setContent(object.getString("content"));
												if (type == 1) {
													task.setTotalrecord(object.getString("totalrecord"));
												} else {
													// Equals the 100.0 total set on the ring in getView,
													// so for these types the ring shows its full value.
													task.setTotalrecord("100");
												}
												task.setAddress(object.getString("address"));
												task.setPaymethod(object.getString("paymethod"));
												taskList.add(task);
											}
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs even after a parse failure, so any tasks parsed before the failure are
					// shown.
					adapter.notifyDataSetChanged();
				}
			},new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure nothing is added, and the list stays as it was.
					Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
				}
			});
			try {
				// A MyException from the queue is only printed; no toast or retry follows.
				NetManager.getNetInstance(context).addToRequestQueue(request);
			} catch (MyException e) {
				e.printStackTrace();
			}
		}
	}

	public View getMainView() {
		return mainView;
	}

	/**
	 * Views taskList directly, so the row count follows that list. getItem and getItemId both
	 * return the position itself.
	 */
	private class TaskAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return taskList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TaskHolder taskHolder;
			// Recycled rows reuse the holder stored as the view's tag, which avoids repeating the
			// findViewById calls.
			if (convertView == null) {
				taskHolder = new TaskHolder();
				convertView = ViewGroup.inflate(context, R.layout.adapter_my_task,
						null);
				taskHolder.speed_cr = (CircularRingView) convertView.findViewById(R.id.adapter_my_task_circle_speed_cr);
				taskHolder.speed_tv = (TextView) convertView.findViewById(R.id.adapter_my_task_speed_tv);
				taskHolder.title_tv = (TextView) convertView.findViewById(R.id.adapter_my_task_title_tv);
				taskHolder.budget_tv = (TextView) convertView.findViewById(R.id.adapter_my_task_budget_tv);
				taskHolder.prePay_tv = (TextView) convertView.findViewById(R.id.adapter_my_task_pre_pay_tv);
				taskHolder.city_tv = (TextView) convertView.findViewById(R.id.adapter_my_task_city_tv);
				taskHolder.content_tv = (TextView) convertView.findViewById(R.id.adapter_my_task_content_tv);
				convertView.setTag(taskHolder);
			} else {
				taskHolder = (TaskHolder) convertView.getTag();
			}
			taskHolder.title_tv.setText(taskList.get(position).getTitle());
			// An empty money value shows 0.
			taskHolder.budget_tv.setText(!TextUtil.isEmpty(taskList.get(position).getMoney())?taskList.get(position).getMoney():"0");
			// The city is the second comma-separated field, so "a,b,c" shows "b". With fewer than
			// two fields, it is empty.
			taskHolder.city_tv.setText("");
			if(!TextUtil.isEmpty(taskList.get(position).getAddress())) {
				String[] address = taskList.get(position).getAddress().split(",");
				if((address!=null) && (address.length>1)) {
					taskHolder.city_tv.setText(address[1]);
				}
			}
			taskHolder.prePay_tv.setText(!TextUtil.isEmpty(taskList.get(position).getPaymethod())?"预付:￥"+taskList.get(position).getPaymethod():"预付:￥0");
			// Html.fromHtml turns the content's markup into styled text, but joining it to the
			// string prefix makes it plain text, so any styling spans are lost.
			taskHolder.content_tv.setText("："+Html.fromHtml(taskList.get(position).getContent()));
			taskHolder.speed_tv.setText(!TextUtil.isEmpty(taskList.get(position).getTotalrecord()) ? taskList.get(position).getTotalrecord() + "" : "0");
			taskHolder.speed_cr.setTotal(100.0);
			taskHolder.speed_cr.setAryColor(new int[]{context.getResources().getColor(R.color.capital_color_1)});
			// The ring value is totalrecord parsed as a double against a total of 100, so "45"
			// fills 45 of 100. A non-numeric value throws NumberFormatException, and an empty one
			// draws 0.
			taskHolder.speed_cr.setAryColorValue(new double[]{!TextUtil.isEmpty(taskList.get(position).getTotalrecord()) ? Double.valueOf(taskList.get(position).getTotalrecord()) : Double.valueOf("0")});
			return convertView;
		}

		/**
		 * Caches one row's child views. One instance is stored as each inflated row's tag.
		 */
		class TaskHolder {
			CircularRingView speed_cr;
			TextView speed_tv;
			TextView title_tv;
			TextView budget_tv;
			TextView prePay_tv;
			TextView city_tv;
			TextView content_tv;

		}
	}
}
