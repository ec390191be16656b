/*
 * Shows a pull-to-refresh list of nearby devices held in the activity's third adapter, and
 * connects to the Bluetooth device of a tapped row. A pull marks the fragment busy, starts the
 * activity's scan and posts a runnable that, ten seconds later, stops the scan, ends the spinner
 * and shows the pull hint again. Separately, onStart starts a scan and onStop stops it.
 * onDestroyView stops a pull that is still running and cancels its pending runnable, so the
 * handler, the isbusy flag and the two views are shared by the listener, the runnable and the
 * teardown.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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

public class FragmentCheckCardNumber extends Fragment {
    private final String TAG = "FragmentCheckCardNumber";
    private CustomLockAdapter3 itemAdapter;
    /**
     * True from a pull until the timeout runnable runs; onDestroyView reads it to decide whether a
     * scan and a pending runnable still need stopping.
     */
    private Boolean isbusy = false;
    private final Handler handler = new Handler();
    private MainActivity mActivity;

    private TextView tv_pull;
    private SwipeRefreshLayout laySwipe;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_new_device, container, false);

        mActivity = (MainActivity) getActivity();

        // Records the visible screen in the activity's shared field.
        mActivity.CurrentFragmentTag = "FragmentCheckCardNumber";

        ListView listView = view.findViewById(R.id.listViewdevice);
        tv_pull = view.findViewById(R.id.tv_newdervicepull);

        laySwipe = view.findViewById(R.id.laySwipe);
        laySwipe.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView tv_title = view.findViewById(R.id.toolbar_title);
        ImageView img_left = view.findViewById(R.id.left_ico);
        ImageView img_right2 = view.findViewById(R.id.right_menu_2);
        ImageView img_right1 = view.findViewById(R.id.right_menu_1);

        toolbar.setBackgroundColor(Color.WHITE);

        tv_title.setText(getString(R.string.fragment_title05_3));
        img_left.setImageResource(R.drawable.ic_nav_02_back);
        img_right2.setVisibility(View.GONE);
        img_right1.setVisibility(View.GONE);

        img_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        laySwipe.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        isbusy = true;
                        tv_pull.setVisibility(View.GONE);
                        laySwipe.setRefreshing(true);
                        mActivity.startscan();
                        // 10 * 1000 ms is a ten-second scan window; a second pull posts another
                        // copy, but the first run's removeCallbacks drops it, so pulls at 0 s and
                        // 4 s both end at 10 s.
                        handler.postDelayed(runnable, 10 * 1000);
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
                // Swipe is enabled only while the first row is at the top, so a downward drag on a
                // scrolled list scrolls the list instead of refreshing.
                if (firstVisibleItem == 0)
                    laySwipe.setEnabled(true);
                else
                    laySwipe.setEnabled(false);
            }
        });

        // The adapter belongs to the activity, so rows come from whatever its scan adds.
        itemAdapter = mActivity.GetAdapter3();
        listView.setAdapter(itemAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // No header is added to this list, so i is already the adapter index.
                mActivity.connect(itemAdapter.get(i).getBluetoothDevice());
                Log.i(TAG, "click:item--" + Integer.toString(i));
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {

        // When not busy, the runnable has already stopped the scan and cleared itself.
        if (isbusy) {
            laySwipe.setRefreshing(false);
            laySwipe.setEnabled(false);

            mActivity.stopscan();

            if (handler != null)
                handler.removeCallbacks(runnable);
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible, regardless of any pull.
        mActivity.startscan();
        super.onStart();
    }

    @Override
    public void onStop() {
        mActivity.stopscan();
        super.onStop();
    }

    /**
     * Ends a pull; removeCallbacks(this) also discards any later copies posted by repeated pulls.
     */
    private final Runnable runnable = new Runnable() {
        public void run() {
            laySwipe.setRefreshing(false);
            tv_pull.setVisibility(View.VISIBLE);
            isbusy = false;
            mActivity.stopscan();
            handler.removeCallbacks(this);
        }
    };


}
