/*
 * Integer codes for device connection states, 100 to 102, and for server and read thread errors,
 * 400 and 401.
 */
package com.bravetor.zontes.navi_m.config;

public class MessageConstants {

    public static final int DEVICE_DISCONNECTED = 100;
    public static final int DEVICE_IS_CONNECTED = 101;
    public static final int DEVICE_CONNECTING = 102;
    public static final int SERVER_THREAD_ERROR = 400;
    public static final int READ_THREAD_ERROR = 401;
}
