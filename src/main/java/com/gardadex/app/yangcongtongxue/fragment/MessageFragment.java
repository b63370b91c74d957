package com.gardadex.app.yangcongtongxue.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.MainActivity;
import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.entity.ChatMessage;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;

import java.util.Collections;
import java.util.List;

/**
 * 消息：保存的群聊会话，最近的在上
 */
public class MessageFragment extends Fragment {
    private static Context context;
    private ListView message_lv;
    private List<ChatMessage> messageList;

    public static MessageFragment newInstance(Context c) {
        context = c;
        return new MessageFragment();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (nextAnim != 0) {
            Animator animator = AnimatorInflater.loadAnimator(context, nextAnim);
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
            return animator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) context).setBottomShowOrHide(true, true);
        messageList = SharedPrefsUtil.getList(context, SharedPrefsUtil.getStringValue(context, "uid", ""));
        Collections.reverse(messageList);
        message_lv = (ListView) view.findViewById(R.id.message_list_lv);
        message_lv.setAdapter(new MessageAdapter());
        message_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // 进入群聊
                Constant.finishLoad.compareAndSet(true, false);
                FragmentTransaction tran = getFragmentManager().beginTransaction();
                ChatFragment fragment = ChatFragment.newInstance(context);
                Bundle bundle = new Bundle();
                bundle.putString("title", messageList.get(position).getTitle());
                bundle.putString("taskid", messageList.get(position).getTaskid());
                fragment.setArguments(bundle);
                tran.setCustomAnimations(
                        R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                        R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out
                );
                tran.replace(R.id.main_fl, fragment)
                        .addToBackStack(MessageFragment.class.getSimpleName())
                        .commit();
            }
        });
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public Object getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = ViewGroup.inflate(context, R.layout.adapter_message, null);
            ChatMessage message = messageList.get(position);
            ((TextView) convertView.findViewById(R.id.adapter_message_title_tv)).setText(message.getTitle());
            ((TextView) convertView.findViewById(R.id.adapter_message_last_tv)).setText(
                    TextUtil.isEmpty(message.getName()) ? message.getLast() : message.getName() + "：" + message.getLast());
            ((TextView) convertView.findViewById(R.id.adapter_message_time_tv)).setText(message.getTime());
            return convertView;
        }
    }
}
