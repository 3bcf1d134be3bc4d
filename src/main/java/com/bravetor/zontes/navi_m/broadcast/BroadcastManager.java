/*
 * Wraps LocalBroadcastManager in a process-wide singleton, so parts of the app exchange in-app
 * broadcasts through one shared filter. The filter covers Bluetooth system actions and the app's
 * own device, navigation, update and phone actions. getInstance builds the filter in the
 * constructor, so the one-argument registerBroadcastReceiver works right after. Each registration
 * is also recorded in a list, so unregisterAllBroadcastReceiver can detach every receiver
 * registered here in one pass, while unregisterBroadcastReceiver detaches a single one.
 */
package com.bravetor.zontes.navi_m.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravetor.zontes.navi_m.config.BroadcastConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BroadcastManager {

    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Mirrors every registration made through this class; registering the same receiver twice
     * leaves two entries, and ArrayList.remove in unregisterBroadcastReceiver drops only the
     * first.
     */
    private List<BroadcastReceiver> mBroadcastReceivers = new ArrayList<>();
    /**
     * Default filter shared by every receiver registered without its own filter; it is built once
     * per instance.
     */
    private IntentFilter mFilter;

    private BroadcastManager(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        initFilter();
    }

    /**
     * Created lazily on the first getInstance call and never cleared afterwards.
     */
    private static BroadcastManager sManager = null;

    /**
     * Synchronized so two threads cannot both see null and build two managers; only the first
     * caller's context is used, and later context arguments are ignored.
     */
    public static synchronized BroadcastManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new BroadcastManager(context);
        }
        return sManager;
    }

    /**
     * Any action a receiver using the default filter must hear has to be added here; for example,
     * DEVICE_DATA_ERROR and DEVICE_UPDATE_ERROR_TYPE are absent, so such receivers never see them.
     */
    private void initFilter() {
        mFilter = new IntentFilter();
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mFilter.addAction(BroadcastConstants.DEVICE_CONNECTING);
        mFilter.addAction(BroadcastConstants.DEVICE_IS_CONNECTED);//判断是否有对码后的蓝牙连接上
        mFilter.addAction(BroadcastConstants.DEVICE_DISCONNECTED);
        mFilter.addAction(BroadcastConstants.START_RECEIVE_DATA_FROM_DEVICE);
        mFilter.addAction(BroadcastConstants.STOP_RECEIVE_DATA_FROM_DEVICE);
        mFilter.addAction(BroadcastConstants.RECEIVE_DATA_FROM_DEVICE);
        mFilter.addAction(BroadcastConstants.DASHBOARD_DATA);
        mFilter.addAction(BroadcastConstants.START_NAVIGATION);
        mFilter.addAction(BroadcastConstants.EXIT_NAVIGATION);
        mFilter.addAction(BroadcastConstants.EXIT_NAVIGATION_PAGE);
        mFilter.addAction(BroadcastConstants.SEND_NAVIGATION_DATA_TO_DEVICE);
        mFilter.addAction(BroadcastConstants.GET_DEVICE_VERSION);
        mFilter.addAction(BroadcastConstants.DEVICE_VERSION);
        mFilter.addAction(BroadcastConstants.LAUNCH_BIOS);
        mFilter.addAction(BroadcastConstants.BIOS_READY);
        mFilter.addAction(BroadcastConstants.ERASE_FLASH_READY);
        mFilter.addAction(BroadcastConstants.DEVICE_UPDATING);
        mFilter.addAction(BroadcastConstants.DEVICE_UPDATE_FINISH);
        mFilter.addAction(BroadcastConstants.DEVICE_UPDATE_ERROR);
        mFilter.addAction(BroadcastConstants.CHANGE_BLUETOOTH);
        mFilter.addAction(BroadcastConstants.CHANGE_DEVICE_NAME);
        mFilter.addAction(BroadcastConstants.UPDATE_DEVICE_TIME);
        mFilter.addAction(BroadcastConstants.PHONE_RECEIVER);
    }

    /**
     * Registers with the shared default filter, which must already exist; the constructor
     * guarantees this.
     */
    public void registerBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        registerBroadcastReceiver(broadcastReceiver, mFilter);
    }

    /**
     * Registers first and then records the receiver, so the list only holds receivers whose
     * registration call returned.
     */
    public void registerBroadcastReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        mLocalBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        mBroadcastReceivers.add(broadcastReceiver);
    }

    public void unregisterBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        mLocalBroadcastManager.unregisterReceiver(broadcastReceiver);
        mBroadcastReceivers.remove(broadcastReceiver);
    }

    /**
     * Removes through the iterator, because removing from the list directly while looping would
     * throw ConcurrentModificationException; the list is empty afterwards.
     */
    public void unregisterAllBroadcastReceiver() {
        Iterator<BroadcastReceiver> iterator = mBroadcastReceivers.iterator();
        while (iterator.hasNext()) {
            BroadcastReceiver broadcastReceiver = iterator.next();
            mLocalBroadcastManager.unregisterReceiver(broadcastReceiver);
            iterator.remove();
        }
    }

    /**
     * Exposed so callers can send broadcasts through the same manager these receivers listen on.
     */
    public LocalBroadcastManager getLocalBroadcastManager() {
        return mLocalBroadcastManager;
    }
}
