/*
 * Shows a paged, filterable list of tasks fetched from the server inside a pull-to-refresh list
 * view, which the caller gets through getMainView. The constructor, pull-down, pull-up and search
 * each set currentPage, type or title and then call screening. screening builds a GET URL from the
 * stored token and uid, the page, the filter and the located city, and queues it with Volley. The
 * response listener appends parsed Task objects to taskList, which the inner TaskListAdapter reads
 * for every row, and then ends the refresh indicator. Tapping a row needs a stored token and uid,
 * and opens that task's details fragment in MainActivity's container.
 */
package com.gardadex.app.yangcongtongxue.adapter;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.gardadex.app.yangcongtongxue.MainActivity;
import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.entity.Task;
import com.gardadex.app.yangcongtongxue.fragment.TaskDetailsFragment;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.CustomToast;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务列表
 */
@SuppressWarnings("deprecation")
@SuppressLint("InflateParams")
public class TaskListContentAdpater {

	/**
	 * Used for inflating, preferences, toasts and networking; the item click casts it to
	 * MainActivity, so any other Context fails there.
	 */
	private Context context;
	private View mainView;

	private ListView content_lv;
	private PullToRefreshListView refresh_lv;
	private TaskListAdapter adapter;
	/**
	 * The 1-based page sent with the next request: pull-up raises it before loading, a failure
	 * lowers it again, and pull-down or search reset it to 1.
	 */
	private int currentPage = 1;
	/**
	 * Tasks from every page loaded so far, in arrival order, and the adapter reads this list
	 * directly.
	 */
	private List<Task> taskList;

	/**
	 * A type of 0 sends an empty screen parameter, and any other value is sent as type+2.
	 */
	private int type = 0;
	private String title= "";

	public TaskListContentAdpater(Context context, int type, String title) {
		super();
		this.context = context;
		this.type = type;
		this.title = title;

		// Inflated with no parent, so the caller must attach it through getMainView.
		mainView = ViewGroup.inflate(context, R.layout.adapter_task_list_content, null);
		refresh_lv = (PullToRefreshListView) mainView.findViewById(R.id.task_list_lv);
		// BOTH enables pull-down to reload and pull-up to fetch the next page.
		refresh_lv.setMode(Mode.BOTH);
		content_lv = refresh_lv.getRefreshableView();
		taskList = new ArrayList<Task>();
		adapter = new TaskListAdapter();
		content_lv.setAdapter(adapter);

		// Page 1 is requested as soon as the object is built.
		screening();

		/**
		 * 刷新、加载监听器
		 */
		refresh_lv.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reloading restarts at page 1 and empties the list before the request, so a
				// failed reload leaves it empty.
				currentPage = 1;
				taskList.clear();
				screening();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				currentPage++;
				screening();
			}
		});
		
		/**
		 * item事件
		 */
		content_lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opening details needs both a non-empty token and a non-empty uid in shared
				// preferences; otherwise only a toast appears.
				if (!TextUtil.isEmpty(SharedPrefsUtil.getStringValue(context, "token", "")) && !TextUtil.isEmpty(SharedPrefsUtil.getStringValue(context, "uid", ""))) {
					Constant.finishLoad.compareAndSet(true, false);
					FragmentTransaction tran = ((MainActivity)context).getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					// The pull-to-refresh header takes list position 0, so position 1 maps to
					// taskList index 0.
					bundle.putString("id", taskList.get(position-1).getTaskId());
					TaskDetailsFragment fragment = TaskDetailsFragment.newInstance(context);
					fragment.setArguments(bundle);
					tran.setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out, R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
					// Adding to the back stack lets Back return to this list; the four animators
					// cover enter, exit, pop-enter and pop-exit.
					tran.replace(R.id.main_fl, fragment).addToBackStack(TaskListContentAdpater.class.getSimpleName()).commit();
				} else {
					Toast.makeText(context, "请先登录！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * 分类筛选
	 */
	private void screening() {
		if (NetWorkUtil.isNetWorkConnected(context)) {
			// Redraws at once, so a list a caller has just cleared shows empty while the request
			// runs.
			adapter.notifyDataSetChanged();
			String url= Constant.getInterface(Constant.SCREENTASK);
			try {
				// Example: type 1, title "abc", page 2 gives
				// ...&page=2&screen=3&title=abc&city=..., and a located city of "全国" is sent as an
				// empty city.
				url=url + "?token="+ SharedPrefsUtil.getStringValue(context, "token", "") + "&uid="
						+ SharedPrefsUtil.getStringValue(context, "uid", "") + "&page=" + currentPage
						+ "&screen=" + (type==0?"":(type+2)) + "&title=" + URLEncoder.encode(title, "UTF-8")
						+ "&city=" + (Constant.locationCity.equals("全国")?"":URLEncoder.encode(Constant.locationCity, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			JSONStringRequest request = new JSONStringRequest(
					Method.GET,
					url,
					null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// Only code 200 with a non-empty result adds tasks, but the toast
								// below appears after any response that parses, whatever its code.
								int code = response.getInt("code");
								if (code == 200) {
									String resultStr=response.getString("result");
									if(!TextUtil.isEmpty(resultStr)){
										// result is read as a string to test for emptiness and
										// then as an array; a non-array value throws
										// JSONException, which skips the toast but still ends the
										// refresh.
										JSONArray taskArray = response.getJSONArray("result");
										if (taskArray != null && taskArray.length() > 0) {
											for (int i = 0; i < taskArray.length(); i++) {
												JSONObject taskObject = taskArray.getJSONObject(i);
												Task task = new Task();
												// Each of these keys must be present: a missing one
												// throws, keeping the tasks already added from this
												// page and dropping the rest.
												task.setTaskId(taskObject.getString("taskid"));
												task.setTitle(taskObject.getString("title"));
												task.setContent(taskObject.getString("content"));
												task.setMoney(taskObject.getString("money"));
												task.setAddress(taskObject.getString("address"));
												task.setType(taskObject.getString("type"));
												task.setPaymethod(taskObject.getString("paymethod"));
												taskList.add(task);
											}
										}
									}
								}
								CustomToast.showToast(context, "任务已加载完毕", 2000);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Reached after both success and a JSON error, so the indicator stops
							// either way.
							adapter.notifyDataSetChanged();
							refresh_lv.onRefreshComplete();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A failed request leaves the list unchanged, ends the refresh indicator
							// and steps a pull-up's page back, so the next pull-up asks for it again.
							if (currentPage > 1) {
								currentPage--;
							}
							refresh_lv.onRefreshComplete();
						}
					});
			// An earlier page still on its way belongs to the old list: it is dropped.
			request.setTag(this);
			NetManager.getNetInstance(context).getRequestQueue().cancelAll(this);
			try {
				NetManager.getNetInstance(context).addToRequestQueue(request);
			} catch (MyException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
			// Without a network, the page is rolled back just as after a failed request.
			if (currentPage > 1) {
				currentPage--;
			}
			adapter.notifyDataSetChanged();
			refresh_lv.onRefreshComplete();
		}

	}

	/**
	 * 获取当前类型
	 */
	public int getType() {
		return type;
	}

	/**
	 * 获取mainView
	 */
	public View getMainView() {
		return mainView;
	}
	
	/**
	 * 按类型和标题重新搜索
	 * @param type
	 * @param title
	 */
	public void search(int type, String title) {
		// Replaces the filter and restarts from page 1 with an emptied list.
		this.type = type;
		this.title = title;
		currentPage = 1;
		taskList.clear();
		screening();
	}
	
	/****************************************************************************************
	 *******************************    任务列表Adapter   *********************************
	 ****************************************************************************************/
	private class TaskListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return taskList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Task; the click handler reads taskList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder;
			// A row is inflated only when no recycled view is offered, and the holder kept in its
			// tag saves repeated findViewById calls.
			if (convertView == null) {
				convertView = ViewGroup.inflate(context, R.layout.adapter_home_hot_task, null);
				viewholder = new ViewHolder();
				viewholder.tip_tv = (TextView) convertView.findViewById(R.id.adapter_task_tip_tv);
				viewholder.title_tv = (TextView) convertView.findViewById(R.id.adapter_task_title_tv);
				viewholder.budget_tv = (TextView) convertView.findViewById(R.id.adapter_task_budget_tv);
				viewholder.state_tv = (TextView) convertView.findViewById(R.id.adapter_task_state_tv);
				viewholder.city_tv = (TextView) convertView.findViewById(R.id.adapter_task_city_tv);
				viewholder.time_tv = (TextView) convertView.findViewById(R.id.adapter_task_time_tv);
				viewholder.prePay_tv = (TextView) convertView.findViewById(R.id.adapter_task_pre_pay_tv);
				viewholder.content_tv = (TextView) convertView.findViewById(R.id.adpater_task_content_tv);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			// The tip shows only on the first row; both branches set visibility because recycled
			// rows keep their old state.
			if(position == 0){
				viewholder.tip_tv.setVisibility(View.VISIBLE);
			}else{
				viewholder.tip_tv.setVisibility(View.GONE);
			}
			viewholder.title_tv.setText(taskList.get(position).getTitle());
			// An empty money value is shown as "0".
			viewholder.budget_tv.setText((!TextUtil.isEmpty(taskList.get(position).getMoney()))?taskList.get(position).getMoney():"0");
			// The city is the second comma-separated part ("a,b" gives "b"); with fewer parts it is
			// empty.
			viewholder.city_tv.setText("");
			String[] address = taskList.get(position).getAddress().split(",");
			if(address!=null && address.length>1){
				viewholder.city_tv.setText(address[1]);
			}
			// The status text comes from type strings "0", "1" and "2".
			if(taskList.get(position).getType().equals("0")){
				viewholder.state_tv.setText("任务发布中");
			}else if(taskList.get(position).getType().equals("1")){
				viewholder.state_tv.setText("任务进行中");
			}else if(taskList.get(position).getType().equals("2")){
				viewholder.state_tv.setText("任务已完成");
			}
			// Example: "<p>Hi</p>\n" becomes "Hi" once fromHtml drops the tags and the regex
			// removes any remaining "<...>" and newlines; empty content shows "".
			viewholder.content_tv.setText((!TextUtil.isEmpty(taskList.get(position).getContent()))?("" + Html.fromHtml(taskList.get(position).getContent()).toString().replaceAll("\\<.*?>|\\n", "")):"");
			return convertView;
		}

		// ViewHolder
		class ViewHolder {
			TextView 		tip_tv;
			TextView 		title_tv;
			TextView 		budget_tv;
			TextView 		state_tv;
			TextView 		city_tv;
			TextView 		time_tv;
			TextView 		prePay_tv;
			TextView 		content_tv;
		}

	}
}
