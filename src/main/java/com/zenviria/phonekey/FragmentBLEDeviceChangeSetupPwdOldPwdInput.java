/*
 * Collects a setup password in four 4-character fields for the device whose address arrives in the
 * "address" argument. It then passes the password to the activity's ActivateBleDeviceStep2 under
 * the "ChangeMasterPW" tag. On creation it looks the device up: when none is found it alerts and
 * disables next, otherwise it connects if not already connected. A forgot-password link, shown
 * when the phone has an NFC adapter, starts an NFC flow whose verified result reaches
 * ActivateBleDeviceStep2 under the "NFC" tag instead. One ConnectWait is shared by the listeners,
 * poked through operation_action on keystrokes and actions, and closed when the view is destroyed.
 */
package com.zenviria.phonekey;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

//管理員密碼輸入畫面

public class FragmentBLEDeviceChangeSetupPwdOldPwdInput extends Fragment {
    private static final String TAG = "FragmentBLEDeviceChangeSetupPwdOldPwdInput";
    private MainActivity mActivity;
    private MessageFunction mMessageFunction;
    private Button nextButton;
    private Button cancelButton;
    private TextView tv_forgetSetupPWD;
    private EditText ETSetupPWD1;
    private EditText ETSetupPWD2;
    private EditText ETSetupPWD3;
    private EditText ETSetupPWD4;
    private ConnectWait mConnectWait;        //連線在背景執行的副程式
    private String ls_address;
    private BluetoothDevice device = null ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View inflatedView = inflater.inflate(R.layout.fragment_layout_ble_device_change_setuppwd_oldpwd_input, container, false);
        mActivity = (MainActivity) getActivity();
        mMessageFunction = new MessageFunction();
        // Records this screen on the activity under "ChangeMasterPW", the same tag the next button
        // later passes to ActivateBleDeviceStep2.
        mActivity.CurrentFragmentTag = "ChangeMasterPW";
        // The fragment must be created with an arguments bundle that holds "address";
        // getArguments() is dereferenced with no check.
        ls_address = getArguments().getString("address");
        device = mActivity.getDevice(ls_address);
        Toolbar tb_toolbar = inflatedView.findViewById(R.id.tb_toolbar);
        TextView textView_title = inflatedView.findViewById(R.id.toolbar_title);
        TextView textView_menu_left = inflatedView.findViewById(R.id.menu_left);
        tb_toolbar.setBackgroundColor(Color.WHITE);
        textView_title.setText(getResources().getStringArray(R.array.device_settings_items_03)[0]);
        textView_menu_left.setText("< " + getString(R.string.fragment_title08));
        textView_menu_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });




        //取得元件
        ETSetupPWD1 = inflatedView.findViewById(R.id.etSetupPWD1);
        ETSetupPWD2 = inflatedView.findViewById(R.id.etSetupPWD2);
        ETSetupPWD3 = inflatedView.findViewById(R.id.etSetupPWD3);
        ETSetupPWD4 = inflatedView.findViewById(R.id.etSetupPWD4);
        nextButton = inflatedView.findViewById(R.id.BTNnext);
        cancelButton = inflatedView.findViewById(R.id.BTNcancel);
        tv_forgetSetupPWD = inflatedView.findViewById(R.id.tv_forgetSetupPWD);
        if(device == null){                               //若取不到裝置硬體位址,則裝置沒有設定成功-->關閉'下一步'按鈕
            mMessageFunction.alert(getActivity(),getString(R.string.AlertDialogTitle03) , getString(R.string.note01));
            nextButton.setEnabled(false);
            tv_forgetSetupPWD.setVisibility(View.VISIBLE);              // 顯示忘記安裝密碼?
        }
        else{
            com.zenviria.phonekey.ble.common.BleDeviceInfo mDeviceInfo = mActivity.findDeviceInfo(device);
            // Connects only when the activity's info for this device reports no connection, so an
            // existing link is reused.
            if (mDeviceInfo.getConnState() == false)   mActivity.connect(device);
        }
        // These lines set the link's final visibility whichever branch ran above: it is hidden
        // unless getDefaultAdapter returns an NFC adapter.
        tv_forgetSetupPWD.setVisibility(View.INVISIBLE);
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        if(mNfcAdapter != null) tv_forgetSetupPWD.setVisibility(View.VISIBLE);


        //密碼欄位偵測
        TextWatcher tw = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every keystroke calls operation_action on the connection waiter. mConnectWait is
                // created at the end of onCreateView, so this listener must not fire before that
                // line runs.
                mConnectWait.operation_action();

                // All four checks run on every keystroke in any field, so focus walks forward
                // through each full field. For example, if fields 1 and 2 hold 4 characters and
                // field 3 holds 2, focus goes to 2, then to 3, and stops there.
                if (ETSetupPWD1.getText().toString().length() == 4){
                    ETSetupPWD1.clearFocus();
                    ETSetupPWD2.requestFocus();
                }
                if (ETSetupPWD2.getText().toString().length() == 4) {
                    ETSetupPWD2.clearFocus();
                    ETSetupPWD3.requestFocus();
                }

                if (ETSetupPWD3.getText().toString().length() == 4) {
                    ETSetupPWD3.clearFocus();
                    ETSetupPWD4.requestFocus();
                }


                // Once the fourth field holds 4 characters, the keyboard is hidden for the window
                // of whichever view has focus, after a 300 ms pause on this thread.
                if (ETSetupPWD4.getText().toString().length() == 4) {
                    //隱藏軟鍵盤
                    View view = getActivity().getCurrentFocus();
                    IBinder windowToken = view.getWindowToken();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    try {
                        Thread.sleep(300);                //  稍候再收起鍵盤
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };



        ETSetupPWD1.addTextChangedListener(tw);
        ETSetupPWD2.addTextChangedListener(tw);
        ETSetupPWD3.addTextChangedListener(tw);
        ETSetupPWD4.addTextChangedListener(tw);




        //下一步
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String SetupPin = ETSetupPWD1.getText().toString() +
                        ETSetupPWD2.getText().toString() +
                        ETSetupPWD3.getText().toString() +
                        ETSetupPWD4.getText().toString();



                // The joined string is empty only when all four fields are empty.
                if (SetupPin.equals("")) {       // 密碼空白

                    mMessageFunction.alert(getActivity(),getString(R.string.AlertDialogTitle02) , getString(R.string.AlertDialogMessage0204));
                    return;
                }

                // Left-pads to 16 with zeros. For example, 12 characters "123412341234" gives
                // substring(12) = "0000", so the result is "0000123412341234".
                if (SetupPin.length() != 16) {                           // 不足16位時前面補0
                    SetupPin = "0000000000000000".substring(SetupPin.length()) + SetupPin;
                }

                Userstar us = new Userstar();
                // The isnum check runs on the padded string, so the added zeros are part of what
                // it sees.
                if(!us.isnum(SetupPin)) {
                    mMessageFunction.alert(getActivity(), getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0206));
                    return;
                }

                // The first and third arguments are fixed zero strings on this path.
                // onActivityResult fills the same positions with the NFC UID and C values.
                mActivity.ActivateBleDeviceStep2("0000000000000000", SetupPin, "00000000", "ChangeMasterPW");
                mConnectWait.operation_action();
            }
        });       //nextButton.setOnClickListener(new View.OnClickListener() {


        //取消
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disconnects the device looked up by address, then swaps in the home page without
                // adding a back-stack entry, so Back does not return here.
                mActivity.disconnect(device);

                FragmentHomePage mFragmentHomePage = new FragmentHomePage();
                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, mFragmentHomePage, "FragmentHomePage")
                        .commit();
            }
        });       //cancelButton.setOnClickListener(new View.OnClickListener() {



        //忘記管理員密碼
        tv_forgetSetupPWD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
                // The link is only made visible when an adapter exists, so mNfcAdapter is expected
                // to be non-null here.
                if(mNfcAdapter.isEnabled()){                                           //NFC已經開啟
                    Toast.makeText(getActivity(), getString(R.string.nfc02), Toast.LENGTH_SHORT).show();
                    // The callback is registered before WriteData so that it is in place before
                    // the command goes out. Only a value of 1 opens the NFC verify screen, with
                    // the returned data passed as "T1".
                    mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack6() { //註冊回傳功能
                        @Override
                        public void UseCallbackData(int value ,String data) {
                            if (value == 1) {
                                Intent intent = new Intent(getActivity(), ActivityNFCVerify.class);
                                intent.putExtra("T1", data);
                                // Request code 1 is the one onActivityResult acts on.
                                startActivityForResult(intent, 1);                       // Response
                            }
                        }
                    });
                    mActivity.setFlowValue(1,"NFC");                               //Flow Type=1 NFC驗證
                    mActivity.WriteData("0501");
                    mConnectWait.operation_action();
                }
                else{
                    Toast.makeText(getActivity(),getString(R.string.nfc04),Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Created last and shared by the listeners above, which only use it once they are invoked.
        // It receives the looked-up device, which is null when the lookup failed, and 30, where
        // the other setup screen passes 60.
        mConnectWait =new ConnectWait(mActivity, device, 30);                                          //等待連線

        return inflatedView;

    }       // onCreateView




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request 1 with RESULT_OK. It appends "01" to C and hands UID, AC3 and the
        // extended C to ActivateBleDeviceStep2 under the "NFC" tag.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                String lsUID = extras.getString("UID");
                String lsAC3  = extras.getString("AC3") ;
                String lsC = extras.getString("C");
                lsC = lsC + "01" ;
                mActivity.ActivateBleDeviceStep2(lsUID, lsAC3, lsC,"NFC");
            }
        }
    }


    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Each onCreateView builds a new ConnectWait, so closing it here pairs with the one made
        // for this view.
        mConnectWait.close();
    }




}       //public class FragmentBLEDeviceChangeSetupPwdOldPwdInput extends Fragment {
