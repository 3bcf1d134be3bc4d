package com.bravetor.zontes.navi_m.bean;

/**
 * The connected Bluetooth device. NaviMessageService only declares a field of this type.
 */
public class Device {
}
