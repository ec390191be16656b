/*
 * Describes a lock either loaded from a stored record or found by a Bluetooth scan, plus
 * connection and open/close flags that callers update.
 */
package com.zenviria.phonekey;

import android.bluetooth.BluetoothDevice;

import java.util.Date;

public class ItemLock {
    private long id;
    private String name, address, type;
    /**
     * Stored locks keep this default of 1, since only the scan constructor sets a signal strength.
     */
    private int rssi = 1;
    private long datetime;
    private BluetoothDevice device = null;

    private boolean mConnState;
    private boolean mOCState;

    /**
     * Record constructor: no Bluetooth device is attached and both state flags start false.
     */
    public ItemLock(long id, String address, String name, String type, long datetime)
    {
        this.id = id;
        this.datetime = datetime;
        this.address = address;
        this.name = name;
        this.type = type;
    }

    public ItemLock(BluetoothDevice device, int rssi)
    {
        this.name = "";
        this.address = "";

        this.rssi = rssi;
        this.device = device;
        this.address = device.getAddress();
        // Only the first three characters of the advertised name are kept, so the device must
        // report a name at least three characters long; the time stamp is the moment of the scan
        // in epoch milliseconds.
        this.name = device.getName().substring(0, 3);
        this.datetime =  (new Date()).getTime();
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }
    public int getRssi() {
        return rssi;
    }
    public void updateRssi(int rssi) {
        this.rssi = rssi;
    }

    public void updateConnState(boolean connState) {
        mConnState = connState;
    }
    public boolean getConnState() {
        return mConnState;
    }

    public void updateOCState(boolean ocState)
    {
        mOCState = ocState;
    }

    public boolean getOCState()
    {
        return mOCState;
    }
}
