// Stand-in for AMap navi model type AMapCalcRouteResult: empty, only named by listener signatures.
package com.amap.api.navi.model;

public class AMapCalcRouteResult {}
