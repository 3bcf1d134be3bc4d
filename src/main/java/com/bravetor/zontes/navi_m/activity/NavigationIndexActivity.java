/*
 * Opens the AMap route page toward a destination passed in by the starting intent, and relays
 * navigation events to the rest of the app as local broadcasts. onCreate registers a listener on
 * the AMapNavi instance. It then builds the page at once, or, when notifications are off, first
 * sends the user to the system settings and builds it on return. The activity itself is the page's
 * INaviInfoCallback, so start, arrival and page exit come back through its methods, while turn
 * data arrives through the inner listener. LocationForegroundService is started on each resume and
 * stopped in onDestroy.
 */
package com.bravetor.zontes.navi_m.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.bravetor.zontes.navi_m.R;
import com.bravetor.zontes.navi_m.config.BroadcastConstants;
import com.bravetor.zontes.navi_m.service.LocationForegroundService;
import com.bravetor.zontes.navi_m.utils.DeviceUtils;
import com.bravetor.zontes.navi_m.utils.LogUtils;
import com.bravetor.zontes.navi_m.utils.ThreadUtils;

import java.util.List;

public class NavigationIndexActivity extends CheckPermissionsActivity implements INaviInfoCallback {
    private static final String TAG = "NavigationIndexActivity";

    /**
     * Request code for the settings screen; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_NOTIFICATION = 100;

    /**
     * Built once in onCreate, then used to start the service on each resume and to stop it on
     * destroy.
     */
    private Intent locationForegroundServiceIntent = null;
    /**
     * Reused for every navigation update; each broadcast sends a copy, so the next update
     * overwrites the extras set on it.
     */
    private Intent naviDataIntent;
    private AMapNavi mAMapNavi;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the inflated layout takes this theme.
        setTheme(R.style.ActivityTransparent);
        setContentView(R.layout.activity_index);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        naviDataIntent = new Intent();

        locationForegroundServiceIntent = new Intent();
        locationForegroundServiceIntent.setClass(this, LocationForegroundService.class);

        //初始化 AMapNavi
        mAMapNavi = AMapNavi.getInstance(this);
        //设置导航监听
        mAMapNavi.addAMapNaviListener(new MyAMapNaviListener());
        //使用内部语音播放
        mAMapNavi.setUseInnerVoice(true);

        // Both branches end in initView: directly here, through onActivityResult after the
        // settings screen, or from the negative button. The dialog cannot be cancelled, so one
        // button must be pressed before the page is built.
        if (DeviceUtils.areNotificationsEnabled(this)) {
            // 已允许通知，直接初始化导航页面
            initView();
        } else {
            // 未允许通知
            new AlertDialog.Builder(this)
                    .setMessage("为保持导航能后台运行，请先允许本应用推送通知")
                    .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 前往通知页面
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                intent.putExtra(Settings.EXTRA_CHANNEL_ID, getApplicationInfo().uid);
                                startActivityForResult(intent, REQUEST_NOTIFICATION);
                            } else {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_NOTIFICATION);
                            }
                        }
                    })
                    .setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining still builds the page right away, so navigation runs
                            // without notifications.
                            dialog.dismiss();
                            // 无通知权限，也初始化导航页面
                            initView();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // initView runs whatever the result code, so the page opens even if notifications stay
        // off; other request codes are ignored.
        switch (requestCode) {
            case REQUEST_NOTIFICATION:
                // 从通知设置页返回后，初始化导航页面
                initView();
                break;
        }
    }

    private void initView() {
        // Only the first Poi of the "the_end_point" list becomes the route end; any later entries
        // are ignored.
        List<Poi> poiList = getIntent().getParcelableArrayListExtra("the_end_point");

        // Passing this makes the activity the page's INaviInfoCallback, which is how the start,
        // arrival and exit methods below are reached.
        AmapNaviPage.getInstance().showRouteActivity(getApplicationContext(),
                new AmapNaviParams(null, null, poiList.get(0), AmapNaviType.DRIVER), this);

    }

    @Override
    public void onArriveDestination(boolean b) {
        // The wait runs on a pool thread so the calling thread is not held for five seconds. The
        // finally block sends EXIT_NAVIGATION after the sleep whether or not it was interrupted.
        ThreadUtils.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    LogUtils.e(TAG, "onArriveDestination.run: " + e.toString());
                } finally {
                    localBroadcastManager.sendBroadcast(new Intent(BroadcastConstants.EXIT_NAVIGATION));
                }
            }
        });
    }

    @Override
    public void onStartNavi(int i) {
        localBroadcastManager.sendBroadcast(new Intent(BroadcastConstants.START_NAVIGATION));
    }

    @Override
    public void onExitPage(int i) {
        // Exit code 1 sends only EXIT_NAVIGATION and keeps this activity open. Code 2 sends
        // EXIT_NAVIGATION_PAGE and finishes the activity. Any other code does nothing.
        if (i == 1) {
            localBroadcastManager.sendBroadcast(new Intent(BroadcastConstants.EXIT_NAVIGATION));
        } else if (i == 2) {
            localBroadcastManager.sendBroadcast(new Intent(BroadcastConstants.EXIT_NAVIGATION_PAGE));
            finish();
        }
    }

    /**
     * This method and the callbacks down to onStopSpeaking take no action; the getCustom methods
     * return null, so this activity supplies no view of its own.
     */
    @Override
    public void onStrategyChanged(int i) {

    }

    @Override
    public View getCustomNaviView() {
        return null;
    }

    @Override
    public View getCustomMiddleView() {
        return null;
    }

    @Override
    public View getCustomNaviBottomView() {
        return null;
    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    @Override
    public void onMapTypeChanged(int i) {

    }

    @Override
    public void onNaviDirectionChanged(int i) {

    }

    @Override
    public void onDayAndNightModeChanged(int i) {

    }

    @Override
    public void onBroadcastModeChanged(int i) {

    }

    @Override
    public void onScaleAutoChanged(boolean b) {

    }

    @Override
    public void onReCalculateRoute(int i) {

    }

    @Override
    public void onInitNaviFailure() {

    }

    @Override
    public void onGetNavigationText(String s) {

    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

    }

    @Override
    public void onCalculateRouteFailure(int i) {

    }

    @Override
    public void onCalculateRouteSuccess(int[] ints) {

    }

    @Override
    public void onStopSpeaking() {

    }

    /**
     * Registered on mAMapNavi in onCreate; of its callbacks only onNaviInfoUpdate acts, and the
     * rest are empty.
     */
    class MyAMapNaviListener implements AMapNaviListener {

        @Override
        public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

        }

        @Override
        public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {

        }

        @Override
        public void updateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo1, int i) {

        }

        @Override
        public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {

        }

        @Override
        public void showCross(AMapNaviCross aMapNaviCross) {

        }

        @Override
        public void hideCross() {

        }

        @Override
        public void showModeCross(AMapModelCross aMapModelCross) {

        }

        @Override
        public void hideModeCross() {

        }

        @Override
        public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

        }

        @Override
        public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {

        }

        @Override
        public void hideLaneInfo() {

        }

        @Override
        public void onCalculateRouteFailure(int i) {

        }

        @Override
        public void onCalculateRouteFailure(AMapCalcRouteResult aMapCalcRouteResult) {

        }

        @Override
        public void onCalculateRouteSuccess(AMapCalcRouteResult aMapCalcRouteResult) {

        }

        @Override
        public void notifyParallelRoad(int i) {

        }

        @Override
        public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

        }

        @Override
        public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {

        }

        @Override
        public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

        }

        @Override
        public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

        }

        @Override
        public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

        }

        @Override
        public void onPlayRing(int i) {

        }

        @Override
        public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

        }

        @Override
        public void onGetNavigationText(int i, String s) {

        }

        @Override
        public void onGpsOpenStatus(boolean b) {

        }

        @Override
        public void onNaviInfoUpdate(NaviInfo naviInfo) {
            // Both values go out as strings built by concatenation; for example, icon type 3 and a
            // remaining step distance of 120 give "3" and "120".
            naviDataIntent.setAction(BroadcastConstants.SEND_NAVIGATION_DATA_TO_DEVICE);
            naviDataIntent.putExtra("direction", "" + naviInfo.getIconType());
            naviDataIntent.putExtra("distance", "" + naviInfo.getCurStepRetainDistance());
            // A copy is broadcast rather than the shared naviDataIntent, so a receiver never sees
            // extras that the next update writes into it.
            localBroadcastManager.sendBroadcast(new Intent(naviDataIntent));
        }

        @Override
        public void onArrivedWayPoint(int i) {

        }

        @Override
        public void onReCalculateRouteForTrafficJam() {

        }

        @Override
        public void onReCalculateRouteForYaw() {

        }

        @Override
        public void onEndEmulatorNavi() {

        }

        @Override
        public void onArriveDestination() {

        }

        @Override
        public void onTrafficStatusUpdate() {

        }

        @Override
        public void onStartNavi(int i) {

        }

        @Override
        public void onGpsSignalWeak(boolean b) {

        }

        @Override
        public void onInitNaviSuccess() {

        }

        @Override
        public void onInitNaviFailure() {

        }

        @Override
        public void onGetNavigationText(String s) {

        }

        @Override
        public void onCalculateRouteSuccess(int[] ints) {

        }

        @Override
        public void onNaviRouteNotify(AMapNaviRouteNotifyData aMapNaviRouteNotifyData) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume; starting a service that is already running does not create a
        // second one, it only delivers another start request.
        if (locationForegroundServiceIntent != null) {
            startService(locationForegroundServiceIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The service is stopped only on destroy, not on pause, so it keeps running while the
        // activity is in the background.
        if (locationForegroundServiceIntent != null){
            stopService(locationForegroundServiceIntent);
        }

        // Last step of teardown; mAMapNavi must not be used after this.
        mAMapNavi.destroy();
    }

}
