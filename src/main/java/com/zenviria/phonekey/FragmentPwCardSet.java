/*
 * Hosts the password and card settings for one lock as two tabs in a ViewPager, and gives each
 * page the lock's address as its "address" argument. It opens a ConnectWait on the device with 120
 * and calls operation_action on it whenever a tab is selected or change_wait is called. When the
 * view is left, it writes "067B" and closes that ConnectWait. The public setters and getters hold
 * values the pages can share through this parent: a Snackbar, a master-password flag and a T1
 * string.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentPwCardSet extends Fragment {

    private final String TAG = "FragmentPwCardSet";

    private MainActivity mActivity;
    private String ls_address;
    private BluetoothDevice mDevice;
    private ConnectWait mConnectWait;
    private Snackbar mSnackbar;
    private ExamplePagerAdapter pagerAdapter;

    /**
     * Shared with the adapter, and the order fixes the tab positions: 0 is the password page and 1
     * is the card page.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    private Boolean isSendMasterPW=false;
    private String ls_T1="";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tablayout_viewpager, container, false);
        String[] tabTitles;

        mActivity = (MainActivity) getActivity();
        mActivity.CurrentFragmentTag=TAG;
        ls_address = getArguments().getString("address");
        mDevice = mActivity.getDevice(ls_address);

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView mToolbarTitle = view.findViewById(R.id.toolbar_title);
        TextView tv_back = view.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        mToolbarTitle.setText(getResources().getStringArray(R.array.device_settings_items_03)[5]);
        tv_back.setText("< "+getString(R.string.fragment_title08));
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getFragmentManager().popBackStack();
            }
        });

        TabLayout tab_layout = view.findViewById(R.id.tab_layout);
        final ViewPager viewPager = view.findViewById(R.id.view_pager);

        fragmentList.clear(); // 返回此頁時重建 view, 只留這兩頁
        fragmentList.add(new FragmentPwCardSetViewpagerPw());
        fragmentList.add(new FragmentPwCardSetViewpagerCard());

        tabTitles = new String[]{getString(R.string.login04), getString(R.string.Card)};

        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        pagerAdapter = new ExamplePagerAdapter(getChildFragmentManager(),tabTitles, fragmentList);
        viewPager.setAdapter(pagerAdapter);
        tab_layout.setupWithViewPager(viewPager);

        tab_layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                viewPager.setCurrentItem(position);
                // Switching tabs counts as activity for ConnectWait and dismisses any Snackbar a
                // page left showing.
                mConnectWait.operation_action();

                if(mSnackbar!=null) {
                    if (mSnackbar.isShown()) mSnackbar.dismiss();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //标签选择失效后
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //重复选择同一个标签
            }
        });

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tab_layout));

        // Created last; the tab listener and change_wait both rely on it existing.
        mConnectWait=new ConnectWait(mActivity, mDevice, 120);

        return view;
    }

    /**
     * 每当Fragment的视图被销毁时会引此方法.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // "067B" is written to the lock each time this settings view is left, before the wait is
        // closed.
        mActivity.WriteData("067B");

        mConnectWait.close();
    }

    /**
     * Lets pages report activity to the shared ConnectWait; valid only after onCreateView has
     * created it.
     */
    public void change_wait() {
        mConnectWait.operation_action();
    }

    /**
     * Stored so that a tab change can dismiss the Snackbar.
     */
    public void setSnackbar(Snackbar snackbar) {
        mSnackbar=snackbar;
    }

    /**
     * Flag the pages can set and read; it starts false.
     */
    public void setMasterPW(Boolean lb) {
        isSendMasterPW =lb;
    }

    public Boolean getMasterPW() {
        return isSendMasterPW;
    }

    /**
     * Tag string the pages can set and read; it starts empty.
     */
    public void setT1(String ls_tag) {
        ls_T1=ls_tag;
    }

    public String getT1() { return ls_T1; }

    private class ExamplePagerAdapter extends FragmentPagerAdapter {

        private String[] titles;
        private List<Fragment> fragmentList;


        ExamplePagerAdapter(FragmentManager fm, String[] titles, List<Fragment> list){
            super(fm);
            this.titles = titles;
            this.fragmentList = list;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        /**
         * Returns the prebuilt page for the position and sets its arguments to the lock address
         * each time the adapter asks for it.
         */
        @Override
        public Fragment getItem(int position) {
            getFragmentManager();
            Bundle data = new Bundle();
            data.putString("address", ls_address);
            Fragment fragment = fragmentList.get(position);
            fragment.setArguments(data);
            return fragment;
        }


        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

}
