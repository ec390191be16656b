/*
 * Holds one lock's stored settings (address, logo, name, auto-into and touch values, and whether a
 * network key exists) together with runtime state that starts empty: a connection flag, a scan
 * flag and the matched Bluetooth device. Address, logo, name and the network key flag are fixed at
 * construction, while auto-into and touch have setters and the runtime fields change only through
 * the update methods.
 */
package com.zenviria.phonekey;

import android.bluetooth.BluetoothDevice;

public class InfoNowDevice {
    private String LockAddress, Logo, Lockname;
    private int Autointo, Touch;
    private boolean mConnState = false;
    private boolean mScan = false;
    private BluetoothDevice mBtDevice = null;
    private boolean mNetKey = false; //是否有網路鑰匙 false--沒有 'true-有

    public InfoNowDevice(String LockAddress, String Logo, String Lockname, int Autointo , int Touch, boolean NetKey) {
        this.LockAddress = LockAddress;
        this.Logo = Logo;
        this.Lockname = Lockname;
        this.Autointo = Autointo;
        this.Touch = Touch;
        this.mNetKey = NetKey;
    }

    public String getLockAddress() {

        return LockAddress;
    }

    public String getLogo() {

        return Logo;
    }

    public String getLockname() {

        return Lockname;
    }
    public int getAutointo() {

        return Autointo;
    }
    public int getTouch() {

        return Touch;
    }

    public void setAutointo(int autoInto){
        this.Autointo=autoInto;
    }

    public void setTouch(int touch){
        this.Touch=touch;
    }

    public void updateConnState(boolean connState) { mConnState = connState; }
    public boolean getConnState() {
        return mConnState;
    }
    public BluetoothDevice getBluetoothDevice() {
        return mBtDevice;
    }
    public void updateBluetoothDevice(BluetoothDevice device) { mBtDevice = device; }
    public void updateScan(boolean scan) { mScan = scan; }
    public boolean getScan() {
        return mScan;
    }
    public boolean getNetkeyState(){
        return (mNetKey);
    }

}
