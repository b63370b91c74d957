package com.gardadex.app.yangcongtongxue.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.gardadex.app.yangcongtongxue.util.PinYinUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 城市数据库：首次使用时由assets中的city.sql(表结构)和city.txt(地级市，一行一个)建成
 */
public class DBManager extends SQLiteOpenHelper {

    private static DBManager instance;

    private Context context;

    private DBManager(Context context) {
        super(context, "city.db", null, 1);
        this.context = context;
    }

    public static synchronized DBManager getInstance(Context context) {
        if (instance == null) {
            instance = new DBManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(readAsset("city.sql"));
            SQLiteStatement insert = db.compileStatement("INSERT INTO city (name) VALUES (?)");
            for (String name : readAsset("city.txt").split("\n")) {
                if (name.trim().length() > 0) {
                    insert.bindString(1, name.trim());
                    insert.executeInsert();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private String readAsset(String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * 按拼音首字母分组的城市名，字母依次排列
     */
    public synchronized List<List<String>> getCityList() {
        Map<String, List<String>> groups = new TreeMap<String, List<String>>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name FROM city ORDER BY id", null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            String letter = PinYinUtil.getFirstSpell(name).substring(0, 1).toUpperCase();
            if (!groups.containsKey(letter)) {
                groups.put(letter, new ArrayList<String>());
            }
            groups.get(letter).add(name);
        }
        cursor.close();
        close();
        return new ArrayList<List<String>>(groups.values());
    }
}
