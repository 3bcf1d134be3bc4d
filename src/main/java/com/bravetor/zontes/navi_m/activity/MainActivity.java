/*
 * Runs the app's main screen, which holds navigation, dashboard and mine tab fragments and
 * switches between them by hiding and showing. A login flag in shared preferences decides which
 * page the mine tab opens and whether the dashboard can be entered. Entering the dashboard
 * switches to landscape fullscreen and broadcasts a start-data request, and the back key reverses
 * this. When the user allows Bluetooth, the message service starts. Local broadcast receivers
 * track the device connection and step a single firmware-update dialog through its stages, and a
 * call-state listener sets audio routing when a call goes off-hook.
 */
package com.bravetor.zontes.navi_m.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravetor.zontes.navi_m.R;
import com.bravetor.zontes.navi_m.base.BaseActivity;
import com.bravetor.zontes.navi_m.bean.User;
import com.bravetor.zontes.navi_m.broadcast.BroadcastManager;
import com.bravetor.zontes.navi_m.config.BroadcastConstants;
import com.bravetor.zontes.navi_m.config.URLConstants;
import com.bravetor.zontes.navi_m.dao.UserDAO;
import com.bravetor.zontes.navi_m.fragment.DashboardFragment;
import com.bravetor.zontes.navi_m.fragment.MineFragment;
import com.bravetor.zontes.navi_m.fragment.NavigationFragment;
import com.bravetor.zontes.navi_m.service.NaviMessageService;
import com.bravetor.zontes.navi_m.widgets.BottomTab;
import com.bravetor.zontes.navi_m.widgets.CustomViewPager;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to know the result came from the Bluetooth enable
     * prompt.
     */
    private static final int REQUEST_ENABLE_BT = 201;  // 蓝牙开启

    /**
     * Assigned in onCreate before super.onCreate, so isUserLogin can read it during view setup.
     */
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    public LinearLayout bottomTabLinearLayout;

    private NavigationFragment navigationFragment;
    private DashboardFragment dashboardFragment;
    private MineFragment mineFragment;

    private DeviceUpdateBroadcastReceiver deviceUpdateBroadcastReceiver;

    private BottomTab navigationBottomTab;
    private BottomTab dashboardBottomTab;
    private BottomTab mineBottomTab;

    /**
     * Tab whose fragment is currently shown; null until the first tab selection, and onBackPressed
     * uses it to pick the back action.
     */
    private BottomTab lastSelectedBottomTab;

    private MyBroadcastReceiver broadcastReceiver;
    public BroadcastManager mBroadcastManager;
    public LocalBroadcastManager localBroadcastManager;

    public UserDAO userDAO  = new UserDAO();
    /**
     * Loaded when the field is initialised, which happens before onCreate runs.
     */
    public User user = userDAO.getUser();

    /**
     * Changed only by MyBroadcastReceiver on connect and disconnect broadcasts.
     */
    public boolean isConnected = false;
    /**
     * Set false by intoDashboardFragment and true again by exitDashboardFragment; while true, the
     * back key goes through the double-press exit.
     */
    public boolean isMainScreen = true;
    /**
     * True during the 2000 ms window after a first back press.
     */
    private boolean appExit = false;
    private PhoneStateListener phoneStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        // No saved fragments are restored: initView adds the three tab fragments anew each time.
        super.onCreate(null);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        bottomTabLinearLayout = findViewById(R.id.bottom_tab_linear_layout);
        navigationBottomTab = findViewById(R.id.navigation_bt);
        dashboardBottomTab = findViewById(R.id.dashboard_bt);
        mineBottomTab = findViewById(R.id.mine_bt);

        // A logged-out user's mine tab starts on the login page instead of the mine page.
        String mineUrl;
        if (!isUserLogin())
            mineUrl = URLConstants.LOGIN_URL;
        else
            mineUrl = URLConstants.MINE_URL;

        navigationFragment = NavigationFragment.getInstance();
        dashboardFragment = DashboardFragment.getInstance();
        mineFragment = MineFragment.getInstance(mineUrl);

        navigationBottomTab.setFragment(navigationFragment);
        dashboardBottomTab.setFragment(dashboardFragment);
        mineBottomTab.setFragment(mineFragment);

        // All three fragments are added once and two are hidden, so later tab switches only hide
        // and show them and each keeps its state.
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        fTransaction.add(R.id.main_frame_layout, navigationFragment);
        fTransaction.add(R.id.main_frame_layout, dashboardFragment);
        fTransaction.add(R.id.main_frame_layout, mineFragment);
        fTransaction.hide(dashboardFragment);
        fTransaction.hide(mineFragment);
        fTransaction.commit();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        registerLocalReceiver();
        // Asks the user to turn Bluetooth on; onActivityResult handles the answer.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);

        // The "slide" preference turns pager swiping on, and it defaults to off when unset.
        CustomViewPager.isCanScroll = preferences.getBoolean("slide", false);
    }

    @Override
    public void initListener(Bundle savedInstanceState) {
        navigationBottomTab.setOnClickListener(this);
        dashboardBottomTab.setOnClickListener(this);
        mineBottomTab.setOnClickListener(this);

        // The simulated click reaches bottomTabClickEvent while lastSelectedBottomTab is still
        // null, so it only marks the navigation tab selected; its fragment is already the visible
        // one from initView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigationBottomTab.performClick();
            }
        });

        // The listener is removed again in onDestroy.
        setPhoneListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The service starts only on RESULT_OK; a cancel shows a toast, and any other result code
        // does nothing.
        if (requestCode == REQUEST_ENABLE_BT){
            if (resultCode == Activity.RESULT_OK){
                startService(new Intent(this, NaviMessageService.class));
            }else if (resultCode == Activity.RESULT_CANCELED){
                showShortToast("蓝牙开启失败");
            }
        }
    }

    @Override
    public int setViewId() {
        return R.layout.activity_main;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.navigation_bt:
                bottomTabClickEvent((BottomTab) v);
                break;
            case R.id.dashboard_bt:
                // A logged-out dashboard click switches to the mine tab instead, without the toast
                // and login reload that a direct mine click gives.
                if (!isUserLogin())
                    bottomTabClickEvent(mineBottomTab);
                else {
                    bottomTabClickEvent((BottomTab) v);
                    // Called after the tab switch so the dashboard fragment is already visible
                    // when the layout goes fullscreen.
                    intoDashboardFragment();
                }
                break;
            case R.id.mine_bt:
                if (!isUserLogin()) {
                    // Reloads the login page only when arriving from another tab, so tapping the
                    // mine tab while already on it does not reload the page.
                    if (!mineBottomTab.isSelect()) {
                        showShortToast("尚未登录，请先登录");
                        mineFragment.openWeb(URLConstants.LOGIN_URL);
                    }
                }
                bottomTabClickEvent((BottomTab) v);
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // On the main screen the back key means exit; otherwise it leaves the dashboard or steps
        // back in the mine web page, and with any other tab selected it does nothing.
        if (isMainScreen)
            exitAppByTwoClick();
        else {
            if (lastSelectedBottomTab == dashboardBottomTab)
                exitDashboardFragment();
            else if (lastSelectedBottomTab == mineBottomTab)
                mineFragment.webViewGoBack();
        }
    }

    //按两次退出程序
    private void exitAppByTwoClick() {
        // For example, presses at 0 ms and 1500 ms finish the activity, while a second press at
        // 2500 ms only shows the toast again because the timer has cleared the flag.
        if (!appExit) {
            appExit = true;
            showShortToast("再按一次退出程序");
            Timer tExit = new Timer();
            // The TimerTask runs on the timer's own thread, not the UI thread, and it only resets
            // the flag.
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    appExit = false;
                }
            }, 2000);
        }else {
            finish();
        }
    }

    /**
     * Must run before any method that sends through localBroadcastManager, such as
     * intoDashboardFragment and onDestroy, because that manager is obtained here.
     */
    private void registerLocalReceiver() {
        broadcastReceiver = new MyBroadcastReceiver();
        deviceUpdateBroadcastReceiver = new DeviceUpdateBroadcastReceiver();
        mBroadcastManager = BroadcastManager.getInstance(MainActivity.this);
        mBroadcastManager.registerBroadcastReceiver(broadcastReceiver);
        mBroadcastManager.registerBroadcastReceiver(deviceUpdateBroadcastReceiver);

        localBroadcastManager = mBroadcastManager.getLocalBroadcastManager();
    }

    private void setPhoneListener() {
        phoneStateListener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                // state 当前状态 incomingNumber,貌似没有去电的API
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Sets in-call mode, turns Bluetooth SCO on, unmutes the microphone and turns
                    // the speakerphone off, so call audio is not sent to the loudspeaker.
                    audioManager.setRouting( AudioManager.MODE_NORMAL,AudioManager.ROUTE_SPEAKER,AudioManager.ROUTE_EARPIECE );
                    audioManager.setMode( AudioManager.MODE_IN_CALL );     // 通话模式
                    audioManager.setBluetoothScoOn(true);
                    audioManager.setMicrophoneMute(false);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setParameters("key1 = value1");

                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // Registered on the application context's telephony service and removed in onDestroy with
        // LISTEN_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getApplication().getSystemService(TELEPHONY_SERVICE);
        //注册监听着
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void bottomTabClickEvent(BottomTab bottomTab) {
        // Selecting the tab that is already selected does nothing, so no empty transaction runs.
        if (bottomTab.isSelect())
            return;

        bottomTab.selectTabButton();
        // The first selection has no previous tab to hide, so it relies on the visibility that
        // initView set up.
        if (lastSelectedBottomTab != null) {
            lastSelectedBottomTab.unSelectTabButton();
            FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
            fTransaction.hide(lastSelectedBottomTab.getFragment());
            fTransaction.show(bottomTab.getFragment());
            fTransaction.commit();

        }
        lastSelectedBottomTab = bottomTab;
    }

    private void intoDashboardFragment() {
        isMainScreen = false;
        // Paired with the stop broadcast in exitDashboardFragment and onDestroy.
        localBroadcastManager.sendBroadcast(new Intent(BroadcastConstants.START_RECEIVE_DATA_FROM_DEVICE));
        // Hides the bottom bar, forces landscape and goes fullscreen; exitDashboardFragment undoes
        // each of these.
        bottomTabLinearLayout.setVisibility(View.GONE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void exitDashboardFragment() {
        isMainScreen = true;
        localBroadcastManager.sendBroadcast(new Intent(BroadcastConstants.STOP_RECEIVE_DATA_FROM_DEVICE));
        bottomTabLinearLayout.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Goes back to the navigation tab, which hides the dashboard fragment.
        bottomTabClickEvent(navigationBottomTab);
    }

    public boolean isUserLogin() {
        // Any nonzero "islogin" value counts as logged in, and a missing key reads as 0, which
        // means logged out.
        return preferences.getInt("islogin", 0) != 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These broadcasts go out before the receivers are unregistered, so anything still
        // listening can stop before the service is stopped.
        localBroadcastManager.sendBroadcast(new Intent(BroadcastConstants.STOP_RECEIVE_DATA_FROM_DEVICE));
        localBroadcastManager.sendBroadcast(new Intent(BroadcastConstants.EXIT_NAVIGATION));
        mBroadcastManager.unregisterBroadcastReceiver(broadcastReceiver);
        mBroadcastManager.unregisterBroadcastReceiver(deviceUpdateBroadcastReceiver);
        stopService(new Intent(this, NaviMessageService.class));
        TelephonyManager telephonyManager = (TelephonyManager) getApplication().getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (action == null) {
                return;
            }

            switch (action){
                case BroadcastConstants.DEVICE_DISCONNECTED:
                    isConnected = false;
                    break;
                case BroadcastConstants.DEVICE_IS_CONNECTED:
                    isConnected = true;
                    break;
            }
        }
    }

    private class DeviceUpdateBroadcastReceiver extends BroadcastReceiver {

        /**
         * The dialog is shared across cases, so broadcasts must arrive in order: the version reply
         * dismisses the checking dialog, and the step and progress messages change the dialog that
         * LAUNCH_BIOS created.
         */
        private AlertDialog deviceUpdateDialog;
        private ProgressBar deviceUpdateProgressBar;
        private Button dialogPositiveButton;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return ;
            }

            switch (action) {
                case BroadcastConstants.GET_DEVICE_VERSION:
                    deviceUpdateDialog = new AlertDialog.Builder(MainActivity.this)
                            .setMessage("正在检查更新...").create();
                    deviceUpdateDialog.setCancelable(false);
                    deviceUpdateDialog.show();
                    break;
                case BroadcastConstants.DEVICE_VERSION:

                    // The version string is shown with a "v" prefix, so a value of 1.2 displays as
                    // v1.2.
                    String version = intent.getStringExtra("versionData");
                    deviceUpdateDialog.dismiss();
                    deviceUpdateDialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("固件版本")
                            .setMessage("v" + version)
                            .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The upgrade button sends LAUNCH_BIOS locally, and the
                                    // LAUNCH_BIOS case of this receiver handles that action by
                                    // opening the progress dialog.
                                    localBroadcastManager
                                            .sendBroadcast(new Intent(BroadcastConstants.LAUNCH_BIOS));
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false).create();
                    deviceUpdateDialog.show();
                    break;
                case BroadcastConstants.LAUNCH_BIOS:
                    // Inflated with a null parent because the dialog builder attaches the view.
                    View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.progress_download, null);
                    deviceUpdateProgressBar = dialogView.findViewById(R.id.download_progress_bar);
                    deviceUpdateDialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("正在升级")
                            .setMessage("STEP 1: 等待引导就绪")
                            .setCancelable(false)
                            .setView(dialogView)
                            .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    deviceUpdateDialog.show();
                    // getButton returns the button only after show(); it stays disabled so the
                    // dialog cannot be closed until the update finishes.
                    dialogPositiveButton = deviceUpdateDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    dialogPositiveButton.setEnabled(false);
                    break;
                case BroadcastConstants.BIOS_READY:
                        deviceUpdateDialog.setMessage("STEP 2: 等待擦除完成");
                    break;
                case BroadcastConstants.ERASE_FLASH_READY:
                        deviceUpdateDialog.setMessage("STEP 3: 正在烧写程序");
                    break;
                case BroadcastConstants.DEVICE_UPDATING:
                    // The progress defaults to 0 when the extra is absent; a value of 45 shows
                    // 已完成45% and moves the bar to 45.
                    int progress = intent.getIntExtra("progress", 0);
                    deviceUpdateDialog
                            .setMessage("STEP 3: 正在烧写程序，请勿关闭程序，并保持前台运行，已完成" + progress+"%");
                    deviceUpdateProgressBar.setProgress(progress);
                    break;
                case BroadcastConstants.DEVICE_UPDATE_FINISH:
                    deviceUpdateDialog.setMessage("STEP 4: 升级完成");
                    // Re-enables the close button that was disabled in the LAUNCH_BIOS case.
                    dialogPositiveButton.setEnabled(true);
                    break;
            }
        }
    }
}
