/*
 * Builds the side menu screen. When the view is created, it copies the user ID and password from
 * the hosting MainActivity. It then shows either a login prompt or an account header with a stored
 * profile picture, and fills a list whose rows come from string and drawable arrays chosen by
 * whether that ID is empty. Row taps go through MenuAction to toFragment, which replaces the
 * shared content frame and pushes the change onto the back stack. Tapping the picture starts an
 * image picker; the chosen image is saved as the user's PNG in the app files directory and shown
 * again. getData must run before getIc, since getIc reads the Menu_Items array that getData
 * assigns.
 */
package com.zenviria.phonekey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.meg7.widget.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FragmentMenu extends Fragment {

    private final String TAG = "FragmentMenu";

    /**
     * Copied from MainActivity in onCreateView. Every later choice between guest and logged-in
     * behaviour compares this value with the empty string, so it must be set before the adapter or
     * MenuAction runs.
     */
    private String ls_UserId;
    private String ls_UserPw;
    private MainActivity mActivity;
    private CircleImageView iv_picture;
    /**
     * Holds the views of one list row so that a recycled row skips the findViewById lookups; the
     * adapter fills only title, ic and bt.
     */
    public final class ViewHolder {
        public TextView title;
        public ImageView ic;
        public ImageButton bt;
        public TextView text;
    }
    /**
     * Assigned by getData on every call and read by getIc as its loop bound, which keeps titles
     * and icons the same length.
     */
    private String[] Menu_Items = null;
    /**
     * The activity's internal files directory. A profile picture path is this plus "/" plus the
     * user ID plus ".png"; for example, an ID of u1 gives "<files dir>/u1.png".
     */
    private String bmpath;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_layout_menu, container, false);

        // The cast requires the hosting activity to be MainActivity. The ID and password are
        // copied once here, so a later login or logout in the activity is seen only when this view
        // is created again.
        mActivity = (MainActivity) this.getActivity();
        ls_UserId = mActivity.UserID;
        ls_UserPw = mActivity.UserPW;
        LinearLayout ll_nologin = rootView.findViewById(R.id.ll_nologin);
        LinearLayout ll_login = rootView.findViewById(R.id.ll_login);
        LinearLayout ll_userdata = rootView.findViewById(R.id.ll_userdata);
        TextView tv_mail = rootView.findViewById(R.id.tv_mail);
        TextView tv_othername = rootView.findViewById(R.id.tv_othername);
        ListView MenuList = rootView.findViewById(R.id.listViewmenu);
        Button buttonlogin = rootView.findViewById(R.id.buttonlogin);
        iv_picture = rootView.findViewById(R.id.iv_picture);
        Toolbar toolbar = rootView.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = rootView.findViewById(R.id.toolbar_title);
        ImageView left_ico = rootView.findViewById(R.id.left_ico);
        ImageView right_menu_2 = rootView.findViewById(R.id.right_menu_2);
        ImageView right_menu_1 = rootView.findViewById(R.id.right_menu_1);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.menu));
        left_ico.setImageResource(R.drawable.ic_nav_02_back);
        right_menu_2.setVisibility(View.GONE);
        right_menu_1.setVisibility(View.GONE);
        // The back arrow pops the top back-stack entry rather than opening a fragment.
        left_ico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        //디렉토리 경로 설정
        bmpath = getActivity().getFilesDir().toString();

        // 로그인 여부 판단하여 화면 및 계정 기능 처리
        if (ls_UserId.equals("")) {     // 비로그인 상태
            ll_login.setVisibility(View.GONE);
        } else {
            ll_nologin.setVisibility(View.GONE);
            tv_mail.setText(ls_UserId);
            tv_othername.setText(((GlobalVariable) getActivity().getApplication()).getName());

            // 프로필 사진 불러오기
            FileManagement fileManagement = new FileManagement(this.getActivity());
            // The picture is loaded only when this user's PNG already exists; otherwise the image
            // set in the layout stays.
            if (fileManagement.isFileExist(bmpath + "/" + ls_UserId + ".png")) {
                iv_picture.setImageBitmap(fileManagement.readBitmap(bmpath + "/" + ls_UserId + ".png"));
            }
        }

        // 初始化選單項目
        MenuList.setAdapter(new MyAdapter(this.getActivity()));
        MenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {     // 設定清單點選事件
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuAction(position);
            }
        });

        // 登入按鈕
        buttonlogin.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           toFragment("FragmentLogin");
                       }
                   });

        // 使用者圖片 點選事件：上傳自訂圖片
        iv_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is the only case that onActivityResult handles in its switch.
                Intent it = new Intent("android.intent.action.GET_CONTENT");
                it.setType("image/*");
                startActivityForResult(it,0);   // 啟動內建相簿來選取圖片
            }
        });

        // 進入登入資料編輯清單
        ll_userdata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toFragment("FragmentUserData");
            }
        });

        return rootView;
    }

    /**
     * Only RESULT_OK with request code 0 is handled, so a cancelled pick leaves the picture
     * unchanged. The bitmap is decoded from the returned URI, saved through FileManagement as
     * "<user ID>.png", and then read back to update the view. IOException is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Bitmap bmp = null;

        if(resultCode == Activity.RESULT_OK){ // 選取圖片
            ContentResolver resolver = getActivity().getContentResolver();
            switch (requestCode){
                case 0:  // 處理來自相簿傳回的圖檔
                    try {
                        Uri originalUri = data.getData(); // 取得原始圖檔位置
                        bmp = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getActivity().managedQuery(originalUri, proj, null, null, null);
                        // A null cursor or a missing data column gives column_index -1. Either -1
                        // or an empty cursor makes path null without calling getString.
                        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        String path = column_index < 0 || !cursor.moveToFirst() ? null : cursor.getString(column_index); // 原始圖檔路徑

                        // 創建或更改當前使用者圖片
                        FileManagement fileManagement = new FileManagement(this.getActivity());
                        // SaveBitmap receives only the file name, while readBitmap is given the
                        // full path built from bmpath with the same name.
                        fileManagement.SaveBitmap(ls_UserId + ".png", bmp);
                        iv_picture.setImageBitmap(fileManagement.readBitmap(bmpath + "/" + ls_UserId + ".png"));
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
            }
        }
    }

    // 選單點選後的動作
    private void MenuAction(int position) {
        // Positions follow the order of the string arrays in getData. For a guest, position 0
        // opens About instead of the key list. Position 4 (logout) only exists when the logged-in
        // array has a fifth row.
        switch (position){
            case 0:                 // 點選電子鑰匙 切換頁面
                if (ls_UserId.equals("")) {
                    toFragment("FragmentAbout");
                } else {
                    toFragment("FragmentNetShareKeyListAll");
                }
                break;
            case 1:
                toFragment("FragmentNotify");
                break;

            case 2:
                toFragment("FragmentAddressBook");
                break;
            case 3:                 // 點選關於：切換主畫面至關於頁
                toFragment("FragmentAbout");
                break;
            case 4:
                // Logout asks for confirmation first. On OK, MainActivity.logout runs and this
                // menu is popped off the back stack; Cancel only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.AlertDialogTitle03));
                builder.setMessage(getString(R.string.login22));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.logout();

                        // 返回上一頁
                        FragmentManager fragmentManager = getFragmentManager();
                        fragmentManager.popBackStack();
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                break;
        }
    }

    // 切換fragment
    private void toFragment(String fragmentTag) {
        // Maps the tag to a new fragment instance by a case-insensitive comparison. The same tag
        // names both the fragment in the manager and its back-stack entry, so pressing back
        // returns to this menu.
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = null;

        if (fragmentTag.equalsIgnoreCase("FragmentLogin")) {
            fragment = new FragmentLogin();
        } else if (fragmentTag.equalsIgnoreCase("FragmentAbout")) {
            fragment = new FragmentAbout();
        } else if (fragmentTag.equalsIgnoreCase("FragmentNotify")) {
            fragment = new FragmentNotify();
        } else if (fragmentTag.equalsIgnoreCase("FragmentNetShareKeyListAll")) {
            fragment = new FragmentNetShareKeyListAll();
        } else if (fragmentTag.equalsIgnoreCase("FragmentUserData")) {
            fragment = new FragmentUserData();
        } else if (fragmentTag.equalsIgnoreCase("FragmentAddressBook")) {
            fragment = new FragmentAddressBook();
        }

        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit();
    }

    /**
     * Each call to getCount or getView rebuilds its lists from resources through getData and getIc
     * instead of keeping them.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public  MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count equals the length of the string array for the current login state.
            return getData().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // convertView is null only when the list has no row to recycle; otherwise the holder
            // stored in its tag is reused.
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

            holder.title.setText(getData().get(position).get("ItemTitle").toString());
            // getIc stores each drawable ID as a decimal string, which is parsed back to an int
            // here before the drawable is loaded.
            holder.ic.setImageDrawable(getResources().getDrawable(Integer.parseInt(getIc().get(position).get("ItemIc").toString()), null));
            return convertView;
        }
    }

    // 初始化選單文字
    private ArrayList<HashMap<String, Object>> getData() {
        // Each row is a one-entry map keyed "ItemTitle". The array resource is chosen by whether
        // the user ID is empty, and that choice also sets Menu_Items for getIc.
        ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
        Resources res = getResources();

        if (ls_UserId.equals("")) { // 臨時用戶
            Menu_Items = res.getStringArray(R.array.ble_device_menu_guest);
        } else {    // 登入用戶
            Menu_Items = res.getStringArray(R.array.ble_device_menu);
        }

        for (int i = 0; i < Menu_Items.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemTitle", Menu_Items[i]);
            mylist.add(map);
        }

        return mylist;
    }

    // 初始化選單圖案
    private ArrayList<HashMap<String, Object>> getIc() {
        ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
        // Icons are indexed by row position. For a guest, slot 0 is replaced by the about icon,
        // matching MenuAction, where position 0 opens About for a guest.
        Integer[] Menu_ic = {R.drawable.menu_1, R.drawable.menu_2, R.drawable.menu_3, R.drawable.about, R.drawable.logout};
        if (ls_UserId.equals("")) {
            Menu_ic[0] = R.drawable.about;
        }

        // This loop is bounded by Menu_Items, set by getData, so a menu array longer than 5
        // entries throws ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < Menu_Items.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // The ID is stored in text form, so a resource ID round-trips through Integer.toString
            // here and Integer.parseInt in getView.
            map.put("ItemIc", Integer.toString(Menu_ic[i]));
            mylist.add(map);
        }

        return mylist;
    }


}
