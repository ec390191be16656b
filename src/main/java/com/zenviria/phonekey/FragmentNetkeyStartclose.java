/*
 * Shows a lock's current state and lets the user switch it. onCreateView loads the master key and
 * memory address from the local database, checks the account on the server, and calls startread.
 * startread registers a UseCallBack6 and writes "0331" to the lock. The callback handles three
 * states: state 1 fills in the labels, state 2 follows the master key sent by the button, and
 * state 3 reports the outcome. A ConnectWait is created for the device and closed in
 * onDestroyView.
 */
package com.zenviria.phonekey;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class FragmentNetkeyStartclose extends Fragment {

    private final String TAG = "FragmentNetkeyStartclose";
    private DatabaseHelper mdatabaseHelper;
    private UserstarLockFlow mUserstarLockFlow;
    private ConnectWait mConnectWait;

    private ProgressDialog psDialog;
    private Button bt_openclose;
    private BluetoothDevice device;
    /**
     * ls_type keeps the status text from state 1; state 2 reads it to pick a branch.
     */
    private String ls_masterkey, ls_address, ls_type, ls_website, IMEI, ls_id, ls_pw, ls_lockid, ls_mem;
    private TextView tv_type;
    private MainActivity mActivity = null;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_netkey_startclose, container, false);

        mActivity = (MainActivity) getActivity();
        mdatabaseHelper = mActivity.getdb();
        mUserstarLockFlow = mActivity.getUserstarLockFlow();
        mActivity.CurrentFragmentTag = "FragmentNetkeyStartclose";
        ls_website = getString(R.string.website);
        ls_address = getArguments().getString("address");
        device = mActivity.getDevice(ls_address);
        // The master key and memory address are read by device address and later handed to
        // entMasterkey.
        ls_masterkey = mdatabaseHelper.GetBleData("MasterPW", ls_address);
        ls_mem = mdatabaseHelper.GetBleData("mem_address", ls_address);
        // Characters 3 through 10 of the device name become the lock id sent to the server.
        ls_lockid = device.getName().substring(3, 11);

        IMEI = ((GlobalVariable) getActivity().getApplication()).getIMEI();
        ls_id = ((GlobalVariable) getActivity().getApplication()).getUSERID();
        ls_pw = ((GlobalVariable) getActivity().getApplication()).getPWD();

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbarTitle = view.findViewById(R.id.toolbar_title);
        TextView backMenu = view.findViewById(R.id.menu_left);
        toolbar.setBackgroundColor(Color.WHITE);
        // The title is the entry at index 2 of the device settings array.
        toolbarTitle.setText(getResources().getStringArray(R.array.device_settings_items_02)[2]);

        backMenu.setText("< " + getString(R.string.fragment_title08));
        backMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        bt_openclose = view.findViewById(R.id.bt_openclose);
        tv_type = view.findViewById(R.id.tv_netkeysctype);
        MyCallBack.UseCallBack5 netcallback5 = new MyCallBack.UseCallBack5() {
            @Override
            public void UseCallbackData(List<String> result) {
                // Only a first result of "01" keeps the user here; anything else shows an alert,
                // logs out and replaces this screen with the login fragment.
                if (!result.get(0).equals("01")) {
                    MessageFunction alertdialog = new MessageFunction();
                    alertdialog.alert(getActivity(), getString(R.string.AlertDialogTitle03), getString(R.string.login18) + "\n" + getString(R.string.login24));

                    mActivity.logout();
                    FragmentLogin login = new FragmentLogin();
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, login, "FragmentLogin").commit();

                }
            }
        };

        // The account check runs alongside the Bluetooth read started below, and the code does not
        // order the two.
        String strurl = ls_website + "/lock/APP/check_account.jsp?id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&app=android";
        NetLoadingData loading = new NetLoadingData(getActivity(), netcallback5);
        loading.execute(strurl);

        bt_openclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until a callback enables it again: state 1, the cancel
                // choice, or state 3 with "00".
                bt_openclose.setEnabled(false);
                // The master key and memory address go out with "0811"; the flow's answer arrives
                // as state 2.
                mActivity.entMasterkey("0811", ls_masterkey, ls_mem);

            }
        });
        // startread runs before ConnectWait is created, and mConnectWait is set on every
        // onCreateView, so onDestroyView can always close it.
        startread();
        mConnectWait = new ConnectWait(mActivity, device, 30);


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the ConnectWait when the view is torn down.
        mConnectWait.close();
    }

    private void startread() {

        MyCallBack.UseCallBack6 mUseCallBack6 = new MyCallBack.UseCallBack6() {

            @Override
            public void UseCallbackData(int state, String strData) {

                if (state == 1) {

                    // The dialog shown by startread is dismissed once the lock reports its status.
                    psDialog.dismiss();
                    ls_type = strData;
                    bt_openclose.setEnabled(true);
                    if (tv_type == null) {
                        return;
                    } else if (strData.equals("01")) {
                        tv_type.setText(getActivity().getText(R.string.BTNopen));
                        bt_openclose.setText(getActivity().getText(R.string.BTNclose));
                    } else if (strData.equals("00")) {
                        tv_type.setText(getActivity().getText(R.string.BTNclose));
                        bt_openclose.setText(getActivity().getText(R.string.BTNopen));
                    }

                } else if (state == 2) {
                    // When ls_type is "00", the user must confirm before moving to
                    // FragmentNetkeySetlockname, where the keys are exchanged; any other status
                    // writes "081300" at once.
                    if (ls_type.equals("00")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.message));
                        builder.setMessage(getString(R.string.netkey03) + "\n" + ls_id + "\n" + getString(R.string.netkey04));
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Bundle bundle = new Bundle();
                                bundle.putString("address", ls_address);
                                Fragment mfragment = new FragmentNetkeySetlockname();
                                mfragment.setArguments(bundle);
                                getFragmentManager().beginTransaction().replace(R.id.content_frame, mfragment, "FragmentNetkeySetlockname").commit();
                            }
                        });
                        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling enables the button again so the user can retry.
                                bt_openclose.setEnabled(true);
                            }
                        });
                        builder.show();

                    } else {
                        mActivity.WriteData("081300");
                    }

                } else if (state == 3) {

                    // State 3 with "00" shows netkey29 and enables the button; any other data
                    // tells the server and then leaves for the home page.
                    if (strData.equals("00")) {
                        Toast.makeText(getActivity(), getString(R.string.netkey29), Toast.LENGTH_SHORT).show();
                        bt_openclose.setEnabled(true);

                    } else {


                        //非同步
                        MyCallBack.UseCallBack5 netcallback5 = new MyCallBack.UseCallBack5() {
                            @Override
                            public void UseCallbackData(List<String> result) {
                                if (result.size() >= 1) {
                                    mActivity.disconnect(device);
                                    FragmentHomePage homePage = new FragmentHomePage();
                                    getFragmentManager().beginTransaction().replace(R.id.content_frame, homePage, "FragmentHomePage").commit();
                                }
                            }
                        };


                        // Unlike the action 01 request from FragmentNetkeySetlockname, this one
                        // carries no keys, name or address.
                        String strurl = ls_website + "/lock/netkey/netkey_openclose.jsp?id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&lid=" + ls_lockid + "&imei=" + IMEI + "&action=00&app=android";
                        NetLoadingData loading = new NetLoadingData(getActivity(), netcallback5);
                        loading.execute(strurl);

                    }
                }

            }
        };

        // The device and callback are set before the write so that the reply to "0331" reaches
        // this callback.
        mUserstarLockFlow.setDevice(device);
        mUserstarLockFlow.setReturnCallBack(mUseCallBack6);
        mActivity.WriteData("0331");
        // The dialog opens right after the write and closes in state 1; a touch outside also
        // cancels it.
        psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.lock03));
        psDialog.setCanceledOnTouchOutside(true);
    }
}
