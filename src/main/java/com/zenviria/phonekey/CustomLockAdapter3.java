package com.zenviria.phonekey;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenviria.phonekey.ble.common.BleDeviceInfo;

import java.util.List;

/**
 * Lists scanned BLE devices with the advertised name as the title, the name stored in
 * DatabaseHelper under LockName as the note, and the signal strength as the detail. Rows are
 * reused through convertView, and set and get work on the list by index.
 */
public class CustomLockAdapter3 extends ArrayAdapter<BleDeviceInfo> {

    private Context context;
    private int resource;
    private List<BleDeviceInfo> items;
    /**
     * Holds only the row built or reused by the latest getView call.
     */
    private LinearLayout itemView;
    private DatabaseHelper mdatabaseHelper;


    public CustomLockAdapter3(Context context, int resource, List<BleDeviceInfo> items) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
        this.items = items;
        // This helper supplies the locally stored lock names, looked up by device address.
        mdatabaseHelper = new DatabaseHelper(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BleDeviceInfo item = getItem(position);

        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }

        TextView tv_title = itemView.findViewById(R.id.textViewTitle);
        TextView tv_note = itemView.findViewById(R.id.textViewNote);
        TextView tv_detail = itemView.findViewById(R.id.textViewDetail);

        BluetoothDevice bleDevice = item.getBluetoothDevice();
        int bleRssi = item.getRssi();
        // Example: an RSSI of -67 becomes the signal string followed by " = -67 dbm".
        String str_bleRssi = context.getString(R.string.signal)+" = "+Integer.toString(bleRssi)+" dbm";

        // A device with no stored name shows an empty note rather than null.
        String str_title = mdatabaseHelper.GetBleData("LockName", bleDevice.getAddress());
        if (str_title == null) str_title = "";

        tv_title.setText(bleDevice.getName());
        tv_note.setText(str_title);
        tv_detail.setText(str_bleRssi);

        return itemView;
    }

    public void set(int position, BleDeviceInfo item) {
        // A position outside the list is ignored, and nothing is redrawn.
        if (position >= 0 && position < items.size()) {
            items.set(position, item);
            notifyDataSetChanged();
        }
    }

    public BleDeviceInfo get(int position) {
        // This has no range check, so a bad position throws.
        return items.get(position);
    }
}
