/*
 * Shows the event log read from a Bluetooth lock, one page at a time. onCreateView looks up the
 * stored master key and lock type for the address in the arguments and wires the previous and next
 * buttons. It then calls startread, which installs a callback on the activity's lock flow and asks
 * for page 01. Each entry comes back through that callback, becomes a ViewHolder, and is drawn by
 * LogAdapter, which picks the row's icon from the lock type. The page buttons clear the list and
 * ask for another page, and leaving the view disconnects the device and closes the ConnectWait.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * onFinishEditDialog is the listener method that takes the master password entered in the dialog
 * and starts the read again.
 */
public class FragmentBLEDeviceHistoryLog extends Fragment implements EditMasterPWDialog.EditMasterPWDialoglistener {
    private final String TAG = FragmentBLEDeviceHistoryLog.class.getSimpleName();
    private LogAdapter mAdapter;
    private ListView lv_all;
    private List<ViewHolder> mViewHolderList;
    private BluetoothDevice device;
    private ConnectWait mConnectWait;
    private DatabaseHelper mdatabaseHelper;
    private MainActivity mActivity = null;
    private MessageFunction message;

    /**
     * This is a 1-based page counter that is sent as hex and padded to two characters only when it
     * has one digit. For example, page 10 becomes "a" and is sent as "0a".
     */
    private int li_page = 1;
    /**
     * ls_lockkind is read once in onCreateView, and LogAdapter reads it for every row to choose
     * the icon set.
     */
    private String ls_masterkey, ls_time, ls_kind, ls_keytype,ls_lockkind;
    private Button bt_pre, bt_next;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_layout_ble_device_history_log, container, false);
        mActivity = (MainActivity) getActivity();
        message = new MessageFunction();
        mdatabaseHelper = mActivity.getdb();
        mActivity.CurrentFragmentTag = TAG;

        Toolbar toolbar = rootView.findViewById(R.id.tb_toolbar);
        TextView tv_title = rootView.findViewById(R.id.toolbar_title);

        TextView tv_left = rootView.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        tv_title.setText(getResources().getStringArray(R.array.device_settings_items_03)[2]);

        tv_left.setText("< " + getString(R.string.fragment_title08));
        tv_left.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        lv_all = rootView.findViewById(R.id.listViewlog);
        bt_pre = rootView.findViewById(R.id.btprevious);
        bt_next = rootView.findViewById(R.id.btnext);

        Bundle args = getArguments();
        String selectedAddress = args.getString("address");
        // Both values come from the local database using the address passed in the arguments, so
        // the fragment must be created with an "address" argument.
        ls_masterkey = mdatabaseHelper.GetBleData("MasterPW", selectedAddress);
        ls_lockkind = mdatabaseHelper.GetBleData("LockType",selectedAddress);

        device = mActivity.getDevice(selectedAddress);

        // Without a device, no button listeners are set, startread is never called and
        // mConnectWait stays null, which is why onDestroyView checks it for null.
        if(device== null){
            bt_next.setEnabled(false);
            return rootView;
        }
        bt_pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This skips the click if startread has not yet built the list.
                if (mViewHolderList == null) return;
                // The page is decremented before the request is sent. Previous is disabled once
                // page 1 is reached, so later clicks cannot ask for page 0.
                li_page--;
                // Clearing the list before the request means that rows arriving for the new page
                // are not mixed with the old page.
                mViewHolderList.clear();
                mAdapter.notifyDataSetChanged();
                String ls_page = Integer.toHexString(li_page);
                if (ls_page.length() < 2)
                    ls_page = "0" + ls_page;
                mActivity.entMasterkey("0621", ls_masterkey, ls_page);
                Toast.makeText(getActivity(), "Page "+Integer.toString(li_page), Toast.LENGTH_SHORT).show();
                if (li_page == 1)
                    bt_pre.setEnabled(false);
                mConnectWait.operation_action();
            }
        });

        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mViewHolderList == null) return;
                li_page++;
                mViewHolderList.clear();
                mAdapter.notifyDataSetChanged();
                String ls_page = Integer.toHexString(li_page);
                if (ls_page.length() < 2)
                    ls_page = "0" + ls_page;
                mActivity.entMasterkey("0621", ls_masterkey, ls_page);
                Toast.makeText(getActivity(), "Page "+Integer.toString(li_page), Toast.LENGTH_SHORT).show();
                // Previous is enabled again only on the step from page 1 to page 2, which is the
                // only step that leaves page 1.
                if (li_page == 2)
                    bt_pre.setEnabled(true);
                mConnectWait.operation_action();
            }
        });

        startread();
        // ConnectWait is created only after the first page request has been sent, and both button
        // handlers call it.
        mConnectWait = new ConnectWait(mActivity, device, 60);

        return rootView;
    }

    /**
     * Each call creates a new list and adapter, replaces the lock-flow callback and asks for page
     * "01", so rows shown before are discarded. li_page is left as it is.
     */
    public void startread() {
        mViewHolderList = new ArrayList<>();
        mAdapter = new LogAdapter(getActivity(),
                R.layout.listview_item_device_log,
                mViewHolderList);
        lv_all.setAdapter(mAdapter);

        mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack2() {
            @Override
            public void UseCallbackData(int mode, String msg, String para) {
                // Each log row arrives in two callbacks: mode 1 carries the action, key type
                // and time, and mode 2 carries the name. Fields from mode 1 are held until
                // mode 2 adds the row.
                if (mode == 1) {
                    ls_kind = msg.substring(0, 2); //Action
                    ls_keytype = msg.substring(2, 4);
                    // A time of "FFFFFFFF" is stored as an empty string, and the adapter then
                    // shows a blank time.
                    if (para.equalsIgnoreCase("FFFFFFFF")) {
                        ls_time = "";
                    } else {
                        // The value is read as a hex count of seconds added to the fixed base time
                        // in this call; for example "3C" parses to 60 seconds. The result is then
                        // converted by change_nowtime_GMT.
                        ls_time = new Userstar().getDateAddSec("20000101000000", Long.parseLong(para, 16));
                        ls_time = new Userstar().change_nowtime_GMT(ls_time);
                    }
                } else if (mode == 2) {
                    // The name comes as hex, is decoded here and is trimmed before the row is
                    // built.
                    String ls_name = new Userstar().HexToString(msg);
                    // The constructor takes key type, time, name and action in that order, and the
                    // fields come from the most recent mode 1 callback.
                    mViewHolderList.add(new ViewHolder(ls_keytype, ls_time, ls_name.trim(), ls_kind));
                    mAdapter.notifyDataSetChanged();

                }
            }
        });

        mActivity.entMasterkey("0621", ls_masterkey, "01");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The device link is released when the view is destroyed, so leaving this screen ends the
        // connection used for the log.
        mActivity.disconnect(device);
        if (mConnectWait != null)
            mConnectWait.close();

    }

    @Override
    public void onFinishEditDialog(String ls_confirm, String newpassword, boolean remember) {
        // Any value other than "ok" leaves the log and replaces the content frame with the home
        // page.
        if (ls_confirm.equals("ok")) {         //Input master password

            ls_masterkey = newpassword;
            if (remember) //Save
                mdatabaseHelper.SetBleData(device.getAddress(), "MasterPW", ls_masterkey);
            // The read starts again with the new key, which clears the list and asks for page 01.
            startread();
        } else {
            Fragment homePage = new FragmentHomePage();
            getFragmentManager().beginTransaction().replace(R.id.content_frame, homePage, "FragmentHomePage").commit();
        }
    }

    /**
     * The adapter holds the same list object as mViewHolderList, so adding to that list and
     * calling notifyDataSetChanged refreshes the ListView. As an inner class it also reads
     * ls_lockkind and getActivity.
     */
    public class LogAdapter extends ArrayAdapter<ViewHolder> {
        private List<ViewHolder> items;
        private LayoutInflater mInflater;
        private int resource;
        /**
         * This is overwritten on every getView call and holds the row being drawn.
         */
        private ViewHolder mViewHolder;

        public LogAdapter(Context context, int resource, List<ViewHolder> items) {
            super(context, resource, items);
            this.resource = resource;
            this.items = items;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout rowView;
            mViewHolder = getItem(position);
            // A new row wraps the inflated item layout in a LinearLayout, and a recycled row is
            // reused as it is. Because of this, each text, colour and image below is set on every
            // call so that old values are not carried over.
            if (convertView == null) {
                rowView = new LinearLayout(getContext());
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(resource, rowView, true);
            } else {
                rowView = (LinearLayout) convertView;
            }
            TextView tv1 = rowView.findViewById(R.id.tvname);
            tv1.setText(mViewHolder.Keyname);
            // Key type "01" is shown in blue; other rows take the time's plain colour back.
            if (mViewHolder.mKeytype.equals("01"))
                tv1.setTextColor(getActivity().getResources().getColor(android.R.color.holo_blue_dark));
            else
                tv1.setTextColor(((TextView) rowView.findViewById(R.id.tvtime)).getTextColors());
            TextView tv2 = rowView.findViewById(R.id.tvtime);
            if (mViewHolder.mtime.equals(""))
                tv2.setText("");
            else {
                // A non-empty time must have at least 14 characters, laid out as four year digits
                // and then two digits each for month, day, hour, minute and second. It is shown
                // with slashes between the date parts and colons between the time parts.
                String mstrtime = mViewHolder.mtime.substring(0, 4) + "/" + mViewHolder.mtime.substring(4, 6) + "/" + mViewHolder.mtime.substring(6, 8) + " " + mViewHolder.mtime.substring(8, 10) + ":" + mViewHolder.mtime.substring(10, 12) + ":" + mViewHolder.mtime.substring(12, 14);
                tv2.setText(mstrtime);
            }
            ImageView iv_type = rowView.findViewById(R.id.imageViewtype);
            String lsType = mViewHolder.mkind;
            // This icon is used when the action code matches none of the cases for the lock type.
            int li_id = R.drawable.autolock_green;
            // GRG and CUR locks map the action codes to one icon set, and all other lock types use
            // the second set, where some codes differ.
            if(ls_lockkind.equals("GRG") || ls_lockkind.equals("CUR")){
                if (lsType.equals("03")) {//锁开
                    li_id = R.drawable.up;
                } else if (lsType.equals("07")) {//锁关
                    li_id = R.drawable.down;
                } else if (lsType.equals("08")) {//锁破坏
                    li_id = R.drawable.lbbreak;
                } else if (lsType.equals("09")) {//断电
                    li_id = R.drawable.poweroff;
                } else if (lsType.equals("0A")) {//上电
                    li_id = R.drawable.poweron;
                }
            }else {
                if (lsType.equals("03")) {//锁开
                    li_id = R.drawable.autolock_green;
                } else if (lsType.equals("07")) {//锁关
                    li_id = R.drawable.autolock_red;
                } else if (lsType.equals("10")) {//卡
                    li_id = R.drawable.card01;
                } else if (lsType.equals("00")) {//卡失效
                    li_id = R.drawable.card01_fail;
                } else if (lsType.equals("11")) {//密码
                    li_id = R.drawable.password02;
                } else if (lsType.equals("02")) {//密码失效
                    li_id = R.drawable.password02_fail;
                }
            }
            iv_type.setImageDrawable(getActivity().getResources().getDrawable(li_id));
            return rowView;
        }
    }

    /**
     * Holds the data for one log row. The constructor's parameter order (type, time, name, action)
     * differs from the order the fields are declared in.
     */
    public class ViewHolder {
        public String mKeytype;
        public String Keyname;
        public String mtime;
        public String mkind;

        public ViewHolder(String type, String time, String name, String actionType) {
            mKeytype = type;
            Keyname = name;
            mkind = actionType;
            mtime = time;
        }
    }

}
