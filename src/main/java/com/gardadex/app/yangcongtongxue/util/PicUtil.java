/*
 * Loads pictures into ImageViews in three ways: through Volley's ImageLoader, through a Volley
 * file download that is then scaled and centre-cropped to screen width and view height, or through
 * a plain URLConnection on a new thread whose result a Handler posts back. ReadBitMap decodes a
 * bundled resource at reduced size and is the fallback picture in the two manual paths, used only
 * when the given resource id is non-zero. All three loaders return at once and set the picture
 * later from a callback.
 */
package com.gardadex.app.yangcongtongxue.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.util.DownloadFileRequest;
import com.android.volley.util.MyException;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class PicUtil {
    /**
     * Volley's image listener puts DefaultPic in the view while loading and errorPic if the
     * request fails.
     */
    public static void getPic(Context context, String url, ImageView imageView, int DefaultPic, int errorPic) {
        ImageLoader mImageLoader = NetManager.getNetInstance(context).getImageLoader();
        mImageLoader.get(url, ImageLoader.getImageListener(imageView,
                DefaultPic, errorPic));
    }


    /**
     * Without a network connection this returns at once and leaves the view as it is, not even
     * showing the default picture.
     */
    public  static void downPic(final Context context, String url, final ImageView imageView, final int defautPic) {
        if (NetWorkUtil.isNetWorkConnected(context)) {
            DownloadFileRequest request = new DownloadFileRequest(context, url, new Response.Listener<File>() {
                @Override
                public void onResponse(File response) {
                    Bitmap bitmap = response == null ? null : BitmapFactory.decodeFile(response.getAbsolutePath());
                    if (bitmap != null) {
                        Matrix matrix = new Matrix();
                        // The context is cast to Activity to read the screen size, so callers must
                        // pass an Activity.
                        DisplayMetrics dm = new DisplayMetrics();
                        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // Narrower than the screen: scale up uniformly to fill the width, e.g. a
                        // 540x300 picture on a 1080-pixel screen gets w_f 2.0 and becomes
                        // 1080x600.
                        if (bitmap.getWidth() < dm.widthPixels) {
                            float w_f = (float) dm.widthPixels / bitmap.getWidth();
                            matrix.postScale(w_f, w_f);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            // Still shorter than the view after widening: scale again by height
                            // and crop the extra width evenly; with a view 800 high, 1080x600
                            // becomes 1440x800, dw is 180, and the kept part runs from x 180 to
                            // 1260.
                            if (bitmap.getHeight() < imageView.getMeasuredHeight()) {
                                float h_f = (float) imageView.getMeasuredHeight() / bitmap.getHeight();
                                // setScale replaces the width factor already in the matrix, so
                                // this pass applies only h_f to the widened bitmap instead of
                                // compounding both factors.
                                matrix.setScale(h_f, h_f);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                int dw = Math.abs(bitmap.getWidth() - dm.widthPixels) / 2;
                                bitmap = Bitmap.createBitmap(bitmap, dw, 0, dm.widthPixels, bitmap.getHeight());
                                imageView.setImageBitmap(bitmap);
                            } else {
                                // Tall enough: cut a screen-wide, view-high window from the
                                // centre, dw and dh being half the surplus in each direction.
                                int dw = Math.abs(bitmap.getWidth() - dm.widthPixels) / 2;
                                int dh = Math.abs(bitmap.getHeight() - imageView.getMeasuredHeight()) / 2;
                                bitmap = Bitmap.createBitmap(bitmap, dw, dh, dm.widthPixels, imageView.getMeasuredHeight());
                                imageView.setImageBitmap(bitmap);
                            }
                        } else {
                            if (bitmap.getHeight() < imageView.getMeasuredHeight()) {
                                float h_f = (float) imageView.getMeasuredHeight() / bitmap.getHeight();
                                matrix.postScale(h_f, h_f);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                int dw = Math.abs(bitmap.getWidth() - dm.widthPixels) / 2;
                                bitmap = Bitmap.createBitmap(bitmap, dw, 0, dm.widthPixels, bitmap.getHeight());
                                imageView.setImageBitmap(bitmap);
                            } else {
                                int dw = Math.abs(bitmap.getWidth() - dm.widthPixels) / 2;
                                int dh = Math.abs(bitmap.getHeight() - imageView.getMeasuredHeight()) / 2;
                                bitmap = Bitmap.createBitmap(bitmap, dw, dh, dm.widthPixels, imageView.getMeasuredHeight());
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    } else {
                        // A default id of 0 means no fallback, so the view keeps whatever it
                        // showed before.
                        if (defautPic != 0) {
                            bitmap = ReadBitMap(context,defautPic);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (defautPic != 0) {
                        Bitmap bitmap = ReadBitMap(context,defautPic);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
            try {
                // If queueing throws MyException the trace is only printed; no fallback picture is
                // set here.
                NetManager.getNetInstance(context).addToRequestQueue(request);
            } catch (MyException e) {
                e.printStackTrace();
            }
        }
    }

    public static void adapterContainer(String url, ImageView imageView) {
    }


    /**
     * Decodes a raw resource at half width and height (inSampleSize 2) in RGB_565, two bytes a
     * pixel: a 400x400 image comes back as 200x200, about 80,000 bytes. The stream is closed
     * before returning, and a resource that cannot be decoded gives null.
     */
    public static Bitmap ReadBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源文件
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = 2;
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static void getBitmap(final Context context, final String url, final ImageView imageView, final int defautPic) {

        // Created with no Looper argument, so it binds to the calling thread's Looper; getBitmap
        // must be called from a thread that has one, normally the main thread, and this is where
        // the view is touched.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Bitmap bitmap = (Bitmap) msg.obj;
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();

                        // Scales to the view's layout width and height, which must be positive
                        // pixel sizes; MATCH_PARENT and WRAP_CONTENT are negative, and
                        // createScaledBitmap rejects them.
                        bitmap = Bitmap.createScaledBitmap(bitmap, params.width, params.height, true);
                        imageView.setImageBitmap(bitmap);
                        break;
                    case 1:
                        if (defautPic != 0) {
                            imageView.setImageBitmap(ReadBitMap(context, defautPic));
                        }
                        break;
                }
            }

        };
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url1 = new URL(url);
                    URLConnection ulc = url1.openConnection();
                    InputStream is = ulc.getInputStream();
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;
                    opt.inJustDecodeBounds = false;
                    // Unlike ReadBitMap there is no inSampleSize, so the full-size picture is
                    // decoded before being scaled on the main thread.
                    Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
                    is.close();
                    if (bitmap != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = bitmap;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } catch (MalformedURLException e) {
                    // Malformed addresses and I/O failures both end in message 1, the same as a
                    // download that does not decode.
                    handler.sendEmptyMessage(1);
                } catch (IOException e) {
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }
}
