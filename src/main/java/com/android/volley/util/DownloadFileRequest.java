package com.android.volley.util;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把url下载到应用缓存目录下的文件，并交出该文件
 */
public class DownloadFileRequest extends Request<File> {

    private final Context context;
    private final Response.Listener<File> listener;

    public DownloadFileRequest(Context context, String url, Response.Listener<File> listener,
                               Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        try {
            File file = File.createTempFile("download", null, context.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(response.data);
            } finally {
                out.close();
            }
            return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(File response) {
        listener.onResponse(response);
    }
}
