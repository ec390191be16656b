/*
 * Runs an idle timer on the main looper. Construction starts it, each operation_action restarts
 * it, and on expiry the activity's disconnect is called for this device. close stops it for good.
 */
package com.zenviria.phonekey;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

// 長時間沒有操作時, 自動中斷藍芽連線
public class ConnectWait {
    private final MainActivity mActivity;
    private final BluetoothDevice mDevice;
    private final int li_sec;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean lb_close = false;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            mActivity.disconnect(mDevice);
        }
    };

    public ConnectWait(MainActivity activity, BluetoothDevice device, int seconds) {
        mActivity = activity;
        mDevice = device;
        li_sec = seconds;
        operation_action();
    }

    //有操作時重新計時
    public void operation_action() {
        operation_action(li_sec);
    }

    public void operation_action(int seconds) {
        if (lb_close) return;
        // Removing the old callback first keeps a single pending timeout. The long multiply avoids
        // int overflow, so 30 seconds becomes 30000 ms.
        mHandler.removeCallbacks(timeout);
        mHandler.postDelayed(timeout, seconds * 1000L);
    }

    public void close() {
        lb_close = true;
        mHandler.removeCallbacks(timeout);
    }
}
