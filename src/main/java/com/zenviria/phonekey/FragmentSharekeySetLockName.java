/*
 * Lets the user name a lock and save that name locally under the lock's Bluetooth address.
 * onCreateView takes the current device and database helper from MainActivity. It pre-fills the
 * name field from the device's Bluetooth name. When OK is tapped with a non-empty name, the name
 * is stored and the home page replaces this fragment.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

/**
 * The fragment keeps no state of its own beyond the references that onCreateView fetches from
 * MainActivity.
 */
public class FragmentSharekeySetLockName extends Fragment
{
    private MainActivity mainActivity;
    private BluetoothDevice mBluetoothDevice = null;
    private DatabaseHelper mdatabaseHelper;
    private EditText et_name;
    private Button bt_ok;
    private final String TAG = FragmentSharekeySetLockName.class.getSimpleName();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_layout_sharekey_setlockname, container, false);
        mainActivity = (MainActivity) getActivity();
        // Sets MainActivity's CurrentFragmentTag to this fragment's tag.
        mainActivity.CurrentFragmentTag = "FragmentSharekeySetLockName";
        mBluetoothDevice = mainActivity.getDevice();
        mdatabaseHelper = mainActivity.getdb();
        //-----取的資料--------------------------------------------------------------------
        et_name = rootView.findViewById(R.id.editTextElockName);
        bt_ok = rootView.findViewById(R.id.btok);
        bt_ok.setText(getString(R.string.setfinal));
        // Only names of three or more characters are used, and they are cut to their first three,
        // so "ABCDE" shows "ABC". Shorter or null names leave the field as the layout defines it.
        if (mBluetoothDevice.getName() != null && mBluetoothDevice.getName().length() >= 3) et_name.setText(mBluetoothDevice.getName().substring(0,3));
        //---初始化---------------------------------------------------------------------------
        //--確定結束程序------
        bt_ok.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = et_name.getText().toString().trim();
                // The name is trimmed before the test, so input made only of whitespace is
                // rejected here too.
                if (name.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.Input) + getString(R.string.lock01), Toast.LENGTH_SHORT).show();
                } else {
                    // The name is stored under the "LockName" key for this device's address.
                    mdatabaseHelper.SetBleData(mBluetoothDevice.getAddress(), "LockName", name);
                    FragmentHomePage fragment02 = new FragmentHomePage();
                    FragmentManager fragmentManager = getFragmentManager();
                    // Uses replace without addToBackStack, so Back does not return to this form.
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment02, "FragmentHomePage").commit();
                }
            }
        });
        return rootView;
    }



}
