package com.bravetor.zontes.navi_m.config;

public class URLConstants {

    /**
     * Every address below is built from this base, so changing it moves all of them. The system
     * property "navi.server" overrides it.
     */
    public static final String SERVER_URL = System.getProperty("navi.server", "https://m.navi-vendor.example/tyNaviM");
    public static final String NEW_VERSION_URL = SERVER_URL + "/Ashx/version/Version.ashx";
    public static final String INSTRUMENT_1 = SERVER_URL + "/HTML/yibiao/yibiao1.html";
    /**
     * This constant loads yibiao3 and INSTRUMENT_3 loads yibiao2, so the number in the name does
     * not match the page.
     */
    public static final String INSTRUMENT_2 = SERVER_URL + "/HTML/yibiao/yibiao3.html";
    public static final String INSTRUMENT_3 = SERVER_URL + "/HTML/yibiao/yibiao2.html";
    public static final String INSTRUMENT_4 = SERVER_URL + "/HTML/yibiao/yibiao4.html";
    public static final String MINE_URL=SERVER_URL+"/HTML/mine/mine.html";//个人页面
    public static final String LOGIN_URL=SERVER_URL+"/HTML/login/login.html";//登录界面
}
