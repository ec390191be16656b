/*
 * Lists nearby BLE devices as lock types, read from the first three characters of each device's
 * advertised name. The prefix picks both the icon and the type label, and the full name is shown
 * as the lock number. Rows are reused through convertView. set replaces an entry that is in range
 * and refreshes the list, while get reads one by index.
 */
package com.zenviria.phonekey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenviria.phonekey.ble.common.BleDeviceInfo;

import java.util.List;

public class CustomLockAdapter2 extends ArrayAdapter<BleDeviceInfo> {

    private Context context;
    private int resource;
    private List<BleDeviceInfo> items;
    /**
     * Holds only the row built or reused by the latest getView call.
     */
    private LinearLayout itemView;

    public CustomLockAdapter2(Context context, int resource, List<BleDeviceInfo> items) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BleDeviceInfo item = getItem(position);

        // A new row wraps the inflated layout in a LinearLayout, which is why a recycled
        // convertView can be cast back to LinearLayout.
        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }

        TextView tv_lockname = itemView.findViewById(R.id.tv_lockname);
        TextView tv_lockno = itemView.findViewById(R.id.tv_lockno);
        ImageView ImageViewLogo = itemView.findViewById(R.id.ImageViewLogo);

        String bleName = item.getBluetoothDevice().getName();
        if (bleName == null) bleName = ""; // 未廣播名稱的裝置

        String DeviceVersion="";
        // The prefix is taken only when the name is longer than three characters. A name of
        // exactly "GRG" therefore gets an empty prefix and falls back to the default icon and
        // label.
        if(bleName.length()>3){
            DeviceVersion=bleName.substring(0,3);
        }

        //彜協腦遑
        if (DeviceVersion.equals("GRG")||DeviceVersion.equals("CUR")) {
            // This uses the same prefix-to-icon mapping as the saved-lock list's enabled icons.
            ImageViewLogo.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_product_011_garage_door, null));
        } else if (DeviceVersion.equals("COE")) {
            ImageViewLogo.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_product_031_heavy_door_coe, null));
        } else if (DeviceVersion.equals("SAF")||DeviceVersion.equals("CAB")) {
            ImageViewLogo.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_product_041_cabinet, null));
        } else {
            ImageViewLogo.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_product_021_heavy_door, null));
        }

        // Label mapping: "GRG" and "CUR" get different labels even though they share an icon.
        // "SAF" and "CAB" share one label. Anything else gets lockkind99.
        if (DeviceVersion.equals("GRG")) {
            tv_lockname.setText(R.string.lockkind01);
        } else if (DeviceVersion.equals("CUR")) {
            tv_lockname.setText(R.string.lockkind02);
        } else if (DeviceVersion.equals("SAF")||DeviceVersion.equals("CAB")) {
            tv_lockname.setText(R.string.lockkind03);
        } else if (DeviceVersion.equals("COE")) {
            tv_lockname.setText(R.string.lockkind04);
        } else {
            tv_lockname.setText(R.string.lockkind99);
        }

        // The text is the lockno string, a colon, then the full advertised name, or nothing after
        // the colon when the device has no name.
        tv_lockno.setText(context.getString(R.string.lockno)+":"+bleName);

        return itemView;
    }

    public void set(int position, BleDeviceInfo item) {
        // A position outside the list is ignored without an error, and nothing is redrawn.
        if (position >= 0 && position < items.size()) {
            items.set(position, item);
            notifyDataSetChanged();
        }
    }

    public BleDeviceInfo get(int position) {
        // Unlike set, this has no range check, so a bad position throws.
        return items.get(position);
    }
}
