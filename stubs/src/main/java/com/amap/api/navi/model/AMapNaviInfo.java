// Stand-in for AMap navi model type AMapNaviInfo: empty, only named by listener signatures.
package com.amap.api.navi.model;

public class AMapNaviInfo {}
