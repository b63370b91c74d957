package com.android.volley.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.gardadex.app.yangcongtongxue.util.Constant;

/**
 * 整个应用共用一个请求队列和图片加载器
 */
public class NetManager {

    private static NetManager instance;

    private RequestQueue requestQueue;

    private ImageLoader imageLoader;

    private NetManager(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized NetManager getNetInstance(Context context) {
        if (instance == null) {
            instance = new NetManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, Constant.lruBitmapCache);
        }
        return imageLoader;
    }

    public void addToRequestQueue(Request<?> request) throws MyException {
        if (request == null || requestQueue == null) {
            throw new MyException("请求无法加入队列");
        }
        requestQueue.add(request);
    }
}
