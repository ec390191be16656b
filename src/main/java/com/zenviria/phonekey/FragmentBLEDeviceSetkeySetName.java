/*
 * Lets the user name the key and the lock on a paired Bluetooth lock, then writes the key name to
 * the lock and saves both names locally. When the view is created it sends the activity's master
 * key with an eight-digit hex time field and fills both name fields with defaults. The next button
 * checks the inputs, hex-encodes the key name to a fixed 24 characters, registers a reply callback
 * on the activity's lock flow and then writes the command. A "01" reply saves both names under the
 * device address and returns to the home page. Leaving the view disconnects the device and closes
 * the connection timer.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

public class FragmentBLEDeviceSetkeySetName extends Fragment {

    private final String TAG = FragmentBLEDeviceSetkeySetName.class.getSimpleName();

    private MainActivity mActivity;
    private BluetoothDevice mBluetoothDevice = null;
    /**
     * Created at the end of onCreateView and closed in onDestroyView, so it lives exactly as long
     * as this view.
     */
    private ConnectWait mConnectWait;

    private DatabaseHelper mdatabaseHelper;
    private EditText et_keyname;
    private EditText et_lockname;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_ble_setkey_setname, container, false);

        //建立資料庫
        mdatabaseHelper = new DatabaseHelper(getActivity());

        //讀取取得藍芽裝置資料
        mActivity=(MainActivity) getActivity();     // get the main activity
        // The device comes from the activity, not from arguments; its address keys the saved names
        // and its name picks the default lock name.
        mBluetoothDevice = mActivity.getDevice();

        SoftHideKeyBoardUtil.assistActivity(mActivity);

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        ImageView left_ico   = view.findViewById(R.id.left_ico);
        ImageView right_menu_2   = view.findViewById(R.id.right_menu_2);
        ImageView right_menu_1   = view.findViewById(R.id.right_menu_1);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.fragment_title06));
        left_ico.setVisibility(View.INVISIBLE);
        right_menu_2.setVisibility(View.GONE);
        right_menu_1.setImageResource(R.drawable.ic_nav_06_cancel);
        // Cancel saves nothing; replacing this fragment destroys its view, so onDestroyView still
        // disconnects the device and closes the wait timer.
        right_menu_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //跳轉到畫面待命畫面
                Fragment   oFragment            = new FragmentHomePage();
                FragmentManager fragmentManager    = getFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame,oFragment,"FragmentHomePage")
                        .commit();   //執行載入Fragment元件
            }
        });

        /// 重設藍芽裝置主引導碼
        Userstar  oUserstar=new Userstar();
        // ll_sec comes from Userstar.getSec with the fixed start "20000101000000" and the current
        // time converted by get_GMT; it is sent below as exactly eight hex digits.
        long ll_sec = oUserstar.getSec("20000101000000", oUserstar.get_GMT(oUserstar.get_nowtime()));
        String ls_invalid_time = Long.toHexString(ll_sec);
        // Long.toHexString gives lowercase digits with no leading zeros, so a short value is
        // left-padded: 0x1a2b3 gives "1a2b3", which becomes "0001a2b3". A value needing more than
        // eight digits, including any negative value (16 hex digits), is replaced by "FFFFFFFF".
        if (ls_invalid_time.length() < 8) {
            ls_invalid_time="00000000".substring(0,8-ls_invalid_time.length())+ls_invalid_time;
        }else if(ls_invalid_time.length() > 8){
            ls_invalid_time="FFFFFFFF";
        }
        // Uses the activity's current masterkey, which the setup-password screen's next button
        // assigns before this screen is reached.
        mActivity.entMasterkey("0613",mActivity.masterkey,ls_invalid_time);


        //預設keyname
        Button btn_next = view.findViewById(R.id.btnext);
        String ls_name = ((GlobalVariable) getActivity().getApplication()).getName();
        et_keyname = view.findViewById(R.id.editTextKeyName);
        et_lockname = view.findViewById(R.id.editTextlockName);
        // A null stored name is treated like an empty one, so the default branch below runs.
        String ls_keyname = (ls_name==null)?"":ls_name;

        // With no stored name, the default is "user-" plus the first three characters of the IMEI;
        // a stored name is cut to 12 characters, the key name's limit checked on next.
        if(ls_keyname.equals(""))
            ls_keyname = "user-"+((GlobalVariable) getActivity().getApplication()).getIMEI().substring(0,3);
        else{//名字超過12個字元請先縮短名字
            if(ls_keyname.length()>12)
                ls_keyname = ls_keyname.substring(0,12);
        }
        et_keyname.setText(ls_keyname);
        //預設lockname
        String ls_lockname = "";
        // Requires a device name of at least three characters; the prefix match is case-sensitive,
        // so "CUR-01" gives lockkind02 and an unknown prefix gives lockkind99.
        if ("GRG".equals(mBluetoothDevice.getName().substring(0,3))) {
            ls_lockname = getString(R.string.lockkind01);
        }else if("CUR".equals(mBluetoothDevice.getName().substring(0,3))){
            ls_lockname = getString(R.string.lockkind02);
        }else if("SAF".equals(mBluetoothDevice.getName().substring(0,3))){
            ls_lockname = getString(R.string.lockkind03);
        }else if("COE".equals(mBluetoothDevice.getName().substring(0,3))){
            ls_lockname = getString(R.string.lockkind04);

        }else{
            ls_lockname = getString(R.string.lockkind99);
        }
        et_lockname.setText(ls_lockname);

        btn_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String ls_keyname = et_keyname.getText().toString().trim();  //讀取輸入鑰匙名稱
                String ls_lockname = et_lockname.getText().toString().trim();  //讀取輸入鎖名稱

                et_keyname.setError(null);
                et_lockname.setError(null);

                // Both fields are trimmed before checking, so input made only of spaces counts as
                // empty; the error is shown on that field and nothing is sent.
                if(ls_keyname.equals("")){
                    et_keyname.setError(getString(R.string.Input)+getString(R.string.setkey24));     //請輸入
                    et_keyname.requestFocus();
                    return;
                }

                if(ls_lockname.equals("")){
                    et_lockname.setError(getString(R.string.Input)+getString(R.string.setkey25));     //請輸入
                    et_lockname.requestFocus();
                    return;
                }

                // Only the hex form is length-checked, so the limit is on encoded length, not on
                // typed characters.
                ls_keyname = new Userstar().StringToHex(ls_keyname);
                int len_keyname = ls_keyname.length();
                // The command field is exactly 24 hex characters: longer input is rejected with
                // the formatted length message, shorter input is padded with "20" pairs, e.g. a
                // 6-character hex string gains 18 characters.
                if(len_keyname>24){
                    String ls_msg = String.format(getResources().getString(R.string.len), "12", "4");
                    et_keyname.setError(ls_msg);
                    et_keyname.requestFocus();
                    return;
                }else if(len_keyname<24)
                    ls_keyname = ls_keyname +"202020202020202020202020".substring(0,24-len_keyname);

                // Registered before WriteData so the reply cannot arrive without a handler. The
                // database gets the plain trimmed text from the fields, not the hex form. Any
                // reply other than "01" does nothing and leaves the user on this screen.
                mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack6()
                {
                    public void UseCallbackData(int index, String data)
                    {
                        if (data.equals("01")) {
                            mdatabaseHelper.SetBleData(mBluetoothDevice.getAddress(),"KeyName", et_keyname.getText().toString().trim());
                            mdatabaseHelper.SetBleData(mBluetoothDevice.getAddress(),"LockName", et_lockname.getText().toString().trim());
                            Toast.makeText(mActivity, getString(R.string.setkey34), Toast.LENGTH_SHORT).show();

                            //跳轉到待命畫面
                            Fragment   oFragment            = new FragmentHomePage();
                            FragmentManager fragmentManager    = getFragmentManager();
                            fragmentManager.beginTransaction()
                                    .replace(R.id.content_frame,oFragment,"FragmentHomePage")
                                    .commit();   //執行載入Fragment元件
                        }
                    }
                });

                // The written command is the prefix "0109" followed by the 24-character key-name
                // field.
                mActivity.WriteData("0109"+ls_keyname);
            }
        });


        //長時間沒有連接藍芽，將自動關閉藍芽監控
        mConnectWait = new ConnectWait(mActivity, mBluetoothDevice, 60);

        return view;

    }

    public void onDestroyView() {
        super.onDestroyView();

        // Runs on every exit from this view, whether by cancel, by the successful reply or by the
        // system.
        mActivity.disconnect(mBluetoothDevice);
        mConnectWait.close();
    }

}
