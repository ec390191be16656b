/*
 * Asks for the lock's 16-digit setup password in four 4-character fields and starts the set-key
 * exchange with it, or lets the user recover it through NFC. On creation it registers a reply
 * callback and writes "0100"; an "00" reply moves to the activation-code screen, passing along the
 * address argument. The next button checks the digits, zero-pads them to 16, stores them as the
 * activity's masterkey, calls BleDeviceSetkeyStep1 and schedules one repeat three seconds later.
 * The forget button registers its own callback on the same lock flow, writes "0501" and opens
 * ActivityNFCVerify, whose result feeds ActivateBleDeviceStep2. onDestroyView cancels the pending
 * repeat, hides the keyboard and closes the connection timer.
 */
package com.zenviria.phonekey;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

public class FragmentBLEDeviceSetkeySetuppwdInput extends Fragment {
    private static final String TAG = FragmentBLEDeviceSetkeySetuppwdInput.class.getSimpleName();

    private MainActivity mActivity = null;

    private EditText ETSetupPWD1;
    private EditText ETSetupPWD2;
    private EditText ETSetupPWD3;
    private EditText ETSetupPWD4;
    private Button nextButton;
    private TextView forgetButton;
    private String ls_address = "";

    private ConnectWait mConnectWait;

    /**
     * Belongs to the thread that creates the fragment, so the delayed retry runs on the UI thread.
     */
    private Handler handler = new Handler();
    private BluetoothDevice device;
    /**
     * Repeats step 1 with mActivity.masterkey, which the next button sets to the entered password
     * before posting this. removeCallbacks then drops any further pending posts of this runnable,
     * so earlier clicks that queued it do not repeat.
     */
    private Runnable myRunnable = new Runnable() {
        public void run() {
            mActivity.BleDeviceSetkeyStep1(mActivity.masterkey,device);
            handler.removeCallbacks(myRunnable);
        }
    };
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_ble_setkey_setuppwdinput, container, false);

        mActivity=(MainActivity) getActivity(); //掣取目前activity容器
        // Marks the activity as showing the set-key screen.
        mActivity.CurrentFragmentTag = "SetKey";

        Bundle args = getArguments();
        if (args != null) {
            // Stays "" when there are no arguments; it is only passed on to the activation-code
            // screen.
            ls_address = args.getString("address");
        }

        device = mActivity.getDevice();

        SoftHideKeyBoardUtil.assistActivity(mActivity);

        Toolbar   toolbar= view.findViewById(R.id.tb_toolbar);
        TextView  toolbar_title = view.findViewById(R.id.toolbar_title);
        ImageView left_ico = view.findViewById(R.id.left_ico);
        ImageView right_menu_2 = view.findViewById(R.id.right_menu_2);
        ImageView right_menu_1 = view.findViewById(R.id.right_menu_1);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.fragment_title06));
        left_ico.setVisibility(View.INVISIBLE);//無法點選
        right_menu_2.setVisibility(View.GONE);//無法點選
        right_menu_1.setImageResource(R.drawable.ic_nav_06_cancel);
        right_menu_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Disconnects before leaving, unlike the names screen, which disconnects in
                // onDestroyView.
                mActivity.disconnect(device);

                //跳轉到畫面待命畫面
                Fragment   oFragment            = new FragmentHomePage();
                FragmentManager fragmentManager    = getFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame,oFragment,"FragmentHomePage")
                        .commit();   //執行載入Fragment元件

            }
        });

        ETSetupPWD1=view.findViewById(R.id.etSetupPWD1);
        ETSetupPWD2=view.findViewById(R.id.etSetupPWD2);
        ETSetupPWD3=view.findViewById(R.id.etSetupPWD3);
        ETSetupPWD4=view.findViewById(R.id.etSetupPWD4);

        nextButton=view.findViewById(R.id.BTNnext);
        forgetButton=view.findViewById(R.id.BTNforgetSetupPWD);

        //顯示預設值
        String ls_masterkey = mActivity.masterkey;

        // masterkey must not be null here. A key shorter than 16 is right-padded with zeros for
        // display, e.g. "1234" shows as "1234", "0000", "0000", "0000". Only the first 16
        // characters are shown.
        if (!ls_masterkey.equals("")){

            if (ls_masterkey.length()<16){
                ls_masterkey = ls_masterkey + "0000000000000000".substring(0,16-ls_masterkey.length());
            }


            //分成四段顯示
            ETSetupPWD1.setText(ls_masterkey.substring(0,4));
            ETSetupPWD2.setText(ls_masterkey.substring(4,8));
            ETSetupPWD3.setText(ls_masterkey.substring(8,12));
            ETSetupPWD4.setText(ls_masterkey.substring(12,16));
        }

        // The fields are filled above before this watcher is attached, so the prefill causes no
        // focus jumps.
        TextWatcher oETWatcher=new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every change in any field checks all four, so focus ends on the field after the last
            // full one: typing the fourth character into field 1 moves focus to field 2.
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //判斷輸入幾個字焦點轉換
                if (ETSetupPWD1.getText().toString().length()==4) {
                    ETSetupPWD1.clearFocus();
                    ETSetupPWD2.requestFocus();
                }
                if (ETSetupPWD2.getText().toString().length()==4) {
                    ETSetupPWD2.clearFocus();
                    ETSetupPWD3.requestFocus();
                }
                if (ETSetupPWD3.getText().toString().length()==4) {
                    ETSetupPWD3.clearFocus();
                    ETSetupPWD4.requestFocus();
                }
                if (ETSetupPWD4.getText().toString().length()==4) {
                    View v = getActivity().getCurrentFocus();
                    IBinder ib = v.getWindowToken();
                    InputMethodManager imm  = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                }
            }

            public void afterTextChanged(Editable s) {}

        };

        ETSetupPWD1.addTextChangedListener(oETWatcher);
        ETSetupPWD2.addTextChangedListener(oETWatcher);
        ETSetupPWD3.addTextChangedListener(oETWatcher);
        ETSetupPWD4.addTextChangedListener(oETWatcher);

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //確認是否有輸入新密碼
                String SetupPassword = ETSetupPWD1.getText().toString()+ETSetupPWD2.getText().toString()+ETSetupPWD3.getText().toString()+ETSetupPWD4.getText().toString();

                // The joined text is empty only when all four fields are empty; non-numeric input
                // is rejected before any padding.
                if(SetupPassword.equals("")){
                    MessageFunction.alert(getActivity() , getString(R.string.AlertDialogTitle02),getString(R.string.AlertDialogMessage0204));
                    return;
                }else if (!new Userstar().isnum(SetupPassword)){
                    MessageFunction.alert(getActivity() , getString(R.string.AlertDialogTitle02),getString(R.string.AlertDialogMessage0206));
                    return;
                }else if(SetupPassword.length()!=16){
                    // Short input is left-padded with zeros, e.g. "12345678" becomes
                    // "0000000012345678". The display prefill above pads on the right instead.
                    SetupPassword = "0000000000000000".substring(SetupPassword.length())+SetupPassword;
                }

                // Stays disabled for the life of this view, so one click sends step 1 only once
                // plus the one delayed repeat.
                nextButton.setEnabled(false);

                // The entered password becomes the stored master key; the delayed retry and the
                // names screen then use it.
                mActivity.masterkey = SetupPassword;

                mActivity.BleDeviceSetkeyStep1(SetupPassword,device);
                // The repeat is cancelled if the view is destroyed first, for example when the
                // "00" reply replaces this fragment within three seconds.
                handler.postDelayed(myRunnable, 3000);

            }
        });

        forgetButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());

                // step 1 : Check if NFC exists and enable before create the reader
                if (nfcAdapter != null) {
                    if (nfcAdapter.isEnabled()) {

                        Toast.makeText(getActivity(), getString(R.string.nfc02), Toast.LENGTH_SHORT).show();

                        mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack6() {
                            public void UseCallbackData(int index, String data) {

                                // Only index 1 opens the verify screen, with the reply data as
                                // extra "T1". Request code 1 is the one onActivityResult handles.
                                if (index == 1) {
                                    //開啟NFC驗證畫面
                                    Intent intent = new Intent(getActivity(), ActivityNFCVerify.class);
                                    intent.putExtra("T1", data);
                                    startActivityForResult(intent, 1);
                                }

                            }});

                        // The activation kind is set before "0501" is written, so the flow already
                        // knows this is the NFC path when the reply comes back.
                        mActivity.getUserstarLockFlow().setActivateKind("NFC");
                        mActivity.WriteData("0501");

                    } else {
                        Toast.makeText(getActivity(), getString(R.string.nfc04), Toast.LENGTH_SHORT).show();
                    }
            }else {
                    Toast.makeText(getActivity(), getString(R.string.nfc03), Toast.LENGTH_SHORT).show();
                }

            }
        });


        // Registered before the "0100" write below so its reply is handled. Only the data "00"
        // leads on; other replies leave the user on this screen.
        mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack6() {

            public void UseCallbackData(int index, String data) {
                if (data.equals("00")) {
                    FragmentManager fragmentManager = getFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("address",ls_address);
                    Fragment fragment = new FragmentBLEDeviceActivationCodeInput();
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "FragmentBLEDeviceActivationCodeInput").commit();
                }


            }});

        mActivity.WriteData("0100");

        //長時間沒有連接藍芽，將自動關閉藍芽監控
        mConnectWait = new ConnectWait(mActivity, device, 60);

        return view;

    }

    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null){
            handler.removeCallbacks(myRunnable);
        }

        // Hides the soft keyboard only when the activity has a focused view to take the window
        // token from.
        InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && getActivity().getCurrentFocus() != null){
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        mConnectWait.close();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the NFC verification started by the forget button. A cancelled or failed
        // result does nothing.
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Bundle bundle = data.getExtras();
                String ls_UID = bundle.getString("UID");
                String ls_ac3 = bundle.getString("AC3");
                // The verify screen's "C" value gets "01" appended before it is passed on, e.g.
                // "A0" becomes "A001"; the activation kind is again "NFC".
                String ls_c = bundle.getString("C")+"01";
                mActivity.ActivateBleDeviceStep2(ls_UID, ls_ac3, ls_c,"NFC");

            }
        }
    }


}
