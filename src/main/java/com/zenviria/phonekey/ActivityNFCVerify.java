/*
 * Sends the challenge T1 from the starting intent to an ISO-DEP card. It returns the tag id, C and
 * AC3 as uppercase hex extras with RESULT_OK. Reader mode is on only between onResume and onPause.
 * A tag that gives no valid reply leaves the screen open for another tap.
 */
package com.zenviria.phonekey;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

// 以 NFC 讀取門鎖的開通卡: 將門鎖的挑戰碼 T1 交給卡片, 回傳卡片的 UID、AC3 與計數 C
public class ActivityNFCVerify extends Activity implements NfcAdapter.ReaderCallback {
    private String ls_t1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ls_t1 = getIntent().getStringExtra("T1");
        TextView tv_note = new TextView(this);
        tv_note.setPadding(48, 48, 48, 48);
        tv_note.setTextSize(20);
        tv_note.setText(R.string.nfc02);
        setContentView(tv_note);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null)
            adapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }

    @Override
    protected void onPause() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) adapter.disableReaderMode(this);
        super.onPause();
    }

    //卡片回應: C(4 bytes) + AC3(10 bytes) + 9000
    @Override
    public void onTagDiscovered(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        // T1 must be exactly 20 hex digits, which are the ten data bytes of the command.
        if (isoDep == null || ls_t1 == null || ls_t1.length() != 20) return;
        Userstar mUserstar = new Userstar();
        byte[] t1 = new AES().parseHexStr2Ascii(ls_t1).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        // Bytes follow standard APDU order: class and instruction, P1 and P2 left at zero, Lc of
        // 10, the ten T1 bytes, then Le of 14 asking for fourteen reply bytes.
        byte[] apdu = new byte[16];
        apdu[0] = (byte) 0x80;
        apdu[1] = (byte) 0x88;
        apdu[4] = 10;
        System.arraycopy(t1, 0, apdu, 5, 10);
        apdu[15] = 14;
        try {
            isoDep.connect();
            byte[] r = isoDep.transceive(apdu);
            isoDep.close();
            // The length is checked before the status bytes are indexed. Any other length, or any
            // status other than 90 00, is dropped silently.
            if (r.length != 16 || r[14] != (byte) 0x90 || r[15] != 0) return;
            final Intent data = new Intent();
            data.putExtra("UID", mUserstar.getHexString(tag.getId()));
            data.putExtra("C", mUserstar.getHexString(Arrays.copyOfRange(r, 0, 4)));
            data.putExtra("AC3", mUserstar.getHexString(Arrays.copyOfRange(r, 4, 14)));
            // setResult and finish are moved onto the UI thread with runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
