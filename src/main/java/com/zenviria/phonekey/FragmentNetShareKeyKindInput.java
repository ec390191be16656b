/*
 * Shows a key-type choice screen for one device. It reads the device address from the fragment
 * arguments and titles the toolbar from the second entry of a settings array. It then offers back
 * navigation plus two buttons, one for a share key and one for a network key.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public class FragmentNetShareKeyKindInput extends Fragment {

    private final String TAG = "FragmentNetShareKeyKindInput";

    private String ls_address;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_layout_netsharekey_kindinput, container, false);
        Bundle bd = getArguments();
        // getArguments is used without a null check, so this fragment must be created with a
        // Bundle that holds an "address" string.
        ls_address = bd.getString("address");

        Toolbar toolbar = rootview.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = rootview.findViewById(R.id.toolbar_title);
        TextView menu_left = rootview.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        // The title comes from index 1, so the device_settings_items_02 array must have at least
        // two entries.
        toolbar_title.setText(this.getResources().getStringArray(R.array.device_settings_items_02)[1]);
        // The label is built as "< " followed by the previous-page string, and tapping it pops the
        // top back-stack entry.
        menu_left.setText("< " + getString(R.string.BTNpreviouspage));
        menu_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        Button bt_sharekey = rootview.findViewById(R.id.bt_sharekey); // 設定虛擬鑰匙按鈕
        Button bt_netkey = rootview.findViewById(R.id.bt_netkey); // 設定網路鑰匙按鈕

        bt_sharekey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        
        bt_netkey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return rootview;
    }
}
