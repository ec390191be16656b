/*
 * Logs Bluetooth device-discovery broadcasts and wraps bonding calls. After startBT registers the
 * receiver, each matching intent's action is logged, while createBond and removeBond call a public
 * no-argument method of that name on the device and return its Boolean.
 */
package com.zenviria.phonekey.ble.common;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class BleDeviceTest {
    private final BroadcastReceiver BluetoothReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            Log.i("bletest", intent.getAction());
        }

        public IBinder peekService(Context context, Intent intent) {
            Log.i("bletes2t", intent.getAction());
            return super.peekService(context, intent);
        }
    };

    // Bonding is invoked through reflection on the device's class.
    public static boolean createBond(BluetoothDevice device)
            throws Exception {
        // The method is looked up on the runtime class by name; lookup or invocation failures
        // propagate as exceptions, and a null result would throw when unboxed.
        return (Boolean) device.getClass()
                .getMethod("createBond")
                .invoke(device);
    }

    public static boolean removeBond(BluetoothDevice device)
            throws Exception {
        return (Boolean) device.getClass()
                .getMethod("removeBond")
                .invoke(device);
    }

    public void startBT(Context context) {
        // The filter matches only the device-found action, so onReceive logs nothing else.
        context.registerReceiver(this.BluetoothReceiver, new IntentFilter("android.bluetooth.device.action.FOUND"));
        Log.i("TESTstart", "OK");
    }
}
