/*
 * Renders an HTML string into a TextView on a worker thread, downloading each embedded image
 * through Html.ImageGetter, and can also show every image address it meets as a strip of
 * thumbnails in a LinearLayout. The worker thread and the Handler are built as field initialisers,
 * and each constructor sets the fields and then starts the thread, so the worker reads content
 * only after it is assigned. The worker reaches the UI only through messages: what 1 carries the
 * image addresses found so far, and what 0 carries the finished text.
 */
package com.gardadex.app.yangcongtongxue.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.gardadex.app.yangcongtongxue.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ThreadImgGetter {
    private Context context;

    private LinearLayout ll_task_detail_pic;

    private String content;

    /**
     * Written only by the worker thread; the UI side receives copies, never this list.
     */
    private List<String> urls = new ArrayList<String>();

    Thread t = new Thread(new Runnable() {

        @Override
        public void run() {
            Html.ImageGetter imgGetter = new Html.ImageGetter() {

                @Override
                public Drawable getDrawable(String source) {
                    String path = source;
                    // Relative sources get the server origin prepended, so /a.jpg becomes the
                    // origin followed by /a.jpg; anything starting with http, https included, is
                    // used as is.
                    if (!path.startsWith("http")) {
                        path = "http://www.app-server.example" + source;
                    }
                    Drawable drawable = null;
                    try {
                        URL url = new URL(path);
                        // The address is recorded and a copy of the whole list is sent before
                        // downloading, so the thumbnail strip lists it even if the download fails;
                        // after n images the strip has been rebuilt n times, the last time with
                        // all n.
                        urls.add(url.toString());
                        Message msg = handler.obtainMessage();
                        msg.obj = new ArrayList<String>(urls);
                        msg.what = 1;
                        handler.sendMessage(msg);
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inSampleSize = 2;
                        InputStream is = url.openConnection().getInputStream();
                        Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
                        is.close();
                        // not a picture: Html shows its own placeholder for a null drawable
                        if (bmp == null) {
                            return null;
                        }
                        // The context must be a MainActivity, which supplies the screen width.
                        DisplayMetrics dm = new DisplayMetrics();
                        ((MainActivity) context).getWindowManager()
                                .getDefaultDisplay().getMetrics(dm);
                        // Every image becomes a square a third of the screen wide, with aspect
                        // ratio ignored: 360x360 on a 1080-pixel screen.
                        bmp = Bitmap.createScaledBitmap(bmp,
                                dm.widthPixels / 3, dm.widthPixels / 3, true);
                        drawable = new BitmapDrawable(bmp);
                        // Html sizes the image span from these bounds, so without them the image
                        // would take no space.
                        drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return drawable;
                }
            };
            // fromHtml calls getDrawable synchronously for each img tag, so every image is
            // downloaded here, one after another, before the text is posted.
            CharSequence charSeq = Html.fromHtml(
                    ThreadImgGetter.this.content, imgGetter, null);
            Message msg = handler.obtainMessage();
            msg.obj = charSeq;
            msg.what = 0;
            handler.sendMessage(msg);
        }
    });
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    content_tv.setText((CharSequence) msg.obj);
                    break;
                case 1:
                    loadDetailPics((List<String>) msg.obj);
                    break;
            }
        }
    };

    private TextView content_tv;

    public ThreadImgGetter(Context context,
                           final TextView content_tv, LinearLayout ll_task_detail_pic,
                           String content) {
        this.context = context;
        this.content_tv = content_tv;
        this.content = content;
        this.ll_task_detail_pic = ll_task_detail_pic;
        t.start();
    }

    public ThreadImgGetter(Context context,
                           final TextView content_tv, String content) {
        this.context = context;
        this.content_tv = content_tv;
        this.content = content;
        t.start();
    }

    private void loadDetailPics(List<String> urls) {
        // created without a picture container: nothing to show the pictures in
        if (ll_task_detail_pic == null) {
            return;
        }
        // Each message carries the full list so far, so the strip is cleared first to avoid
        // repeating earlier thumbnails.
        ll_task_detail_pic.removeAllViews();
        for (int i = 0; i < urls.size(); i++) {
            // Fixed 196x196-pixel tiles with 20-pixel side margins, cropped to fill.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    196, 196);
            params.setMargins(20, 0, 20, 0);
            NetworkImageView imageView = new NetworkImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(params);
            // Each thumbnail gets its own request queue and ImageLoader, and all of them share
            // Constant.lruBitmapCache as the image cache.
            RequestQueue mQueue = Volley.newRequestQueue(context);
            ImageLoader imageLoader = new ImageLoader(mQueue, Constant.lruBitmapCache);
            imageView.setImageUrl(urls.get(i), imageLoader);
            ll_task_detail_pic.addView(imageView);
            ll_task_detail_pic.setBackgroundColor(Color.WHITE);
        }
    }
}
