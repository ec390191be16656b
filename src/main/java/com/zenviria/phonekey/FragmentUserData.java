/*
 * Shows the signed-in user's account page: the user id as the mail text, the display name kept in
 * the application object, a stored profile picture if one exists, and a short menu. Tapping a row
 * maps its position to a target fragment, which replaces this one in the activity's content frame
 * and is pushed on the back stack so the toolbar's back label can pop back here. The list adapter
 * rebuilds row titles from a string array and icons from a fixed drawable array on every call, and
 * getData must run before getIc because getIc reads Menu_Items.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.meg7.widget.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentUserData extends Fragment {
    private final String TAG = "FragmentUserData";
    private MainActivity mActivity;
    private String ls_UserId, ls_UserPw;
    private String[] Menu_Items = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_userdata, container, false);
        mActivity = (MainActivity) getActivity();
        // Recording the tag on the activity lets it tell which screen is currently showing.
        mActivity.CurrentFragmentTag = TAG;
        ls_UserId = mActivity.UserID;
        ls_UserPw = mActivity.UserPW;

        TextView tv_mail = view.findViewById(R.id.tv_mail);
        TextView tv_othername = view.findViewById(R.id.tv_othername);
        ListView listViewmenu=view.findViewById(R.id.listViewmenu);
        CircleImageView iv_picture=view.findViewById(R.id.iv_picture);
        Toolbar toolbar =view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        TextView menu_left = view.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.fragment_title09));
        menu_left.setText("< "+getString(R.string.menu));
        menu_left.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Popping the back stack returns to the screen that added this fragment, the one
                // the label names as the menu.
                getFragmentManager().popBackStack();
            }
        });

        tv_mail.setText(ls_UserId);
        GlobalVariable globalVariable = (GlobalVariable) getActivity().getApplication();
        String name = globalVariable.getName();
        tv_othername.setText(name);

        FileManagement file = new FileManagement(getActivity());
        String path = getActivity().getFilesDir().toString();
        String PicName = path+"/"+ls_UserId+".png";
        if(file.isFileExist(PicName)==true) {
            iv_picture.setImageBitmap(file.readBitmap(PicName));
        }
        listViewmenu.setAdapter(new MyAdapter(getActivity()));
        listViewmenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuAction(position);
            }
        });

        return view;
    }

    /**
     * Positions follow the order of the menu string array and the icon array: 0 edits the name, 1
     * the password and 2 shows the QR code, while any other position does nothing.
     */
    private void MenuAction(int position) {
        switch (position) {
            case 0: // set name
                toFragment("FragmentChangeAccountName");
                break;
            case 1:  // set password
                toFragment("FragmentChangeAccountPW");
                break;
            case 2:
                toFragment("FragmentUserQRcode");
                break;
            default:
                break;
        }
    }

    /**
     * The target string serves as both the fragment tag and the back stack entry name, so later
     * lookups or pops by that name find this transaction. Only the three names that MenuAction
     * passes create a fragment.
     */
    private void toFragment(String target) {
        Fragment fragment = null;
        FragmentManager fragmentManager = getFragmentManager();
        if (target.equalsIgnoreCase("FragmentChangeAccountPW")) {
            fragment = new FragmentChangeAccountPW();
        } else if (target.equalsIgnoreCase("FragmentChangeAccountName")) {
            fragment = new FragmentChangeAccountName();
        } else if (target.equalsIgnoreCase("FragmentUserQRcode")) {
            fragment = new FragmentUserQRcode();
        }
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, target)
                .addToBackStack(target)
                .commit();
    }

    /**
     * Re-reads the menu string array on each call and wraps each title in its own map under
     * "ItemTitle". It also refreshes Menu_Items, whose length getIc uses.
     */
    private ArrayList<HashMap<String, Object>> getData() {
        ArrayList<HashMap<String, Object>> sampledata = new ArrayList<HashMap<String, Object>>();
        Menu_Items=getResources().getStringArray(R.array.ble_device_menu_urserdata);
        for (int i = 0; i < Menu_Items.length; i++) {
            HashMap<String, Object> hs = new HashMap<String, Object>();
            hs.put("ItemTitle", Menu_Items[i]);
            sampledata.add(hs);
        }
        return sampledata;
    }

    private ArrayList<HashMap<String, Object>> getIc() {
        // Icons line up by index with the menu titles: edit, password, QR code. Because there are
        // three icons, the menu array may hold at most three entries.
        Integer ic[] = new Integer[] {  R.drawable.edit ,
                R.drawable.password02,
                R.drawable.qr_code };
        ArrayList<HashMap<String, Object>> sampledata = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < Menu_Items.length; i++) {
            HashMap<String, Object> hs = new HashMap<String, Object>();
            // The drawable id is stored as text here and parsed back into an int in getView.
            hs.put("ItemIc", Integer.toString(ic[i]));
            sampledata.add(hs);
        }
        return sampledata;
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip the view lookups.
     */
    public final class ViewHolder {
        public TextView title;
        public TextView text;
        public ImageView ic;
        public ImageButton bt;
    }
    //----------- Listview adapter
    private class MyAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        public MyAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count comes from a fresh read of the menu array, so it always equals that
            // array's length.
            return getData().size();
        }

        @Override
        public Object getItem(int position) {
            // Clicks are handled by position alone, so no item object or id is supplied.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_item_type_02, null);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.ItemTitle);
                holder.ic = convertView.findViewById(R.id.ItemIc);
                holder.bt = convertView.findViewById(R.id.ib_go);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 綁定數據
            holder.title.setText(getData().get(position).get("ItemTitle").toString());
            // The same position indexes the title list and the icon list; the icon id string is
            // parsed back to an int and resolved with no theme.
            Drawable Ic=getResources().getDrawable(Integer.parseInt( getIc().get(position).get("ItemIc").toString()),null);
            holder.ic.setImageDrawable(Ic);
            return convertView;
        }
    }
}
