/*
 * Checks the home and task list screens: choosing the city by location or by hand, the
 * alphabetical city picker, paging, pull-to-refresh, search, recovery from failed requests and the
 * login gate on tapping a task. A shadow on Geocoder makes any lookup answer one address whose
 * locality the test sets, and the LocationManager shadow supplies the last known position. Helpers
 * look views up inside the fragment currently in main_fl and answer null or -1 while it has no
 * view, so waits can poll screens that are still being built. Gestures on the pull-to-refresh list
 * are made from synthetic touch events.
 */
package com.gardadex.app.yangcongtongxue;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.util.NetManager;
import com.gardadex.app.yangcongtongxue.fragment.ShouYeFragment;
import com.gardadex.app.yangcongtongxue.fragment.TaskDetailsFragment;
import com.gardadex.app.yangcongtongxue.fragment.TaskListFragment;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers CityGeocoder for every test in this class, so the app's reverse geocoding goes through
 * it.
 */
@Config(shadows = HomeTest.CityGeocoder.class)
public class HomeTest extends StandInTest {

    /** The device's geocoder, answering the given locality (ShadowGeocoder keeps answers per instance, out of reach). */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static because a shadow instance goes with each Geocoder the app creates; the test sets
         * it before those lookups, and if it is never set the address carries a null locality.
         */
        static String locality;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality(locality);
            return Collections.singletonList(address);
        }
    }

    @Test
    public void homeAsksToLocateThenListsLocatedCityTasksUntilCityIsChosenByHand() throws Exception {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(39.9);
        location.setLongitude(116.4);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        CityGeocoder.locality = "北京市";
        MainActivity main = startMain();
        // Starting without the location permission makes the activity request it with request code
        // 1, the same code grantLocation later answers with.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        // 全国 sends no city: the first page of all cities' tasks
        waitUntil(() -> count(main) == 10);
        assertEquals("全国", text(main, R.id.home_city_tv));

        // Once granted, the city comes from the geocoder's locality and the list reloads to that
        // city's three tasks.
        grantLocation(main);
        waitUntil(() -> "北京市".equals(text(main, R.id.home_city_tv)) && count(main) == 3);
        assertEquals("博物馆讲解员", title(main, 0));

        // The city label opens the picker only after the activity reports that cities can be
        // chosen, so the wait comes before the tap.
        waitUntil(main::getCanSelectCity);
        view(main, R.id.home_city_tv).performClick();
        waitUntil(() -> view(main, R.id.gridview_hot_city) != null);
        AdapterView<?> hot = (AdapterView<?>) view(main, R.id.gridview_hot_city);
        // Position 2 of the hot-city grid; choosing it reloads the list to that city's two tasks.
        hot.performItemClick(hot.getChildAt(2), 2, 2);
        waitUntil(() -> "上海".equals(text(main, R.id.home_city_tv)) && count(main) == 2);

        // A second grant after a city was picked by hand leaves the choice in place, both on
        // screen and in Constant.locationCity.
        grantLocation(main);
        assertEquals("上海", text(main, R.id.home_city_tv));
        assertEquals("上海", Constant.locationCity);
    }

    @Test
    public void cityChoiceHasPlaceholdersThenLettersInOrderAndReturnsHome() throws Exception {
        MainActivity main = startMain();
        waitUntil(main::getCanSelectCity);
        view(main, R.id.home_city_tv).performClick();
        waitUntil(() -> view(main, R.id.all_city_lv1) != null);
        // Constant.cityList starts with two single-entry groups for the located and the hot
        // cities, then one group per initial letter; index 6 is the E group with its two cities.
        assertEquals("定位", Constant.cityList.get(0).get(0));
        assertEquals("热门", Constant.cityList.get(1).get(0));
        assertEquals(Arrays.asList("鄂尔多斯", "鄂州"), Constant.cityList.get(6));
        ListView cities = (ListView) view(main, R.id.all_city_lv1);
        StringBuilder letters = new StringBuilder();
        // Rows from position 2 on are letter groups; joining their tips gives the letters in
        // order, with no group for I, O, U or V.
        for (int i = 2; i < cities.getCount(); i++) {
            letters.append(((TextView) cities.getAdapter().getView(i, null, cities).findViewById(R.id.city_tip_tv)).getText());
        }
        assertEquals("ABCDEFGHJKLMNPQRSTWXYZ", letters.toString());

        // Tapping the title area leaves the picker without choosing; the home screen returns with
        // the bottom bar still invisible in this run, where nobody is logged in.
        view(main, R.id.home_title_ll1).performClick();
        waitUntil(() -> fragment(main) instanceof ShouYeFragment);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_bottom_ll).getVisibility());

        view(main, R.id.home_city_tv).performClick();
        waitUntil(() -> view(main, R.id.all_city_lv1) != null);
        cities = (ListView) view(main, R.id.all_city_lv1);
        ((AdapterView<?>) cities.getAdapter().getView(3, null, cities).findViewById(R.id.gridview_city_gv)).performItemClick(null, 0, 0);
        waitUntil(() -> "北京".equals(text(main, R.id.home_city_tv)) && count(main) == 3);
    }

    @Test
    public void taskTabSearchesReloadsAndPages() throws Exception {
        MainActivity main = openTaskTab();
        // A pull-up loads the next page: 10 plus 7 gives 17.
        pull(main, false);
        waitUntil(() -> count(main) == 17);
        int toasts = ShadowToast.shownToastCount();
        // A further pull-up finds no more tasks; only a toast appears and the count stays at 17.
        pull(main, false);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(17, count(main));
        // A pull-down reloads from the first page, back to 10 rows.
        pull(main, true);
        waitUntil(() -> count(main) == 10);

        ((EditText) view(main, R.id.task_list_search_et)).setText("翻译");
        view(main, R.id.task_list_search_tv).performClick();
        waitUntil(() -> count(main) == 1 && "英语翻译".equals(title(main, 0)));
    }

    @Test
    public void cityChoiceShowsTheLetterOfAGroupOfOneCity() throws Exception {
        MainActivity main = startMain();
        waitUntil(main::getCanSelectCity);
        // Removes one city from every group of the shared static list once it is ready and before
        // the picker is built, leaving the E group with one city.
        for (List<String> group : Constant.cityList) {
            group.remove("鄂州");
        }
        view(main, R.id.home_city_tv).performClick();
        waitUntil(() -> view(main, R.id.all_city_lv1) != null);
        ListView cities = (ListView) view(main, R.id.all_city_lv1);
        assertEquals(Arrays.asList("鄂尔多斯"), Constant.cityList.get(6));
        // Position 6 is still the E group, and a one-city group still shows its letter.
        assertEquals("E", ((TextView) cities.getAdapter().getView(6, null, cities).findViewById(R.id.city_tip_tv)).getText().toString());
    }

    @Test
    public void taskTabRecoversFromFailuresAndShowsOnlyTheLastSearch() throws Exception {
        MainActivity main = openTaskTab();

        // without a network a pull-down ends with an empty list
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // With no active network the pull-down ends with the no-network toast, a finished refresh
        // and no rows.
        network.setActiveNetworkInfo(null);
        pull(main, true);
        waitForToast("无网络连接！");
        waitUntil(() -> !list(main).isRefreshing());
        assertEquals(0, count(main));
        network.setActiveNetworkInfo(connected);
        pull(main, true);
        waitUntil(() -> count(main) == 10);

        // a failed pull-up leaves the next one on the same page (nothing answers on port 1)
        System.setProperty("http.proxyPort", "1");
        pull(main, false);
        waitUntil(() -> !list(main).isRefreshing());
        // Points the HTTP proxy port back at the local server; the next pull-up still asks for
        // page two, giving 17.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        pull(main, false);
        waitUntil(() -> count(main) == 17);

        // a search sent before the last one's answer came is dropped
        AtomicInteger answered = new AtomicInteger();
        // Counts finished screenTask requests, whether their answer is used or dropped, so the
        // wait knows both searches are over.
        NetManager.getNetInstance(main).getRequestQueue().addRequestFinishedListener(r -> {
            if (r.getUrl().startsWith(Constant.getInterface("screenTask"))) {
                answered.incrementAndGet();
            }
        });
        EditText search = (EditText) view(main, R.id.task_list_search_et);
        search.setText("翻译");
        view(main, R.id.task_list_search_tv).performClick();
        // The second search, sent before the first is answered, has empty text; ten rows once both
        // finish show that only its answer was kept.
        search.setText("");
        view(main, R.id.task_list_search_tv).performClick();
        waitUntil(() -> answered.get() == 2);
        assertEquals(10, count(main));
    }

    @Test
    public void tappingTaskAsksToLogInThenOpensDetails() throws Exception {
        MainActivity main = startMain();
        waitUntil(() -> count(main) == 10);
        ListView list = list(main).getRefreshableView();
        // Without a logged-in user the tap only shows a toast and the home screen stays.
        list.performItemClick(null, 1, 1);
        waitForToast("请先登录！");
        assertTrue(fragment(main) instanceof ShouYeFragment);

        // After logIn the same tap opens the details without restarting the activity.
        logIn("13800000002");
        list.performItemClick(null, 1, 1);
        waitUntil(() -> fragment(main) instanceof TaskDetailsFragment);
    }

    /** A logged-in user's MainActivity as the app starts it, then its 任务 tab with the first page. */
    private MainActivity openTaskTab() throws Exception {
        logIn("13800000001");
        MainActivity main = startMain();
        main.findViewById(R.id.main_bottom_task_ll).performClick();
        // Waits for both the fragment and its first page, since the fragment is in place before
        // its list has loaded.
        waitUntil(() -> fragment(main) instanceof TaskListFragment && count(main) == 10);
        return main;
    }

    private static void grantLocation(MainActivity main) {
        // Grants the permission in the application shadow before calling
        // onRequestPermissionsResult, so a permission check made while handling the result finds
        // it granted; Launcher.startServices runs only after the result is delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(1, new String[] {ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        Launcher.startServices();
    }

    /** A finger pulling the list down from its top, or up from its bottom. */
    private static void pull(MainActivity main, boolean down) throws Exception {
        PullToRefreshListView view = list(main);
        ListView rows = view.getRefreshableView();
        // A pull-down needs the list at its top; a pull-up selects the second-to-last position so
        // the list sits at its bottom, the count including the list's extra header and footer
        // rows.
        rows.setSelection(down ? 0 : rows.getCount() - 2);
        // An always-true wait gives pending work one pass so the selection settles before the
        // gesture starts.
        waitUntil(() -> true);
        long t = SystemClock.uptimeMillis();
        // The gesture starts at the centre; d flips the offsets so the finger moves down for a
        // pull-down and up for a pull-up.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, d = down ? 1 : -1;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves of 30, 60 and then 400 pixels carry the drag far enough to trigger the refresh
        // before the finger lifts at 400.
        for (int dy : new int[] {30, 60, 400}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy * d, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + 400 * d, 0));
    }

    private static Fragment fragment(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.main_fl);
    }

    private static View view(MainActivity main, int id) {
        Fragment fragment = fragment(main);
        // Null while no fragment is shown or while its view has not been created yet.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
    }

    private static String text(MainActivity main, int id) {
        return view(main, id) == null ? null : ((TextView) view(main, id)).getText().toString();
    }

    private static PullToRefreshListView list(MainActivity main) {
        return (PullToRefreshListView) view(main, R.id.task_list_lv);
    }

    private static int count(MainActivity main) {
        // -1 while the task list is not on screen, so a wait for a count keeps polling instead of
        // failing on a null.
        return list(main) == null ? -1 : tasks(main).getCount();
    }

    private static Adapter tasks(MainActivity main) {
        // The list wraps its adapter to add header and footer rows; unwrapping it counts only
        // tasks.
        return ((HeaderViewListAdapter) list(main).getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    private static String title(MainActivity main, int i) {
        // Builds the row with no convertView and no parent, then reads its title.
        return ((TextView) tasks(main).getView(i, null, null).findViewById(R.id.adapter_task_title_tv)).getText().toString();
    }
}
