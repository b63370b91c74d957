/*
 * Runs one chat room over a WebSocket that MainActivity owns, and shows it as a two-sided message
 * list. onViewCreated asks MainActivity to connect and registers a listener that handles each
 * incoming JSON frame by its "type": it answers "ping" with "pong", requests history page 1 on the
 * first "login", adds older "getlog" rows at the top of chatList and adds live "say" rows at the
 * bottom. The listener changes chatList and then sends a what-code to the handler, which refreshes
 * ChatAdapter and sets the scroll position. The send button and a scroll to the top of the list
 * send "say" and "getlog" frames through the same connection. onDestroy disconnects and saves a
 * summary of the room (title, last message, sender, time) into a per-uid list in SharedPrefsUtil.
 */
package com.gardadex.app.yangcongtongxue.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.MainActivity;
import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.entity.Chat;
import com.gardadex.app.yangcongtongxue.entity.ChatMessage;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {
    /**
     * Static, so every instance shares it: newInstance sets it and onAttach later overwrites it.
     * Every "(MainActivity) context" cast in this class needs it to be a MainActivity.
     */
    private static Context context;
    private ListView info_lv;
    private EditText content_et;
    private TextView title_tv, submit_tv;
    private RelativeLayout back_rl;

    private ChatAdapter adapter;
    /**
     * Last history page requested. Page 1 is sent on login without touching this field, so the
     * first scroll to the top makes it 2 and requests page 2.
     */
    private int currentPage = 1;
    // 加载
    private boolean isLoadMore = true;
    /**
     * Stays true until the first non-empty getlog reply arrives. It picks between scrolling to the
     * bottom (first load) and keeping the user's place (later pages).
     */
    private boolean isFirstLoadHistory = true;
    // 登录
    private boolean isLogin = true;
    // 发布信息
    private boolean isSend = true;
    /**
     * Oldest message at index 0 and newest at the end. Live messages are appended and history
     * pages are prepended. The adapter and onDestroy both read this order.
     */
    private List<Chat> chatList;

    /**
     * What-code 0 scrolls to the newest row. What-code 1 carries in msg.obj the number of rows
     * just prepended.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:         // 发布信息或第一次加载历史消息用
                    adapter.notifyDataSetChanged();
                    // The last index is the newest message, so this pins the view to the bottom
                    // after a send, a receive or the first history load.
                    info_lv.setSelection(adapter.getCount() - 1);
                    break;
                case 1:         // 加载更多历史消息用
                    adapter.notifyDataSetChanged();
                    // After prepending N rows, the row that was at the top is now at index N, so
                    // selecting N keeps the same message in view. For example, if 20 rows are
                    // added to 15, setSelection(20) shows the old first row of the 35.
                    int last = (int) msg.obj;
                    info_lv.setSelection(last);
                    break;
            }
        }
    };


    /**
     * Stores the context statically before the fragment exists, so onCreateAnimator and the
     * listeners can use it. The arguments ("taskid", "title") are expected to be set by the
     * caller.
     */
    public static ChatFragment newInstance(Context c) {
        context = c;
        return new ChatFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // a fragment the system restores (its activity recreated) is attached without newInstance
        context = activity;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animator resource was given, so the default from super is used.
        // Only the inflated animator sets the flag when it ends.
        if (nextAnim != 0) {
            Animator animator = AnimatorInflater.loadAnimator(context, nextAnim);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // compareAndSet changes the shared flag only if it is still false, so an
                    // animation ending again has no further effect.
                    Constant.finishLoad.compareAndSet(false, true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            return animator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) context).setBottomShowOrHide(false, true);
        // Reset each time the view is built, so a rebuilt view starts empty and its first history
        // page scrolls to the bottom. isLogin and isLoadMore are not reset here.
        chatList = new ArrayList<>();
        currentPage = 1;
        isFirstLoadHistory = true;
        // 初始化
        initWebSocket();
        initView(view);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard from content_et's window when leaving, so it is not left open
        // over the next screen.
        InputMethodManager inputmanger = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputmanger.isActive())
            inputmanger.hideSoftInputFromWindow(content_et.getWindowToken(), 0);
    }

    /**
     * Asks MainActivity to connect and replaces its receive listener with one bound to this
     * fragment's chatList and handler.
     */
    private void initWebSocket() {
        ((MainActivity) context).initWebSocket();
        ((MainActivity) context).setOnMessageReceiveListener(new MainActivity.OnMessageReceiveListener() {
            @Override
            public String onOpen() {
                // Gives MainActivity this room's "taskid" argument whenever it calls onOpen.
                return getArguments().getString("taskid");
            }

            @Override
            public void onReceiveMessage(String result) {
                try {
                    JSONObject rootObject = new JSONObject(result);
                    // Frame types other than the four below are ignored. A missing field throws
                    // JSONException, which is caught at the end and drops the whole frame.
                    switch (rootObject.getString("type")) {
                        case "ping":            // 心跳，回复pong
                            JSONObject pongObject = new JSONObject();
                            pongObject.put("type", "pong");
                            ((MainActivity) context).sendMessage(pongObject.toString());
                            break;
                        case "say":             // 消息
                            // Any "say" frame, from this user or anyone else, allows sending again
                            // after isSend was cleared on submit.
                            isSend = true;
                            Chat chat = new Chat();
                            chat.setType(rootObject.getString("type"));
                            chat.setFromId(rootObject.getString("from_client_id"));
                            chat.setFromName(rootObject.getString("from_client_name"));
                            chat.setToId(rootObject.getString("to_client_id"));
                            chat.setContent(rootObject.getString("content"));
                            chat.setUid(rootObject.getString("uid"));
                            chat.setTime(rootObject.getString("time"));
                            chatList.add(chat);
                            handler.sendEmptyMessage(0);
                            break;
                        case "login":           // 初始登录
                            // Only the first "login" in this fragment's life requests history page
                            // 1. Later login frames are ignored.
                            if (isLogin) {
                                isLogin = false;
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("type", "getlog");
                                    object.put("page", 1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                ((MainActivity) context).sendMessage(object.toString());
                            }
                            break;
                        case "getlog":          // 登录后首次自动查询历史信息或上拉加载历史信息
                            // data is first read as a string: an empty one means no more history.
                            // A non-array value makes getJSONArray throw, which the catch below
                            // handles.
                            String data = rootObject.getString("data");
                            if (!TextUtil.isEmpty(data)) {
                                JSONArray dataArray = rootObject.getJSONArray("data");
                                if (dataArray != null) {
                                    if (dataArray.length() > 0) {
                                        int length = 0;
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            Chat c = new Chat();
                                            c.setType(dataArray.getJSONObject(i).getString("type"));
                                            c.setFromId(dataArray.getJSONObject(i).getString("from_client_id"));
                                            c.setFromName(dataArray.getJSONObject(i).getString("from_client_name"));
                                            c.setToId(dataArray.getJSONObject(i).getString("to_client_id"));
                                            c.setContent(dataArray.getJSONObject(i).getString("content"));
                                            c.setUid(dataArray.getJSONObject(i).getString("uid"));
                                            c.setTime(dataArray.getJSONObject(i).getString("time"));
                                            // Inserting each row at 0 reverses the array order.
                                            // For example, [a, b, c] becomes c, b, a ahead of the
                                            // existing rows.
                                            chatList.add(0, c);
                                            length++;
                                        }
                                        // 更新UI
                                        if (isFirstLoadHistory) {
                                            isFirstLoadHistory = false;
                                            handler.sendEmptyMessage(0);
                                        } else {
                                            Message msg = handler.obtainMessage();
                                            msg.what = 1;
                                            msg.obj = length;
                                            handler.sendMessage(msg);
                                        }
                                    } else {        // 加载完毕
                                        // Turns off further top-of-list page requests. This also
                                        // happens in the two branches below, for an empty array
                                        // and an empty data string.
                                        isLoadMore = false;
                                    }
                                } else {            // 加载完毕
                                    isLoadMore = false;
                                }
                            } else {                // 加载完毕
                                isLoadMore = false;
                            }

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void initView(View view) {
        back_rl = (RelativeLayout) view.findViewById(R.id.chat_back_rl);
        title_tv = (TextView) view.findViewById(R.id.chat_title_tv);
        submit_tv = (TextView) view.findViewById(R.id.chat_submit_tv);
        content_et = (EditText) view.findViewById(R.id.chat_content_et);
        adapter = new ChatAdapter();
        info_lv = (ListView) view.findViewById(R.id.chat_info_list_lv);
        info_lv.setAdapter(adapter);
        // The title comes from the "title" argument only when arguments exist. onDestroy later
        // saves this text as the room title.
        if (getArguments() != null)
            title_tv.setText(getArguments().getString("title"));

        bindListener();
    }

    private void bindListener() {

        back_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        submit_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A message is sent only when the box is non-empty and no earlier send is still
                // waiting for a "say" frame.
                if (isSend && !TextUtil.isEmpty(content_et.getText().toString())) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("to_client_id", "all");
                        object.put("to_client_name", "所有人");
                        object.put("type", "say");
                        object.put("content", content_et.getText().toString());
                        // uid comes from preferences, defaulting to an empty string. The adapter
                        // compares the same value to put the user's own messages on the right.
                        object.put("uid", SharedPrefsUtil.getStringValue(context, "uid", ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 发送
                    ((MainActivity) context).sendMessage(object.toString());
                    // 清空内容
                    content_et.setText("");
                    // Blocks further sends until a "say" frame arrives and sets isSend back to
                    // true.
                    isSend = false;
                }
            }
        });

        // ListView滚动监听
        info_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        // 滚动到底部
                        if (info_lv.getLastVisiblePosition() == (info_lv.getCount() - 1)) {

                        }
                        // 滚动到顶部
                        if (info_lv.getFirstVisiblePosition() == 0 && isLoadMore) {
                            // The page is incremented before the request, and again each time the
                            // list comes to rest at the top while isLoadMore is true.
                            currentPage++;
                            JSONObject object = new JSONObject();
                            try {
                                object.put("type", "getlog");
                                object.put("page", currentPage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ((MainActivity) context).sendMessage(object.toString());
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onDestroy() {
        // Disconnects, then builds a summary from the newest entry (the last element) and saves it
        // into the list stored under the user's uid.
        super.onDestroy();
        ((MainActivity) context).disConnection();
        // 更新缓存
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setTitle(title_tv.getText().toString());
        if (chatList.size() > 0) {
            // If the room is empty the time is not set, while the last message and name are set to
            // empty strings below.
            chatMessage.setTime(chatList.get(chatList.size() - 1).getTime());
        }
        chatMessage.setTaskid(getArguments().getString("taskid"));
        if (chatList.size() > 0) {
            chatMessage.setLast(chatList.get(chatList.size() - 1).getContent());
            chatMessage.setName(chatList.get(chatList.size() - 1).getFromName());
        } else {
            chatMessage.setLast("");
            chatMessage.setName("");
        }
        List<ChatMessage> chatMessageList = SharedPrefsUtil.getList(context, SharedPrefsUtil.getStringValue(context, "uid", ""));
        // If SharedPrefsUtil returns null, nothing is saved.
        if (chatMessageList != null) {
            if (chatMessageList.size() > 0) {
                boolean isSame = false;
                for (int i = 0; i < chatMessageList.size(); i++) {
                    ChatMessage message = chatMessageList.get(i);
                    // An entry with the same taskid is removed and the new summary is appended, so
                    // the room moves to the end. The break stops the loop, so the index shift from
                    // remove() does not skip any item.
                    if (message.getTaskid().equals(chatMessage.getTaskid())) {
                        isSame = true;
                        chatMessageList.remove(i);
                        chatMessageList.add(chatMessage);
                        break;
                    }
                }
                if (!isSame)
                    chatMessageList.add(chatMessage);
            } else {
                chatMessageList.add(chatMessage);
            }
            // 保存
            SharedPrefsUtil.putList(context, SharedPrefsUtil.getStringValue(context, "uid", ""), chatMessageList);
        }
    }

    /**
     * Draws chatList rows. Each row holds both a left and a right layout, and one of them is
     * hidden depending on who sent the message.
     */
    private class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return chatList.size();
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
            ChatViewHolder holder;
            // New rows inflate the layout and cache their views in a holder tag. Reused rows take
            // the holder back from the tag, skipping findViewById.
            if (convertView == null) {
                holder = new ChatViewHolder();
                convertView = ViewGroup.inflate(context, R.layout.adapter_chat, null);
                holder.left_ll = (LinearLayout) convertView.findViewById(R.id.adapter_chat_left_ll);
                holder.leftName_tv = (TextView) convertView.findViewById(R.id.adapter_chat_left_name_tv);
                holder.leftContent_tv = (TextView) convertView.findViewById(R.id.adapter_chat_left_content_tv);
                holder.right_ll = (LinearLayout) convertView.findViewById(R.id.adapter_chat_right_ll);
                holder.rightName_tv = (TextView) convertView.findViewById(R.id.adapter_chat_right_name_tv);
                holder.rightContent_tv = (TextView) convertView.findViewById(R.id.adapter_chat_right_content_tv);
                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }
            // 获取时间
            String[] yearMonthDay = new String[2];
            String[] hourMinuteSecond = new String[2];
            String time = chatList.get(position).getTime();
            if (!TextUtil.isEmpty(time)) {
                String[] times = time.split(" ");
                // A time of the form "Y-M-D h:m:s" splits on the space into a date part and a
                // clock part. These are then split on "-" and ":", and only month-day and
                // hour:minute are shown.
                if (times.length >= 2) {
                    yearMonthDay = times[0].split("-");
                    hourMinuteSecond = times[1].split(":");
                }
            }
            // 填入内容
            if (chatList.get(position).getUid().equals(SharedPrefsUtil.getStringValue(context, "uid", ""))) {       // 自己发布
                holder.left_ll.setVisibility(View.GONE);
                holder.right_ll.setVisibility(View.VISIBLE);
                // 填入内容
                if (yearMonthDay.length >= 3 && hourMinuteSecond.length >= 2)
                    holder.rightName_tv.setText(yearMonthDay[1] + "-" + yearMonthDay[2] + " " + hourMinuteSecond[0] + ":" + hourMinuteSecond[1] + "  " + chatList.get(position).getFromName());
                // Content is rendered as HTML, so tags in a message are formatted rather than
                // shown as text.
                holder.rightContent_tv.setText(Html.fromHtml(chatList.get(position).getContent()));
            } else {                // 别人广播消息
                holder.left_ll.setVisibility(View.VISIBLE);
                holder.right_ll.setVisibility(View.GONE);
                // 填入内容
                if (yearMonthDay.length >= 3 && hourMinuteSecond.length >= 2)
                    holder.leftName_tv.setText(chatList.get(position).getFromName() + "  " + yearMonthDay[1] + "-" + yearMonthDay[2] + " " + hourMinuteSecond[0] + ":" + hourMinuteSecond[1]);
                holder.leftContent_tv.setText(Html.fromHtml(chatList.get(position).getContent()));
            }

            return convertView;
        }

        class ChatViewHolder {
            LinearLayout left_ll, right_ll;
            TextView leftName_tv, leftContent_tv, rightName_tv, rightContent_tv;
        }
    }
}
