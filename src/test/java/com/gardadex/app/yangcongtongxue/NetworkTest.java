/*
 * Exercises the app's network helpers against the in-process StubServer that StandInTest starts
 * before each test: a Volley JSON request through NetManager, the NetWorkUtil connectivity checks,
 * PicUtil picture loading and ThreadImgGetter's HTML rendering. Each test starts MainActivity,
 * sets off a request, then calls waitUntil, which runs the main looper until the listener or view
 * shows the result, because answers are delivered on that looper. The assertions state what the
 * helpers must leave behind: listener values, drawables, bitmap sizes and child views.
 */
package com.gardadex.app.yangcongtongxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.util.JSONStringRequest;
import com.android.volley.util.NetManager;
import com.android.volley.util.NetWorkUtil;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.PicUtil;
import com.gardadex.app.yangcongtongxue.util.ThreadImgGetter;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import stub.StubServer;

public class NetworkTest extends StandInTest {

    @Test
    public void jsonRequestReachesStandInAndAnswerReachesListener() throws Exception {
        // The handler answers code 200 with word followed by q, so the expected message 洋葱城 needs
        // both the JSON body and the percent-encoded query parameter to arrive decoded.
        server.api("echo", params -> StubServer.answer(200, params.getString("word") + params.getString("q")));
        MainActivity main = startMain();
        // The listener runs on the main looper and the polling condition reads it there, so a
        // holder object stands in for a variable a lambda could not assign.
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // The error listener does nothing, so a failed request only shows up as waitUntil timing
        // out.
        NetManager.getNetInstance(main).addToRequestQueue(new JSONStringRequest(Request.Method.POST,
                Constant.getInterface("echo") + "?q=" + "%E5%9F%8E", new JSONObject().put("word", "洋葱").toString(),
                answer::set, error -> { }));

        // waitUntil gives up after 500 rounds of 20 ms of looper time plus 20 ms of sleep, so
        // about 20 seconds.
        waitUntil(() -> answer.get() != null);
        assertEquals(200, answer.get().getInt("code"));
        assertEquals("洋葱城", answer.get().getString("message"));
    }

    @Test
    public void withoutNetworkNetWorkUtilSaysSo() {
        MainActivity main = startMain();
        // The first assert expects the default shadow to report an active network.
        assertTrue(NetWorkUtil.isNetWorkConnected(main));
        // Clearing the active NetworkInfo is enough for both helpers to report no connection.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetWorkUtil.isNetWorkConnected(main));
        assertFalse(NetWorkUtil.isNetWorkAvailable(main));
    }

    @Test
    public void getPicShowsServedPictureOrErrorImage() throws Exception {
        MainActivity main = startMain();
        ImageView served = new ImageView(main);
        ImageView missing = new ImageView(main);
        // The second call asks for a file the server lacks, so its view must end on the last
        // resource argument.
        PicUtil.getPic(main, "http://www.images.example/files/upload/logo1.png", served, R.drawable.portrait, R.drawable.thumbnail);
        PicUtil.getPic(main, "http://www.images.example/files/upload/none.png", missing, R.drawable.portrait, R.drawable.thumbnail);

        // Both views are checked in one condition, so the wait lasts until both loads have
        // finished.
        waitUntil(() -> served.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) served.getDrawable()).getBitmap().getWidth() == 64
                && shadowOf(missing.getDrawable()).getCreatedFromResId() == R.drawable.thumbnail);
    }

    @Test
    public void downPicFitsDownloadedPictureToScreenWidth() throws Exception {
        MainActivity main = startMain();
        ImageView view = new ImageView(main);
        // A measure spec of 0 is UNSPECIFIED with size 0, so unlike tall below this view has no
        // exact height.
        view.measure(0, 0);
        PicUtil.downPic(main, "http://www.app-server.example/onion/upload/poster.png", view, R.drawable.thumbnail);
        // taller than the picture once it is as wide as the screen: scaled once more, to its height
        ImageView tall = new ImageView(main);
        // Only the height is exact at 400; the width stays unspecified.
        tall.measure(0, View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        PicUtil.downPic(main, "http://www.app-server.example/onion/upload/poster.png", tall, R.drawable.thumbnail);

        // The screen width comes from the test device's display metrics and is the width both
        // bitmaps must reach.
        int width = main.getResources().getDisplayMetrics().widthPixels;
        waitUntil(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width
                && tall.getDrawable() instanceof BitmapDrawable);
        // The tall view keeps the screen width while its height is forced to 400, so this result
        // is not a uniform scale of the picture.
        assertEquals(width, ((BitmapDrawable) tall.getDrawable()).getBitmap().getWidth());
        assertEquals(400, ((BitmapDrawable) tall.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void threadImgGetterSetsContentAndItsPictures() throws Exception {
        MainActivity main = startMain();
        TextView content = new TextView(main);
        LinearLayout pictures = new LinearLayout(main);
        // One img src is relative and one absolute, and both must give a child in the pictures
        // layout.
        new ThreadImgGetter(main, content, pictures,
                "<p>海报</p><img src=\"/onion/upload/poster.png\"/><img src=\"http://www.images.example/files/upload/desk.png\"/>");

        waitUntil(() -> content.getText().toString().startsWith("海报") && pictures.getChildCount() == 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: no picture from other bytes
    public void answerThatIsNoPictureLeavesAPlaceholder() throws Exception {
        MainActivity main = startMain();
        ImageView view = new ImageView(main);
        // The endpoint answers JSON rather than image bytes, yet the view is still expected to end
        // up holding a BitmapDrawable.
        PicUtil.downPic(main, Constant.getInterface("screenTask"), view, R.drawable.thumbnail);
        TextView content = new TextView(main);
        // This constructor takes no pictures layout; the text must still arrive even though the
        // picture cannot be decoded.
        new ThreadImgGetter(main, content, "<p>页面</p><img src=\"/onion/index.php/api/stu/screenTask\"/>");

        waitUntil(() -> view.getDrawable() instanceof BitmapDrawable && content.getText().toString().startsWith("页面"));
    }
}
