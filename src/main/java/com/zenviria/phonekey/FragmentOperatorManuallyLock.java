/*
 * Drives one lock screen: it finds the BLE lock whose address or device name equals the "address"
 * argument, connects to it, shows its connection and battery state, and sends a lock or unlock
 * command each time the main button is pressed. onCreateView starts the work. A polling runnable
 * then moves the status string from scanning to connecting to connected, and the activity's
 * callback feeds the lock's replies back into the views. The status string, mbusy and buttonColor
 * are shared by the runnables, the callback and the click handlers. The button does nothing until
 * the connected step has run.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zenviria.phonekey.ble.common.BleDeviceInfo;

import java.util.List;

public class FragmentOperatorManuallyLock extends Fragment {
    private final String TAG = FragmentOperatorManuallyLock.class.getSimpleName();
    private Handler handler, handler3;
    private TextView tv_connect, tv_power;
    private ImageView iv_connect, iv_power , lb_open;
    private LinearLayout ll_note;
    private BluetoothDevice mDevice = null;
    private DatabaseHelper mdatabaseHelper;
    private BleDeviceInfo item;
    private List<BleDeviceInfo> mBleDeviceInfoList;
    private MainActivity mActivity;
    private ConnectWait mConnectWait;
    /**
     * ls_pw keeps this default only on the netkey path; otherwise onCreateView overwrites it from
     * the database. status holds one of "scaning", "connecting" or "connected", and both
     * myRunnable and setStatus branch on that exact text.
     */
    private String ls_pw="00000000"
            , status = "scaning"
            , ls_address
            , ls_mem_add
            , ls_website;
    /**
     * waitsec is the number of myRunnable runs left before the screen gives up and shows the
     * rescan note. Most runs are 200 ms apart, so 40 gives roughly 8 seconds. li_waitsec counts
     * the one-second ticks of waitopenRunnable after a press.
     */
    private int waitsec = 40, li_waitsec=0, SoundId;
    /**
     * mbusy starts true, so presses are ignored until setStatus reaches "connected". buttonColor
     * true means the next press sends "03" with a green icon; false means it sends "07" with a red
     * icon.
     */
    private Boolean mbusy = true, isSound =false, isSetting=false, buttonColor =true, isnetkey=false;
    private SoundPool mSoundPool;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_layout_operator_manuallylock,container, false);
        mActivity = ((MainActivity)getActivity());
        mActivity.CurrentFragmentTag = "FragmentOperatorManuallyLock";
        mBleDeviceInfoList = mActivity.getDeviceInfoList();
        mdatabaseHelper = mActivity.getdb();
        ls_website = getString(R.string.website);
        ls_address = getArguments().getString("address");
        isnetkey = getArguments().getBoolean("netkey");
        Toolbar toolbar = rootView.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = rootView.findViewById(R.id.toolbar_title);
        ImageView iv_left = rootView.findViewById(R.id.left_ico);
        ImageView iv_right2 = rootView.findViewById(R.id.right_menu_2);
        ImageView iv_right1 = rootView.findViewById(R.id.right_menu_1);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.fragment_title07));
        iv_left.setImageResource(R.drawable.ic_nav_02_back);
        iv_right1.setImageResource(R.drawable.ic_nav_05_settings);
        iv_right2.setVisibility(View.GONE);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        iv_right1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSetting = true;
                Fragment newFragment = new FragmentBLEDeviceSettings();
                FragmentManager fragmentManager = getFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("address", ls_address);
                newFragment.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.content_frame,
                        newFragment,"FragmentBLEDeviceSettings").addToBackStack("FragmentBLEDeviceSettings").commit();
            }
        });
        ImageView iv_note = rootView.findViewById(R.id.iv_note);
        ImageView iv_rescan = rootView.findViewById(R.id.iv_rescan);
        iv_connect = rootView.findViewById(R.id.iv_connect);
        tv_connect = rootView.findViewById(R.id.tv_connect);
        iv_power = rootView.findViewById(R.id.iv_power);
        tv_power = rootView.findViewById(R.id.tv_power);
        lb_open = rootView.findViewById(R.id.iBopen);
        ll_note = rootView.findViewById(R.id.ll_note);
        if(mBleDeviceInfoList.size()>0){
            // Only the first list entry is checked here, matching either its MAC address or its
            // advertised name against ls_address. Later entries are found by myRunnable while
            // scanning.
            if(mBleDeviceInfoList.size()>0 && (mBleDeviceInfoList.get(0).getBluetoothDevice().getAddress().equals(ls_address) ||
                    ls_address.equals(mBleDeviceInfoList.get(0).getBluetoothDevice().getName()))){
                item = mBleDeviceInfoList.get(0);
                // If the device is already connected, status is set without calling setStatus. The
                // first myRunnable run then takes the connected branch immediately.
                if (item.getConnState()){
                    status = "connected";
                }else {
                    mDevice = item.getBluetoothDevice();
                    mActivity.connect(item.getBluetoothDevice());
                    status = "connecting";
                    setStatus();
                }
            }
        }
        // A scan starts only when the first entry did not match; otherwise the existing connection
        // or connect attempt is reused.
        if(status.equals("scaning"))mActivity.startscan();
        handler = new Handler();
        handler3 = new Handler();
        handler.post(myRunnable);
        mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack6() {

            @Override
            public void UseCallbackData(int dataType, String data) {
                if (dataType == 1) {
                    int length = data.length();
                    // Each record is 4 characters: a 2-char flag followed by a 2-char value
                    for (int start = 0; start < length / 4; start++) {
                        int recIdx = start * 4;
                        String flag = data.substring(recIdx, recIdx + 2);
                        if (flag.equals("12")) {
                            String ls_power;
                            // Both views are made visible before the value is checked, so a "03"
                            // value hides them again and an unknown value leaves the previous icon
                            // shown.
                            iv_power.setVisibility(View.VISIBLE);
                            tv_power.setVisibility(View.VISIBLE);
                            recIdx = recIdx + 2;
                            ls_power = data.substring(recIdx, recIdx + 2);

                            if (ls_power.equals("00")) {
                                iv_power.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.battery_full,null));
                                tv_power.setText(getString(R.string.power01));
                                tv_power.setTextColor(ContextCompat.getColor(getActivity(),R.color.limegreen));
                            } else if (ls_power.equals("01")) {
                                iv_power.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.battery_hight,null));
                                tv_power.setText(getString(R.string.power02));
                                tv_power.setTextColor(ContextCompat.getColor(getActivity(),R.color.orange));
                            } else if (ls_power.equals("02")) {
                                iv_power.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.battery_lower,null));
                                tv_power.setText(getString(R.string.power03));
                                tv_power.setTextColor(ContextCompat.getColor(getActivity(),R.color.red));
                            }else if (ls_power.equals("03")) {
                                iv_power.setVisibility(View.INVISIBLE);
                                tv_power.setVisibility(View.INVISIBLE);
                            }
                            // When online, the power code is reported to the website together with
                            // the lock's device name. NetLoadingData gets a null second argument,
                            // and its result is not used here.
                            if (NetFunction.isOnline(getActivity())) {
                                String url = ls_website + "/lock/app/epower_log_update.jsp?lid="+mDevice.getName()+"&p="+ls_power+"&app=android";
                                new NetLoadingData(getActivity(), null).execute(url);
                            }
                        } else if (flag.equals("22")) {
                            String ls_data;
                            recIdx = recIdx + 2;
                            ls_data = data.substring(recIdx, recIdx + 2);
                            if (ls_data.equals("00")) {
                                lb_open.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.autolock_red, null));
                                buttonColor = false;
                            }
                        }else if (flag.equals("52")) {
                            recIdx = recIdx + 2;
                            data.substring(recIdx, recIdx + 2);
                        }
                    }
                }else if(dataType == 2){
                    // dataType 2 means the lock acknowledged the open command. It cancels the
                    // 6-tick timeout and flips buttonColor, so the next press sends the other
                    // operation.
                    if (handler3 != null) handler3.removeCallbacks(waitopenRunnable);
                    // Toggling on each acknowledgement keeps buttonColor in step with the lock.
                    // The 2-second close runnable reads it afterwards to choose the green or red
                    // icon.
                    if(buttonColor){
                        buttonColor = false;
                    }else {
                        buttonColor = true;
                    }
                }
            }
        });
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
        // A single stream is enough for the one beep. The sample is loaded once here and played on
        // each press when isSound is set.
        mSoundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttributes).build();
        SoundId = mSoundPool.load(getActivity(), R.raw.bb01, 1);
        // Netkey locks skip the per-address database values. The sound stays off, ls_mem_add stays
        // null, and ls_pw keeps its default; the netkey open call does not take either of the last
        // two.
        if(!isnetkey){
            if (mdatabaseHelper.GetBleData("default_sound", ls_address).equals("1"))
                isSound = true;
            ls_mem_add = mdatabaseHelper.GetBleData("mem_address", ls_address);
            ls_pw = mdatabaseHelper.GetBleData("UserPW",ls_address);
        }
        /**iv_note事件**/
        iv_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tv_note = rootView.findViewById(R.id.tv_note);
                tv_note.setVisibility(View.VISIBLE);
            }
        });
        /**iv_rescan事件**/
        iv_rescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_note.setVisibility(View.INVISIBLE);
                // With no device found yet, tapping rescan starts a new scan; with a known device,
                // it retries the connection. In both cases the 40-run budget is reset and
                // myRunnable is restarted.
                if(mDevice == null){
                    mActivity.startscan();
                    status = "scaning";
                }else{
                    mActivity.connect(mDevice);
                    status = "connecting";
                }
                waitsec = 40;
                setStatus();
                handler.post(myRunnable);
            }
        });
        /**iBopen事件**/
        lb_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The press is dropped unless the lock is connected and no earlier command is
                // still in flight.
                if(!status.equals("connected"))
                    return;
                if(mbusy)
                    return;
                String lsOper = "07";
                // With the icon green (buttonColor true), the press sends "03"; with it red, it
                // sends "07".
                if(buttonColor){
                    lsOper = "03";
                }
                mbusy = true;
                lb_open.setEnabled(false);
                mConnectWait.operation_action();
                if(isnetkey){
                    mActivity.NetKeyOpenLockStep1(lsOper, mDevice, 0);
                }else{
                    mActivity.BleDeviceOpenLockStep1(lsOper, ls_pw, mDevice, 0, ls_mem_add);
                }
                if(isSound)
                    mSoundPool.play(SoundId, 1, 1, 0, 0, 1);
                li_waitsec = 0;
                // The pending timeout is removed before posting again so only one chain runs. Two
                // chains would advance li_waitsec twice per second and end the wait early.
                handler3.removeCallbacks(waitopenRunnable);
                handler3.post(waitopenRunnable);
                lb_open.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.autolock_gray, null));
                // This is a local Handler, separate from the field of the same name. onDestroyView
                // does not cancel it, which is why close checks isAdded first.
                final Handler handler = new Handler();
                // After 2 seconds, close re-enables the button and clears mbusy even if no
                // acknowledgement has arrived. It then repaints the icon from buttonColor, which
                // the dataType 2 reply may have flipped in the meantime.
                final Runnable close = new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return; // 已離開此畫面
                        mbusy = false;
                        lb_open.setEnabled(true);
                        if(buttonColor){
                            lb_open.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.autolock_green, null));
                        }else{
                            lb_open.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.autolock_red, null));
                        }
                        handler.removeCallbacks(this);
                    }
                };
                handler.postDelayed(close, 2000);
            }
        });
        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // isSetting is set only by the settings button, so the connection stays open while
        // FragmentBLEDeviceSettings uses the same address. Any other exit disconnects the device.
        if (mDevice != null && !isSetting)
            mActivity.disconnect(mDevice);
        isSetting = false; // 從設定返回後, 下次離開即斷線
        // Removing both runnables stops the polling and the timeout from touching views after they
        // are gone.
        if (handler != null)
            handler.removeCallbacks(myRunnable);
        if (handler3 != null)
            handler3.removeCallbacks(waitopenRunnable);
        if (mConnectWait != null)
            mConnectWait.close();
    }
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            if(waitsec > 0){
                // While scanning, each run searches the whole list for an address or name match.
                // On a match it stops the scan and starts a connection; either way it polls again
                // in 200 ms.
                if(status.equals("scaning")){
                    if(mBleDeviceInfoList.size() > 0){
                        for(int i = 0 ; i < mBleDeviceInfoList.size() ; i++){
                            if(mBleDeviceInfoList.get(i).getBluetoothDevice().getAddress().equals(ls_address) ||
                                    ls_address.equals(mBleDeviceInfoList.get(i).getBluetoothDevice().getName())){
                                mActivity.stopscan();
                                item = mBleDeviceInfoList.get(i);
                                mDevice = item.getBluetoothDevice();
                                mActivity.connect(mDevice);
                                status = "connecting";
                                setStatus();
                                break;
                            }
                        }
                    }
                    handler.postDelayed(this, 200);
                }else if(status.equals("connecting")){
                    // The connection state is polled every 200 ms. On success the runnable reposts
                    // at once so the connected branch runs without delay.
                    if(item.getConnState()){
                        status = "connected";
                        handler.post(this);
                    }else {
                        handler.postDelayed(this, 200);
                    }
                }else if(status.equals("connected")){
                    setStatus();
                    // Once on connect, send "0399". The callback's dataType 1 reply then fills in
                    // the battery and lock-state records.
                    mActivity.WriteData("0399");
                    // This branch runs once. setStatus clears mbusy and mConnectWait is created in
                    // the same run on the main thread, so a press that passes the mbusy check
                    // always finds mConnectWait set. The runnable is not reposted afterwards.
                    mDevice = item.getBluetoothDevice();
                    mConnectWait = new ConnectWait(mActivity, item.getBluetoothDevice(),15);
                    if(handler != null) handler.removeCallbacks(this);
                }
                // The budget is spent on every run, including the connected one.
                waitsec--;
            }else{
                // When the budget runs out, polling stops and the note with the rescan control is
                // shown, letting the user start over.
                if(handler != null) handler.removeCallbacks(this);
                ll_note.setVisibility(View.VISIBLE);
            }
        }
    };
    private Runnable waitopenRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires once a second. On the 7th tick, about 6 s after the press, it gives up, shows
            // the toast and clears mbusy. A dataType 2 reply cancels it earlier.
            li_waitsec++;
            // Reaching the limit clears mbusy but leaves the button's enabled state and icon to
            // the close runnable.
            if(li_waitsec>6){
                Toast.makeText(getActivity(), getString(R.string.openblelock08),Toast.LENGTH_SHORT).show();
                mbusy = false;
                handler3.removeCallbacks(this);
            }else{
                handler3.postDelayed(this, 1000);
            }
        }
    };
    /**
     * setStatus only updates the connection row, except that the connected case also clears mbusy,
     * which is what first enables the open button. The scanning case changes the text but leaves
     * the icon as it was.
     */
    private void setStatus(){
        if(status.equals("scaning")){
            tv_connect.setText(getString(R.string.connect02));
            tv_connect.setTextColor(Color.parseColor("#FF0000"));
        }else if(status.equals("connecting")){
            iv_connect.setImageDrawable(getResources().getDrawable(R.drawable.connecting, null));
            tv_connect.setText(getString(R.string.connect03));
            tv_connect.setTextColor(Color.BLACK);
        }else if(status.equals("connected")){
            iv_connect.setImageDrawable(getResources().getDrawable(R.drawable.connected, null));
            tv_connect.setText(getString(R.string.connect04));
            tv_connect.setTextColor(Color.parseColor("#0000CD"));
            mbusy = false;
        }
    }
}
