/*
 * Runs an RFCOMM server that accepts one paired display unit, relays its frames to the app and
 * sends it commands built from app broadcasts. A server thread listens while the adapter is on and
 * nothing is connected, starts a read thread per accepted socket, and reports connect and
 * disconnect through a main-looper handler, which owns the isDeviceConnected flag. Incoming frames
 * are checked and turned into local broadcasts. Outgoing frames all go through one synchronized
 * writer, and each starts with 0xAA and ends with a CRC8 over the bytes before it. A firmware
 * update is a handshake (launch BIOS, BIOS ready, erase, erase ready), followed by a paced
 * transfer of two file segments on a pool thread.
 */
package com.bravetor.zontes.navi_m.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravetor.zontes.navi_m.bean.Device;
import com.bravetor.zontes.navi_m.broadcast.BroadcastManager;
import com.bravetor.zontes.navi_m.config.BluetoothConstants;
import com.bravetor.zontes.navi_m.config.BroadcastConstants;
import com.bravetor.zontes.navi_m.config.InstructionConstants;
import com.bravetor.zontes.navi_m.config.MessageConstants;
import com.bravetor.zontes.navi_m.utils.CRC8Utils;
import com.bravetor.zontes.navi_m.utils.LogUtils;
import com.bravetor.zontes.navi_m.utils.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;

public class NaviMessageService extends Service {
    
    private static final String TAG = "NaviMessageService";
    
    /**
     * Firmware image that updateDevice streams once the device reports ERASE_FLASH_READY.
     */
    private String deviceUpdateFileUrl = "mnt/sdcard/53b.bin";
    
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket clientSocket;
    private ReadThread mReadThread;
    private ServerThread mServerThread;
    private MyBroadcastReceiver broadcastReceiver;
    private MyHandler mHandler;
    private BroadcastManager mBroadcastManager;
    private Device bluetoothDevice;
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * isInNavi and isInDashboard remember the mode the app last asked for, so the handler can
     * resend the matching start command after a reconnect.
     */
    private boolean isInNavi = false;
    private boolean isInDashboard = false;
    /**
     * Makes the DEVICE_CONNECTING message go out only on the first listen after the service
     * starts, not on later re-listens.
     */
    private boolean isFirstStart = true;
    /**
     * Volatile because the handler writes it on the main thread while the server thread and pool
     * threads read it.
     */
    private volatile boolean isDeviceConnected = false;
    /**
     * Only the first accepted connection asks for an immediate time sync; after that the minute
     * tick keeps the device clock current.
     */
    private boolean isFirstUpdateTime = true;
    
    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        init();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Unregisters the one receiver from both the local and the system broadcast paths, then stops
     * the threads and closes the sockets.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        mBroadcastManager.unregisterBroadcastReceiver(broadcastReceiver);
        unregisterReceiver(broadcastReceiver);
        
        shutdownServer();
    }
    
    /**
     * Order matters: the handler and the local broadcast manager must exist before the server
     * thread starts, because that thread posts messages and sends broadcasts as soon as a device
     * connects.
     */
    private void init() {
        
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new MyHandler(this);
        
        registerLocalReceiver();
        registerGlobalReceiver();
        
        startNewServerThread();
    }
    
    /**
     * The same receiver instance serves app-local commands here and system events in
     * registerGlobalReceiver, and one switch in onReceive handles both.
     */
    private void registerLocalReceiver() {
        
        broadcastReceiver = new MyBroadcastReceiver();
        
        mBroadcastManager = BroadcastManager.getInstance(NaviMessageService.this);
        mBroadcastManager.registerBroadcastReceiver(broadcastReceiver);
        
        localBroadcastManager = mBroadcastManager.getLocalBroadcastManager();
    }
    
    /**
     * ACTION_TIME_TICK arrives once a minute and drives the periodic time frame; adapter state
     * changes restart or report the server.
     */
    private void registerGlobalReceiver() {
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        
        registerReceiver(broadcastReceiver, intentFilter);
    }
    
    /**
     * A Thread cannot be started twice, so each restart needs a fresh ServerThread instance.
     */
    private void startNewServerThread() {
        
        mServerThread = new ServerThread();
        mServerThread.start();
    }
    
    /**
     * Polls once a second and listens only while the adapter is on and no device is connected. Any
     * IOException or interrupt ends the thread for good. A new one is started when the adapter
     * turns on again after that.
     */
    private class ServerThread extends Thread {
        
        /**
         * Each pass checks the adapter and the connected flag, and the loop then sleeps one second
         * whether it listened or not.
         */
        @Override
        public void run() {
            
            try {
                while (!isInterrupted()) {
                    if (mBluetoothAdapter.isEnabled() && !isDeviceConnected) {
                        
                        if (isFirstStart) {
                            
                            // service started
                            sendHandlerMessage(MessageConstants.DEVICE_CONNECTING);
                            
                            isFirstStart = false;
                        }
                        
                        // Closes any sockets left from an earlier connection before a new listen,
                        // so the old service record and the old link are released.
                        if (serverSocket != null) {
                            serverSocket.close();
                        }
                        
                        if (clientSocket != null) {
                            clientSocket.close();
                        }
                        
                        // The accept call blocks until a device connects or the server socket is
                        // closed; closing it throws IOException, which ends this thread.
                        serverSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("btspp", BluetoothConstants.DEVICE_UUID);
                        
                        clientSocket = serverSocket.accept();
                        
                        // Saves the address and name of the device that just connected under the
                        // "device" preferences file; commit writes the values synchronously.
                        SharedPreferences sharedPreferences = getSharedPreferences("device", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("deviceMac", clientSocket.getRemoteDevice().getAddress());
                        editor.putString("deviceName", clientSocket.getRemoteDevice().getName());
                        editor.commit();
                        
                        // The read thread starts before the connected message is handled, so
                        // incoming frames can be handled while isDeviceConnected is still false;
                        // outgoing frames are dropped until the handler sets it.
                        mReadThread = new ReadThread();
                        mReadThread.start();
                        
                        // socket connected
                        sendHandlerMessage(MessageConstants.DEVICE_IS_CONNECTED);
                        
                        if (isFirstUpdateTime) {
                            localBroadcastManager.sendBroadcast(new Intent(BroadcastConstants.UPDATE_DEVICE_TIME));
                            isFirstUpdateTime = false;
                        }
                    }
                    
                    sleep(1000);
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "ServerThread.run: " + e.toString());
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "ServerThread.run: " + e.toString());
            }
        }
        
    }
    
    /**
     * Reads from the connected socket until it fails. The failure posts DEVICE_DISCONNECTED, which
     * clears isDeviceConnected so the server loop listens again.
     */
    private class ReadThread extends Thread {
        
        /**
         * The input stream is fetched again on every pass from the current clientSocket field.
         */
        @Override
        public void run() {
            
            byte[] buffer = new byte[1024];
            int bytes;
            
            InputStream mInputStream = null;
            
            try {
                while (!isInterrupted()) {
                    
                    mInputStream = clientSocket.getInputStream();
                    
                    // Blocks until bytes arrive; a result of zero or less is skipped and the loop
                    // reads again.
                    bytes = mInputStream.read(buffer);
                    
                    // Each read result is treated as one whole frame and handed to distributeData;
                    // frames are not reassembled across reads.
                    if (bytes > 0) {
                        
                        byte[] data = new byte[bytes];
                        System.arraycopy(buffer, 0, data, 0, bytes);
                        
                        showByteData(1, data);
                        
                        distributeData(data);
                    }
                }
            } catch (IOException e) {
                
                // socket disconnected
                sendHandlerMessage(MessageConstants.DEVICE_DISCONNECTED);
                
                LogUtils.e(TAG, "ReadThread.run: " + e.toString());
            } finally {
                if (mInputStream != null) {
                    try {
                        mInputStream.close();
                    } catch (IOException e) {
                        LogUtils.e(TAG, "ReadThread.run: " + e.toString());
                    }
                }
            }
        }
    }
    
    /**
     * Silently drops data while no device is connected. Write failures are only logged. This is
     * called from the main thread and from pool threads, one frame at a time.
     */
    private synchronized void sendDataToDevice(byte[] data) {
        
        // Checking the flag inside the synchronized method means every write sees the latest
        // connection state, and frames from different threads never interleave on the stream.
        if (!isDeviceConnected) {
            return;
        }
        
        showByteData(0, data);
        
        OutputStream os;
        
        try {
            // The output stream is fetched from clientSocket at each call, so writes follow
            // whichever socket is current.
            os = clientSocket.getOutputStream();
            
            os.write(data);
            os.flush();
            
        } catch (IOException e) {
            LogUtils.e(TAG, "sendDataToDevice: " + e.toString());
        }
    }
    
    private void showByteData(int role, byte[] data) {
        
        for (byte aData : data) {
            Integer.toString(aData & 0xff, 16).toUpperCase();
        }
    }
    
    /**
     * Precondition: dataArray must be at least as long as prefixArray, or the copy throws
     * IndexOutOfBoundsException; only the first prefixArray.length bytes are compared.
     */
    private boolean compareArrayPrefix(byte[] prefixArray, byte[] dataArray) {
        
        byte[] dataArrayPrefix = new byte[prefixArray.length];
        System.arraycopy(dataArray, 0, dataArrayPrefix, 0, prefixArray.length);
        
        return Arrays.equals(prefixArray, dataArrayPrefix);
    }
    
    /**
     * Accepts a frame only if it starts with 0x55 and its last byte equals the CRC8 of all bytes
     * before it; any other frame yields a DEVICE_DATA_ERROR broadcast. Accepted frames are matched
     * first by prefix (dashboard data, version) and then by exact equality (BIOS ready, erase
     * ready, receive error).
     */
    private void distributeData(byte[] data) {
        
        // Computed over every byte except the last, which is the CRC byte itself. For a one-byte
        // frame the range is empty.
        byte crcData = CRC8Utils.calcCRC8(data, 0, data.length - 1);
        
        if ((byte) 0x55 == data[0] && (crcData == data[data.length - 1])) {
            
            Intent intent = new Intent();
            
            if (compareArrayPrefix(InstructionConstants.PREFIX_RECEIVE_DATA_FROM_DEVICE, data)) {
                
                int[] dashboardInfo = new int[3];
                
                // Three dashboard values, each read as an unsigned byte (0 to 255).
                dashboardInfo[0] = (data[3] & 0xFF);
                dashboardInfo[1] = (data[4] & 0xFF);
                dashboardInfo[2] = (data[5] & 0xFF);
                
                // Battery is big-endian across bytes 6 and 7. For example, 0x01 and 0x2C give 256
                // + 44 = 300, so the extra would read "a,b,c,300".
                int batteryInfo = (data[6] << 8 & 0xFF00) + (data[7] & 0xFF);
                intent.setAction(BroadcastConstants.DASHBOARD_DATA);
                intent.putExtra("data", dashboardInfo[0] + "," + dashboardInfo[1] + "," + dashboardInfo[2] + "," + batteryInfo);
                
            } else if (compareArrayPrefix(InstructionConstants.PREFIX_DEVICE_VERSION, data)) {
                
                intent = new Intent(BroadcastConstants.DEVICE_VERSION);
                // The version text is the bytes between the two-byte prefix and the CRC.
                intent.putExtra("versionData", new String(data, 2, data.length - 3));
                
            } else if (Arrays.equals(InstructionConstants.BIOS_READY, data)) {
                
                // Part of the update handshake, started by the LAUNCH_BIOS command in the
                // receiver; this runs on the read thread, so the erase frame is written from
                // there.
                intent.setAction(BroadcastConstants.BIOS_READY);
                
                // The device answers the erase command with ERASE_FLASH_READY, which starts the
                // transfer.
                sendDataToDevice(InstructionConstants.ERASE_FLASH);
                
            } else if (Arrays.equals(InstructionConstants.ERASE_FLASH_READY, data)) {
                
                intent.setAction(BroadcastConstants.ERASE_FLASH_READY);
                // The transfer runs on a pool thread, so the read thread goes back to reading
                // while the frames are sent.
                updateDevice(deviceUpdateFileUrl);
                
            } else if (Arrays.equals(InstructionConstants.RECEIVE_DATA_ERROR, data)) {
                
            }
            
            // If no branch matched, including the RECEIVE_DATA_ERROR case, the intent is still
            // sent without an action.
            localBroadcastManager.sendBroadcast(intent);
        } else {
            
            Intent deviceDataErrorIntent = new Intent(BroadcastConstants.DEVICE_DATA_ERROR);
            localBroadcastManager.sendBroadcast(deviceDataErrorIntent);
        }
    }
    
    /**
     * File layout: an 11-byte header matched against PREFIX_UPDATE_PACKET, then two segments, each
     * an 8-byte size block followed by its data. For each segment it sends one size frame, then
     * 480-byte data frames and a final shorter frame. It does not wait for replies; it only pauses
     * between writes (200 ms after the size frame, 300 ms after each data frame). Progress goes
     * from 0 to 98 for the first segment and from 98 to 100 for the second.
     */
    private void updateDevice(final String deviceUpdateFileUrl) {
        
        ThreadUtils.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                
                FileInputStream is = null;
                
                try {
                    
                    Intent intent = new Intent();
                    
                    is = new FileInputStream(new File(deviceUpdateFileUrl));
                    
                    // A file too short to fill the header leaves trailing zeros, and it then fails
                    // the comparison and is reported as UPDATE_PACKAGE_ERROR.
                    byte[] headData = new byte[11];
                    
                    is.read(headData, 0, 11);
                    
                    if (Arrays.equals(InstructionConstants.PREFIX_UPDATE_PACKET, headData)) {
                        
                        byte[] byteSize = new byte[8];
                        
                        // first segment: size header, 480-byte packets, remainder packet
                        is.read(byteSize, 0, 8);
                        
                        // Size is little-endian from bytes 4 to 7 of the size block. For example,
                        // E8 03 00 00 gives 1000; bytes 0 to 3 are not part of the size.
                        int packetSize = ((byteSize[7] << 24) & 0xFF000000)
                                | ((byteSize[6] << 16) & 0x00FF0000)
                                | ((byteSize[5] << 8) & 0x0000FF00)
                                | (byteSize[4] & 0x000000FF);
                        
                        // Rejects sizes that decode as negative or exceed the bytes left in the
                        // file before any frame is sent.
                        checkSegmentSize(packetSize, is);
                        
                        // Size frame: 0xAA, two length bytes 0x00 0x0C (12, one less than the
                        // 13-byte frame), command 0x11, then block bytes 3..0 and 7..4 each
                        // reversed. The size 1000 in the example therefore goes out as 00 00 03
                        // E8, big-endian.
                        byte[] setDataSizePrefix = new byte[]{
                                (byte) 0xAA,
                                (byte) 0x00,
                                (byte) 0x0C,
                                (byte) 0x11,
                                byteSize[3],
                                byteSize[2],
                                byteSize[1],
                                byteSize[0],
                                byteSize[7],
                                byteSize[6],
                                byteSize[5],
                                byteSize[4],
                                (byte) 0x00
                        };
                        
                        // The CRC covers the first 12 bytes and fills the placeholder last byte.
                        setDataSizePrefix[setDataSizePrefix.length - 1] = CRC8Utils.calcCRC8(setDataSizePrefix, 0, setDataSizePrefix.length - 1);
                        
                        sendDataToDevice(setDataSizePrefix);
                        
                        Thread.sleep(200);
                        
                        // For example, a size of 1000 gives 2 full packets of 480 bytes and a
                        // remainder of 40, so the last frame is 40 + 5 = 45 bytes.
                        int totalPackets = packetSize / 480;
                        int remainderData = packetSize % 480;
                        
                        // A full frame is a 4-byte header (0xAA, length 0x01E4 = 484, command
                        // 0x12), 480 data bytes and 1 CRC byte, 485 in all. The header is written
                        // once and reused for every packet.
                        byte[] tmpPacket = new byte[485];
                        byte[] lastTmpPacket = new byte[remainderData + 5];
                        
                        tmpPacket[0] = (byte) 0xAA;
                        tmpPacket[1] = (byte) 0x01;
                        tmpPacket[2] = (byte) 0xE4;
                        tmpPacket[3] = (byte) 0x12;
                        
                        int progress = 0;
                        
                        for (int i = 0; i < totalPackets; i++) {
                            
                            // The payload overwrites bytes 4 to 483 in place each pass; the CRC at
                            // 484 is recomputed after every read.
                            is.read(tmpPacket, 4, 480);
                            
                            tmpPacket[tmpPacket.length - 1] = CRC8Utils.calcCRC8(tmpPacket, 0, tmpPacket.length - 1);
                            sendDataToDevice(tmpPacket);
                            
                            Thread.sleep(300);
                            
                            // The same intent is rebroadcast each time; putExtra replaces the
                            // previous progress value.
                            intent.setAction(BroadcastConstants.DEVICE_UPDATING);
                            // Integer division keeps the value below 98 during this loop. With 2
                            // packets, i = 0 gives 0 and i = 1 gives 49.
                            progress = i * 98 / totalPackets;
                            intent.putExtra("progress", progress);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                        
                        // A size that is an exact multiple of 480 sends no short frame, so the
                        // progress value of 98 is not broadcast for this segment.
                        if (remainderData != 0) {
                            lastTmpPacket[0] = (byte) 0xAA;
                            // The length field is the remainder plus 4, big-endian. A remainder of
                            // 40 gives 44, sent as 0x00 0x2C.
                            int dataLength = remainderData + 4;
                            lastTmpPacket[1] = (byte) ((dataLength & 0xFF00) >> 8);
                            lastTmpPacket[2] = (byte) (dataLength & 0xFF);
                            lastTmpPacket[3] = (byte) 0x12;
                            is.read(lastTmpPacket, 4, packetSize % 480);
                            
                            lastTmpPacket[lastTmpPacket.length - 1] = CRC8Utils.calcCRC8(lastTmpPacket, 0, lastTmpPacket.length - 1);
                            sendDataToDevice(lastTmpPacket);
                            
                            Thread.sleep(300);
                            
                            intent.setAction(BroadcastConstants.DEVICE_UPDATING);
                            progress = 98;
                            intent.putExtra("progress", progress);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                        
                        // second segment: same layout, progress 98..100
                        is.read(byteSize, 0, 8);
                        
                        // Reads the next size block, which follows the first segment's data
                        // directly, and decodes it the same little-endian way.
                        int secondPacketSize = ((byteSize[7] << 24) & 0xFF000000)
                                | ((byteSize[6] << 16) & 0x00FF0000)
                                | ((byteSize[5] << 8) & 0x0000FF00)
                                | (byteSize[4] & 0x000000FF);
                        
                        // available() now counts only the bytes after the first segment, so the
                        // bound applies to what remains.
                        checkSegmentSize(secondPacketSize, is);
                        
                        byte[] secondDataSizePrefix = new byte[]{
                                (byte) 0xAA,
                                (byte) 0x00,
                                (byte) 0x0C,
                                (byte) 0x11,
                                byteSize[3],
                                byteSize[2],
                                byteSize[1],
                                byteSize[0],
                                byteSize[7],
                                byteSize[6],
                                byteSize[5],
                                byteSize[4],
                                (byte) 0x00
                        };
                        
                        secondDataSizePrefix[secondDataSizePrefix.length - 1] = CRC8Utils.calcCRC8(secondDataSizePrefix, 0, secondDataSizePrefix.length - 1);
                        
                        sendDataToDevice(secondDataSizePrefix);
                        
                        Thread.sleep(200);
                        
                        int secondTotalPackets = secondPacketSize / 480;
                        int secondRemainderData = secondPacketSize % 480;
                        
                        byte[] secondTmpPacket = new byte[485];
                        byte[] secondLastTmpPacket = new byte[secondRemainderData + 5];
                        
                        secondTmpPacket[0] = (byte) 0xAA;
                        secondTmpPacket[1] = (byte) 0x01;
                        secondTmpPacket[2] = (byte) 0xE4;
                        secondTmpPacket[3] = (byte) 0x12;
                        
                        for (int i = 0; i < secondTotalPackets; i++) {
                            
                            is.read(secondTmpPacket, 4, 480);
                            
                            secondTmpPacket[secondTmpPacket.length - 1] = CRC8Utils.calcCRC8(secondTmpPacket, 0, secondTmpPacket.length - 1);
                            sendDataToDevice(secondTmpPacket);
                            
                            Thread.sleep(300);
                            
                            intent.setAction(BroadcastConstants.DEVICE_UPDATING);
                            // i * 2 / secondTotalPackets is 0 for the first half of the packets
                            // and 1 for the second half. With 4 packets the values are 98, 98, 99,
                            // 99.
                            progress = i * 2 / secondTotalPackets + 98;
                            intent.putExtra("progress", progress);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                        
                        if (secondRemainderData != 0) {
                            secondLastTmpPacket[0] = (byte) 0xAA;
                            int dataLength = secondRemainderData + 4;
                            secondLastTmpPacket[1] = (byte) ((dataLength & 0xFF00) >> 8);
                            secondLastTmpPacket[2] = (byte) (dataLength & 0xFF);
                            secondLastTmpPacket[3] = (byte) 0x12;
                            is.read(secondLastTmpPacket, 4, secondPacketSize % 480);
                            
                            secondLastTmpPacket[secondLastTmpPacket.length - 1] = CRC8Utils.calcCRC8(secondLastTmpPacket, 0, secondLastTmpPacket.length - 1);
                            sendDataToDevice(secondLastTmpPacket);
                            
                            Thread.sleep(300);
                            
                            intent.setAction(BroadcastConstants.DEVICE_UPDATING);
                            // 100 is reached only through this remainder frame; a second segment
                            // that is an exact multiple of 480 ends at 99 or stays at 98.
                            progress = 100;
                            intent.putExtra("progress", progress);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                        
                        // Tells the device the transfer is over and then tells the app; neither
                        // waits for a reply.
                        sendDataToDevice(InstructionConstants.DEVICE_UPDATE_FINISH);
                        localBroadcastManager.sendBroadcast(new Intent(BroadcastConstants.DEVICE_UPDATE_FINISH));
                    } else {
                        Intent errorIntent = new Intent(BroadcastConstants.DEVICE_UPDATE_ERROR);
                        errorIntent.putExtra(BroadcastConstants.DEVICE_UPDATE_ERROR_TYPE, BroadcastConstants.UPDATE_PACKAGE_ERROR);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    
                } catch (FileNotFoundException e) {
                    // Opening a missing image file lands here before any frame is sent.
                    Intent intent = new Intent(BroadcastConstants.DEVICE_UPDATE_ERROR);
                    intent.putExtra(BroadcastConstants.DEVICE_UPDATE_ERROR_TYPE, BroadcastConstants.UPDATE_PACKAGE_NO_EXIST);
                    localBroadcastManager.sendBroadcast(intent);
                    LogUtils.e(TAG, "updateDevice.run: " + e.toString());
                } catch (IOException e) {
                    // Covers read failures and sizes rejected by checkSegmentSize, both reported
                    // as UPDATE_PACKAGE_READ_ERROR.
                    Intent intent = new Intent(BroadcastConstants.DEVICE_UPDATE_ERROR);
                    intent.putExtra(BroadcastConstants.DEVICE_UPDATE_ERROR_TYPE, BroadcastConstants.UPDATE_PACKAGE_READ_ERROR);
                    localBroadcastManager.sendBroadcast(intent);
                    LogUtils.e(TAG, "updateDevice.run: " + e.toString());
                } catch (InterruptedException e) {
                    // An interrupted sleep ends the transfer with no error broadcast.
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
    
    /**
     * FileInputStream.available() here is the number of bytes left from the current position, so
     * the check compares the segment against the rest of the file.
     */
    private static void checkSegmentSize(int segmentSize, FileInputStream is) throws IOException {
        
        if (segmentSize < 0 || segmentSize > is.available()) {
            throw new IOException("Invalid segment size: " + segmentSize);
        }
    }
    
    /**
     * Registered both locally and globally and, as registered, called on the main thread; commands
     * that reach the device go through sendDataToDevice, so they are dropped while no device is
     * connected.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (null == action) {
                return;
            }
            
            switch (action) {
                
                //强制修改连接的蓝牙
                case BroadcastConstants.CHANGE_BLUETOOTH:
                    
                    // Missing extras fall back to STATE_DISCONNECTED for both the previous and the
                    // new state.
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int preState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    
                    // Rebroadcast as a headset state change. Only receivers holding the BLUETOOTH
                    // permission get it. The system keeps this action to itself, so an app that
                    // may not send it is refused and the service goes on.
                    Intent connectIntent = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                    connectIntent.putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, preState);
                    connectIntent.putExtra(BluetoothProfile.EXTRA_STATE, state);
                    connectIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                    try {
                        sendBroadcast(connectIntent, Manifest.permission.BLUETOOTH);
                    } catch (SecurityException e) {
                        LogUtils.e(TAG, "CHANGE_BLUETOOTH: " + e.toString());
                    }
                    break;
                
                //启动BIOS
                case BroadcastConstants.LAUNCH_BIOS:
                    
                    sendDataToDevice(InstructionConstants.LAUNCH_BIOS);
                    
                    break;
                
                //更新设备时间
                case BroadcastConstants.UPDATE_DEVICE_TIME:
                case Intent.ACTION_TIME_TICK:
                    
                    // Uses the device's local time zone. The frame is 0xAA, length 0x05, command
                    // 0x04, hour, minute, CRC.
                    Calendar calendar = Calendar.getInstance();
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    
                    byte[] data = new byte[]{
                            (byte) 0xAA,
                            (byte) 0x05,
                            (byte) 0x04,
                            (byte) hour,
                            (byte) minute,
                            (byte) 0x00,
                    };
                    
                    // The CRC covers bytes 0 to 4 and is written into the last slot.
                    data[5] = CRC8Utils.calcCRC8(data, 0, 5);
                    sendDataToDevice(data);
                    break;
                
                //开始导航
                case BroadcastConstants.START_NAVIGATION:
                    
                    isInNavi = true;
                    sendDataToDevice(InstructionConstants.START_NAVIGATION);
                    break;
                
                //导航数据发送
                case BroadcastConstants.SEND_NAVIGATION_DATA_TO_DEVICE:
                    
                    // Integer.parseInt throws NumberFormatException if either extra is missing or
                    // not a decimal number.
                    int direction = Integer.parseInt(intent.getStringExtra("direction"));
                    int distance = Integer.parseInt(intent.getStringExtra("distance"));
                    
                    // Direction keeps only its low byte; distance is sent as three big-endian
                    // bytes. For example, 70000 = 0x011170 goes out as 01 11 70, and anything
                    // above 0xFFFFFF loses its top byte.
                    byte[] naviData = new byte[]{
                            (byte) 0xAA,
                            (byte) 0x07,
                            (byte) 0x02,
                            (byte) (direction & 0xFF),
                            (byte) ((distance >> 16) & 0xFF),
                            (byte) ((distance >> 8) & 0xFF),
                            (byte) (distance & 0xFF),
                            (byte) 0x00
                    };
                    
                    naviData[7] = CRC8Utils.calcCRC8(naviData, 0, 7);
                    
                    sendDataToDevice(naviData);
                    
                    break;
                
                //退出导航
                case BroadcastConstants.EXIT_NAVIGATION:
                    
                    isInNavi = false;
                    
                    sendDataToDevice(InstructionConstants.EXIT_NAVIGATION);
                    
                    break;
                
                //获取设备版本
                case BroadcastConstants.GET_DEVICE_VERSION:
                    
                    sendDataToDevice(InstructionConstants.GET_DEVICE_VERSION);
                    break;
                
                //更新设备名称
                case BroadcastConstants.CHANGE_DEVICE_NAME:
                    
                    // A null or blank name gets a toast on the main thread and nothing is sent.
                    String deviceName = intent.getStringExtra("name");
                    
                    if (null == deviceName || "".equals(deviceName.trim())) {
                        showShortToast("修改失败，新名称不能为空");
                    } else {
                        // Encoded with the platform default charset. The frame is 0xAA, a length
                        // byte, 0x03, the name bytes and a CRC; for "ABC" the 7-byte frame carries
                        // length 6.
                        byte[] updateNameData = deviceName.getBytes();
                        byte[] nameData = new byte[updateNameData.length + 4];
                        nameData[0] = (byte) 0xAA;
                        // The length is masked to one byte, so a name of 253 bytes or more wraps
                        // around in this field.
                        nameData[1] = (byte) ((updateNameData.length + 3) & 0xFF);
                        nameData[2] = (byte) 0x03;
                        
                        //复制n个元素
                        System.arraycopy(updateNameData, 0, nameData, 3, updateNameData.length);
                        nameData[nameData.length - 1] = CRC8Utils.calcCRC8(nameData, 0, nameData.length - 1);
                        
                        sendDataToDevice(nameData);
                    }
                    
                    break;
                
                //停止数据上传
                case BroadcastConstants.STOP_RECEIVE_DATA_FROM_DEVICE:
                    
                    // The flag is updated before the send, so a later reconnect follows the
                    // requested mode even if this frame was dropped.
                    isInDashboard = false;
                    sendDataToDevice(InstructionConstants.STOP_RECEIVE_DATA_FROM_DEVICE);
                    break;
                
                //开始数据上传
                case BroadcastConstants.START_RECEIVE_DATA_FROM_DEVICE:
                    
                    isInDashboard = true;
                    sendDataToDevice(InstructionConstants.START_RECEIVE_DATA_FROM_DEVICE);
                    break;
                
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // -1 marks a missing extra and falls to the default branch.
                    int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (bluetoothState) {
                        case BluetoothAdapter.STATE_ON:
                            // A new server thread is needed when the previous one ended with an
                            // IOException as the adapter went off. One still polling listens again
                            // by itself.
                            if (!mServerThread.isAlive()) {
                                startNewServerThread();
                            }
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            // Goes through the handler so the connected flag, the broadcast and
                            // the toast are handled just as they are for a failed read.
                            sendHandlerMessage(MessageConstants.DEVICE_DISCONNECTED);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Uses the no-argument Handler constructor, so it runs on the looper of the thread that
     * created it, the main thread in onCreate. Every write to isDeviceConnected happens here.
     */
    private static class MyHandler extends Handler {
        
        private WeakReference<NaviMessageService> mWeakReference;
        
        MyHandler(NaviMessageService service) {
            mWeakReference = new WeakReference<>(service);
        }
        
        @Override
        public void handleMessage(Message msg) {
            NaviMessageService service = mWeakReference.get();
            
            switch (msg.what) {
                // socket connected
                case MessageConstants.DEVICE_IS_CONNECTED:
                    
                    // Once the flag is set, the server loop stops listening and sendDataToDevice
                    // starts writing; the stored mode decides which start command is resent, and
                    // navigation takes precedence over the dashboard.
                    service.isDeviceConnected = true;
                    service.localBroadcastManager.sendBroadcast(new Intent(BroadcastConstants.DEVICE_IS_CONNECTED));
                    service.showShortToast("连接成功");
                    
                    if (service.isInNavi) {
                        
                        service.sendDataToDevice(InstructionConstants.START_NAVIGATION);
                    } else if (service.isInDashboard) {
                        
                        service.sendDataToDevice(InstructionConstants.START_RECEIVE_DATA_FROM_DEVICE);
                    }
                    
                    break;
                
                // socket disconnected
                case MessageConstants.DEVICE_DISCONNECTED:
                    
                    // Clearing the flag makes the server loop close the old sockets and listen
                    // again on its next pass.
                    service.isDeviceConnected = false;
                    service.localBroadcastManager.sendBroadcast(new Intent(BroadcastConstants.DEVICE_DISCONNECTED));
                    service.showShortToast("仪表未连接");
                    
                    break;
                
                default:
                    break;
            }
        }
    }
    
    private void sendHandlerMessage(int msg) {
        
        sendHandlerMessage(msg, null);
    }
    
    private void sendHandlerMessage(int msg, Object data) {
        
        // Message.obtain reuses a pooled message aimed at mHandler; sendToTarget queues it on the
        // main looper, so this is callable from any thread.
        Message message = Message.obtain(mHandler, msg, data);
        message.sendToTarget();
    }
    
    private void showShortToast(String text) {
        
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    
    private void showLongToast(String text) {
        
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Interrupts first, then closes the sockets. Closing unblocks a pending accept or read with an
     * IOException, which ends those threads even while they are blocked.
     */
    private void shutdownServer() {
        
        if (null != mServerThread) {
            mServerThread.interrupt();
            mServerThread = null;
        }
        
        if (null != mReadThread) {
            mReadThread.interrupt();
            mReadThread = null;
        }
        
        try {
            //关闭socket
            if (clientSocket != null) {
                clientSocket.close();
                clientSocket = null;
            }
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "shutdownServer: " + e.toString());
        }
    }
}
