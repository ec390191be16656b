/*
 * Lets the user choose how to get a key for a lock: set up an offline key, download a shared key,
 * or move on automatically when the lock replies. onCreateView reads the device address from the
 * arguments, sizes the logo to the screen width and wires the two choices. Each choice replaces
 * the content frame with the next fragment and passes the address on. It then installs a lock-flow
 * callback, writes "0100" through the activity and starts a ConnectWait for the current device. A
 * reply of "00" while the fragment is attached opens the activation-code screen, and onDestroyView
 * closes the ConnectWait.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public class FragmentBLEDeviceSetkeyKindInput extends Fragment {

    private MainActivity mActivity;
    private String ls_address;

    private ConnectWait mConnectWait;
    private final String TAG = FragmentBLEDeviceSetkeyKindInput.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_layout_ble_setkey_kindinput, container, false);
        mActivity = (MainActivity) getActivity();
        // The activity's CurrentFragmentTag is set to the fixed string "SetKey", not to the class
        // name held in TAG.
        mActivity.CurrentFragmentTag = "SetKey";
        //接收前頁傳送值
        Bundle args = getArguments();
        // The address is read without a null check, so callers must pass a Bundle that contains
        // "address".
        ls_address = args.getString("address");

        Toolbar toolbar = rootView.findViewById(R.id.tb_toolbar);
        TextView tv_title = rootView.findViewById(R.id.toolbar_title);
        ImageView iv_left = rootView.findViewById(R.id.left_ico);
        ImageView iv_right2 = rootView.findViewById(R.id.right_menu_2);
        ImageView iv_right1 = rootView.findViewById(R.id.right_menu_1);

        toolbar.setBackgroundColor(Color.WHITE);
        tv_title.setText(getString(R.string.fragment_title06));
        iv_left.setImageResource(R.drawable.ic_nav_02_back);
        iv_right2.setVisibility(View.GONE);
        iv_right1.setVisibility(View.GONE);

        iv_left.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        Button mButton_offline = rootView.findViewById(R.id.bt_offlinekey);
        TextView mTextView_getonline = rootView.findViewById(R.id.tv_getshartkey);
        ImageView mlogo = rootView.findViewById(R.id.imageViewimage);

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams para = mlogo.getLayoutParams();
        //開始設定
        para.width  = dm.widthPixels;
        para.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        mlogo.setLayoutParams(para);
        mlogo.setMaxWidth(dm.widthPixels);
        mlogo.setMaxHeight(dm.widthPixels);

        // These transactions use replace without adding to the back stack, so the screen being
        // left is not recorded for a back press.
        mButton_offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                Bundle args = new Bundle();
                args.putString("address",ls_address );
                Fragment mFragment = new FragmentBLEDeviceSetkeySetuppwdInput();
                mFragment.setArguments(args);
                fragmentManager.beginTransaction().
                        replace(R.id.content_frame, mFragment, "FragmentBLEDeviceSetkeySetuppwdInput")
                        .commit();
            }
        });

        mTextView_getonline.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                Bundle args = new Bundle();
                args.putString("address",ls_address );
                Fragment mFragment = new FragmentSharekeyDownload();
                mFragment.setArguments(args);
                fragmentManager.beginTransaction().
                        replace(R.id.content_frame, mFragment, "FragmentSharekeyDownload")
                        .commit();
            }
        });

        // The isAdded check stops a late reply from starting a transaction after this fragment has
        // been removed. Any reply other than "00" is ignored.
        mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack6() {
            @Override
            public void UseCallbackData(int state, String msg) {
                if(msg.equals("00") && isAdded()){
                    FragmentManager fragmentManager = getFragmentManager();
                    Bundle args = new Bundle();
                    args.putString("address",ls_address );
                    Fragment mFragment = new FragmentBLEDeviceActivationCodeInput();
                    mFragment.setArguments(args);
                    fragmentManager.beginTransaction().
                            replace(R.id.content_frame, mFragment, "FragmentBLEDeviceActivationCodeInput")
                            .commit();
                }
            }
        });

        // The callback is installed before this write so that a reply to it already has a handler.
        mActivity.WriteData("0100");
        BluetoothDevice device = mActivity.getDevice();
        // Unlike the device address read from the arguments, this uses the activity's current
        // device, so the activity must already hold one.
        mConnectWait = new ConnectWait(mActivity, device, 30);
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mConnectWait is set on every normal pass through onCreateView, so it is closed here
        // without a null check.
        mConnectWait.close();

    }

}
