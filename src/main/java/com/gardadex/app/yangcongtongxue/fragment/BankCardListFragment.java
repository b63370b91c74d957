/*
 * Shows the user's bound bank cards. A fresh list is fetched each time the view is created, and
 * the ListView height is recomputed after each change. Each row is a swipe view that reveals a
 * delete action. Confirming in a full-screen popup posts a delete request and, on 200, removes
 * that card. Tapping a closed row passes its card to the OnSelectSwitch listener, if one is set,
 * and pops back. The add button clears finishLoad and opens AddCardFragment with slide animations.
 * Requests send the token and uid from prefs and use the static context. Only the fetch reply
 * handles code 444.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.gardadex.app.yangcongtongxue.entity.BankCard;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.ListViewUtils;
import com.gardadex.app.yangcongtongxue.util.PicUtil;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;
import com.gardadex.app.yangcongtongxue.widget.SwipeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 银行卡列表
 */

public class BankCardListFragment extends Fragment {

    /**
     * Shared by every instance and set in newInstance and on attach, so the latest call wins.
     */
    private static Context context;

    /**
     * Root view kept so the delete popup can be shown over this screen.
     */
    private View mainView;
    private RelativeLayout back_rl;        //返回
    private LinearLayout add_ll;           //添加银行卡
    private ListView cardList_lv;          //银行卡列表
    private CardAdapter adapter;
    /**
     * Recreated in initView, so every fetch fills an empty list. The adapter reads it by position.
     */
    private List<BankCard> cardList;       //银行卡列表
    /**
     * Set through setOnSelectSwitch. While it is null, tapping a closed row does nothing.
     */
    private OnSelectSwitch onSelectSwitch; //切换选择的银行卡
    /**
     * Holds the most recently created popup. closePop dismisses that one.
     */
    private PopupWindow delete_pw;         //删除提示框

    /**
     * Stores ctx in the shared static context before building the fragment. No arguments are
     * passed to the new instance.
     */
    public static BankCardListFragment newInstance(Context ctx) {
        context = ctx;
        BankCardListFragment fragment = new BankCardListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // a fragment the system restores (its activity recreated) is attached without newInstance
        context = activity;
    }

    public BankCardListFragment() {
    }


    /**
     * 界面切换动画
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator;
        // A custom animation id is inflated with the static context. When the animation ends,
        // finishLoad becomes true if it was false.
        if (nextAnim != 0) {
            animator = AnimatorInflater.loadAnimator(context, nextAnim);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    Constant.finishLoad.compareAndSet(false, true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bank_card_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        mainView = view;
        cardList = new ArrayList<>();
        back_rl = (RelativeLayout) view.findViewById(R.id.bank_card_list_back_rl);
        add_ll = (LinearLayout) view.findViewById(R.id.add_bank_card_ll);
        cardList_lv = (ListView) view.findViewById(R.id.bank_card_list_lv);
        // The adapter is attached before initData, so the asynchronous reply only has to notify
        // it.
        adapter = new CardAdapter();
        cardList_lv.setAdapter(adapter);

        // The fetch is asynchronous. The list shows no rows until the reply is handled, and stays
        // empty on any failure.
        initData();

        bindListener();
    }

    private void bindListener() {
        back_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        add_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finishLoad goes false before the transaction. The add screen's animation end
                // sets it back to true.
                Constant.finishLoad.compareAndSet(true, false);
                FragmentTransaction tran = getFragmentManager().beginTransaction();
                AddCardFragment fragment = AddCardFragment.newInstance(context);
                // The first pair animates entering and leaving on the push. The second pair is
                // used when popping back from the add screen.
                tran.setCustomAnimations(
                        R.animator.slide_right_to_left_in,
                        R.animator.slide_right_to_left_out,
                        R.animator.slide_left_to_right_in,
                        R.animator.slide_left_to_right_out
                );
                // Replacing the fragment in main_fl destroys this view. Coming back recreates it,
                // so initView and initData run again and the list is fetched anew.
                tran.replace(R.id.main_fl, fragment)
                        .addToBackStack(BankCardListFragment.class.getSimpleName())
                        .commit();
            }
        });
    }

    private void initData() {
        // Without a network, the list stays empty after the toast.
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = Constant.getInterface(Constant.SELECTCARD);
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
            paramObject.put("userid", SharedPrefsUtil.getStringValue(context, "uid", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONStringRequest request = new JSONStringRequest(
                Request.Method.POST,
                url,
                paramObject.toString(),
                new Response.Listener<JSONObject>() {
                    /**
                     * Called when a response is received.
                     */
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            if (code == 200) {
                                // cardno is read as a string only to test for emptiness, then the
                                // same key is parsed as an array of card objects. A value that
                                // isn't an array throws into the catch and leaves the list
                                // unchanged.
                                String cardno = response.getString("cardno");
                                if (!TextUtil.isEmpty(cardno)) {
                                    JSONArray cardArray = response.getJSONArray("cardno");
                                    if (null != cardArray && cardArray.length() > 0) {
                                        for (int i = 0; i < cardArray.length(); i++) {
                                            BankCard bc = new BankCard();
                                            JSONObject object = cardArray.getJSONObject(i);
                                            // Bank, card name and card type arrive under the keys
                                            // "0", "1" and "2", next to blank_img and cardno. A
                                            // missing key leaves that field unset on the card.
                                            if (object.has("0"))
                                                bc.setBank(object.getString("0"));

                                            if (object.has("1"))
                                                bc.setCardName(object.getString("1"));

                                            if (object.has("2"))
                                                bc.setCardType(object.getString("2"));

                                            if (object.has("blank_img"))
                                                bc.setThumbnail(object.getString("blank_img"));

                                            if (object.has("cardno"))
                                                bc.setCardno(object.getString("cardno"));

                                            // Cards are appended in the order of the reply array.
                                            cardList.add(bc);
                                        }
                                        adapter.notifyDataSetChanged();
                                        // The height is recomputed from the rows after the adapter
                                        // is notified, so this call must follow
                                        // notifyDataSetChanged.
                                        ListViewUtils.setListViewHeightBasedOnChildren(cardList_lv);
                                    }
                                }
                            } else if (code == 444) {
                                // Same session-end path as on the add screen: the stored token and
                                // uid are removed, the login view is shown, and the whole back
                                // stack is popped through the activity.
                                Toast.makeText(context, "请重新登录！", Toast.LENGTH_SHORT).show();
                                SharedPrefsUtil.remove(context, "token");
                                SharedPrefsUtil.remove(context, "uid");
                                ((MainActivity) context).setLoginRegistShowOrHide(true);
                                ((MainActivity) context).getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } else {
                                // message is read only for codes other than 200 and 444. It is not
                                // shown when it contains 参数.
                                String message = response.getString("message");
                                if (!message.contains("参数"))
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // A network error leaves the list empty and is toasted.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(context, "请求失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                    }
                }
        );
        try {
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    //创建删除提示框
    private void showDeletePop(final int position, final String cardno) {
        // The popup content is inflated fresh on each delete tap. Its sure button captures the
        // position and card number passed in.
        View contentView = ViewGroup.inflate(context, R.layout.popupwindow_delete_card, null);
        TextView cancel_tv = (TextView) contentView.findViewById(R.id.delete_card_cancel_tv);
        TextView sure_tv = (TextView) contentView.findViewById(R.id.delete_card_sure_tv);
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePop();
            }
        });
        sure_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deleteCard only queues the request, so the popup closes at once without waiting
                // for the reply.
                deleteCard(position, cardno);
                closePop();
            }
        });
        // The popup fills the parent in both directions. showAtLocation with NO_GRAVITY at 0,0
        // places it over the window that holds mainView.
        delete_pw = new PopupWindow(
                contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        delete_pw.showAtLocation(mainView, Gravity.NO_GRAVITY, 0, 0);
    }

    //删除银行卡信息
    private void deleteCard(final int position, String cardno) {
        // The card is fetched by position before any check, so position must still be within
        // cardList when the delete is confirmed.
        final BankCard card = cardList.get(position);
        if (!NetWorkUtil.isNetWorkConnected(context)) {
            Toast.makeText(context, "无网络连接！", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = Constant.getInterface(Constant.DELCARD);
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("token", SharedPrefsUtil.getStringValue(context, "token", ""));
            paramObject.put("userid", SharedPrefsUtil.getStringValue(context, "uid", ""));
            // The card number sent is the one captured at the delete tap, not re-read from the
            // list.
            paramObject.put("cardNo", cardno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONStringRequest request = new JSONStringRequest(
                Request.Method.POST,
                url,
                paramObject.toString(),
                new Response.Listener<JSONObject>() {
                    /**
                     * Called when a response is received.
                     */
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            // The server message is shown for every code, 200 included. Any other
                            // code leaves the list as it is, and 444 gets no session handling
                            // here.
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                            if (code == 200) {
                                // The card itself is removed: an earlier delete may have moved it
                                // from the position it had when the delete button was bound.
                                cardList.remove(card);
                                adapter.notifyDataSetChanged();
                                ListViewUtils.setListViewHeightBasedOnChildren(cardList_lv);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(context, "删除失败，请检查您的网络连接！", Toast.LENGTH_SHORT).show();
                    }
                }
        );
        try {
            NetManager.getNetInstance(context).addToRequestQueue(request);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    //关闭弹出框
    private void closePop() {
        // Does nothing when no popup was ever created or it is no longer showing. The cancel
        // button, the sure button and onPause all call it.
        if (delete_pw != null && delete_pw.isShowing())
            delete_pw.dismiss();
    }

    /**
     * 进入后台后关闭删除提示框
     */
    @Override
    public void onPause() {
        super.onPause();
        closePop();
    }

    /**
     * Row taps select a card only after this is called. The listener receives the BankCard object
     * held in cardList.
     */
    public void setOnSelectSwitch(OnSelectSwitch onSelectSwitch) {
        this.onSelectSwitch = onSelectSwitch;
    }

    /**
     * Tracks the row currently swiped open: onOpen sets it, and closing that same row clears it.
     */
    private SwipeView openedSwipeView = null;
    /**
     * 监听滑动事件
     */
    private SwipeView.OnSwipeChangeListener mOnSwipe = new SwipeView.OnSwipeChangeListener() {

        @Override
        public void onOpen(SwipeView swipeView) {
            openedSwipeView = swipeView;
        }

        @Override
        public void onDown(SwipeView swipeView) {
            // Touching down on any other row first closes the tracked open row.
            if (openedSwipeView != null && openedSwipeView != swipeView) {
                openedSwipeView.close();
            }
        }

        @Override
        public void onClose(SwipeView swipeView) {
            // Only the tracked row clears the reference. Closing another row leaves it as is.
            if (openedSwipeView != null && openedSwipeView == swipeView) {
                openedSwipeView = null;
            }
        }
    };

    /*********************************
     *                               *
     *          内类区域开始           *
     *                               *
     * ******************************/

    private class CardAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows cardList, which is why every add or remove is followed by
            // notifyDataSetChanged.
            return cardList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the card. Other code reads cards from cardList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CardViewHolder holder;
            if (null == convertView) {
                // A row is inflated only when no recycled view is passed in. The cast below needs
                // the layout's root to be a SwipeView.
                convertView = ViewGroup.inflate(context, R.layout.adapter_bank_card, null);
                holder = new CardViewHolder();
                holder.parent_sv = (SwipeView) convertView;
                holder.content_rl = (LinearLayout) convertView.findViewById(R.id.adapter_bank_card_content_rl);
                holder.thumbnail_iv = (ImageView) convertView.findViewById(R.id.adapter_bank_card_thumbnail_iv);
                holder.bank_tv = (TextView) convertView.findViewById(R.id.adapter_bank_card_bank_tv);
                holder.type_tv = (TextView) convertView.findViewById(R.id.adapter_bank_card_type_tv);
                holder.no_tv = (TextView) convertView.findViewById(R.id.adapter_bank_card_no_tv);
                holder.delete_tv = (TextView) convertView.findViewById(R.id.adapter_bank_card_delete_tv);
                convertView.setTag(holder);
            } else {
                // A recycled row reuses the holder stored in its tag, so no lookups are repeated.
                holder = (CardViewHolder) convertView.getTag();
            }


            // The file name between the last "/" and the last "." is URL-encoded, and ".png" is
            // always appended. Example: "/logo/my bank.jpg" gives picUrl "/logo/my+bank.png". A name
            // without "." is taken whole; a card without a thumbnail gets the error image.
            String thumbnail = TextUtil.isEmpty(cardList.get(position).getThumbnail()) ? "" : cardList.get(position).getThumbnail();
            int dot = thumbnail.lastIndexOf(".") > thumbnail.lastIndexOf("/") ? thumbnail.lastIndexOf(".") : thumbnail.length();
            String picName = thumbnail.substring(thumbnail.lastIndexOf("/") + 1, dot);
            String picUrl = thumbnail.substring(0, thumbnail.lastIndexOf("/") + 1);
            try {
                picUrl = picUrl + URLEncoder.encode(picName, "UTF-8") + ".png";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The fixed host prefix plus the rebuilt path is loaded into the thumbnail view. The
            // same thumbnail drawable is passed for both trailing image arguments.
            PicUtil.getPic(context, "http://www.host.example/files" + picUrl, holder.thumbnail_iv, R.drawable.thumbnail, R.drawable.thumbnail);
            holder.bank_tv.setText(!TextUtil.isEmpty(cardList.get(position).getBank()) ? cardList.get(position).getBank() : "");
            holder.type_tv.setText(!TextUtil.isEmpty(cardList.get(position).getCardType()) ? cardList.get(position).getCardType() : "");
            // Only the last four digits follow a fixed masked prefix, so "6222021234567890" shows
            // "**** **** **** 7890". A number shorter than four characters shows in full, and an
            // empty one shows nothing.
            holder.no_tv.setText(!TextUtil.isEmpty(cardList.get(position).getCardno()) ? cardList.get(position).getCardno().length() >= 4 ? "**** **** **** " + cardList.get(position).getCardno().substring(cardList.get(position).getCardno().length() - 4) : cardList.get(position).getCardno() : "");
            // Listeners are set again on every bind because a recycled row still carries those of
            // its previous position. position is the one at bind time.
            holder.delete_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeletePop(position, cardList.get(position).getCardno());
                }
            });


            holder.content_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on an open row only closes it. On a closed row it passes the card to
                    // onSelectSwitch and pops back, but only when a listener is set.
                    if (holder.parent_sv.getState()) {
                        holder.parent_sv.close();
                    } else {
                        if (null != onSelectSwitch) {
                            onSelectSwitch.selectCard(cardList.get(position));
                            getFragmentManager().popBackStack();
                        }
                    }
                }
            });

            // Every bound row reports to the one shared swipe listener. A recycled row whose
            // getState is true is closed, so it doesn't appear open for the card now bound to it.
            holder.parent_sv.setOnSwipeChangeListener(mOnSwipe);
            if (holder.parent_sv.getState()) {
                holder.parent_sv.close();
            }

            return convertView;
        }

        /**
         * Caches a row's child views so findViewById runs once per inflated row.
         */
        class CardViewHolder {
            SwipeView parent_sv;
            LinearLayout content_rl;
            ImageView thumbnail_iv;
            TextView bank_tv, type_tv, no_tv, delete_tv;
        }
    }

    /**
     * The tapped card is handed to the implementer just before this list pops itself off the back
     * stack.
     */
    public interface OnSelectSwitch {
        void selectCard(BankCard card);
    }

    /*********************************
     *                               *
     *           内类区域结束          *
     *                               *
     * ******************************/

}
