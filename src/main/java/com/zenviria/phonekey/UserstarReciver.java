/*
 * The receiver is registered in onCreate and unregistered in onDestroy. Each broadcast moves one
 * step: connection leads to discovery, discovery to notifications and the 0201 command, and lock
 * replies lead to 0203 and 020501 until UserstarService.done ends the exchange.
 */
package com.zenviria.phonekey;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// 前景服務: App 在背景時接收藍芽廣播, 以手機存的鑰匙打開 UserstarService 連上的門鎖
public class UserstarReciver extends Service {
    private String ls_keyB;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothUtility ble = UserstarService.ble;
            String address = intent.getStringExtra(BluetoothUtility.EXTRA_ADDRESS);
            // Ignores events for any other address, or before UserstarService has a connection and
            // a device.
            if (ble == null || UserstarService.device == null || !UserstarService.device.getAddress().equals(address)) return;
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            // LockID, KeyA, KeyB, UserPW, KeyType, LockType, IMEI, ... , mem_address
            String[] key = db.GetBleOpenKey(address);
            Userstar mUserstar = new Userstar();
            String action = intent.getAction();
            if (BluetoothUtility.ACTION_GATT_CONNECTED.equals(action)) {
                ble.startfindservice();
            } else if (BluetoothUtility.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                ble.setCharacteristicNotification();
                // Notifications are queued first, so the CCCD write completes or fails before the
                // command goes out. The command joins fields 4, 6 and 12 of the stored row with
                // get_nowtime_8.
                ble.WriteData("0201" + key[4] + key[6] + key[12] + mUserstar.get_nowtime_8());
            } else if (BluetoothUtility.ACTION_DATA_NOTIFY.equals(action)) {
                String data = mUserstar.getHexString(intent.getByteArrayExtra(BluetoothUtility.EXTRA_DATA));
                if (data.startsWith("020203")) {    //挑戰碼: 以 KeyA、KeyB、PWD 計算
                    // Uses the 12 hex digits after the 6-digit prefix, and splits key[2] into its
                    // first 12 and next 8 digits.
                    ble.WriteData("0203" + new triv().get_triv(key[1], key[2].substring(0, 12), key[2].substring(12, 20), data.substring(6, 18) + key[3]) + "0A");
                } else if (data.startsWith("020401") && data.length() >= 26) {
                    // Keeps the 20 hex digits after the prefix until the success reply arrives.
                    ls_keyB = data.substring(6, 26);
                    ble.WriteData("020501");
                } else if (data.startsWith("0206")) {   //開鎖成功
                    // The previous KeyB is saved as KeyB_2 before the value received with 020401
                    // replaces it.
                    db.SetBleData(address, "KeyB_2", key[2]);
                    db.SetBleData(address, "KeyB", ls_keyB);
                    db.SetBleTimes(address);
                    UserstarService.done();
                } else if (data.startsWith("0202") || data.startsWith("0204")) {   //門鎖拒絕
                    // Reached only after the specific codes above, so any other 0202 or 0204 reply
                    // ends the session, including a 020401 shorter than 26 digits.
                    UserstarService.done();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mReceiver, BluetoothUtility.getFilter());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(2, UserstarService.notification(this));
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
