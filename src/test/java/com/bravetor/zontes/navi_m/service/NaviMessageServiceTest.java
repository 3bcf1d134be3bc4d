package com.bravetor.zontes.navi_m.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.*;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravetor.zontes.navi_m.broadcast.BroadcastManager;
import com.bravetor.zontes.navi_m.utils.CRC8Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.*;
import java.util.concurrent.Callable;

/** The instrument's Bluetooth link; Robolectric's Bluetooth shadows play the instrument. */
@RunWith(RobolectricTestRunner.class)
public class NaviMessageServiceTest {

    static final String ACTION = "com.bravetor.nav_m.broadcast.";

    /** Receivers that earlier tests (and Recorder) left in the app's BroadcastManager get broadcasts too. */
    @Before
    public void dropEarlierReceivers() {
        BroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterAllBroadcastReceiver();
    }

    public static void idleUntil(Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Waits for the service to listen on a socket other than {@code before}, connects the
     * instrument and lets the main looper take the connection before the service's next poll.
     */
    static BluetoothSocket connect(NaviMessageService service, BluetoothServerSocket before) throws Exception {
        idleUntil(() -> ReflectionHelpers.getField(service, "serverSocket") != before);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("ZONTES");
        BluetoothServerSocket server = ReflectionHelpers.getField(service, "serverSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(device);
        idleUntil(() -> ReflectionHelpers.<Boolean>getField(service, "isDeviceConnected"));
        return socket;
    }

    /** The next frame, of the given length, that the app wrote to the instrument. */
    static byte[] read(BluetoothSocket socket, int length) throws Exception {
        idleUntil(() -> shadowOf(socket).getOutputStreamSink().available() >= length);
        return shadowOf(socket).getOutputStreamSink().readNBytes(length);
    }

    static void feed(BluetoothSocket socket, int... frame) {
        try {
            shadowOf(socket).getInputStreamFeeder().write(bytes(frame));
            shadowOf(socket).getInputStreamFeeder().flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void send(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    static class Recorder extends BroadcastReceiver {
        final List<Intent> got = new ArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(ACTION + action);
            BroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerBroadcastReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    }

    private final Intent naviData = new Intent(ACTION + "SEND_NAVIGATION_DATA_TO_DEVICE")
            .putExtra("direction", "3").putExtra("distance", "1500");

    @Test
    public void connectedInstrumentGetsTimeAndNavigationAndReportsDashboard() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        Recorder recorder = new Recorder("DEVICE_IS_CONNECTED", "DASHBOARD_DATA");
        ServiceController<NaviMessageService> controller = Robolectric.buildService(NaviMessageService.class).create();
        try {
            BluetoothSocket socket = connect(controller.get(), null);
            SharedPreferences device = RuntimeEnvironment.getApplication().getSharedPreferences("device", Context.MODE_PRIVATE);
            assertEquals("00:11:22:33:AA:BB", device.getString("deviceMac", null));
            assertEquals("ZONTES", device.getString("deviceName", null));
            assertEquals(ACTION + "DEVICE_IS_CONNECTED", recorder.got.get(0).getAction());
            assertEquals("连接成功", ShadowToast.getTextOfLatestToast());

            byte[] time = read(socket, 6);
            Calendar now = Calendar.getInstance();
            int late = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - time[3] * 60 - time[4];
            assertTrue((late + 1440) % 1440 <= 1);
            assertArrayEquals(bytes(0xAA, 0x05, 0x04, time[3], time[4], CRC8Utils.calcCRC8(time, 0, 5)), time);

            send(naviData);
            assertArrayEquals(bytes(0xAA, 0x07, 0x02, 0x03, 0x00, 0x05, 0xDC, 0x76), read(socket, 8));

            feed(socket, 0x55, 0x08, 0x00, 60, 3, 7, 0x01, 0x2C, 0xA9);
            idleUntil(() -> recorder.got.size() == 2);
            assertEquals("60,3,7,300", recorder.got.get(1).getStringExtra("data"));
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void badFrameBlankNameAndLostInstrumentSendNothingAndReconnectResumesNavigation() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        Recorder recorder = new Recorder("DEVICE_DATA_ERROR", "DEVICE_DISCONNECTED");
        ServiceController<NaviMessageService> controller = Robolectric.buildService(NaviMessageService.class).create();
        try {
            BluetoothSocket socket = connect(controller.get(), null);
            read(socket, 6);
            send(new Intent(ACTION + "START_NAVIGATION"));
            assertArrayEquals(bytes(0xAA, 0x04, 0x01, 0x11, 0x2B), read(socket, 5));

            send(new Intent(ACTION + "CHANGE_DEVICE_NAME").putExtra("name", "  "));
            assertEquals("修改失败，新名称不能为空", ShadowToast.getTextOfLatestToast());
            send(new Intent(ACTION + "CHANGE_DEVICE_NAME").putExtra("name", "ZT"));
            byte[] name = read(socket, 6);
            assertArrayEquals(bytes(0xAA, 0x05, 0x03, 'Z', 'T', CRC8Utils.calcCRC8(name, 0, 5)), name);

            // The instrument sends a frame with a wrong CRC and goes away: once the thread that
            // wrote to the pipe has ended, the app's next read fails as on a lost link.
            BluetoothServerSocket before = ReflectionHelpers.getField(controller.get(), "serverSocket");
            Thread instrument = new Thread(() -> feed(socket, 0x55, 0x08, 0x00, 60, 3, 7, 0x01, 0x2C, 0x00));
            instrument.start();
            instrument.join();
            idleUntil(() -> recorder.got.size() == 2);
            assertEquals(ACTION + "DEVICE_DATA_ERROR", recorder.got.get(0).getAction());
            assertEquals(ACTION + "DEVICE_DISCONNECTED", recorder.got.get(1).getAction());
            assertEquals("仪表未连接", ShadowToast.getTextOfLatestToast());

            send(naviData);
            assertEquals(0, shadowOf(socket).getOutputStreamSink().available());

            BluetoothSocket again = connect(controller.get(), before);
            assertArrayEquals(bytes(0xAA, 0x04, 0x01, 0x11, 0x2B), read(again, 5));
        } finally {
            controller.destroy();
        }
    }
}
