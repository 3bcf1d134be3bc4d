/*
 * Action strings for in-app broadcasts about device connection, device data, navigation, version
 * queries, firmware update, Bluetooth and device name changes, time sync and incoming calls. Most
 * are in BroadcastManager's default filter; the others need a receiver with its own filter. Three
 * integer error codes for update packages sit among them.
 */
package com.bravetor.zontes.navi_m.config;

public class BroadcastConstants {

    /**
     * Every action shares one prefix, so the actions cannot clash with system or other apps'
     * action names; the prefix differs from this package's name.
     */
    public static final String DEVICE_CONNECTING = "com.bravetor.nav_m.broadcast.DEVICE_CONNECTING";//设备连接中
    public static final String DEVICE_IS_CONNECTED = "com.bravetor.nav_m.broadcast.DEVICE_IS_CONNECTED";//设备已连接
    public static final String DEVICE_DISCONNECTED = "com.bravetor.nav_m.broadcast.DEVICE_DISCONNECTED";//蓝牙断开连接
    public static final String START_RECEIVE_DATA_FROM_DEVICE = "com.bravetor.nav_m.broadcast.START_RECEIVE_DATA_FROM_DEVICE";//开始接收设备数据
    public static final String STOP_RECEIVE_DATA_FROM_DEVICE = "com.bravetor.nav_m.broadcast.STOP_RECEIVE_DATA_FROM_DEVICE";//停止接收设备数据
    public static final String RECEIVE_DATA_FROM_DEVICE = "com.bravetor.nav_m.broadcast.RECEIVE_DATA_FROM_DEVICE";//接收设备发来的数据
    public static final String DASHBOARD_DATA = "com.bravetor.nav_m.broadcast.DASHBOARD_DATA";//发送仪表盘数据
    public static final String START_NAVIGATION = "com.bravetor.nav_m.broadcast.START_NAVIGATION";//开始导航
    public static final String EXIT_NAVIGATION = "com.bravetor.nav_m.broadcast.EXIT_NAVIGATION";//退出导航
    public static final String EXIT_NAVIGATION_PAGE = "com.bravetor.nav_m.broadcast.EXIT_NAVIGATION_PAGE";//退出导航界面
    public static final String SEND_NAVIGATION_DATA_TO_DEVICE = "com.bravetor.nav_m.broadcast.SEND_NAVIGATION_DATA_TO_DEVICE";//发送导航数据
    /**
     * Not in BroadcastManager's default filter, so a receiver must register with its own
     * IntentFilter to get it.
     */
    public static final String DEVICE_DATA_ERROR = "com.bravetor.nav_m.broadcast.DEVICE_DATA_ERROR";//接收设备数据错误
    public static final String GET_DEVICE_VERSION = "com.bravetor.nav_m.broadcast.GET_DEVICE_VERSION";//获取设备版本信息
    public static final String DEVICE_VERSION = "com.bravetor.nav_m.broadcast.DEVICE_VERSION";//发送设备版本信息
    public static final String LAUNCH_BIOS = "com.bravetor.nav_m.broadcast.LAUNCH_BIOS";//进入bios指令
    public static final String BIOS_READY = "com.bravetor.nav_m.broadcast.BIOS_READY";//设备已进入bios
    public static final String ERASE_FLASH_READY = "com.bravetor.nav_m.broadcast.ERASE_FLASH_READY";//擦写flash指令返回
    public static final String DEVICE_UPDATING = "com.bravetor.nav_m.broadcast.DEVICE_UPDATING";//设备进入升级状态
    public static final String DEVICE_UPDATE_FINISH = "com.bravetor.nav_m.broadcast.DEVICE_UPDATE_FINISH";//设备完成升级
    public static final String DEVICE_UPDATE_ERROR = "com.bravetor.nav_m.broadcast.DEVICE_UPDATE_ERROR";//升级过程中出现异常
    /**
     * These three codes are plain ints, not actions, and run 2000 to 2002, apart from the 100 to
     * 401 range in MessageConstants.
     */
    public static final int UPDATE_PACKAGE_NO_EXIST = 2000;//升级包不存在
    public static final int UPDATE_PACKAGE_ERROR = 2001;//升级包有误
    public static final int UPDATE_PACKAGE_READ_ERROR = 2002;//升级包读取错误
    /**
     * Also missing from the default filter, like DEVICE_DATA_ERROR.
     */
    public static final String DEVICE_UPDATE_ERROR_TYPE = "com.bravetor.nav_m.broadcast.DEVICE_UPDATE_ERROR_TYPE";//升级异常类型
    public static final String CHANGE_BLUETOOTH = "com.bravetor.nav_m.broadcast.CHANGE_BLUETOOTH";//切换蓝牙配对
    public static final String CHANGE_DEVICE_NAME = "com.bravetor.nav_m.broadcast.CHANGE_DEVICE_NAME";//切换蓝牙设备名称
    public static final String UPDATE_DEVICE_TIME = "com.bravetor.nav_m.broadcast.UPDATE_DEVICE_TIME";//更新设备时间
    public static final String PHONE_RECEIVER = "com.bravetor.nav_m.broadcast.PHONE_RECEIVER";//收到来电信息
}
