/*
 * Drives the script bridge registered as tayo on the mine and dashboard web views, calling its
 * methods through reflection as page script would. A person saved and a login made through the
 * bridge persist past the activity: a second MainActivity opens the dashboard on the saved mode
 * and feeds dashboard data to all four instrument pages. The second test covers device renaming,
 * user lookups before and after login, and the exit call that logs out and sends the mine page
 * back to the login page.
 */
package com.bravetor.zontes.navi_m.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravetor.zontes.navi_m.R;
import com.bravetor.zontes.navi_m.activity.MainActivity;
import com.bravetor.zontes.navi_m.activity.MainActivityTest;
import com.bravetor.zontes.navi_m.config.URLConstants;
import com.bravetor.zontes.navi_m.widgets.BottomTab;
import com.bravetor.zontes.navi_m.widgets.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardBridgeTest {

    /**
     * A JSON array holding one person object; after SavePerson, getUser reads fields from it, and
     * shortName returns the shortname field.
     */
    private static final String PERSON = "[{\"pwd\":\"pw\",\"name\":\"Li Lei\",\"mobile\":\"13900000000\",\"shortname\":\"Lei\"}]";

    private static WebView mineWebView(MainActivity activity) {
        BottomTab mine = activity.findViewById(R.id.mine_bt);
        return mine.getFragment().getView().findViewById(R.id.only_webview);
    }

    /** Calls a method of the page's "tayo" object, as the page's script does. */
    private static Object js(WebView webView, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("tayo");
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Integer arguments map to primitive int so methods that take int are found; any other
            // argument's runtime class is used, so arguments must be non-null.
            types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        }
        Method m = bridge.getClass().getMethod(method, types);
        // setAccessible lets the public method be called even when the bridge's class itself is
        // not public.
        m.setAccessible(true);
        Object result = m.invoke(bridge, args);
        // Idling runs any work the bridge posts to the main looper before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void loginThroughBridgeThenDashboardOpensOnSavedStyleAndGetsData() throws Exception {
        ActivityController<MainActivity> first = MainActivityTest.start();
        WebView loginPage = mineWebView(first.get());
        js(loginPage, "SavePerson", PERSON);
        js(loginPage, "isLogin");
        // Mode 2 is saved here and later picks the dashboard's opening page.
        js(loginPage, "setMode", 2);
        assertEquals("Lei", js(loginPage, "getUser", "shortName"));
        // The first activity is destroyed so the second one reads only what was saved.
        first.destroy();

        ActivityController<MainActivity> second = MainActivityTest.start();
        MainActivity activity = second.get();
        activity.findViewById(R.id.dashboard_bt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CustomViewPager pager = activity.findViewById(R.id.dashboard_vp);
        // The pager opens on item 2, the mode saved above.
        assertEquals(2, pager.getCurrentItem());
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(4, adapter.getCount());
        WebView[] pages = new WebView[4];
        String[] urls = {URLConstants.INSTRUMENT_1, URLConstants.INSTRUMENT_2, URLConstants.INSTRUMENT_3, URLConstants.INSTRUMENT_4};
        for (int i = 0; i < 4; i++) {
            // Each of the four pages has loaded its own instrument URL.
            pages[i] = adapter.getItem(i).getView().findViewById(R.id.only_webview);
            assertEquals(urls[i], shadowOf(pages[i]).getLastLoadedUrl());
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.bravetor.nav_m.broadcast.DASHBOARD_DATA").putExtra("data", "speed \"42\""));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 4; i++) {
            // Every page gets the data through javascript:getString, with the inner quotes
            // backslash-escaped inside the string literal.
            assertEquals("javascript:getString(\"speed \\\"42\\\"\")", shadowOf(pages[i]).getLastLoadedUrl());
        }
        second.destroy();
    }

    @Test
    public void bridgeChecksNameLengthMissingUserAndExit() throws Exception {
        ActivityController<MainActivity> controller = MainActivityTest.start();
        MainActivity activity = controller.get();
        WebView page = mineWebView(activity);

        final List<String> names = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                names.add(intent.getStringExtra("name"));
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
                new IntentFilter("com.bravetor.nav_m.broadcast.CHANGE_DEVICE_NAME"));
        String tooLong = "ABCDEFGHIJKLMNOP";
        // The names tried are empty, 16 characters, 15 characters and 1 character.
        for (String name : new String[]{"", tooLong, tooLong.substring(1), "Z"}) {
            // Resetting makes the latest toast null whenever a name is accepted.
            ShadowToast.reset();
            js(page, "ChangeName", name);
            // Only the empty name and the 16-character name are refused with a toast.
            assertEquals(name.isEmpty() || name.equals(tooLong) ? "输入字符不为空，并且不超过十七个字符~_~" : null,
                    ShadowToast.getTextOfLatestToast());
        }
        // Accepted names are broadcast for CHANGE_DEVICE_NAME in order; refused ones send nothing.
        assertEquals(Arrays.asList(tooLong.substring(1), "Z"), names);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);

        // Before any person is saved, getUser returns error.
        assertEquals("error", js(page, "getUser", "name"));

        js(page, "SavePerson", PERSON);
        js(page, "isLogin");
        // the page moves on to a sub-page of the mine page (its title is not 个人中心)
        page.loadUrl(URLConstants.MINE_URL);
        shadowOf(page).pushEntryToHistory("设置");
        // Finishing the load on a sub-page title takes the activity off its main screen.
        shadowOf(page).getWebViewClient().onPageFinished(page, URLConstants.MINE_URL);
        assertFalse(activity.isMainScreen);
        // exit clears the short name but keeps the name, writes islogin 0, loads the login page
        // and marks the main screen again.
        js(page, "exit");
        assertEquals("", js(page, "getUser", "shortName"));
        assertEquals("Li Lei", js(page, "getUser", "name"));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("islogin", -1));
        assertEquals(URLConstants.LOGIN_URL, shadowOf(page).getLastLoadedUrl());
        assertTrue(activity.isMainScreen);
        controller.destroy();
    }
}
