// Stand-in for AMap navi model type AMapNaviCross: empty, only named by listener signatures.
package com.amap.api.navi.model;

public class AMapNaviCross {}
