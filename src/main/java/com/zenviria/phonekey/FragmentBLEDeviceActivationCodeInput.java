/*
 * Lets the user enter a Bluetooth device's activation code by NFC or by QR scan. On creation it
 * marks itself as the current fragment and connects to MainActivity's device if it is not
 * connected. It also creates a ConnectWait that is closed in onDestroyView. The NFC button
 * registers a lock-flow callback and then writes "0501" to the device; status 1 starts
 * ActivityNFCVerify. The NFC and ZXing scan results both arrive in onActivityResult and end in
 * ActivateBleDeviceStep2 with a source tag.
 */
package com.zenviria.phonekey;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class FragmentBLEDeviceActivationCodeInput extends Fragment {
    private static final String TAG = "FragmentBLEDeviceActivationCodeInput";
    /**
     * Host activity that owns the device, its connection and the lock flow used here.
     */
    private MainActivity mActivity=null;
    private BluetoothDevice device;
    private Button qrcodeButton,nfcButton;
    /**
     * Built with the device and 30 at the end of onCreateView, and closed in onDestroyView.
     */
    private ConnectWait mConnectWait;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_layout_ble_device_activationcode_input, container, false);
        mActivity = (MainActivity) getActivity();
        // Set here and reset to "SetKey" in onDestroyView.
        mActivity.CurrentFragmentTag = TAG;
        device = mActivity.getDevice();


        // Connects only when the stored device info reports no connection.
        if (mActivity.findDeviceInfo(device).getConnState()==false) {
            mActivity.connect(device);
        }

        final Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        TextView menu_left = view.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.fragment_title06));
        menu_left.setText("< " + getString(R.string.fragment_title01));
        menu_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disconnects first; the home page replaces this screen without a back stack
                // entry, so back cannot return here.
                mActivity.disconnect(device);
                FragmentHomePage FragmentPage = new FragmentHomePage();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, FragmentPage, "FragmentHomePage").commit();
            }
        });
        qrcodeButton = view.findViewById(R.id.qrcode);
        nfcButton = view.findViewById(R.id.nfc);
        MessageFunction.middleBottomToast(getActivity(),getString(R.string.Actrivation03),Toast.LENGTH_SHORT);
        // The NFC button is enabled only when an adapter exists and is on; an adapter that is off
        // gets a toast instead.
        if (NfcAdapter.getDefaultAdapter(getActivity())!=null){
            if (NfcAdapter.getDefaultAdapter(getActivity()).isEnabled()){
                nfcButton.setEnabled(true);
            }else Toast.makeText(getActivity(), getString(R.string.Actrivation05), Toast.LENGTH_SHORT).show();
        }
        nfcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is registered before the write so the reply to "0501" finds it;
                // only status 1 continues to NFC verification.
                mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack6() {
                    @Override
                    public void UseCallbackData(int status, String code) {
                        if (status==1) {
                            Intent intent = new Intent(getActivity(), ActivityNFCVerify.class);
                            intent.putExtra("T1", code);
                            startActivityForResult(intent, 1);
                        }
                    }
                });
                // Sets the flow value before WriteData sends the command.
                mActivity.setFlowValue(1,"NFC");
                mActivity.WriteData("0501");
            }
        });
        qrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan starts whatever the permission check returns.
                mActivity.lacksPermission(Manifest.permission.CAMERA,true);
                // forFragment routes the scan result to this fragment's onActivityResult.
                IntentIntegrator.forFragment(FragmentBLEDeviceActivationCodeInput.this).setPrompt(getString(R.string.Actrivation07)).initiateScan();
            }
        });
        device = mActivity.getDevice();
        mConnectWait = new ConnectWait(mActivity, device, 30);
        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActivity.CurrentFragmentTag ="SetKey";
        mConnectWait.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Parsed for every result but used only for non-NFC request codes.
        final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // Request code 1 is the ActivityNFCVerify launch from the NFC button.
        if (requestCode == 1 ) {// NFC
            if (resultCode== Activity.RESULT_OK) {
                Bundle bundle = data.getExtras(); // NFC ONLY
                String uid = bundle.getString("UID");
                String ac3 = bundle.getString("AC3");
                // Appends "01" to the returned code, e.g. "12345678" becomes "1234567801".
                String activation = bundle.getString("C") + "01";
                mActivity.ActivateBleDeviceStep2(uid, ac3, activation, "NFC");
            }
        }else if (resultCode != Activity.RESULT_CANCELED) {
            if (result != null) {
                String contents = result.getContents();
                // A scan closed without content does nothing.
                if (contents==null) return;
                // A 36-character code splits into a 16-character first part and a 20-character
                // second part; QR activation uses the fixed "0000000002". Any other length shows
                // an alert.
                if (contents.length()==36) {
                    mActivity.ActivateBleDeviceStep2(contents.substring(0,16), contents.substring(16,36), "0000000002", "QRcode");
                }else {
                    MessageFunction msg = new MessageFunction();
                    msg.alert(getActivity(),
                            getString(R.string.AlertDialogTitle02),
                            getString(R.string.Actrivation08));

                }
            } else {
                // Reached when the result is not a ZXing scan result.
                Toast.makeText(getActivity(), "nothing", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
