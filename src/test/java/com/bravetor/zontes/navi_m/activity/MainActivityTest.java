/*
 * Checks MainActivity's tab bar, login gate, dashboard mode, Bluetooth prompt, back-to-exit and
 * call handling. start() builds the activity and asserts it opens on the navigation tab;
 * DashboardBridgeTest uses it too. Login state is the islogin int in default shared preferences,
 * which setLogin writes and a tab click reads, so a test can change it between clicks. Dashboard
 * entry and exit are observed through local broadcasts under the ACTION prefix, and calls through
 * the shadow TelephonyManager and AudioManager.
 */
package com.bravetor.zontes.navi_m.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravetor.zontes.navi_m.R;
import com.bravetor.zontes.navi_m.config.URLConstants;
import com.bravetor.zontes.navi_m.service.NaviMessageService;
import com.bravetor.zontes.navi_m.widgets.BottomTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Common prefix of the local broadcast actions; the receiver below strips it, so sent holds
     * only the suffixes.
     */
    private static final String ACTION = "com.bravetor.nav_m.broadcast.";

    /** Starts MainActivity, which opens on the navigation tab. */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BottomTab navigation = controller.get().findViewById(R.id.navigation_bt);
        assertTrue(navigation.isSelect());
        assertTrue(navigation.getFragment().isVisible());
        return controller;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling lets fragment transactions and other work posted by the click finish before the
        // test reads tab state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call goes off-hook; Robolectric's AudioManager refuses the listener's last setting, "key1 = value1". */
    private static void offHook(TelephonyManager phone) {
        try {
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        } catch (IllegalArgumentException expected) {
        }
        // Setting the state back to idle leaves the phone as it was before the call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    private static void setLogin(int value) {
        // commit() writes synchronously, so the next click already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("islogin", value).commit();
    }

    @Test
    public void tabsFollowTheLoginGateAndDashboardIsEnteredAndLeft() throws Exception {
        setLogin(1);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        BottomTab dashboard = activity.findViewById(R.id.dashboard_bt);
        BottomTab mine = activity.findViewById(R.id.mine_bt);
        WebView mineWeb = mine.getFragment().getView().findViewById(R.id.only_webview);
        // While logged in, the mine tab loads its own page.
        assertEquals(URLConstants.MINE_URL, shadowOf(mineWeb).getLastLoadedUrl());

        final List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ACTION + "START_RECEIVE_DATA_FROM_DEVICE");
        filter.addAction(ACTION + "STOP_RECEIVE_DATA_FROM_DEVICE");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only suffixes are stored, so the list can be compared with plain action names in
                // the order they were sent.
                sent.add(intent.getAction().substring(ACTION.length()));
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);

        // logged out: the dashboard tab leads to the mine tab, the mine tab to the login page
        setLogin(0);
        // While logged out, a dashboard click selects the mine tab instead.
        click(activity, R.id.dashboard_bt);
        assertTrue(mine.isSelect());
        assertFalse(dashboard.isSelect());
        click(activity, R.id.navigation_bt);
        // Clicking mine from another tab while logged out shows a toast and sends its web view to
        // the login page.
        click(activity, R.id.mine_bt);
        assertEquals("尚未登录，请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(URLConstants.LOGIN_URL, shadowOf(mineWeb).getLastLoadedUrl());

        setLogin(1);
        click(activity, R.id.dashboard_bt);
        assertTrue(dashboard.getFragment().isVisible());
        // Entering the dashboard hides the bottom bar, turns the screen landscape and fullscreen,
        // and broadcasts the start action exactly once.
        assertEquals(View.GONE, activity.bottomTabLinearLayout.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(Arrays.asList("START_RECEIVE_DATA_FROM_DEVICE"), sent);

        // Back from the dashboard undoes each of those changes, broadcasts the stop action and
        // returns to the navigation tab.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("START_RECEIVE_DATA_FROM_DEVICE", "STOP_RECEIVE_DATA_FROM_DEVICE"), sent);
        assertEquals(View.VISIBLE, activity.bottomTabLinearLayout.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(((BottomTab) activity.findViewById(R.id.navigation_bt)).getFragment().isVisible());
        assertFalse(dashboard.getFragment().isVisible());

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        controller.destroy();
    }

    @Test
    public void backTwiceExitsAndBluetoothPromptAnswersCount() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        Application app = RuntimeEnvironment.getApplication();

        // The Bluetooth enable request is started for a result when the activity comes up.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        // A refusal shows a toast and starts no service; an acceptance starts NaviMessageService.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertEquals("蓝牙开启失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        assertEquals(NaviMessageService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The first back press only warns; a second press right after it finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        controller.destroy();
    }

    @Test
    public void callKeepsTheMicrophoneOnAndRecreateOrDestroyLeavesNoCopy() {
        ActivityController<MainActivity> controller = start();
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // During a call the activity puts audio in call mode and keeps the microphone unmuted.
        offHook(phone);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isMicrophoneMute());

        // a screen made again (as after the process was restored) holds one fragment per tab
        controller.recreate();
        int tabFragments = 0;
        // Only fragments in the tab container are counted; 3 means one per tab, with none restored
        // twice.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.main_frame_layout) tabFragments++;
        }
        assertEquals(3, tabFragments);

        controller.destroy();
        // After destroy, with the mode set back to normal, a new off-hook leaves it normal, so the
        // destroyed activity no longer acts on call state.
        audio.setMode(AudioManager.MODE_NORMAL);
        offHook(phone);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
