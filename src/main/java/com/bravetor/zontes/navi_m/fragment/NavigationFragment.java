/*
 * Shows an AMap map with a live position marker and accuracy circle, lets the user pick a point of
 * interest through a separate search activity, shows that result with its distance and address,
 * and starts route guidance to it. initView builds the map and starts a location client whose
 * updates move the marker and circle and, while tracking is on, recenter the camera. Gesture and
 * camera callbacks share state with the click handlers: scrolling turns tracking off, the settled
 * zoom is remembered, and the last camera center decides whether the location button resets the
 * zoom. Search results come back through onActivityResult, and the back key or back button clears
 * the map and reopens the search page.
 */
package com.bravetor.zontes.navi_m.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.AMapGestureListener;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;
import com.amap.api.services.core.PoiItem;
import com.bravetor.zontes.navi_m.R;
import com.bravetor.zontes.navi_m.activity.NavigationIndexActivity;
import com.bravetor.zontes.navi_m.activity.POISearchActivity;
import com.bravetor.zontes.navi_m.base.BaseFragment;
import com.bravetor.zontes.navi_m.config.ActionConstants;
import com.bravetor.zontes.navi_m.utils.DeviceUtils;
import com.bravetor.zontes.navi_m.utils.LogUtils;
import com.bravetor.zontes.navi_m.utils.OrientationListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;

/**
 * 导航的fragment
 * 包含地图基本信息的展示,POI点位搜索及定位
 */
public class NavigationFragment extends BaseFragment implements
        View.OnClickListener, View.OnKeyListener {
    //导航搜索的请求code
    private static final int REQUEST_CODE_SEARCH_POI = 100;
    //Gps请求的code
    private static final int REQUEST_CODE_GPS = 101;

    //地图控件
    private MapView mapView = null;
    //地图的控制类
    private AMap aMap = null;
    //临时的搜索地图的操作控件
    private ImageButton searchTempBackBtn = null;
    /**
     * Clicking it opens the search page; while a result is shown it holds that result's title.
     */
    private EditText searchTempInputEditView = null;
    //罗盘按钮
    private ImageButton compassBtn = null;
    //我的位置定位按钮
    private ImageButton myLocationBtn = null;
    //搜索结果的对话框控件
    private RelativeLayout searchFloatWindowRl = null;
    /**
     * The float window and these four widgets are filled by showSearchResult and emptied by
     * backSearchPage.
     */
    private TextView searchFloatTitleTv = null;
    private TextView searchFloatDistanceTv = null;
    private TextView searchFloatSummaryTv = null;
    private ImageButton searchFloatToNavigationBtn = null;
    //我的位置的定位标记,标记和定位圈
    private Marker mMarker = null;
    //定位圈
    private Circle mCircle = null;
    //方向传感器的监听类
    private OrientationListener mOrientationListener = null;
    //集成定位的Client
    private AMapLocationClient mapLocationClient = null;
    //当前的经纬度
    private double myLatitude = 39.904989;
    /**
     * These starting coordinates stay in use until the first successful fix, so the distance text
     * and the location button rely on them before then.
     */
    private double myLongitude = 116.405285;
    //当前所在的城市代码
    private String myCityCode = null;
    //地图的默认缩放编号
    private final float defaultZoomRank = 16;
    //地图的缩放编号
    private float zoomRank = defaultZoomRank;
    //地图偏移的屏幕中心点
    private LatLng screenCenterPosition = null;
    //上一次罗盘调整的角度
    private float lastBearing = 0;
    //是否为第一次更新定位
    private boolean isFirstFix = true;
    //是否实时跟踪,否-停止更新
    private boolean isTrackHold = true;
    //记录输入搜索
    private boolean isInSearch = false;

    /**
     *
     * @return NavigationFragment
     */
    public static NavigationFragment getInstance(){
        // Each call builds a new fragment with no arguments.
        return new NavigationFragment();
    }


    @Override
    public int setViewId() {
        return R.layout.fragment_maps;
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        //初始化组件
        mapView = view.findViewById(R.id.map_mv);
        // The map view must get onCreate with the saved state before initMap calls getMap on it.
        mapView.onCreate(savedInstanceState);
        searchTempBackBtn = view.findViewById(R.id.search_temp_back);
        searchTempInputEditView = view.findViewById(R.id.search_temp_input_et);
        compassBtn = view.findViewById(R.id.compass_ib);
        myLocationBtn = view.findViewById(R.id.my_location_btn);
        searchFloatWindowRl = view.findViewById(R.id.search_float_rl);
        searchFloatTitleTv = view.findViewById(R.id.search_float_title_tv);
        searchFloatDistanceTv = view.findViewById(R.id.search_float_distance_tv);
        searchFloatSummaryTv = view.findViewById(R.id.search_float_poi_summary_tv);
        searchFloatToNavigationBtn = view.findViewById(R.id.search_float_to_navigation_ib);
        //地图初始化
        initMap();
    }

    @Override
    public void initListener(View view, Bundle savedInstanceState) {
        //罗盘和定位监听
        compassBtn.setOnClickListener(this);
        myLocationBtn.setOnClickListener(this);
        // The listener is created here and registered in onResume, but its callback is only
        // attached after the first fix, once the marker exists.
        mOrientationListener = new OrientationListener(getAppActivity());
        //输入文本域控件监听
        searchTempBackBtn.setOnClickListener(this);
        searchTempInputEditView.setOnClickListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The AMap MapView needs each fragment lifecycle call forwarded to it; onPause,
        // onSaveInstanceState and onDestroy do the same.
        mapView.onResume();
        //传感器开启监听
        mOrientationListener.registerListener();
        //输入事件拦截
        getView().setFocusable(true);
        getView().setFocusableInTouchMode(true);
        getView().setOnKeyListener(this);
        getView().requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        //传感器暂停监听
        mOrientationListener.unregisterListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map writes its state into the same bundle that initView later passes to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // The client is stopped before it is destroyed, and the field is then nulled so no later
        // code reuses it.
        if (null != mapLocationClient) {
            mapLocationClient.stopLocation();
            mapLocationClient.onDestroy();
        }
        mapLocationClient = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SEARCH_POI:
                // The search activity answers with either a chosen result or a plain exit, told
                // apart by these result codes.
                if (resultCode == ActionConstants.SHOW_SEARCH_RESULT) {
                    isInSearch = true;
                    Bundle bundle = data.getExtras();
                    if (null != bundle){
                        try{
                            // requireNonNull throws when the "poiItem" extra is missing; that is
                            // caught and logged, and no result is shown.
                            showSearchResult(Objects.requireNonNull(bundle.getParcelable("poiItem")));
                        }catch (NullPointerException e){
                            LogUtils.e(TAG, "onActivityResult: " + e.toString());
                        }
                    }
                } else if (resultCode == ActionConstants.EXIT_SEARCH_PAGE) {
                    //返回定位
                    isInSearch = false;
                }
                break;
            // Reached on return from the system location settings opened by toNavigation.
            case REQUEST_CODE_GPS:
                // If GPS is now on, clicking the float window's button runs toNavigation again
                // with the POI bound in showSearchResult.
                if (DeviceUtils.isGpsEnable(getAppActivity())){
                    searchFloatToNavigationBtn.performClick();
                }
                break;
            default:
                break;
        }
    }

    private void initMap() {
        aMap = mapView.getMap();
        // Starts at the default zoom of 16.
        aMap.animateCamera(CameraUpdateFactory.zoomTo(zoomRank));
        //地图交互监听和缩放监听
        aMap.setAMapGestureListener(new MyAMapGestureListener());
        aMap.setOnCameraChangeListener(new MyOnCameraChangeListener());
        //地图UI的控制
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setScaleControlsEnabled(true);
        //定位初始化
        mapLocationClient = new AMapLocationClient(getAppActivity());
        AMapLocationClientOption mapLocationClientOption = new AMapLocationClientOption();
        mapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Asks for a new fix every 2000 ms in high-accuracy mode.
        mapLocationClientOption.setInterval(2000);
        //设置定位参数并且监听
        mapLocationClient.setLocationOption(mapLocationClientOption);
        mapLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // An error code of 0 marks a good fix; failed fixes are ignored and the last
                // position is kept.
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    //地图所在的城市代码
                    myCityCode = aMapLocation.getCityCode();
                    myLatitude = aMapLocation.getLatitude();
                    myLongitude = aMapLocation.getLongitude();
                    LatLng location = new LatLng(myLatitude, myLongitude);
                    // Marker and circle are created on the first fix and only moved on later ones;
                    // the orientation callback is attached here because it rotates the marker.
                    if (isFirstFix) {
                        isFirstFix = false;
                        addMarker(location);
                        // The fix's accuracy, in meters, becomes the circle's radius, so a fix
                        // accurate to 30 m draws a 30 m circle.
                        addCircle(location, aMapLocation.getAccuracy());
                        setMarkerOrientationListener(mMarker);
                    } else {
                        mMarker.setPosition(location);
                        mCircle.setCenter(location);
                        mCircle.setRadius(aMapLocation.getAccuracy());
                    }
                    // The camera follows the user only while tracking is on.
                    if (isTrackHold){
                        aMap.animateCamera(CameraUpdateFactory.newLatLng(location));
                    }
                }
            }
        });
        mapLocationClient.startLocation();
    }

    private void addMarker(LatLng location) {
        // Stops a second position marker from being added; backSearchPage nulls the field after
        // clearing the map so a new one can be made.
        if (mMarker != null) {
            return;
        }
        MarkerOptions options = new MarkerOptions();
        options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.caricon)));
        // Anchoring at the icon's center keeps it centered on the fix and makes it rotate in
        // place.
        options.anchor(0.5f, 0.5f);
        options.position(location);
        mMarker = aMap.addMarker(options);
    }

    private void addCircle(LatLng latLng, double radius) {
        CircleOptions options = new CircleOptions();
        options.strokeWidth(1f);
        // An alpha of 10 out of 255 leaves the fill almost see-through, while the stroke at 180
        // stays visible.
        options.fillColor(Color.argb(10, 0, 0, 180));
        options.strokeColor(Color.argb(180, 3, 145, 255));
        options.center(latLng);
        options.radius(radius);
        mCircle = aMap.addCircle(options);
    }

    private void setMarkerOrientationListener(final Marker marker) {
        mOrientationListener.setOnOrientationListener(new OrientationListener.OnOrientationListener() {
            // These two values throttle rotation updates to at most one every 100 ms.
            private long lastTime = 0;
            private final int TIME_SENSOR = 100;

            @Override
            public void onOrientationChanged(float x, float y, float z) {
                if (System.currentTimeMillis() - lastTime < TIME_SENSOR) {
                    return;
                }
                // The angle is 360 plus the camera bearing minus the sensor's x value; with a
                // bearing of 30 and x of 90 it is 300. Adding the camera bearing keeps the icon
                // aligned when the map itself is rotated.
                marker.setRotateAngle((360 + aMap.getCameraPosition().bearing) - x);
                lastTime = System.currentTimeMillis();
            }
        });
    }

    private void controlCompass(float currentBearing) {
        // The compass turns opposite to the map, so a bearing of 90 becomes 270; fillAfter keeps
        // the button at the final angle after the animation.
        currentBearing = 360 - currentBearing;
        RotateAnimation animation = new RotateAnimation(lastBearing, currentBearing,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        compassBtn.startAnimation(animation);
        lastBearing = currentBearing;
    }

    private void clickCompass(){
        // A bearing of 360 is the same as 0, so the map turns back to north up.
        aMap.animateCamera(CameraUpdateFactory.changeBearing(360));
    }

    private void intoSearchPage(){
        Intent it = new Intent(getAppActivity(), POISearchActivity.class);
        // The flag tells the search activity to start a new search; the city code is null if no
        // fix has come in yet.
        it.putExtra("flag", ActionConstants.INTO_SEARCH_PAGE);
        it.putExtra("city", myCityCode);
        startActivityForResult(it, REQUEST_CODE_SEARCH_POI);
    }

    private void backSearchPage(){
        // clear removes every overlay, including the position marker, circle and result marker, so
        // the flag and marker field are reset so the next fix rebuilds them.
        aMap.clear();
        isFirstFix = true;
        mMarker = null;
        Intent backIntent = new Intent(getAppActivity(), POISearchActivity.class);
        backIntent.putExtra("flag", ActionConstants.BACK_SEARCH_PAGE);
        // Reopens the search page with the back flag and no city, then hides the top bar and float
        // window and empties their text.
        startActivityForResult(backIntent, REQUEST_CODE_SEARCH_POI);
        searchTempBackBtn.setVisibility(View.GONE);
        searchTempInputEditView.setText("");
        searchFloatWindowRl.setVisibility(View.GONE);
        searchFloatTitleTv.setText(R.string.null_string);
        searchFloatDistanceTv.setText(R.string.null_string);
        searchFloatSummaryTv.setText(R.string.null_string);
    }

    private void showSearchResult(final PoiItem poiItem){
        // Tracking stops so the next location update does not pull the camera away from the
        // result.
        isTrackHold = false;
        //顶部栏显示
        searchTempInputEditView.setText(poiItem.getTitle());
        searchTempBackBtn.setVisibility(View.VISIBLE);
        searchFloatWindowRl.setVisibility(View.VISIBLE);
        //标记当前的点位
        LatLng targetPosition = new LatLng(poiItem.getLatLonPoint().getLatitude(),
                poiItem.getLatLonPoint().getLongitude());
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.navi_way);
        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                .draggable(true)
                .position(targetPosition);
        // The result marker is not kept in a field; only aMap.clear in backSearchPage removes it.
        aMap.addMarker(markerOptions);
        //动画过渡
        aMap.animateCamera(CameraUpdateFactory.newLatLng(targetPosition));
        //计算我的位置与目标点位的距离
        float poiDistance = AMapUtils.calculateLineDistance(new LatLng(myLatitude, myLongitude),
                new LatLng(poiItem.getLatLonPoint().getLatitude(),
                        poiItem.getLatLonPoint().getLongitude()));
        String distanceStr;
        // Over 1000 m the text is in kilometers with one decimal, so 1500 m shows 1.5 公里;
        // otherwise whole meters, so 850.6 m shows 851 米 and exactly 1000 m shows 1000 米.
        if (poiDistance > 1000f){
            distanceStr = "距您" + (new DecimalFormat("##0.0")).format(poiDistance / 1000)
                    + "公里";
        } else {
            distanceStr = "距您" + (new DecimalFormat("##0")).format(poiDistance)
                    + "米";
        }
        //拼接地址
        String address = "";
        // Province, city, district and snippet are joined without separators, and empty or null
        // parts are skipped.
        if (!TextUtils.isEmpty(poiItem.getProvinceName())){
            address += poiItem.getProvinceName();
        }
        if (!TextUtils.isEmpty(poiItem.getCityName())){
            address += poiItem.getCityName();
        }
        if (!TextUtils.isEmpty(poiItem.getAdName())){
            address += poiItem.getAdName();
        }
        if (!TextUtils.isEmpty(poiItem.getSnippet())){
            address += poiItem.getSnippet();
        }
        //数据填充
        searchFloatTitleTv.setText(poiItem.getTitle());
        searchFloatDistanceTv.setText(distanceStr);
        searchFloatSummaryTv.setText(address);
        //右方导航按钮
        searchFloatToNavigationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toNavigation(poiItem);
            }
        });
    }

    private void toNavigation(final PoiItem item){
        // With GPS off, a dialog that can't be dismissed by tapping outside asks the user to
        // cancel or open the location settings under REQUEST_CODE_GPS, so onActivityResult can
        // retry.
        if (!DeviceUtils.isGpsEnable(getAppActivity())){
            new AlertDialog.Builder(getAppActivity())
                    .setMessage("未开启GPS定位，请先开启以保证导航准确度。")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, REQUEST_CODE_GPS);
                        }
                    }).setCancelable(false)
                    .show();
        } else {
            //启动到导航的页面
            Intent intent = new Intent(getAppActivity(), NavigationIndexActivity.class);
            // Guidance gets a list holding a single Poi with the result's title and coordinates
            // and an empty id, under the key "the_end_point".
            ArrayList<Poi> poiArrayList = new ArrayList<>();
            poiArrayList.add(new Poi(item.getTitle(), new LatLng(item.getLatLonPoint().getLatitude(),
                    item.getLatLonPoint().getLongitude()), ""));
            intent.putParcelableArrayListExtra("the_end_point", poiArrayList);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.search_temp_back:
                backSearchPage();
                break;
            case R.id.search_temp_input_et:
                //进入到搜索列表
                intoSearchPage();
                break;
            case R.id.compass_ib:
                clickCompass();
                break;
            case R.id.my_location_btn:
                //屏幕中心接近当前位置时恢复默认缩放
                double latitudeError = ((screenCenterPosition.latitude - myLatitude)
                        / screenCenterPosition.latitude) * 100000;
                double longitudeError = ((screenCenterPosition.longitude - myLongitude)
                        / screenCenterPosition.longitude) * 100000;
                // Only when the map is already centered on the user does pressing the button go
                // back to zoom 16; otherwise it keeps the remembered zoom.
                if (Math.abs(latitudeError) < 1 && Math.abs(longitudeError) < 1){
                    zoomRank = defaultZoomRank;
                }
                LatLng latLng = new LatLng(myLatitude, myLongitude);
                // The camera moves to the user with bearing and tilt both set to 0, and tracking
                // then resumes.
                aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(latLng, zoomRank, 0, 0)));
                isTrackHold = true;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // The down event is passed on and the up event acts, so one press of the back key runs
        // backSearchPage once.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN){
            return false;
        }
        // Back is consumed only while a search result is shown; otherwise returning false leaves
        // it to the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && isInSearch){
            backSearchPage();
            return true;
        }
        return false;
    }

    /**
     * Of these callbacks, only onScroll and onMapStable change any state.
     */
    private class MyAMapGestureListener implements AMapGestureListener {

        @Override
        public void onDoubleTap(float v, float v1) {

        }

        @Override
        public void onSingleTap(float v, float v1) {
            //单击事件
        }

        @Override
        public void onFling(float v, float v1) {

        }

        @Override
        public void onScroll(float v, float v1) {
            //拖动地图时停止跟踪
            isTrackHold = false;
        }

        @Override
        public void onLongPress(float v, float v1) {

        }

        @Override
        public void onDown(float v, float v1) {

        }

        @Override
        public void onUp(float v, float v1) {

        }

        @Override
        public void onMapStable() {
            // Storing the zoom once the map settles lets the location button return at the zoom
            // the user chose.
            zoomRank = aMap.getCameraPosition().zoom;
        }
    }

    /**
     * Feeds the compass while the camera moves and records the map center once it stops.
     */
    private class MyOnCameraChangeListener implements AMap.OnCameraChangeListener {

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            //视角变换
            controlCompass(cameraPosition.bearing);
        }

        /**
         * The final target is what the location button compares with the user's position.
         */
        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            //视角改变完成
            screenCenterPosition = cameraPosition.target;
        }
    }
}
