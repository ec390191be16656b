/*
 * Adds a net-key flag, set through updateNetKeyState, to ItemLock; the constructor hands device
 * and RSSI straight to ItemLock.
 */
package com.zenviria.phonekey.ble.common;

import android.bluetooth.BluetoothDevice;

import com.zenviria.phonekey.ItemLock;

// 掃描到的 BLE 設備: 設備、RSSI、連線狀態
public class BleDeviceInfo extends ItemLock {
    private boolean mNetKeyState;

    public BleDeviceInfo(BluetoothDevice device, int rssi) {
        super(device, rssi);
    }

    //是否為網路鑰匙的門鎖
    public void updateNetKeyState(boolean netKeyState) {
        mNetKeyState = netKeyState;
    }
}
