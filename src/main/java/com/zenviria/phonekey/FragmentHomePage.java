/*
 * Home screen listing saved keys from the activity's adapter. On view creation, checkState tests
 * location permission, Bluetooth and GPS; if one is missing, a hint panel appears, the adapter is
 * disabled and runnable3 re-checks every second. Otherwise key data is reread, a scan starts and
 * runnable stops it ten seconds later. A pull makes the same choice. runnable2 polls the adapter
 * to hide the "no device" text once rows appear, and toFragment opens the menu, new-device and
 * sort screens, recording the tag in the activity.
 */
package com.zenviria.phonekey;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class FragmentHomePage extends Fragment {

    private final String TAG = "FragmentHomePage";
    /**
     * Posts the ten-second scan timeout.
     */
    private final Handler handler = new Handler();
    /**
     * Posts the empty-list poll.
     */
    private final Handler handler2 = new Handler();
    /**
     * Posts the one-second prerequisite poll.
     */
    private final Handler handler3 = new Handler();
    private Boolean isbusy = false;
    private SwipeRefreshLayout laySwipe;
    private MainActivity mActivity;
    private TextView nodevice, tv_homedervicepull;
    private CustomLockAdapter itemAdapter;
    private DatabaseHelper mdatabaseHelper;
    private LinearLayout ll_nolocation;


    /**
     * Counts runnable2 polls; it is only ever incremented, so once it reaches 10, later posts stop
     * at their first run.
     */
    private int li_waitnodevice = 0;
    /**
     * 1 means location permission is missing, 2 Bluetooth is off, 3 GPS is off; checkState sets it
     * and the click handlers read it. A passing check leaves the last value in place.
     */
    private int li_devicestate = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_layout_homepage, container, false);

        this.mActivity = (MainActivity) getActivity();

        mActivity.CurrentFragmentTag = "FragmentHomePage";

        // Used only for the saved-key count that decides whether the empty text shows at once.
        mdatabaseHelper = mActivity.getdb();

        ListView listView = v.findViewById(R.id.listViewlock);
        nodevice = v.findViewById(R.id.textViewnodivice);
        tv_homedervicepull = v.findViewById(R.id.tv_homedervicepull);
        laySwipe = v.findViewById(R.id.laySwipe);
        laySwipe.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
        ll_nolocation = v.findViewById(R.id.ll_nolocation);

        Toolbar toolbar = v.findViewById(R.id.tb_toolbar);
        ImageView img_left = v.findViewById(R.id.left_ico);
        ImageView img_right2 = v.findViewById(R.id.right_menu_2);
        ImageView img_right1 = v.findViewById(R.id.right_menu_1);
        TextView tv_title = v.findViewById(R.id.toolbar_title);

        toolbar.setBackgroundColor(Color.WHITE);

        tv_title.setText(getString(R.string.fragment_title01));
        img_left.setImageResource(R.drawable.ic_nav_01_menu);
        img_right2.setImageResource(R.drawable.ic_nav_03_add);
        img_right1.setImageResource(R.drawable.ic_nav_04_sort);

        img_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toFragment("FragmentMenu");
            }
        });

        img_right2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the flag false, this fragment's onStop leaves the scan running while the
                // new-device screen is shown.
                mActivity.isStopScan = false;
                toFragment("FragmentNewDevice");
            }
        });

        img_right1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toFragment("FragmentBLEDeviceSort");
            }
        });

        itemAdapter = mActivity.GetAdapter();

        listView.setAdapter(itemAdapter);

        // The blank header shifts list positions by one, which the long-click handler subtracts.
        listView.addHeaderView(new View(mActivity));
        listView.addFooterView(new View(mActivity));

        // checkState also sets li_devicestate for the hint panel's click handlers.
        if(!checkState()){
            ll_nolocation.setVisibility(View.VISIBLE);
            itemAdapter.setUse(false);
            itemAdapter.notifyDataSetChanged();
            // Polls every 1000 ms until all prerequisites pass.
            handler3.postDelayed(runnable3,1000);
        } else {
            // Rereads keys in "scan" mode before scanning; runnable stops the scan after ten
            // seconds.
            mActivity.reReadKeydata("scan");
            mActivity.startscan();
            handler.postDelayed(runnable, 10 * 1000);
        }

        laySwipe.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if(!checkState()){
                            ll_nolocation.setVisibility(View.VISIBLE);
                            // No scan runs in this branch, so the spinner is dismissed at once.
                            laySwipe.setRefreshing(false);
                            itemAdapter.setUse(false);
                            itemAdapter.notifyDataSetChanged();
                            handler3.postDelayed(runnable3,1000);
                        } else {
                            ll_nolocation.setVisibility(View.GONE);
                            itemAdapter.setUse(true);
                            itemAdapter.notifyDataSetChanged();
                            isbusy = true;
                            tv_homedervicepull.setVisibility(View.GONE);
                            laySwipe.setRefreshing(true);
                            mActivity.reReadKeydata("scan");
                            mActivity.startscan();
                            handler.postDelayed(runnable, 10 * 1000);
                        }
                    }
                }
        );

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (firstVisibleItem == 0)
                    laySwipe.setEnabled(true);
                else
                    laySwipe.setEnabled(false);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The return value is discarded. Position i includes the header row, which is taken
                // off to reach the adapter index.
                itemAdapter.getItem(i - listView.getHeaderViewsCount()).getNetkeyState();

                return false;

            }
        });

        // With saved keys in the database, the text hides immediately; otherwise runnable2 first
        // checks the adapter after 500 ms.
        if (mdatabaseHelper.GetBleKeyCounter() > 0)
            nodevice.setVisibility(View.INVISIBLE);
        else
            handler2.postDelayed(runnable2, 500);

        nodevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.isStopScan = false;
                toFragment("FragmentNewDevice");
            }
        });

        ll_nolocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens whichever setting checkState found missing; with state 0 nothing happens.
                if(li_devicestate == 1)
                    mActivity.useSetSystemPermission();
                else if(li_devicestate == 2)
                    mActivity.getBluetoothEnabled(true);
                else if(li_devicestate == 3)
                    mActivity.getGPSEnabled(true);
            }
        });

        TextView tv_locationhint = v.findViewById(R.id.tv_nolocation);
        tv_locationhint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same dispatch as the panel, so tapping the hint text behaves like tapping the
                // panel.
                if(li_devicestate == 1)
                    mActivity.useSetSystemPermission();
                else if(li_devicestate == 2)
                    mActivity.getBluetoothEnabled(true);
                else if(li_devicestate == 3)
                    mActivity.getGPSEnabled(true);
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {

        // The polls are removed whenever the view goes; onCreateView posts them again.
        if (isbusy) {
            laySwipe.setRefreshing(false);
            laySwipe.setEnabled(false);
        }
        // These are removed even when not busy, because runnable2 and runnable3 can still be
        // pending from view creation.
        if (handler != null)
            handler.removeCallbacks(runnable);

        if(handler2 != null)
            handler2.removeCallbacks(runnable2);

        if(handler3 != null)
            handler3.removeCallbacks(runnable3);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads key data in "read" mode on each resume, without starting a scan.
        mActivity.reReadKeydata("read");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // When the flag is false, the scan keeps running and the flag stays false here.
        if(mActivity.isStopScan) {
            mActivity.stopscan();
            mActivity.isStopScan = true;
        }
        super.onStop();
    }

    // Records in li_devicestate which prerequisite (permission, Bluetooth, GPS) is missing
    private Boolean checkState(){
        // The order fixes priority: with both permission and Bluetooth missing, state 1 is
        // recorded.
        if(mActivity.lacksPermission(Manifest.permission.ACCESS_FINE_LOCATION,false)) {
            li_devicestate = 1;
            return false;
        } else if(!mActivity.getBluetoothEnabled(false)) {
            li_devicestate = 2;
            return false;
        } else if (!mActivity.getGPSEnabled(false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            li_devicestate = 3;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ends a startup or pull scan and shows the pull hint; removeCallbacks drops duplicate posts
     * from repeated pulls.
     */
    private final Runnable runnable = new Runnable() {
        public void run() {
            laySwipe.setRefreshing(false);
            isbusy = false;
            mActivity.stopscan();
            tv_homedervicepull.setVisibility(View.VISIBLE);
            handler.removeCallbacks(this);
        }
    };

    private final Runnable runnable2 = new Runnable() {
        public void run() {

            // With the list still empty, runs 1 to 10 each add one and repost; run 11, about 5.5 s
            // after the first post, stops and leaves the text visible.
            if (li_waitnodevice >= 10) {
                handler2.removeCallbacks(this);
            } else {
                if (itemAdapter.getCount() > 0) {
                    nodevice.setVisibility(View.INVISIBLE);
                    handler2.removeCallbacks(this);
                } else {
                    li_waitnodevice += 1;
                    handler2.postDelayed(this, 500);
                }
            }
        }
    };

    private final Runnable runnable3 = new Runnable() {
        public void run() {
            // Re-enables the adapter once everything passes, but starts no scan; the user must
            // pull to scan.
            if(checkState()){
                ll_nolocation.setVisibility(View.GONE);
                itemAdapter.setUse(true);
                itemAdapter.notifyDataSetChanged();
                handler3.removeCallbacks(this);
            } else
                handler3.postDelayed(this, 1000);
            }
    };

    /**
     * Only three names map to fragments, and the name doubles as the transaction tag and
     * back-stack entry.
     */
    private void toFragment(String name) {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = null;

        if (name.equalsIgnoreCase("FragmentBLEDeviceSort")) {
            fragment = new FragmentBLEDeviceSort();
        } else if (name.equalsIgnoreCase("FragmentNewDevice")) {
            fragment = new FragmentNewDevice();
        } else if (name.equalsIgnoreCase("FragmentMenu")) {
            fragment = new FragmentMenu();
        }

        mActivity.CurrentFragmentTag = name;
        // Replaces the content frame and adds the change to the back stack, so back returns to
        // this home screen.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, name).addToBackStack(name).commit();
    }

}
