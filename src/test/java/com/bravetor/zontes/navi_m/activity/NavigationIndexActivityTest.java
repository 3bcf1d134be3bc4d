/*
 * Before each test a receiver is registered with the local broadcast manager for the four
 * navigation actions. After each test every opened activity is paused, stopped and destroyed, and
 * the receiver is removed. open() sets whether notifications are allowed, then starts the activity
 * with a single-Poi end point; that flag decides whether the route page appears at once or only
 * after the notification dialog. AMap's route page is a single shared instance, so
 * routePageShownBy checks that its callback is this activity and its end is this destination.
 */
package com.bravetor.zontes.navi_m.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.model.NaviInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * NavigationIndexActivity opened as NavigationFragment opens it; the test plays AMap's engine by
 * calling the page callback (the activity) and the listeners it added to AMapNavi.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationIndexActivityTest {
    private static final String ACTIONS = "com.bravetor.nav_m.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every received intent in arrival order; lastAction reads the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds each activity open() builds, so close() can end them all, including ones a test left
     * running.
     */
    private final List<ActivityController<NavigationIndexActivity>> opened = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"START_NAVIGATION", "SEND_NAVIGATION_DATA_TO_DEVICE", "EXIT_NAVIGATION", "EXIT_NAVIGATION_PAGE"}) {
            filter.addAction(ACTIONS + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void close() {
        for (ActivityController<NavigationIndexActivity> controller : opened) {
            // Pause and stop run in order before destroy.
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private NavigationIndexActivity open(String destination, boolean notificationsAllowed) {
        // The notification switch is set before the activity is built because the dialog-or-route
        // choice is made while the activity starts.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(notificationsAllowed);
        ArrayList<Poi> endPoint = new ArrayList<>();
        // One Poi with the destination name at 30.25, 120.17 and an empty last argument, in the
        // same extra that NavigationFragment sends.
        endPoint.add(new Poi(destination, new LatLng(30.25, 120.17), ""));
        Intent intent = new Intent(app, NavigationIndexActivity.class).putParcelableArrayListExtra("the_end_point", endPoint);
        opened.add(Robolectric.buildActivity(NavigationIndexActivity.class, intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return opened.get(opened.size() - 1).get();
    }

    private String lastAction() {
        // Idling first lets broadcasts queued by the local broadcast manager reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    private static boolean routePageShownBy(Activity activity, String destination) {
        AmapNaviPage page = AmapNaviPage.getInstance();
        // The callback is compared by identity, so a page left by an earlier activity in the same
        // test does not count.
        return page.getCallback() == activity && destination.equals(page.getParams().getEnd().getName());
    }

    @Test
    public void routePageThenStartAndNavigationData() {
        NavigationIndexActivity activity = open("西湖", true);
        assertTrue(routePageShownBy(activity, "西湖"));
        assertEquals(AmapNaviType.DRIVER, AmapNaviPage.getInstance().getParams().getType());

        // The engine's start callback is played by calling it directly; it broadcasts
        // START_NAVIGATION.
        activity.onStartNavi(1);
        assertEquals(ACTIONS + "START_NAVIGATION", lastAction());

        NaviInfo info = new NaviInfo();
        info.setIconType(2);
        info.setCurStepRetainDistance(350);
        // AMapNavi is a shared instance, so the activity's listener is taken to be the last one
        // added.
        List<AMapNaviListener> listeners = AMapNavi.getInstance(activity).getListeners();
        listeners.get(listeners.size() - 1).onNaviInfoUpdate(info);
        assertEquals(ACTIONS + "SEND_NAVIGATION_DATA_TO_DEVICE", lastAction());
        Intent data = broadcasts.get(broadcasts.size() - 1);
        // The icon type and the remaining distance arrive as strings in the direction and distance
        // extras.
        assertEquals("2", data.getStringExtra("direction"));
        assertEquals("350", data.getStringExtra("distance"));
    }

    @Test
    public void notificationDialogAndExitCodes() {
        // Not allowed, 允许: the app's notification settings, the route page on coming back.
        NavigationIndexActivity allowed = open("灵隐寺", false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("为保持导航能后台运行"));
        // While the dialog is up, the route page is not shown for this activity.
        assertNotSame(allowed, AmapNaviPage.getInstance().getCallback());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(allowed).getNextStartedActivityForResult();
        // The positive button opens this app's notification settings for a result.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
        assertEquals(app.getPackageName(), settings.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        shadowOf(allowed).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Even a cancelled result shows the route page afterwards.
        assertTrue(routePageShownBy(allowed, "灵隐寺"));

        // Not allowed, 放弃: the route page at once.
        NavigationIndexActivity refused = open("断桥", false);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining closes the dialog and shows the route page right away.
        assertFalse(dialog.isShowing());
        assertTrue(routePageShownBy(refused, "断桥"));

        // Exit code 1 broadcasts EXIT_NAVIGATION and keeps the page open; code 2 broadcasts
        // EXIT_NAVIGATION_PAGE and finishes the activity.
        refused.onExitPage(1);
        assertEquals(ACTIONS + "EXIT_NAVIGATION", lastAction());
        assertFalse(refused.isFinishing());
        refused.onExitPage(2);
        assertEquals(ACTIONS + "EXIT_NAVIGATION_PAGE", lastAction());
        assertTrue(refused.isFinishing());
        // After exit the route page still has this activity as its callback.
        assertSame(refused, AmapNaviPage.getInstance().getCallback());
    }
}
