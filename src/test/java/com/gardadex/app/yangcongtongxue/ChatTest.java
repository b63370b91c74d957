/*
 * Drives the chat screen end to end against the local server: a logged-in user is made an
 * applicant of a task, opens it from the home list and enters its room, while a second user can
 * join the same room as a raw WebSocket client whose incoming frames collect in received. Joining
 * and leaving are confirmed on the server side by inRoom, which scans the chat server's open
 * connections for one tagged with the uid and room. The tests then check the rows the chat adapter
 * builds, the paging of older history, the chat list kept in shared preferences after leaving, and
 * the ping reply.
 */
package com.gardadex.app.yangcongtongxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.entity.ChatMessage;
import com.gardadex.app.yangcongtongxue.fragment.ChatFragment;
import com.gardadex.app.yangcongtongxue.fragment.MessageFragment;
import com.gardadex.app.yangcongtongxue.fragment.TaskDetailsFragment;
import com.gardadex.app.yangcongtongxue.util.SharedPrefsUtil;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;

public class ChatTest extends StandInTest {

    private MainActivity main;
    /**
     * Written by the WebSocket client's own thread and read by the test thread inside waits, so a
     * copy-on-write list keeps those reads consistent without locking.
     */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    /** A user with a real name, logged in, and the app started. */
    private void start(String name) throws Exception {
        // logIn answers the user's server record; giving it a name makes that name, not the phone
        // number, show as the sender.
        logIn("13800000001").put("name", name);
        main = startMain();
    }

    /** The user applied to the task (in progress) opens its details from the home list, then 进入群聊. */
    private ListView openChat(int taskid) throws Exception {
        // Marks uid 1 as an applicant of the task, so the details treat it as in progress for this
        // user; computeIfAbsent keeps any applicants already registered.
        server.applicants.computeIfAbsent(String.valueOf(taskid), k -> new HashSet<>()).add("1");
        openFromHome(main, taskid);
        return enterChat(taskid);
    }

    private ListView enterChat(int taskid) throws Exception {
        // Taps until the chat screen is on top, then waits until the server holds the app's
        // connection under uid 1 and the task's room, that is, until its login has been handled.
        tapUntil(main, R.id.task_details_enter_group_chat_tv, ChatFragment.class);
        waitUntil(() -> inRoom("1", String.valueOf(taskid)));
        return (ListView) main.findViewById(R.id.chat_info_list_lv);
    }

    private void leaveChat(int taskid) throws Exception {
        main.findViewById(R.id.chat_back_rl).performClick();
        // Leaving counts as done only when the details screen is back and the server has no open
        // connection for uid 1 in that room, so a later enterChat cannot match the old connection.
        waitUntil(() -> current() instanceof TaskDetailsFragment && !inRoom("1", String.valueOf(taskid)));
    }

    private void say(String text) {
        ((EditText) main.findViewById(R.id.chat_content_et)).setText(text);
        main.findViewById(R.id.chat_submit_tv).performClick();
    }

    private boolean inRoom(String uid, String room) {
        for (WebSocket conn : server.chat.getConnections()) {
            // Connections with no attachment yet are skipped before their uid and room are read.
            JSONObject client = conn.getAttachment();
            if (conn.isOpen() && client != null && uid.equals(client.optString("uid")) && room.equals(client.optString("room"))) {
                return true;
            }
        }
        return false;
    }

    /** A second user in the room: a plain WebSocket client speaking the chat's protocol. */
    private WebSocketClient join(String uid, String room) throws Exception {
        WebSocketClient client = new WebSocketClient(new URI("ws://www.app-server.example:7272")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // Sends a login frame with an empty client name, so the server places this socket
                // in the room under the given uid.
                send("{\"type\":\"login\",\"client_name\":\"\",\"uid\":\"" + uid + "\",\"room_id\":\"" + room + "\"}");
            }

            @Override
            public void onMessage(String message) {
                try {
                    // Each frame is kept in arrival order; a frame that is not JSON throws on the
                    // client's thread, not in the test.
                    received.add(new JSONObject(message));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // connectBlocking returns once the handshake is done, but the login goes out from onOpen,
        // so the wait on inRoom is what confirms the server has placed the user.
        client.connectBlocking();
        waitUntil(() -> inRoom(uid, room));
        return client;
    }

    private Object current() {
        return main.getFragmentManager().findFragmentById(R.id.main_fl);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate and bind a fresh row, so rows can be read
        // without relying on the list's laid-out children.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void twoUsersInATaskRoomSeeEachOthersMessages() throws Exception {
        start("张三");
        server.addUser("13800000002", "secret2").put("name", "李四");
        ListView list = openChat(1);
        WebSocketClient other = join("2", "1");

        say("你好");
        // The wait for two frames covers a frame the second client gets before the chat line;
        // index 1 holds the relayed message.
        waitUntil(() -> list.getAdapter().getCount() == 1 && received.size() == 2);
        JSONObject heard = received.get(1);
        // The relayed frame carries the sender's name, the text and the sender's uid, joined here
        // with single spaces.
        assertEquals("张三 你好 1", heard.getString("from_client_name") + " " + heard.getString("content") + " " + heard.getString("uid"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.adapter_chat_right_ll).getVisibility());
        assertEquals("你好", text(row(list, 0), R.id.adapter_chat_right_content_tv));

        other.send("{\"type\":\"say\",\"to_client_id\":\"all\",\"content\":\"收到\",\"uid\":\"2\"}");
        waitUntil(() -> list.getAdapter().getCount() == 2);
        View row = row(list, 1);
        // A message from someone else hides the right-hand layout and fills the left one; its name
        // line is the sender's name, two spaces, then a month-day hour:minute time.
        assertEquals(View.GONE, row.findViewById(R.id.adapter_chat_right_ll).getVisibility());
        assertEquals("收到", text(row, R.id.adapter_chat_left_content_tv));
        assertTrue(text(row, R.id.adapter_chat_left_name_tv).matches("李四  \\d\\d-\\d\\d \\d\\d:\\d\\d"));
        other.closeBlocking();
    }

    @Test
    public void olderHistoryLoadsWhenScrolledToTop() throws Exception {
        start("张三");
        server.addUser("13800000002", "secret2");
        WebSocketClient other = join("2", "2");
        // Twelve messages are sent before the app joins, so the app sees them only as room
        // history.
        for (int i = 1; i <= 12; i++) {
            other.send("{\"type\":\"say\",\"to_client_id\":\"all\",\"content\":\"m" + i + "\",\"uid\":\"2\"}");
        }
        // Thirteen frames: the twelve messages coming back to their sender plus one other frame it
        // receives.
        waitUntil(() -> received.size() == 13);
        other.closeBlocking();

        ListView list = openChat(2);
        // The first page holds the latest ten, so m1 and m2 are left out and m3 is at the top.
        waitUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("m3", text(row(list, 0), R.id.adapter_chat_left_content_tv));
        // User 2 was added without a name, so its phone number is shown as the sender.
        assertEquals("13800000002", text(row(list, 0), R.id.adapter_chat_left_name_tv).split(" ")[0]);
        list.setSelection(0);
        waitUntil(() -> list.getFirstVisiblePosition() == 0);
        // The idle scroll state is handed to the list's scroll listener directly; with the first
        // row visible it fetches the older page, putting m1 and m2 on top for twelve rows.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals("m1", text(row(list, 0), R.id.adapter_chat_left_content_tv));
        assertEquals("m12", text(row(list, 11), R.id.adapter_chat_left_content_tv));
    }

    @Test
    public void leavingStoresTheChatAndTheMessagesTabReopensIt() throws Exception {
        start("张三");
        ListView chat = openChat(3);
        say("明天见");
        waitUntil(() -> chat.getAdapter().getCount() == 1);
        leaveChat(3);
        // Back from the details returns home; executing pending transactions lets the bottom bar
        // show before it is checked.
        main.findViewById(R.id.task_details_back_rl).performClick();
        main.getFragmentManager().executePendingTransactions();

        assertTrue(main.findViewById(R.id.main_bottom_message_ll).isShown());
        main.findViewById(R.id.main_bottom_message_ll).performClick();
        waitUntil(() -> current() instanceof MessageFragment && main.findViewById(R.id.message_list_lv) != null);
        ListView list = (ListView) main.findViewById(R.id.message_list_lv);
        assertEquals(1, list.getAdapter().getCount());
        String title = server.find("tasks", "taskid", "3").getString("title");
        assertEquals(title, text(row(list, 0), R.id.adapter_message_title_tv));
        // The stored entry's last line is the sender's name, a full-width colon, then the text.
        assertEquals("张三：明天见", text(row(list, 0), R.id.adapter_message_last_tv));

        // Opening the stored entry rejoins room 3, reloads its one message and puts the task title
        // in the header.
        list.performItemClick(row(list, 0), 0, 0);
        waitUntil(() -> current() instanceof ChatFragment && inRoom("1", "3"));
        ListView reopened = (ListView) main.findViewById(R.id.chat_info_list_lv);
        waitUntil(() -> reopened.getAdapter().getCount() == 1);
        assertEquals("明天见", text(row(reopened, 0), R.id.adapter_chat_right_content_tv));
        assertEquals(title, ((TextView) main.findViewById(R.id.chat_title_tv)).getText().toString());
    }

    @Test
    public void answersPingWithPong() throws Exception {
        start("张三");
        openChat(4);
        // One pong counted by the server shows the app answered the ping.
        server.chat.ping();
        waitUntil(() -> server.chat.pongs == 1);
    }

    @Test
    public void emptyChatIsStoredWithItsTaskAndLaterReplaced() throws Exception {
        start("张三");
        openChat(6);
        leaveChat(6);
        // Chats are stored per uid; leaving an empty room still records the task id with an empty
        // last message, hence the expected "6 " with its trailing space.
        List<ChatMessage> stored = SharedPrefsUtil.getList(main, "1");
        assertEquals("6 ", stored.get(0).getTaskid() + " " + stored.get(0).getLast());

        ListView chat = enterChat(6);
        say("好的");
        waitUntil(() -> chat.getAdapter().getCount() == 1);
        leaveChat(6);
        stored = SharedPrefsUtil.getList(main, "1");
        // Leaving the same task again replaces its entry instead of adding one, so the list still
        // has one item, now with the new last message and the sender's name.
        assertEquals(1, stored.size());
        assertEquals("6 好的 张三", stored.get(0).getTaskid() + " " + stored.get(0).getLast() + " " + stored.get(0).getName());
    }
}
