package com.bravetor.zontes.navi_m.config;

import java.util.UUID;

/**
 * The device talks over the Bluetooth serial port profile; the service listens as "btspp".
 */
public class BluetoothConstants {

    public static final UUID DEVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//串口服务UUID
}
