// Stand-in for AMap navi model type AMapNaviCameraInfo: empty, only named by listener signatures.
package com.amap.api.navi.model;

public class AMapNaviCameraInfo {}
