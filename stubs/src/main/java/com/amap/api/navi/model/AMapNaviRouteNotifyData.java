// Stand-in for AMap navi model type AMapNaviRouteNotifyData: empty, only named by listener signatures.
package com.amap.api.navi.model;

public class AMapNaviRouteNotifyData {}
