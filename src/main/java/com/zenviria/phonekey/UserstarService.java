/*
 * Runs as a foreground service that scans for Bluetooth LE locks whose addresses DatabaseHelper
 * lists for touch opening, stops the scan and connects as soon as one of them is seen. The static
 * ble and device are shared with done(), which drops the current connection and scans again, and
 * with onDestroy, which releases the scanner and resets both so that the next start builds a new
 * one.
 */
package com.zenviria.phonekey;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.List;

// 前景服務: App 在背景時搜尋觸碰開鎖的門鎖, 進入範圍就連線; 開鎖由 UserstarReciver 處理
public class UserstarService extends Service {
    static BluetoothUtility ble;
    static BluetoothDevice device;  //連線中的門鎖
    private List<String> touchList;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(2, notification(this));
        // Only a start that finds ble null loads the list and begins scanning; later starts just
        // refresh the foreground notification.
        if (ble == null) {
            touchList = DatabaseHelper.getInstance(this).GetAddressTouchOpen();
            ble = new BluetoothUtility(this, false);
            ble.setScanCallback(new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // remove returns true only if the address was still listed, and takes it out,
                    // so each lock is connected at most once per loaded list; the device check
                    // ignores results while one is held.
                    if (device == null && touchList.remove(result.getDevice().getAddress())) {
                        device = result.getDevice();
                        ble.scanLeDevice(false);
                        ble.connect(device);
                    }
                }
            });
            ble.scanLeDevice(true);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ble.onDestroy();
        ble = null;
        device = null;
        super.onDestroy();
    }

    //結束這個門鎖, 繼續搜尋其他觸碰開鎖的門鎖
    static void done() {
        ble.disconnect(device);
        device = null;
        ble.scanLeDevice(true);
    }

    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "default_notification_channel_id")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getResources().getStringArray(R.array.device_settings_items_01)[3])
                .build();
    }
}
