/*
 * Lets the user name a lock and register it as a network key. On OK, the code checks the name,
 * makes a new keyA, registers a UseCallBack6 on the activity's UserstarLockFlow and writes a
 * command carrying keyA to the lock. When the flow reports state 3, its data becomes keyB, and
 * both keys are sent with the lock details to netkey_openclose.jsp using action 01; a non-empty
 * reply disconnects the lock and opens the home page. State 4 shows an alert and switches to
 * FragmentNetkeyStartclose for the same address.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import java.util.List;

public class FragmentNetkeySetlockname extends Fragment {

    private final String TAG = "FragmentNetkeySetlockname";

    private BluetoothDevice mBluetoothDevice = null;
    /**
     * ls_address comes from the arguments and keys both the database reads and the device lookup;
     * ls_lockkind and ls_lockid are cut from the Bluetooth device name.
     */
    private String IMEI, ls_id, ls_pw, ls_website, ls_name, ls_address, ls_logo, ls_lockid, ls_keyA, ls_keyB, ls_lockkind;

    private DatabaseHelper mdatabaseHelper;
    private EditText etname;
    private Button bt_ok;
    private MainActivity mainActivity;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_netkey_setlockname, container, false);


        mainActivity = (MainActivity) getActivity();
        mdatabaseHelper = mainActivity.getdb();
        // Records this fragment's tag on the activity while it is shown.
        mainActivity.CurrentFragmentTag = "FragmentNetkeySetlockname";


        ls_website = getString(R.string.website);
        ls_address = getArguments().getString("address");
        // The activity must already know a device for this address, because its name is read right
        // below and again on OK.
        mBluetoothDevice = mainActivity.getDevice(ls_address);

        ls_logo = mdatabaseHelper.GetBleData("logo", ls_address);
        // The first three characters of the device name, upper-cased, are sent as the type, so the
        // name must be at least three characters long.
        ls_lockkind = mBluetoothDevice.getName().substring(0, 3).toUpperCase();
        IMEI = ((GlobalVariable) getActivity().getApplication()).getIMEI();
        ls_id = ((GlobalVariable) getActivity().getApplication()).getUSERID();
        ls_pw = ((GlobalVariable) getActivity().getApplication()).getPWD();

        etname = view.findViewById(R.id.editTextElockName);
        // Starts with the lock name stored locally for this address.
        etname.setText(mdatabaseHelper.GetBleData("LockName", ls_address));

        bt_ok = view.findViewById(R.id.btok);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ls_name = etname.getText().toString().trim();
                // Clears any earlier error so only the result of this check is shown.
                etname.setError(null);
                if (ls_name.equals("")) {
                    etname.setError(getString(R.string.Input) + getString(R.string.setkey26));
                    etname.requestFocus();
                    return;
                }
                // Disabled so a second tap cannot start another write while the lock's reply is
                // pending.
                bt_ok.setEnabled(false);
                // Characters 3 through 10 of the device name, eight in all, become the lock id in
                // the request.
                ls_lockid = mBluetoothDevice.getName().substring(3, 11);
                // A new keyA is made on each confirmed tap; the same value goes to the lock here
                // and to the server later.
                ls_keyA = new Userstar().random_value(2, 20);

                MyCallBack.UseCallBack6 mUseCallBack6 = new MyCallBack.UseCallBack6() {

                    @Override
                    public void UseCallbackData(int state, String strData) {
                        // The data reported with state 3 is taken as keyB.
                        if (state == 3) {
                            ls_keyB = strData;
                            //資料到網頁
                            MyCallBack.UseCallBack5 netcallback5 = new MyCallBack.UseCallBack5() {
                                @Override
                                public void UseCallbackData(List<String> result) {
                                    // Any non-empty reply counts as success; its contents are not
                                    // checked.
                                    if (result.size() >= 1) {

                                        mainActivity.disconnect(mBluetoothDevice);


                                        FragmentHomePage homePage = new FragmentHomePage();
                                        getFragmentManager().beginTransaction().replace(R.id.content_frame, homePage, "FragmentHomePage").commit();
                                    }
                                }
                            };
                            // Only the id, password and name pass through Uri.encode; the keys,
                            // lock id, address, type, logo and IMEI go in raw.
                            String strurl = ls_website + "/lock/netkey/netkey_openclose.jsp?id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&a=" + ls_keyA + "&b=" + ls_keyB + "&lid=" + ls_lockid + "&add=" + ls_address + "&n=" + Uri.encode(ls_name) + "&type=" + ls_lockkind + "&logo=" + ls_logo + "&imei=" + IMEI + "&action=01&app=android";
                            NetLoadingData loading = new NetLoadingData(getActivity(), netcallback5);
                            loading.execute(strurl);

                        } else if (state == 4) {
                            MessageFunction alertdialog = new MessageFunction();
                            // The alert is shown before the fragment is replaced, and the address
                            // is passed on so the next fragment can find the same device.
                            alertdialog.alert(getActivity(), getString(R.string.AlertDialogTitle03), getString(R.string.Connectbreak_2) + " \n " + getString(R.string.netkey29));

                            Bundle bundle = new Bundle();
                            bundle.putString("address", ls_address);
                            Fragment mfragment = new FragmentNetkeyStartclose();
                            mfragment.setArguments(bundle);
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, mfragment, "FragmentNetkeyStartclose").commit();
                        }
                    }
                };
                // The callback is registered before the write so that the lock's reply is handled
                // here.
                mainActivity.getUserstarLockFlow().setReturnCallBack(mUseCallBack6);
                mainActivity.WriteData("081301" + ls_keyA);
            }
        });


        return view;
    }
}
