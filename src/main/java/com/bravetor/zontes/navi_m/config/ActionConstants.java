/*
 * Integer codes for the search page's steps: entering, showing results, going back and exiting.
 */
package com.bravetor.zontes.navi_m.config;

public class ActionConstants {

    public static final int INTO_SEARCH_PAGE = 0;//进入搜索页面
    public static final int SHOW_SEARCH_RESULT = 1;//查看搜索结果
    public static final int BACK_SEARCH_PAGE = 2;//返回搜索页面
    public static final int EXIT_SEARCH_PAGE = 3;//退出搜索页面
}
