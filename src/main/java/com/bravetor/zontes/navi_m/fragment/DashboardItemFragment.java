/*
 * Shows one dashboard web page in a WebView and feeds it live data. getInstance stores the page
 * URL in the arguments and initData reads it back. initView then configures the WebView and loads
 * that URL. initListener registers a receiver that passes each DASHBOARD_DATA broadcast into the
 * page's getString script function, and onDestroy removes that receiver. Page script can call the
 * object exposed as "tayo" to read MainActivity's Bluetooth connection flag.
 */
package com.bravetor.zontes.navi_m.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravetor.zontes.navi_m.R;
import com.bravetor.zontes.navi_m.activity.MainActivity;
import com.bravetor.zontes.navi_m.base.BaseFragment;
import com.bravetor.zontes.navi_m.broadcast.BroadcastManager;
import com.bravetor.zontes.navi_m.config.BroadcastConstants;

import org.json.JSONObject;

/**
 * 仪表盘上显示Web的Fragment
 */

public class DashboardItemFragment extends BaseFragment {

    private MainActivity parentActivity;

    private WebView mWebView;
    private String webUrl;  // 记录加载的WebView页面地址

    // 广播Manager和Receiver
    private BroadcastManager mBroadcastManager;
    private MyBroadcastReceiver mMyBroadcastReceiver;

    public static DashboardItemFragment getInstance(String url) {
        DashboardItemFragment mDashboardItemFragment = new DashboardItemFragment();
        Bundle bundle = new Bundle();
        // Kept in the fragment arguments, so the URL is still available when the framework
        // recreates the fragment; initData reads it back under the same "webUrl" key.
        bundle.putSerializable("webUrl", url);
        mDashboardItemFragment.setArguments(bundle);
        return mDashboardItemFragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments webUrl stays null, and initWebView then loads that null URL.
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
    public void initListener(View rootView, Bundle savedInstanceState) {
        mMyBroadcastReceiver = new MyBroadcastReceiver();
        // Uses the activity cached in initData, so initData must run before this.
        mBroadcastManager = BroadcastManager.getInstance(parentActivity);
        mBroadcastManager.registerBroadcastReceiver(mMyBroadcastReceiver);
    }

    @Override
    public int setViewId() {
        return R.layout.fragment_webview;
    }

    // 初始化WebView
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {
        WebSettings webSettings=mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLoadsImagesAutomatically(true);
        // LOAD_NO_CACHE makes every load fetch the page from the network instead of using cached
        // copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Page script reaches the native methods as window.tayo; only methods marked
        // @JavascriptInterface are visible to it.
        mWebView.addJavascriptInterface(new JsCallNativeMethod(), "tayo");
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.loadUrl(webUrl); //载入对应的URL
    }
    // 自定义WebViewClient
    private class MyWebViewClient extends WebViewClient{}

    private class JsCallNativeMethod {
        @JavascriptInterface
        public boolean getBluetoothState() {    // 获取蓝牙连接状态
            // Runs on the WebView's JavaScript bridge thread, not the UI thread, and returns
            // whatever the activity flag holds at that moment.
            return parentActivity.isConnected;
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastConstants.DASHBOARD_DATA.equals(intent.getAction())){
                // 数据作为JS字符串字面量传入，防止脚本注入
                String data = String.valueOf(intent.getStringExtra("data"));
                mWebView.loadUrl("javascript:getString("+JSONObject.quote(data)+")");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initListener so this fragment's receiver stops getting
        // dashboard broadcasts after it is destroyed.
        mBroadcastManager.unregisterBroadcastReceiver(mMyBroadcastReceiver);
    }
}
