/*
 * Shows the user's saved locks as swipeable list rows and marks each one as in range when it
 * appears in the current BLE scan results. For each row, fillValues matches the lock against the
 * scan list, reads per-lock settings and keys from DatabaseHelper, and picks an icon from a
 * three-letter type prefix. The touch-open and auto-connect buttons write their new setting back
 * to the database and to the in-memory record. Tapping a row opens the lock through
 * MainActivity.toFragment, unless a swipe has just opened or closed, which the shared isClick flag
 * tracks. Net-key locks refuse the toggles and settings with a toast.
 */
package com.zenviria.phonekey;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.zenviria.phonekey.ble.common.BleDeviceInfo;

import java.util.List;

public class CustomLockAdapter extends BaseSwipeAdapter implements View.OnClickListener {

    private final String TAG="CustomLockAdapter";
    private Context context;
    /**
     * Saved lock records; this list alone decides the row count and the row contents.
     */
    private List<InfoNowDevice> list;
    /**
     * Current scan results, which are never drawn here; fillValues only searches them to find
     * which saved locks are in range, and it flags the matching entries.
     */
    private List<BleDeviceInfo> items;
    private MainActivity mActivity;
    /**
     * One flag shared by every row: a swipe opening or closing clears it, and the next row tap
     * consumes it instead of navigating.
     */
    private Boolean isClick=true;
    /**
     * Chooses between the normal and the disabled icon set, and takes effect on the next bind; it
     * can be written directly or through setUse.
     */
    public Boolean is_use = true;

    /**
     * Used both for per-lock settings (touch_open, default_openview) and for the stored key array
     * that holds the lock type.
     */
    private DatabaseHelper mdatabaseHelper;

    /**
     * The adapter holds the caller's two lists and does not copy them, so the updateScan and
     * updateBluetoothDevice calls in fillValues change objects the caller also sees.
     */
    public CustomLockAdapter(Context ctx, List<InfoNowDevice> list, List<BleDeviceInfo> items) {
        super();
        this.context = ctx;
        this.list = list;
        this.items = items;
        mdatabaseHelper = new DatabaseHelper(ctx);
        // The context must be a MainActivity, otherwise this cast throws; the adapter reads
        // firstinto and netkey_autoopen on it and calls toFragment.
        mActivity=(MainActivity)context;
    }

    /**
     * Every row uses the same SwipeLayout id, whatever the position.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Creates the row's view and attaches its swipe listeners; the per-row data and click handlers
     * are set later in fillValues.
     */
    @Override
    public View generateView(int position, ViewGroup parent) {
        View view = View.inflate(context, R.layout.listview_list_lock, null);
        final SwipeLayout swipeLayout = view.findViewById(getSwipeLayoutResourceId(position));
        Log.i(TAG, "Device onClick2:-- " + Integer.toString(position));
        swipeLayout.setSwipeEnabled(true);
        // Both onOpen and onClose clear isClick, so the tap that ends a swipe gesture does not
        // also open the lock.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }
            @Override
            public void onOpen(SwipeLayout layout) {
                isClick=false;
            }
            @Override
            public void onStartClose(SwipeLayout layout) {
            }
            @Override
            public void onClose(SwipeLayout layout) {
                isClick=false;
            }
            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }
        });


        // With this off, tapping the row surface does not close an open swipe.
        swipeLayout.setClickToClose(false);

        swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }

    /**
     * The count comes from the saved locks, not from the scan results, so a lock that is out of
     * range still gets a row.
     */
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public InfoNowDevice getItem(int position) {
        return list.get(position);
    }

    public void setUse(Boolean use){
        is_use = use;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row on every refresh, so the scan matching and the auto-navigation below run again
     * each time the list redraws.
     */
    @Override
    public void fillValues(final int position, View view) {

        //韓訝陳⇧陣
        LinearLayout ll_touch = view.findViewById(R.id.ll_touch);
        //韓訝陳⇧陣↓
        LinearLayout ll_autoconnect = view.findViewById(R.id.ll_autocconnect);
        //樟舛嶄萇
        LinearLayout ll_set = view.findViewById(R.id.ll_set);
        //譜尨腦峎
        ImageView ImageViewConnect = view.findViewById(R.id.ImageViewConnect);
        //腦遑
        ImageView ImageViewLogo = view.findViewById(R.id.ImageViewLogo);
        //韓訝陳⇧
        ImageView touch_open = view.findViewById(R.id.touch_open);
        //韓訝陳⇧陣↓
        ImageView auto_connect = view.findViewById(R.id.auto_connect);
        //腦弇靡
        TextView tv_lockname = view.findViewById(R.id.tv_lockname);
        //韓訝陳⇧
        TextView touchtext = view.findViewById(R.id.touchtext);
        //韓訝陳⇧陣↓
        TextView autocconnecttext = view.findViewById(R.id.autocconnecttext);


        //腦弇靡
        String lockname = list.get(position).getLockname();
        // A net-key lock shows its name with a leading "@", e.g. "Garage" becomes "@Garage".
        if(list.get(position).getNetkeyState())
            tv_lockname.setText("@" + lockname);
        else
            tv_lockname.setText(lockname);
        //痐乎腦苺BLE匯幤
        list.get(position).updateScan(false);

        // The scan flag was reset just above, so a lock that is absent from the current scan stays
        // marked out of range. The loop does not break, so if several scan entries match, the last
        // one's device is kept.
        if(items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                // A net-key lock matches on the scanned device's advertised name, while a local
                // lock matches on its MAC address.
                if(list.get(position).getNetkeyState()) {
                    if (list.get(position).getLockAddress().equals(items.get(i).getBluetoothDevice().getName())) {
                        //痐乎腦苺譜尨腦赻腦
                        list.get(position).updateScan(true);
                        list.get(position).updateBluetoothDevice(items.get(i).getBluetoothDevice());
                        // Marks the scan entry as belonging to a net key.
                        items.get(i).updateNetKeyState(true);
                    }
                }
                else{
                    if (list.get(position).getLockAddress().equals(items.get(i).getBluetoothDevice().getAddress())) {
                        //痐乎腦苺譜尨腦赻腦
                        list.get(position).updateScan(true);
                        list.get(position).updateBluetoothDevice(items.get(i).getBluetoothDevice());
                    }
                }
            }
        }

        // Auto-navigation runs on every bind, not just on the first. For a local key it fires once
        // per activity because firstinto is set first; for a net key it fires each time while
        // netkey_autoopen is set.
        if(list.get(position).getScan()) {
            //譜尨腦峎
            ImageViewConnect.setVisibility(View.VISIBLE);

            // Auto-navigation needs the lock to have matched a scan entry in this bind.
            String lockaddr=list.get(position).getLockAddress();
            //閥腦異隅載乎伏伏
            if(!list.get(position).getNetkeyState()) {

                // A local lock opens itself only when its stored default_openview value is "1",
                // which the auto-connect toggle below writes.
                if (mdatabaseHelper.GetBleData("default_openview", lockaddr).equals("1") && !mActivity.firstinto) {
                    mActivity.firstinto = true;
                    mActivity.toFragment(lockaddr);
                }
            }
            else{
                //啜尨腦赻↓匐隅載乎伏伏
                if(mActivity.netkey_autoopen){
                   mActivity.toFragment(lockaddr);
                }
            }
        } else {
            //螺藻譜尨腦峎
            ImageViewConnect.setVisibility(View.INVISIBLE);
        }

        //lock type prefix
        String lockversion="";
        // A local lock takes its type from index 9 of its stored key array. A net-key lock takes
        // the first three characters of its address, so that address must be at least three
        // characters long.
        if(!list.get(position).getNetkeyState()){
            String[] keysdata = mdatabaseHelper.GetBleKey(list.get(position).getLockAddress());
            lockversion=keysdata[9];
        }else{
            lockversion=list.get(position).getLockAddress().substring(0,3);
        }

        //彜協腦遑
        if(is_use) {
            // Prefix to icon: "GRG" or "CUR" gives the garage door, "COE" the COE heavy door,
            // "SAF" or "CAB" the cabinet. Any other prefix, including an empty one, falls through
            // to the heavy door.
            if (lockversion.equals("GRG")||lockversion.equals("CUR")) {
                ImageViewLogo.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_product_011_garage_door, null));
            } else if (lockversion.equals("COE")) {
                ImageViewLogo.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_product_031_heavy_door_coe, null));
            } else if (lockversion.equals("SAF")||lockversion.equals("CAB")) {
                ImageViewLogo.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_product_041_cabinet, null));
            } else {
                ImageViewLogo.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_product_021_heavy_door, null));
            }
        }else{
            // This branch uses the same prefix mapping, with the disabled variant of each icon.
            if (lockversion.equals("GRG")||lockversion.equals("CUR")) {
                ImageViewLogo.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_product_012_garage_door_disable, null));
            } else if (lockversion.equals("COE")) {
                ImageViewLogo.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_product_032_heavy_door_coe_disable, null));
            } else if (lockversion.equals("SAF")||lockversion.equals("CAB")) {
                ImageViewLogo.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_product_042_cabinet_disable, null));
            } else {
                ImageViewLogo.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_product_022_heavy_door_disable, null));
            }
        }

        //韓訝陳⇧
        if(list.get(position).getTouch()==1) {
            // The button shows as on only when the touch value is exactly 1; any other value draws
            // it as off.
            ll_touch.setBackgroundResource(R.drawable.btn_touch_open_on);
            touch_open.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_btn_041_touch_open_on, null));
            touchtext.setTextColor(Color.WHITE);
        }else {
            ll_touch.setBackgroundResource(R.drawable.btn_touch_open_off);
            touch_open.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_btn_042_touch_open_off, null));
            touchtext.setTextColor(Color.BLACK);
        }
        //韓訝陳⇧陣↓
        if(list.get(position).getAutointo()==1){
            // The button shows as on only when the autointo value is exactly 1.
            ll_autoconnect.setBackgroundResource(R.drawable.btn_auto_connect_on);
            auto_connect.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_btn_031_auto_connect_on, null));
            autocconnecttext.setTextColor(Color.WHITE);
        }else {
            ll_autoconnect.setBackgroundResource(R.drawable.btn_auto_connect_off);
            auto_connect.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_btn_032_auto_connect_off, null));
            autocconnecttext.setTextColor(Color.BLACK);
        }


        //韓訝陳⇧
        touch_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle writes the database first, then redraws this row's captured views,
                // then updates the record, so the next bind draws the same state.
                if(!list.get(position).getNetkeyState()) {
                    if (list.get(position).getTouch() == 1) {
                        mdatabaseHelper.SetBleData(list.get(position).getLockAddress(),"touch_open","0");
                        ll_touch.setBackgroundResource(R.drawable.btn_touch_open_off);
                        touch_open.setImageDrawable(v.getResources().getDrawable(R.drawable.ic_btn_042_touch_open_off, null));
                        touchtext.setTextColor(Color.BLACK);
                        list.get(position).setTouch(0);
                    } else {
                        mdatabaseHelper.SetBleData(list.get(position).getLockAddress(),"touch_open","1");
                        ll_touch.setBackgroundResource(R.drawable.btn_touch_open_on);
                        touch_open.setImageDrawable(v.getResources().getDrawable(R.drawable.ic_btn_041_touch_open_on, null));
                        touchtext.setTextColor(Color.WHITE);
                        list.get(position).setTouch(1);
                    }
                }else
                    Toast.makeText(context,context.getString(R.string.netkey33), Toast.LENGTH_SHORT).show();
            }
        });

        //韓訝陳⇧陣↓
        auto_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!list.get(position).getNetkeyState()) {
                    // The value stored here under default_openview is the one the auto-navigation
                    // check above reads.
                    if (list.get(position).getAutointo() == 1) {
                        mdatabaseHelper.SetBleData(list.get(position).getLockAddress(), "default_openview", "0");
                        ll_autoconnect.setBackgroundResource(R.drawable.btn_auto_connect_off);
                        auto_connect.setImageDrawable(v.getResources().getDrawable(R.drawable.ic_btn_032_auto_connect_off, null));
                        autocconnecttext.setTextColor(Color.BLACK);
                        list.get(position).setAutointo(0);
                    } else {
                        mdatabaseHelper.SetBleData(list.get(position).getLockAddress(), "default_openview", "1");
                        ll_autoconnect.setBackgroundResource(R.drawable.btn_auto_connect_on);
                        auto_connect.setImageDrawable(v.getResources().getDrawable(R.drawable.ic_btn_031_auto_connect_on, null));
                        autocconnecttext.setTextColor(Color.WHITE);
                        list.get(position).setAutointo(1);
                    }
                }else
                    Toast.makeText(context,context.getString(R.string.netkey33), Toast.LENGTH_SHORT).show();
            }
        });

        //樟舛嶄萇
        ll_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the device settings with the lock address as the "address" argument.
                // Adding it to the back stack lets Back return to this list.
                if(!list.get(position).getNetkeyState()) {
                    Fragment newFragment = new FragmentBLEDeviceSettings();
                    FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
                    Bundle data = new Bundle();
                    data.putString("address", list.get(position).getLockAddress());
                    newFragment.setArguments(data);
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, newFragment, "FragmentBLEDeviceSettings")
                            .addToBackStack("FragmentBLEDeviceSettings").commit();
                }else
                    Toast.makeText(context,context.getString(R.string.netkey33), Toast.LENGTH_SHORT).show();
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a swipe opens the row and sets isClick to false, so the next tap only
                // sets it back to true and returns; the tap after that navigates.
                if(!isClick){
                    isClick=true;
                    return;
                }
                Log.i(TAG, "item=" + Integer.toString(position));
                String lockaddr=list.get(position).getLockAddress();
                mActivity.toFragment(lockaddr);
            }
        });

    }

    /**
     * The adapter-level click handler does nothing; every row wires its own listeners in
     * fillValues.
     */
    @Override
    public void onClick(View v) {

    }

}
