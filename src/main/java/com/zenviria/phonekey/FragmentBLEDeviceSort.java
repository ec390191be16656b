/*
 * Shows every saved lock in a list whose rows can be dragged into a new order, then saves that
 * order to the database. The adapter and the drop listener share one mutable list: each drop moves
 * an item inside it, so the list always holds the order on screen. The back icon calls
 * returnHomepage, which writes each lock's row index as its "order_sort" value and then switches
 * to the home page. Each row shows the lock name and an icon chosen from a type code that the
 * adapter reads from the database as it draws the row.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class FragmentBLEDeviceSort extends Fragment {

    private final String TAG = "FragmentBLEDeviceSort";

    private MainActivity mActivity;
    private DatabaseHelper mdatabaseHelper;
    private DragSortListView dslv_list;
    private AMDragRateAdapter adapter;

    /**
     * One row per lock from GetBleAllKey. Columns 1, 2 and 16 to 18 feed InfoNowDevice, and
     * columns 17 and 18 must hold integer text.
     */
    private String[][] allkey;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_device_sort, container, false);

        // The host must be MainActivity, since the cast throws for any other activity.
        mActivity = (MainActivity) getActivity();
        mdatabaseHelper = mActivity.getdb();

        dslv_list = view.findViewById(R.id.dslvList);

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        ImageView left_ico = view.findViewById(R.id.left_ico);
        ImageView right_menu_2 = view.findViewById(R.id.right_menu_2);
        ImageView right_menu_1 = view.findViewById(R.id.right_menu_1);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.fragment_title10));
        left_ico.setImageResource(R.drawable.ic_nav_02_back);
        // Both right-side toolbar icons are hidden, so the back icon is the only action and the
        // only way this screen saves.
        right_menu_2.setVisibility(View.GONE);
        right_menu_1.setVisibility(View.GONE);

        left_ico.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                returnHomepage(true);
            }
        });


        // The adapter keeps this same list, so the rows added below appear once
        // notifyDataSetChanged runs.
        List<InfoNowDevice> devices = new ArrayList<InfoNowDevice>();
        adapter = new AMDragRateAdapter(getActivity(), devices);

        allkey = mdatabaseHelper.GetBleAllKey();
        // An empty result leaves the list empty and the screen shows no rows.
        if(allkey.length > 0) {
            for (int i = 0; i < allkey.length; i++) {
                // A non-numeric value in column 17 or 18 makes parseInt throw
                // NumberFormatException, which aborts building the view.
                InfoNowDevice nowdevice = new InfoNowDevice(allkey[i][1], allkey[i][16], allkey[i][2], Integer.parseInt(allkey[i][17]), Integer.parseInt(allkey[i][18]), false);
                devices.add(nowdevice);
            }
        }
        adapter.notifyDataSetChanged();
        // Dragging only reorders the list once the drop listener and adapter are attached and drag
        // is enabled.
        dslv_list.setDropListener(onDrop);
        dslv_list.setAdapter(adapter);
        dslv_list.setDragEnabled(true);


        return view;
    }

    /**
     * With save true, every lock's "order_sort" is set to its current list position, 0 for the top
     * row, 1 for the next, and so on. It then replaces this screen with the home page.
     */
    private void returnHomepage(Boolean save){


        // The comparison unboxes save, so a null save would throw. With no rows, the loop is
        // skipped and the screen still leaves for home.
        if (save == true && adapter.getCount() > 0){  //有儲存為先
            for(int i = 0; i < adapter.getCount(); i++){
                String ls_address = ((InfoNowDevice) adapter.getItem(i)).getLockAddress();
                mdatabaseHelper.SetBleData(ls_address,"order_sort",i);
            }
        }
        // Adding to the back stack means Back from home restores this sort screen.
        FragmentHomePage mFragment = new FragmentHomePage();
        android.app.FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, mFragment, "FragmentHomePage")
                .addToBackStack("FragmentHomePage")
                .commit();

    }

    
    /**
     * The dragged item moves from one index to another. For example, drop(0, 2) on [A, B, C] takes
     * A, removal leaves [B, C], and insert at 2 gives [B, C, A]. When from equals to, nothing
     * changes and no refresh runs.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {

                InfoNowDevice item = (InfoNowDevice) adapter.getItem(from);
                adapter.remove(from);
                adapter.insert(item, to);

            }
        }
    };

    /**
     * Wraps the same list built in onCreateView, so edits made through remove and insert are what
     * returnHomepage later saves.
     */
    class AMDragRateAdapter extends BaseAdapter {
        private Context context;
        List<InfoNowDevice> items;
        public AMDragRateAdapter(
                Context context, List<InfoNowDevice> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Each of remove and insert refreshes the list, so one drop causes two refreshes.
         */
        public void remove(int position) {
            items.remove(position);
            notifyDataSetChanged();
        }

        public void insert(InfoNowDevice item, int position) {
            items.add(position, item);
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so an item's id changes whenever it is dragged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            InfoNowDevice information = (InfoNowDevice) getItem(position);
            // New row views are inflated and their child views cached in a ViewHolder. Recycled
            // rows reuse the cached views through the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_sort_lock,null);
                viewHolder.tvLockname = convertView.findViewById(R.id.textViewlockname);
                viewHolder.ivLogo = convertView.findViewById(R.id.imageViewlogo);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tvLockname.setText(information.getLockname());
            // Every row draw does a database lookup by lock address and reads field 9 of the
            // result as the type code.
            String ls_key = mdatabaseHelper.GetBleKey(information.getLockAddress())[9];
            // GRG or CUR get the garage icon, COE gets the heavy-door COE icon, and SAF or CAB get
            // the cabinet icon. Any other code, including an empty one, falls back to the
            // heavy-door icon.
            if(ls_key.equals("GRG") || ls_key.equals("CUR")){
                viewHolder.ivLogo.setImageDrawable(convertView.getResources().getDrawable(R.drawable.ic_product_011_garage_door, null));
            }else if(ls_key.equals("COE")){
                viewHolder.ivLogo.setImageDrawable(convertView.getResources().getDrawable(R.drawable.ic_product_031_heavy_door_coe, null));
            }else if(ls_key.equals("SAF") || ls_key.equals("CAB")){
                viewHolder.ivLogo.setImageDrawable(convertView.getResources().getDrawable(R.drawable.ic_product_041_cabinet, null));
            }else{
                viewHolder.ivLogo.setImageDrawable(convertView.getResources().getDrawable(R.drawable.ic_product_021_heavy_door, null));
            }
            return convertView;
        }

        class ViewHolder{
            TextView tvLockname;
            ImageView ivLogo;
        }

    }

}
