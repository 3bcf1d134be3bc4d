/*
 * Fixed byte frames sent to, or expected from, the device, each labelled by its trailing comment.
 * Complete frames can be compared whole, while the PREFIX_ arrays hold only the leading bytes of
 * longer, variable messages, so incoming data is matched by its start.
 */
package com.bravetor.zontes.navi_m.config;

public class InstructionConstants {

    public static final byte[] START_RECEIVE_DATA_FROM_DEVICE = {(byte) 0xAA, 0x04, 0x00, 0x01, 0x72};//设备开始传输数据
    public static final byte[] STOP_RECEIVE_DATA_FROM_DEVICE = {(byte) 0xAA, 0x04, 0x00, 0x00, 0x2C};//设备停止传输数据
    public static final byte[] START_NAVIGATION = {(byte) 0xAA, 0x04, 0x01, 0x11, 0x2B};//开始导航
    public static final byte[] EXIT_NAVIGATION = {(byte) 0xAA, 0x04, 0x01, 0x10, 0x75};//退出导航
    public static final byte[] LAUNCH_BIOS = {(byte) 0xAA, 0x04, 0x11, 0x10, (byte) 0x99};//启动bios
    public static final byte[] ERASE_FLASH = {(byte) 0xAA, 0x00, 0x04, 0x17, (byte) 0x97};//擦写flash
    public static final byte[] DEVICE_UPDATE_FINISH = {(byte) 0xAA, 0x00, 0x04, 0x13, (byte) 0xF6};//结束设备升级
    public static final byte[] BIOS_READY = {(byte) 0x55, 0x04, 0x11, 0x10, 0x72};//设备已进入升级状态
    public static final byte[] ERASE_FLASH_READY = {(byte) 0x55, 0x04, 0x11, 0x17, (byte) 0xF1};//擦写flash完成
    public static final byte[] GET_DEVICE_VERSION = {(byte) 0xAA, 0x03, 0x18, (byte) 0x96};//获取设备版本信息
    public static final byte[] RECEIVE_DATA_ERROR = {(byte) 0x55, 0x04, 0x11, 0x15, 0x4D};//接收数据错误

    /**
     * Only the first three bytes are fixed; the rest of the returned data varies, so match by
     * prefix.
     */
    public static final byte[] PREFIX_RECEIVE_DATA_FROM_DEVICE = {(byte) 0x55, 0x08, 0x00};//设备回传数据指令前三位
    public static final byte[] PREFIX_DEVICE_VERSION = {(byte) 0x55, (byte) 0xFF};//设备版本信息前两位
    public static final byte[] PREFIX_UPDATE_PACKET = {(byte) 0x35, (byte) 0x33, (byte) 0x62, (byte) 0x66, (byte) 0x69, (byte) 0x72, (byte) 0x65, (byte) 0x77, (byte) 0x61, (byte) 0x72, (byte) 0x65};
}
