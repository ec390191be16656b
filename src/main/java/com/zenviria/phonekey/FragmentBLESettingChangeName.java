/*
 * Edits the saved name of one lock. The name is read from the database by address, and a save menu
 * item writes it back. A second name field is shown only when the lock's KeyType is "01" and a
 * user ID is set. Save requires the lock name, and the second name when its field is visible, to
 * be non-blank after trimming. Only the lock name is then stored, and the screen pops back.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public class FragmentBLESettingChangeName extends Fragment {

    private final String TAG = "FragmentBLEDeviceSettings";

    private MainActivity mActivity;
    private DatabaseHelper mdatabaseHelper;
    private LinearLayout ll_netname;
    private EditText et_lockname, et_netname;
    private String ls_address, ls_keykind;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_ble_setting_change_name, container, false);

        mActivity = (MainActivity) this.getActivity();
        mActivity.CurrentFragmentTag = "FragmentBLEDeviceSettings";
        mdatabaseHelper = mActivity.getdb();
        // The fragment must be created with an "address" argument, which is the key for every
        // database read and write here.
        ls_address = getArguments().getString("address");

        ls_keykind = mdatabaseHelper.GetBleData("KeyType",ls_address);

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        TextView menu_left = view.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getResources().getStringArray(R.array.device_settings_items_01)[0]);
        menu_left.setText("< " + getString(R.string.fragment_title08));


        menu_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });


        // menu1 in this menu acts as the save action.
        toolbar.inflateMenu(R.menu.menu_device_sort);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu1){

                    String ls_lockname = et_lockname.getText().toString().trim();
                    String ls_netname = et_netname.getText().toString().trim();
                    // A blank name after trimming shows a prompt and keeps the screen open.
                    // Returning true marks the click as handled.
                    if(ls_lockname.equals("")){
                        Toast.makeText(getActivity(), getString(R.string.Input) + getString(R.string.setkey25), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // The second name is required only while its row is visible.
                    if(ll_netname.getVisibility() == View.VISIBLE) if(ls_netname.equals("")){
                        Toast.makeText(getActivity(), getString(R.string.Input) + getString(R.string.setkey26), Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    mdatabaseHelper.SetBleData(ls_address,"LockName",ls_lockname);
                    // After saving, this screen is popped so the previous screen shows again.
                    getFragmentManager().popBackStack();

                    return true;
                }
                // Other menu items are left to default handling.
                return false;
            }
        });

        // These views are looked up after the listener is set but before any menu click can run,
        // so the listener always sees them.
        et_lockname = view.findViewById(R.id.et_lockName);
        et_netname = view.findViewById(R.id.et_netName);
        ll_netname = view.findViewById(R.id.ll_netname);

        // The second name row is hidden unless KeyType is exactly "01" and UserID is non-empty.
        if(!ls_keykind.equals("01") || mActivity.UserID.equals("")) ll_netname.setVisibility(View.GONE);

        et_lockname.setText(mdatabaseHelper.GetBleData("LockName",ls_address));

        return view;
    }
}
