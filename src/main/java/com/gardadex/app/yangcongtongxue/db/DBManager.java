package com.gardadex.app.yangcongtongxue.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

    private static DBManager instance;

    public static synchronized DBManager getInstance(Context context) {
        if (instance == null) {
            instance = new DBManager();
        }
        return instance;
    }

    public List<List<String>> getCityList() {
        return new ArrayList<List<String>>();
    }
}
