/*
 * Shows a static contact screen with a white toolbar, a title, and a left text button built as "<
 * " plus the menu title that pops the back stack to return.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public class FragmentContact extends Fragment {
    private final String TAG = "FragmentContact";
    private MainActivity mActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_contact_us, container, false);

        mActivity = (MainActivity) getActivity();

        // Records the visible screen in the activity's shared field.
        mActivity.CurrentFragmentTag = "FragmentContact";

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView tv_title = view.findViewById(R.id.toolbar_title);
        TextView tv_menu = view.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);

        tv_title.setText(getString(R.string.fragment_title05_4));
        // The arrow prefix is added in code, so the label reads like a back link to the menu
        // screen.
        tv_menu.setText("< " + getString(R.string.fragment_title05));
        tv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }
}
