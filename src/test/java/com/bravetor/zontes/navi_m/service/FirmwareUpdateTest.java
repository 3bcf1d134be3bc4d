package com.bravetor.zontes.navi_m.service;

import static com.bravetor.zontes.navi_m.service.NaviMessageServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.bravetor.zontes.navi_m.R;
import com.bravetor.zontes.navi_m.activity.MainActivity;
import com.bravetor.zontes.navi_m.broadcast.BroadcastManager;
import com.bravetor.zontes.navi_m.config.InstructionConstants;
import com.bravetor.zontes.navi_m.utils.CRC8Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** The instrument's firmware update, from the version check to the last frame. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private static final File FIRMWARE = new File("mnt/sdcard/53b.bin");
    private static final int[] ERASE_FLASH_READY = {0x55, 0x04, 0x11, 0x17, 0xF1};

    /** Receivers that earlier tests in this JVM left in the app's BroadcastManager get broadcasts too. */
    @Before
    public void dropEarlierReceivers() {
        BroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterAllBroadcastReceiver();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private static void writeFirmware(byte[]... parts) throws Exception {
        FIRMWARE.getParentFile().mkdirs();
        Files.write(FIRMWARE.toPath(), concat(parts));
    }

    private static void removeFirmware() {
        FIRMWARE.delete();
        FIRMWARE.getParentFile().delete();
        FIRMWARE.getParentFile().getParentFile().delete();
    }

    private static byte[] withCrc(byte[]... parts) {
        byte[] frame = concat(concat(parts), new byte[1]);
        frame[frame.length - 1] = CRC8Utils.calcCRC8(frame, 0, frame.length - 1);
        return frame;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void versionCheckUpgradesInstrumentInFourSteps() throws Exception {
        byte[] first = new byte[1000];
        byte[] second = new byte[20];
        new Random(1).nextBytes(first);
        new Random(2).nextBytes(second);
        writeFirmware(InstructionConstants.PREFIX_UPDATE_PACKET,
                bytes(0, 0, 0, 8, 0xE8, 0x03, 0, 0), first, bytes(0, 0, 4, 8, 20, 0, 0, 0), second);
        BluetoothAdapter.getDefaultAdapter().enable();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<NaviMessageService> service = null;
        try {
            ShadowActivity.IntentForResult prompt = shadowOf(main.get()).getNextStartedActivityForResult();
            shadowOf(main.get()).receiveResult(prompt.intent, Activity.RESULT_OK, null);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            service = Robolectric.buildService(NaviMessageService.class, started).create();
            BluetoothSocket socket = connect(service.get(), null);
            read(socket, 6);

            send(new Intent(ACTION + "GET_DEVICE_VERSION"));
            assertEquals("正在检查更新...", text(dialog(), android.R.id.message));
            assertArrayEquals(bytes(0xAA, 0x03, 0x18, 0x96), read(socket, 4));
            feed(socket, 0x55, 0xFF, '1', '.', '8', '.', '2', 0x6B);
            idleUntil(() -> text(dialog(), android.R.id.message).equals("v1.8.2"));
            assertEquals("固件版本", text(dialog(), androidx.appcompat.R.id.alertTitle));

            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(bytes(0xAA, 0x04, 0x11, 0x10, 0x99), read(socket, 5));
            AlertDialog progress = dialog();
            Button close = progress.getButton(AlertDialog.BUTTON_POSITIVE);
            assertEquals("STEP 1: 等待引导就绪", text(progress, android.R.id.message));
            assertFalse(close.isEnabled());

            feed(socket, 0x55, 0x04, 0x11, 0x10, 0x72);
            assertArrayEquals(bytes(0xAA, 0x00, 0x04, 0x17, 0x97), read(socket, 5));
            idleUntil(() -> text(progress, android.R.id.message).startsWith("STEP 2"));

            feed(socket, ERASE_FLASH_READY);
            idleUntil(() -> text(progress, android.R.id.message).startsWith("STEP 3"));
            byte[] full = bytes(0xAA, 0x01, 0xE4, 0x12);
            byte[][] frames = {
                    withCrc(bytes(0xAA, 0x00, 0x0C, 0x11, 8, 0, 0, 0, 0, 0, 0x03, 0xE8)),
                    withCrc(full, Arrays.copyOfRange(first, 0, 480)),
                    withCrc(full, Arrays.copyOfRange(first, 480, 960)),
                    withCrc(bytes(0xAA, 0x00, 0x2C, 0x12), Arrays.copyOfRange(first, 960, 1000)),
                    withCrc(bytes(0xAA, 0x00, 0x0C, 0x11, 8, 4, 0, 0, 0, 0, 0, 20)),
                    withCrc(bytes(0xAA, 0x00, 0x18, 0x12), second),
                    bytes(0xAA, 0x00, 0x04, 0x13, 0xF6)};
            for (byte[] frame : frames) {
                assertArrayEquals(frame, read(socket, frame.length));
            }
            idleUntil(() -> text(progress, android.R.id.message).equals("STEP 4: 升级完成"));
            assertEquals(100, ((ProgressBar) progress.findViewById(R.id.download_progress_bar)).getProgress());
            assertTrue(close.isEnabled());
        } finally {
            main.destroy();
            if (service != null) service.destroy();
            removeFirmware();
        }
    }

    @Test
    public void missingWrongOrCutFirmwareReportsItsErrorType() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        Recorder recorder = new Recorder("DEVICE_UPDATE_ERROR");
        ServiceController<NaviMessageService> service = Robolectric.buildService(NaviMessageService.class).create();
        try {
            BluetoothSocket socket = connect(service.get(), null);
            read(socket, 6);
            byte[] size1000 = bytes(0, 0, 0, 8, 0xE8, 0x03, 0, 0);
            byte[][] files = {null, concat("53bsoftware".getBytes(), size1000, new byte[1000]),
                    concat(InstructionConstants.PREFIX_UPDATE_PACKET, size1000, new byte[10])};
            int[] types = {2000, 2001, 2002};
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) writeFirmware(files[i]);
                feed(socket, ERASE_FLASH_READY);
                int count = i + 1;
                idleUntil(() -> recorder.got.size() == count);
                assertEquals(types[i], recorder.got.get(i).getIntExtra(ACTION + "DEVICE_UPDATE_ERROR_TYPE", 0));
            }
            assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
        } finally {
            service.destroy();
            removeFirmware();
        }
    }
}
