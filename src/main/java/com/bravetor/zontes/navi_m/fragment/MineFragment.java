/*
 * Runs the account web pages in a WebView and bridges them to the app through a script object
 * named "tayo". Page script uses it to save or read the stored User and to record the login state
 * and slide switch in MainActivity's preferences. It can also change the dashboard style, open
 * Bluetooth settings, and broadcast a new device name. The page titles seen in MyWebViewClient and
 * the back handling in webViewGoBack keep MainActivity.isMainScreen current. exit clears the
 * stored short name, marks the user as logged out and loads the login URL on the UI thread.
 */
package com.bravetor.zontes.navi_m.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bravetor.zontes.navi_m.R;
import com.bravetor.zontes.navi_m.activity.MainActivity;
import com.bravetor.zontes.navi_m.base.BaseFragment;
import com.bravetor.zontes.navi_m.bean.User;
import com.bravetor.zontes.navi_m.config.BroadcastConstants;
import com.bravetor.zontes.navi_m.config.URLConstants;
import com.bravetor.zontes.navi_m.utils.LogUtils;
import com.bravetor.zontes.navi_m.widgets.CustomViewPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

import java.util.List;

public class MineFragment extends BaseFragment {

    private WebView mWebView;
    private String webUrl; // 记录加载的WebView页面地址
    private MainActivity parentActivity;

    //响应蓝牙点击的回调码
    private final int BLUETOOTH_CON = 0x01 ;

    public static MineFragment getInstance(String url) {
        MineFragment mFragment = new MineFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("webUrl", url);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments(); //获取Bundle对象
        if (bundle != null){
            webUrl = bundle.getString("webUrl");
        }
        parentActivity = (MainActivity) getAppActivity();
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        mWebView = rootView.findViewById(R.id.only_webview);
        initWebView();
    }

    @Override
    public void initListener(View rootView, Bundle savedInstanceState) {}

    @Override
    public int setViewId() {
        return R.layout.fragment_webview;
    }

    // 初始化WebView
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {
        WebSettings webSettings=mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 支持JavaScript
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.addJavascriptInterface(new JsCallNativeMethod(), "tayo");
        mWebView.setWebViewClient(new MyWebViewClient());
        // openWeb is also how exit switches this WebView to the login page.
        openWeb(webUrl);
    }

    public void openWeb(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * 点击返回上一页面而不是退出应用程序
     */
    public void webViewGoBack(){
        // Steps back through the WebView's own history first; only when there is none left does it
        // set isMainScreen to true and navigate nowhere, leaving the next back step to
        // MainActivity.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        }else{
            parentActivity.isMainScreen = true;
        }
    }

    /**
     *  自定义WebViewClient
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        // 在加载页面的时候， WebViewClient 的回调方法。通过WebView获取Title判断是否为主界面
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String title = view.getTitle();
            // Exact title match: only these two titles count as the main screen, and any other
            // title, including null, sets the flag to false.
            if("个人中心".equals(title) || "用户登录".equals(title)){
                parentActivity.isMainScreen = true;
            }else{
                parentActivity.isMainScreen = false;
            }
        }
    }

    // JS调用本地Java代码的类
    private class JsCallNativeMethod {

        //登录的保存用户信息的方法
        @JavascriptInterface
        public void SavePerson(String json){
            try {
                JSONArray jsonArray = new JSONArray(json);
                // Only the first array element is read; a missing name, mobile, shortname or (for
                // a new user) pwd key throws JSONException, so save is skipped and the changes
                // stay only on the in-memory user.
                JSONObject personInfo = jsonArray.getJSONObject(0);

                // 从数据库中获取已保存的用户
                parentActivity.user = parentActivity.userDAO.getUser();
                if (parentActivity.user != null){
                    // An existing user keeps its stored password, and its slide field is reset to
                    // false.
                    parentActivity.user.setSlide(false);
                }else {     // 首次登陆时，记录用户密码信息
                    parentActivity.user = new User();
                    parentActivity.user.setPwd(personInfo.getString("pwd"));
                }
                parentActivity.user.setName(personInfo.getString("name"));
                parentActivity.user.setMobile(personInfo.getString("mobile"));
                parentActivity.user.setShortName(personInfo.getString("shortname"));
                // Inserts a new user or updates the loaded one, and parentActivity.user keeps
                // referring to the same object afterwards.
                parentActivity.user.save();     // 更新本地用户数据信息
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void isLogin(){
            // commit writes synchronously, so islogin holds 1 for logged in and 0 for logged out
            // before the call returns.
            parentActivity.preferencesEditor.putInt("islogin",1).commit();
        }

        @JavascriptInterface
        public void notLogin(){
            parentActivity.preferencesEditor.putInt("islogin",0).commit();
        }

        @JavascriptInterface
        public String getUser(String key){
            // Reads the same row as UserDAO.getUser; a missing user gives "error" and an unknown
            // key gives "", so the page can tell the two apart, and vip comes back as decimal
            // text, such as 3 becoming "3".
            User user = LitePal.find(User.class,1);
            if (user != null){
                switch (key){
                    case "name":
                       return user.getName();
                    case "shortName":
                        return user.getShortName();
                    case "mobile":
                        return user.getMobile();
                    case "vip":
                        return Integer.toString(user.getVip());
                    case "province":
                        return user.getProvince();
                    case "area":
                        return user.getArea();
                    default:
                        return "";
                }
            }
            return "error";
        }

        @JavascriptInterface
        public int getMode(){   // 获取仪表盘显示状态
            // Reads the in-memory user, so parentActivity.user must already be set, for example by
            // SavePerson.
            return parentActivity.user.getStyle();
        }

        @JavascriptInterface
        public void setMode(int mode){  // 设置仪表盘的显示状态
            // The mode becomes the dashboard page that DashboardFragment opens next time;
            // setMode(2) selects the third page.
            parentActivity.user.setStyle(mode);
            parentActivity.user.save();
        }

        @JavascriptInterface
        public void slideControl(int mode){    // 左右滑动控制 1-开启0-关闭
            // Any value other than 1 turns sliding off; the static flag affects every
            // CustomViewPager at once, and the preference keeps the choice.
            if (mode == 1){
                CustomViewPager.isCanScroll = true;
                parentActivity.preferencesEditor.putBoolean("slide",true).commit();
            }else {
                CustomViewPager.isCanScroll = false;
                parentActivity.preferencesEditor.putBoolean("slide",false).commit();
            }
        }

        @JavascriptInterface
        public boolean getSlideState(){    // 获取滑动状态
            return CustomViewPager.isCanScroll;
        }

        @JavascriptInterface
        public void BluetoothConnect(){
           Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            // Started from the fragment, so the result comes back to this fragment under
            // BLUETOOTH_CON.
            startActivityForResult(intent,BLUETOOTH_CON);
        }

        @JavascriptInterface
        public void ChangeName(String name){
            // Accepts names of 1 to 15 characters; an empty name or one of 16 or more shows the
            // toast and sends nothing.
            if(!"".equals(name) && name.length() < 16){
                Intent intent = new Intent(BroadcastConstants.CHANGE_DEVICE_NAME);
                intent.putExtra("name",name);
                // Sent through the activity's local broadcast manager with the new name in the
                // "name" extra.
                parentActivity.localBroadcastManager.sendBroadcast(intent);
            }else{
                Toast.makeText(getContext(), "输入字符不为空，并且不超过十七个字符~_~", Toast.LENGTH_SHORT).show();
            }
        }
        @JavascriptInterface
        public String getName(){
            String name = "";
            SharedPreferences device = parentActivity.getSharedPreferences("device", Activity.MODE_PRIVATE);
            // The saved device name is reported only while connected; otherwise the page gets "".
            if (parentActivity.isConnected){
                name = device.getString("deviceName","");
            }
            return name;
        }

        @JavascriptInterface
        public void showOfflineMap(){
            showShortToast("内测中…");
        }
        @JavascriptInterface
        public void deviceCheckUpdate(){
            showShortToast("内测中…");
        }

        @JavascriptInterface
        public void exit(){
            //退出登录是，将本地保存用户的短昵称设为空
            List<User> userList = LitePal.where("id >= ?", "1").find(User.class);
            if(userList.size() == 1) {
                try {
                    User user = LitePal.find(User.class, 1);
                    if (user.isSaved()) {
                        ContentValues values = new ContentValues();
                        values.put("shortName", "");
                        // Updates only the shortName column of row 1, so the other stored fields
                        // are kept.
                        LitePal.update(User.class, values, 1);
                    }
                }catch (Exception e){
                    // A failure here is only logged, and the logout steps below still run.
                    LogUtils.e(TAG,"exit: " + e.toString());
                }
            }

            //记录未登录的状态
            parentActivity.preferencesEditor.putInt("islogin",0)
            .commit();
            // Set before the login page loads; onPageFinished sets it again from that page's
            // title.
            parentActivity.isMainScreen = true;
            // Bridge calls arrive off the UI thread, and a WebView may only be driven on the UI
            // thread, so the load is posted there.
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openWeb(URLConstants.LOGIN_URL);
                }
            });
        }
    }
}
