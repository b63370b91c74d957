/*
 * Wraps one private SharedPreferences file for strings and for a chat-session list stored as a
 * JSON array string. Each write uses commit, so it finishes before the method returns; its result
 * is ignored.
 */
package com.gardadex.app.yangcongtongxue.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardadex.app.yangcongtongxue.entity.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地存储
 */
public class SharedPrefsUtil {

    /**
     * Every method here reads and writes this one preferences file.
     */
    private static final String NAME = "yangcongtongxue";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void putStringValue(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        getPrefs(context).edit().remove(key).commit();
    }

    /**
     * 读取保存的会话列表，没有时为空列表
     */
    public static List<ChatMessage> getList(Context context, String key) {
        List<ChatMessage> list = new ArrayList<>();
        try {
            // A missing key reads as "[]", giving an empty list.
            JSONArray array = new JSONArray(getPrefs(context).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ChatMessage message = new ChatMessage();
                // A key missing from the saved object becomes null, not "", through the null
                // fallback.
                message.setTitle(object.optString("title", null));
                message.setTaskid(object.optString("taskid", null));
                message.setLast(object.optString("last", null));
                message.setName(object.optString("name", null));
                message.setTime(object.optString("time", null));
                list.add(message);
            }
        } catch (JSONException e) {
            // On malformed JSON, the list keeps any sessions parsed before the error.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 保存会话列表
     */
    public static void putList(Context context, String key, List<ChatMessage> list) {
        JSONArray array = new JSONArray();
        try {
            for (ChatMessage message : list) {
                // org.json drops a key whose value is null, and getList reads that missing key
                // back as null, so nulls survive the round trip.
                array.put(new JSONObject()
                        .put("title", message.getTitle())
                        .put("taskid", message.getTaskid())
                        .put("last", message.getLast())
                        .put("name", message.getName())
                        .put("time", message.getTime()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Replaces any list saved under the key, and stores whatever entries were built even after
        // an exception.
        getPrefs(context).edit().putString(key, array.toString()).commit();
    }
}
