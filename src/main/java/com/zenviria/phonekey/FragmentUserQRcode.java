/*
 * Shows the user's own id as a QR code and lets the user scan another person's code to add that
 * account as a friend. onCreateView draws the code at once and wires the button to the ZXing
 * scanner. The scan result comes back through onActivityResult, which accepts only QR text that
 * looks like an account and then sends an add-friend request to the web service. The server's
 * reply reaches the Add_friend callback, which turns its status code into an alert.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class FragmentUserQRcode extends Fragment {
    private final String TAG = "FragmentUserQRcode";
    private MainActivity mActivity;
    private String ls_UserId, ls_UserPw, ls_website;
    private ImageView iv_qrcode;
    private MessageFunction message;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_user_qrcode, container, false);

        mActivity = (MainActivity) getActivity();
        message=new MessageFunction();
        mActivity.CurrentFragmentTag = TAG;
        ls_UserId = mActivity.UserID;
        ls_UserPw = mActivity.UserPW;
        // Base URL for the add-friend request built in onActivityResult.
        ls_website = getString(R.string.website);

        iv_qrcode=view.findViewById(R.id.iv_qrcode);
        Button bt_friend = view.findViewById(R.id.bt_friend);

        Toolbar toolbar =view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        TextView menu_left = view.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        // The title reuses the third entry of the menu array shown on the user data screen, so
        // both screens show the same label.
        toolbar_title.setText(getResources().getStringArray(R.array.ble_device_menu_urserdata)[2]);
        menu_left.setText("< "+getString(R.string.fragment_title09));
        menu_left.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        qrcode();
        bt_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // forFragment routes the scan result back to this fragment's onActivityResult
                // instead of the activity's.
                IntentIntegrator.forFragment(FragmentUserQRcode.this)
                        .setPrompt(getString(R.string.QRcode01))
                        .initiateScan();
            }
        });
        return view;
    }

    ////////////////------------- QR code Scanner --------///////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null when the request code is not the scanner's, so any
        // other activity result ends in the "nothing" toast.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null)
        {
            String contents = result.getContents();
            String format = result.getFormatName(); // format type
            // A cancelled scan gives null contents and is ignored without a message; codes that
            // are not QR codes, such as one-dimensional barcodes, are ignored as well.
            if (contents == null) {
                return;
            }
            if (format == null) {
                return;
            }
            if (!format.equalsIgnoreCase("QR_CODE")) {
                return;
            }

            //////////  檢查帳號格式 ////////////////////
            if(check_account(contents)==false){
                message.alert(getActivity(), getString(R.string.message), getString(R.string.login19)) ;
                return;

            }
//------------- 新增FRIEND的 callback dara
            MyCallBack.UseCallBack5 Add_friend =new MyCallBack.UseCallBack5() {
                @Override
                public void UseCallbackData(List<String> data) {
                    // An empty list is taken as a network failure. Otherwise only the first entry
                    // counts: "00", "01" and "04" each show their own message, and any other code
                    // shows nothing.
                    if (data.size() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.net01), Toast.LENGTH_SHORT).show();
                    } else {
                        String result=data.get(0);
                        if(result.equals("00")){

                            message.alert(getActivity(), getString(R.string.message), getString(R.string.login18));

                        }else if(result.equals("01")){

                            message.alert(getActivity(), getString(R.string.message), getString(R.string.setfinal));

                        }else if(result.equals("04")){

                            message.alert(getActivity(), getString(R.string.message), getString(R.string.login19));
                        }
                    }
                }
            };

            // The scanned account is URL-encoded before it joins the query, with qr=YES and
            // app=android added as fixed parameters.
            String strURL =  ls_website +"/lock/APP/add_friend.jsp?id="+ls_UserId +"&pw="+ls_UserPw+"&acc="+Uri.encode(contents)+"&qr=YES" + "&app=android";
            // 發出連線
            NetLoadingData NetData = new NetLoadingData(getActivity(),Add_friend);
            // Add_friend is passed to NetLoadingData as the callback that receives the reply.
            NetData.execute(strURL);
        }else{

            Toast.makeText(getActivity(), "nothing", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Encodes the user id as a 200 by 200 QR matrix using UTF-8 text and error correction level H,
     * the highest, then copies it into a bitmap pixel by pixel, with set cells black and the rest
     * white. On a WriterException the trace is printed and the image view is left unchanged.
     */
    private void qrcode() {
        String charset = "UTF-8";
        Map hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hintMap.put(EncodeHintType.CHARACTER_SET, charset);
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix bitMatrix = multiFormatWriter.encode(
                    ls_UserId, BarcodeFormat.QR_CODE ,
                    200, 200, hintMap);
            Bitmap bitmap = Bitmap.createBitmap(
                    200, 200, Bitmap.Config.ARGB_8888);
            // i walks the rows (y) and j the columns (x), matching the argument order of setPixel
            // and get.
            for (int i = 0; i < 200; i++) {
                for (int j = 0; j < 200; j++) {
                    bitmap.setPixel(j, i,
                            bitMatrix.get(j, i) ? Color.BLACK: Color.WHITE);
                }
            }
            iv_qrcode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }
    /////////////-------------///
    private Boolean check_account(String account){

        String text = account == null ? "" : account;
        if(text.length()<5){
            return false;
        }
        if(text.indexOf("@")<=0){
            return false;
        }
        if(text.indexOf(" ")>0){
            return false;
        }
        return true;
    }

}
