/*
 * Collects a new 16-character setup password in four 4-character fields, either typed or filled
 * with a random value. It passes the password to the activity's ActivateBleDeviceStep3 together
 * with the remember-password checkbox state. Unlike the old-password screen, input is checked in
 * the order empty, isnum, then length, and a short entry is rejected rather than padded. Cancel
 * disconnects the activity's current device and returns to the home page. A ConnectWait for that
 * device is created with the view and closed in onDestroyView; none of this screen's listeners
 * call operation_action.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

//裝置安裝密碼輸入(管理員密碼)

public class FragmentBLEDeviceChangeSetuppwdInput extends Fragment {
    private static final String TAG = "FragmentBLEDeviceChangeSetuppwdInput";
    private MainActivity mActivity = null;
    private Button nextButton;
    private Button cancelButton;
    private Button bt_autopw;
    private EditText ETSetupPWD1;
    private EditText ETSetupPWD2;
    private EditText ETSetupPWD3;
    private EditText ETSetupPWD4;
    /** Taken from the CBrpw checkbox when next is pressed. */
    private Boolean isremember =true;                       //true--記住密碼
    private ConnectWait mConnectWait;        //連線在背景執行的副程式
    private CheckBox CBrpw;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View inflatedView = inflater.inflate(R.layout.fragment_layout_ble_device_change_setuppwdinput, container, false);
        mActivity = (MainActivity) getActivity();
        //取得元件
        ETSetupPWD1 = inflatedView.findViewById(R.id.etSetupPWD1);
        ETSetupPWD2 = inflatedView.findViewById(R.id.etSetupPWD2);
        ETSetupPWD3 = inflatedView.findViewById(R.id.etSetupPWD3);
        ETSetupPWD4 = inflatedView.findViewById(R.id.etSetupPWD4);
        nextButton = inflatedView.findViewById(R.id.BTNnext);
        cancelButton = inflatedView.findViewById(R.id.BTNcancel);
        bt_autopw = inflatedView.findViewById(R.id.autopw);      //自動產生安裝密碼
        CBrpw = inflatedView.findViewById(R.id.cbRememberPW);


        //密碼欄位偵測
        TextWatcher tw = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // All four checks run on every keystroke in any field, so focus walks forward
                // through each full field and stops at the first one that is not full.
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

                // Unlike the old-password screen, the keyboard is hidden at once, with flags 0 and
                // no pause.
                if (ETSetupPWD4.getText().toString().length() == 4) {
                    View view = getActivity().getCurrentFocus();
                    IBinder windowToken = view.getWindowToken();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(windowToken, 0);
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



                if (SetupPin.equals("")) {       // 密碼空白
                    MessageFunction mMessageFunction = new MessageFunction();
                    mMessageFunction.alert(getActivity(),getString(R.string.AlertDialogTitle02) , getString(R.string.AlertDialogMessage0204));
                    return;
                }


                Userstar us = new Userstar();
                // Because isnum is checked before length, any entry that fails isnum gets the 0206
                // alert even when it is also short. Only entries that pass isnum reach the length
                // check.
                if(!us.isnum(SetupPin)) {
                    MessageFunction mMessageFunction = new MessageFunction();
                    mMessageFunction.alert(getActivity(), getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0206));
                    return;
                }


                // Exactly 16 characters are required with no padding. For example, 12 characters
                // raise the 0205 alert and the method returns.
                if (SetupPin.length() != 16) {
                    MessageFunction mMessageFunction = new MessageFunction();
                    mMessageFunction.alert(getActivity(), getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0205));
                    return;
                }
                else {
                   // The checkbox is read only at this point, so its state when next is pressed is
                   // what ActivateBleDeviceStep3 receives.
                   isremember = CBrpw.isChecked();
                   mActivity.ActivateBleDeviceStep3(SetupPin , isremember);
                 }
            }

        });       //nextButton.setOnClickListener(new View.OnClickListener() {


        //取消
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity's no-argument getDevice(), not an address lookup, then swaps
                // in the home page without a back-stack entry.
                mActivity.disconnect(mActivity.getDevice());
                FragmentHomePage mFragmentHomePage = new FragmentHomePage();
                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, mFragmentHomePage, "FragmentHomePage")
                        .commit();
            }
        });       //cancelButton.setOnClickListener(new View.OnClickListener() {



        //自動產生鎖的管理密碼
        bt_autopw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Userstar userstar = new Userstar();
                //產生隨機16字的密碼
                String tmp = userstar.random_value(1, 16);
                // The random value must be at least 16 characters for these four substrings (0–4,
                // 4–8, 8–12, 12–16). Each setText fires the watcher, so focus walks along and the
                // keyboard hides once the fourth field is filled.
                ETSetupPWD1.setText(tmp.substring(0,4));
                ETSetupPWD2.setText(tmp.substring(4,8));
                ETSetupPWD3.setText(tmp.substring(8,12));
                ETSetupPWD4.setText(tmp.substring(12,16));

            }
        });





        BluetoothDevice mdevice = mActivity.getDevice();
        // Created with the activity's current device and 60, where the old-password screen passes
        // 30. It lives until onDestroyView closes it.
        mConnectWait =new ConnectWait(mActivity, mdevice, 60);                                          //等待連線


        return inflatedView;

    }       // onCreateView

    @Override
    public void onPause() {
        super.onPause();

    }




    @Override
    public void onDestroyView(){
        super.onDestroyView();
        mConnectWait.close();
    }




}       //public class FragmentBLEDeviceChangeSetuppwdInput extends Fragment {
