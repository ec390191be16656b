/*
 * Lists nearby devices found by a timed scan run through the hosting MainActivity, and lets the
 * user connect to one by tapping it. Each scan window, started when the view is built and again on
 * pull-to-refresh, starts the activity's scan and posts a runnable ten seconds later. That
 * runnable stops the scan, ends the refresh spinner and shows either the list or an empty-result
 * text, depending on the adapter count. The adapter is taken from the activity, so the list shows
 * whatever the activity has collected. When online, creation may also fetch a count from the
 * website and show it in a banner.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

public class FragmentNewDevice extends Fragment {
    private final String TAG = "FragmentNewDevice";
    private ListView lv_lock;
    private CustomLockAdapter2 itemAdapter;
    private String ls_id;
    private String ls_website;
    private TextView tv_nosearch, tv_download, tv_pull;
    private SwipeRefreshLayout laySwipe;
    /**
     * Set only by a swipe refresh and cleared when the timeout runs; onDestroyView checks it to
     * decide whether a pending timeout must be cancelled.
     */
    private Boolean isbusy = false;
    private final Handler handler = new Handler();
    /**
     * Timeout that closes a scan window; it is posted through handler on the main thread, so it
     * may touch the views directly.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            laySwipe.setRefreshing(false);
            tv_pull.setVisibility(View.VISIBLE);
            isbusy = false;
            mActivity.stopscan();
            if (itemAdapter.getCount() > 0) {
                tv_nosearch.setVisibility(View.GONE);
                lv_lock.setVisibility(View.VISIBLE);
            } else {
                tv_nosearch.setVisibility(View.VISIBLE);
                lv_lock.setVisibility(View.INVISIBLE);
            }
            // If a refresh posted another copy while this one was pending, that copy is dropped
            // here, so this run ends the scan and no second run follows.
            handler.removeCallbacks(this);
        }
    };
    private MainActivity mActivity;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_new_device, container, false);
        mActivity = (MainActivity) getActivity();
        mActivity.CurrentFragmentTag = TAG;
        ls_id = ((GlobalVariable) getActivity().getApplication()).getUSERID();
        ls_website = getString(R.string.website);
        lv_lock = view.findViewById(R.id.listViewdevice);
        tv_download = view.findViewById(R.id.textViewdownload);
        tv_pull = view.findViewById(R.id.tv_newdervicepull);
        tv_nosearch = view.findViewById(R.id.tv_nosearch);
        laySwipe = view.findViewById(R.id.laySwipe);
        laySwipe.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        Toolbar tb = view.findViewById(R.id.tb_toolbar);
        TextView tv_title = view.findViewById(R.id.toolbar_title);
        ImageView iv_ico = view.findViewById(R.id.left_ico);
        ImageView iv_refresh = view.findViewById(R.id.right_menu_2);
        ImageView iv_help = view.findViewById(R.id.right_menu_1);
        tb.setBackgroundColor(Color.WHITE);
        tv_title.setText(getString(R.string.fragment_title06));
        iv_ico.setImageResource(R.drawable.ic_nav_02_back);
        iv_refresh.setVisibility(View.GONE);
        iv_help.setVisibility(View.GONE);
        iv_ico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        // The first scan window starts as soon as the view is built and is closed by the runnable
        // after 10000 ms.
        mActivity.startscan();
        handler.postDelayed(runnable, 10000);
        laySwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull hint and the empty text are hidden for the new window; the runnable
                // restores the right one after another 10000 ms.
                isbusy = true;
                tv_pull.setVisibility(View.GONE);
                laySwipe.setRefreshing(true);
                mActivity.startscan();
                tv_nosearch.setVisibility(View.GONE);
                handler.postDelayed(runnable, 10000);
            }
        });
        // The count request is skipped when offline or when the stored user id is empty.
        if (new NetFunction().isOnline(getActivity()) && !ls_id.equals("")) {
            MyCallBack.UseCallBack5 callback = new MyCallBack.UseCallBack5() {
                @Override
                public void UseCallbackData(List<String> values) {
                    // values.get(0) is parsed as a whole number; the banner stays hidden unless it
                    // is above zero, and then the raw string is put into the sharekey34 format.
                    int li_count = Integer.parseInt(values.get(0));
                    if (li_count > 0) {
                        tv_download.setVisibility(View.VISIBLE);
                        tv_download.setText(String.format(getString(R.string.sharekey34), values.get(0)));
                    }
                }
            };
            String url = ls_website + "/lock/get_rent_number_guest.jsp?id=" + Uri.encode(ls_id) + "&app=android";
            new NetLoadingData(getActivity(), callback, false).execute(url);
        }
        lv_lock.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only while the first row is at the top, so a downward
                // drag further down the list scrolls instead of starting a scan.
                if (firstVisibleItem == 0)
                    laySwipe.setEnabled(true);
                else
                    laySwipe.setEnabled(false);
            }
        });
        itemAdapter = mActivity.GetAdapter2();
        lv_lock.setAdapter(itemAdapter);
        lv_lock.addFooterView(new View(mActivity));
        lv_lock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's BluetoothDevice from the shared adapter is handed to the
                // activity to connect.
                mActivity.connect(itemAdapter.get(position).getBluetoothDevice());
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Only a refresh-triggered timeout is cancelled here, so it cannot reach this view's
        // widgets after they are released.
        if (isbusy) {
            laySwipe.setRefreshing(false);
            laySwipe.setEnabled(false);
            if (handler != null)
                handler.removeCallbacks(runnable);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Scanning follows the fragment's visible lifetime: it is started in onStart and stopped
        // in onStop.
        mActivity.startscan();
        super.onStart();
    }

    @Override
    public void onStop() {
        mActivity.stopscan();
        super.onStop();
    }
}
