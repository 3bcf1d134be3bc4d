// Stand-in for AMap navi model type AimLessModeCongestionInfo: empty, only named by listener signatures.
package com.amap.api.navi.model;

public class AimLessModeCongestionInfo {}
