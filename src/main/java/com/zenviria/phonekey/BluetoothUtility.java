/*
 * Drives BLE for the lock. It scans with a caller-supplied ScanCallback, keeps at most one GATT
 * connection and turns GATT callbacks into broadcasts for receivers registered with getFilter.
 * Callers go through connect, ACTION_GATT_CONNECTED, startfindservice,
 * ACTION_GATT_SERVICES_DISCOVERED, then setCharacteristicNotification and WriteData. Writes pass
 * through mQueue so only one is outstanding, and each write callback calls next. cleanConnect
 * resets the connection, the queue and the busy flag together.
 */
package com.zenviria.phonekey;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

// BLE 掃描與連線; GATT 事件以廣播通知 MainActivity
@SuppressLint("MissingPermission")
public class BluetoothUtility {
    //門鎖的服務與特徵
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * WRITE_UUID takes commands and NOTIFY_UUID carries replies, both inside SERVICE_UUID.
     * CCCD_UUID is the standard descriptor that switches notifications on.
     */
    public static final UUID WRITE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * These are the action and extra names carried by the broadcasts. Receivers match
     * EXTRA_ADDRESS against the device they expect.
     */
    public static final String ACTION_GATT_CONNECTED = "ti.android.ble.common.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "ti.android.ble.common.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_NOTIFY = "ti.android.ble.common.ACTION_DATA_NOTIFY";
    public static final String EXTRA_ADDRESS = "ti.android.ble.common.EXTRA_ADDRESS";
    public static final String EXTRA_STATUS = "ti.android.ble.common.EXTRA_STATUS";
    public static final String EXTRA_DATA = "ti.android.ble.common.EXTRA_DATA";
    public static final String EXTRA_UUID = "ti.android.ble.common.EXTRA_UUID";

    public boolean isDiscoverService = false;
    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    private ScanCallback mScanCallback;
    private boolean mScanning = false;
    private boolean mHeldScanning = false;
    private BluetoothGatt mBluetoothGatt;
    //GATT 操作需一個一個執行
    private final Queue<Runnable> mQueue = new LinkedList<>();
    /**
     * True from the moment a queued write starts until its callback, or its failure to start,
     * calls next. It is only read and written under the mQueue lock.
     */
    private boolean mBusy = false;

    public BluetoothUtility(Context context, boolean held) {
        mContext = context;
        mHeldScanning = held;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setScanCallback(ScanCallback callback) {
        mScanCallback = callback;
    }

    public void setHeldScanning(boolean held) {
        mHeldScanning = held;
    }

    public boolean getScanning() {
        return mScanning;
    }

    /**
     * With no adapter, or with Bluetooth off, there is no scanner, so only the flag is reset. A
     * stop reaches the scanner only if this object started a scan.
     */
    public void scanLeDevice(boolean enable) {
        BluetoothLeScanner scanner = mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() ? null : mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            mScanning = false;
        } else if (enable) {
            mScanning = true;
            scanner.startScan(mScanCallback);
        } else if (mScanning) {
            mScanning = false;
            scanner.stopScan(mScanCallback);
        }
    }

    /**
     * Drops any earlier connection first. Callbacks from that old GATT are ignored from then on
     * because it no longer equals mBluetoothGatt. autoConnect false makes a direct attempt.
     */
    public void connect(BluetoothDevice device) {
        cleanConnect();
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    //斷線並關閉此設備的連線
    public void disconnect(BluetoothDevice device) {
        // Matches by address, so a request naming another device leaves the current connection
        // alone.
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(device.getAddress())) {
            cleanConnect();
        }
    }

    /**
     * Nulling the field before disconnecting makes onConnectionStateChange ignore this GATT's
     * state change. Clearing the queue keeps writes meant for the old link from running on a later
     * one.
     */
    public void cleanConnect() {
        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;   //主動斷線不發出 DISCONNECTED 廣播
        isDiscoverService = false;
        synchronized (mQueue) {
            mQueue.clear();
            mBusy = false;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public int getNumServices() {
        return mBluetoothGatt == null ? 0 : mBluetoothGatt.getServices().size();
    }

    /**
     * The outcome arrives in onServicesDiscovered as ACTION_GATT_SERVICES_DISCOVERED.
     */
    public void startfindservice() {
        if (mBluetoothGatt != null) mBluetoothGatt.discoverServices();
    }

    //開啟門鎖通知特徵, 寫入 CCCD
    public void setCharacteristicNotification() {
        // Services must be discovered first, or getCharacteristic gives null and nothing happens.
        // The local call lets Android deliver notifications, and the queued CCCD write asks the
        // lock to send them.
        final BluetoothGattCharacteristic c = getCharacteristic(NOTIFY_UUID);
        if (c == null) return;
        mBluetoothGatt.setCharacteristicNotification(c, true);
        final BluetoothGattDescriptor descriptor = c.getDescriptor(CCCD_UUID);
        if (descriptor == null) return;
        final BluetoothGatt gatt = mBluetoothGatt;
        queue(new Runnable() {
            @Override
            public void run() {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // A write that fails to start gets no callback, so next is called here to keep the
                // queue moving.
                if (!gatt.writeDescriptor(descriptor)) next();
            }
        });
    }

    //十六進位指令寫入門鎖
    public void WriteData(String hex) {
        final BluetoothGattCharacteristic c = getCharacteristic(WRITE_UUID);
        if (c == null) return;
        // Every two hex digits become one byte, so "020501" becomes the three bytes 02 05 01. An
        // odd trailing digit is dropped.
        final byte[] data = new AES().parseHexStr2Ascii(hex).getBytes(StandardCharsets.ISO_8859_1);
        final BluetoothGatt gatt = mBluetoothGatt;
        queue(new Runnable() {
            @Override
            public void run() {
                // The value is set inside the queued step, not at queue time. Every queued write
                // shares this characteristic object, so a later WriteData would otherwise
                // overwrite the value before it is sent.
                c.setValue(data);
                if (!gatt.writeCharacteristic(c)) next();
            }
        });
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        // Null when there is no connection, when services are not yet discovered, or when the
        // service or characteristic is absent.
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    /**
     * Runs the operation at once only when nothing is in flight. Otherwise it waits for the
     * running write's callback.
     */
    private void queue(Runnable op) {
        synchronized (mQueue) {
            mQueue.add(op);
            if (mBusy) return;
        }
        next();
    }

    /**
     * Polling an empty queue clears mBusy. The operation runs outside the lock because a failed
     * start calls next again from inside run.
     */
    private void next() {
        Runnable op;
        synchronized (mQueue) {
            op = mQueue.poll();
            mBusy = op != null;
        }
        if (op != null) op.run();
    }

    /**
     * Also takes the system's Bluetooth state and location provider changes, so one receiver hears
     * all of them.
     */
    public static IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(ACTION_DATA_NOTIFY);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        return filter;
    }

    //定位服務是否開啟, ask 為 true 時開啟設定畫面
    public Boolean checkGPSstate(Boolean ask) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean on = lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        if (!on && ask) mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return on;
    }

    //藍芽是否開啟, ask 為 true 時要求開啟
    public Boolean isBluetoothEnabled(Boolean ask) {
        boolean on = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        // Returns the state before asking. The user's answer arrives later as
        // ACTION_STATE_CHANGED.
        if (!on && ask && mBluetoothAdapter != null)
            mContext.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        return on;
    }

    //Android 9 隱藏 API 警告視窗: 目前的系統不允許以反射關閉, 不處理
    public void closeAndroidPDialog() {
    }

    //釋放系統遺留的掃描: 需隱藏 API, 目前的系統不允許
    public static boolean releaseAllScanClient() {
        return false;
    }

    public void onDestroy() {
        scanLeDevice(false);
        cleanConnect();
    }

    /**
     * EXTRA_ADDRESS lets receivers tell devices apart, and EXTRA_STATUS carries the GATT status
     * code.
     */
    private void broadcast(String action, BluetoothGatt gatt, int status) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
        intent.putExtra(EXTRA_STATUS, status);
        mContext.sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Drops events from a GATT that connect or cleanConnect has already replaced.
            if (gatt != mBluetoothGatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED, gatt, status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // State is reset before the broadcast, so a receiver that reconnects starts with
                // an empty queue.
                cleanConnect();
                broadcast(ACTION_GATT_DISCONNECTED, gatt, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt == mBluetoothGatt) broadcast(ACTION_GATT_SERVICES_DISCOVERED, gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Has no stale-connection check, so every notification is forwarded with its raw bytes
            // and characteristic UUID.
            Intent intent = new Intent(ACTION_DATA_NOTIFY);
            intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Calls next whatever the status, so a failed write does not stall later ones;
            // onDescriptorWrite does the same.
            next();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            next();
        }
    };
}
