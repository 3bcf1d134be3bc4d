// Stand-in for AMap navi type TrafficFacilityInfo: empty, only named by listener signatures.
package com.autonavi.tbt;

public class TrafficFacilityInfo {}
