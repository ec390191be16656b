/*
 * Drives one lock-control screen over BLE: it finds the device whose address or name matches the
 * "address" argument, connects to it, and then lets the user send one of three commands. A polling
 * Runnable on handler moves the status string from scanning to connecting to connected, and gives
 * up and offers a reconnect once its waitsec budget runs out. Each button press goes through
 * openLock, which marks the screen busy and starts a second Runnable on handler3 as a reply
 * timeout; a reply arriving through the lock-flow callback clears the busy flag sooner. Leaving
 * the view disconnects the chosen device unless the settings screen was opened.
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
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zenviria.phonekey.ble.common.BleDeviceInfo;

import java.util.List;

public class FragmentOperatorGRG  extends Fragment {

    private final String TAG = "FragmentOperatorGRG";
    private MainActivity mActivity;
    private List<BleDeviceInfo> mBleDeviceInfoList;
    private DatabaseHelper mdatabaseHelper;
    private String ls_address;
    private BluetoothDevice mDevice = null;
    private BleDeviceInfo item;
    private Handler handler;
    private Handler handler3;
    private ImageView iv_power, iv_connect;
    private TextView tv_power, tv_connect, tv_reconnect, tv_cancel, tv_notetext;
    private  ConnectWait mConnectWait;
    private LinearLayout ll_note, ll_button;

    private String ls_mem_add, ls_pw="00000000";
    /**
     * Connection state, one of "scaning", "connecting" or "connected"; myRunnable, setStatus,
     * openLock and onStop all branch on these exact strings.
     */
    private String status = "scaning";
    private ImageView lb_up, lb_down, lb_stop, lb_break;
    private SoundPool mSoundPool;
    private String ls_type = "03";
    /**
     * waitsec is the number of polling ticks left before giving up; li_waitsec counts the seconds
     * spent waiting for a command reply.
     */
    private int waitsec = 40, li_waitsec = 0;
    /**
     * mbusy starts true, so openLock ignores presses until setStatus reaches "connected" and
     * clears it.
     */
    private Boolean mbusy = true, isSound = false, isSetting = false;
    private int SoundId;
    /**
     * lb_usebreak set to true hides all three command buttons in setBreakType.
     */
    private Boolean isnetkey = false, isusebreak = false , lb_usebreak = false;

    /**
     * Polling loop run on handler every 200 ms while scanning or connecting; each tick uses one
     * unit of waitsec, so the default 40 gives about 8 seconds before the timeout note appears.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            if (waitsec > 0) {
                if (status.equals("scaning")) {
                    if (mBleDeviceInfoList.size() > 0) {
                        for (int i = 0; i < mBleDeviceInfoList.size(); i++) {
                            // A device matches if its MAC address equals ls_address or its
                            // advertised name does, so the argument may hold either one.
                            if (mBleDeviceInfoList.get(i).getBluetoothDevice().getAddress().equals(ls_address) ||
                                    ls_address.equals(mBleDeviceInfoList.get(i).getBluetoothDevice().getName())) {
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
                    // Reposts even after a match; the next tick then sees "connecting" and checks
                    // the connection state.
                    handler.postDelayed(this, 200);
                } else if (status.equals("connecting")) {
                    if (item.getConnState()) {
                        status = "connected";
                        // Posted without delay so the "connected" branch runs on the very next
                        // turn of the loop.
                        handler.post(this);
                    } else {
                        handler.postDelayed(this, 200);
                    }
                } else if (status.equals("connected")) {
                    setStatus();
                    mActivity.WriteData("0321");

                    mDevice = item.getBluetoothDevice();
                    // A new ConnectWait is created on each arrival at "connected"; openLock relies
                    // on it being set before any command is sent.
                    mConnectWait = new ConnectWait(mActivity, item.getBluetoothDevice(), 10);
                    if(handler!=null){
                        // Ends the loop once connected; the reconnect handler must post myRunnable
                        // again to restart it.
                        handler.removeCallbacks(this);
                    }
                }
                waitsec--;
            } else {
                if(handler!=null){
                    handler.removeCallbacks(this);
                }
                // Budget spent without connecting: the note offers reconnect or cancel, and the
                // loop is not reposted.
                tv_notetext.setText(getString(R.string.note01));
                ll_note.setVisibility(View.VISIBLE);
            }
        }
    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_layout_operator_grg_2, container, false);

        mActivity = (MainActivity) getActivity();
        mActivity.CurrentFragmentTag = TAG;
        mBleDeviceInfoList = mActivity.getDeviceInfoList();
        mdatabaseHelper = mActivity.getdb();
        // Both arguments are required; getArguments() must be non-null for this fragment.
        ls_address = getArguments().getString("address");
        isnetkey = getArguments().getBoolean("netkey");

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        ImageView left_ico =view.findViewById(R.id.left_ico);
        ImageView right_menu_2 =view.findViewById(R.id.right_menu_2);
        ImageView right_menu_1 =view.findViewById(R.id.right_menu_1);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.fragment_title07));
        left_ico.setImageResource(R.drawable.ic_nav_02_back);
        right_menu_1.setImageResource(R.drawable.ic_nav_05_settings);
        right_menu_2.setVisibility(View.GONE);

        left_ico.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        right_menu_1.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks that leaving this view is for the settings screen, so onDestroyView keeps
                // the connection open.
                isSetting = true;
                Fragment mFragmentBLEDeviceSettings = new FragmentBLEDeviceSettings();
                FragmentManager fragmentManager = getFragmentManager();
                Bundle args = new Bundle();
                args.putString("address", ls_address);
                mFragmentBLEDeviceSettings.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.content_frame, mFragmentBLEDeviceSettings, "FragmentBLEDeviceSettings")
                        .addToBackStack("FragmentBLEDeviceSettings")
                        .commit();
            }
        });

        ImageView iv_rescan = view.findViewById(R.id.iv_rescan);
        iv_connect = view.findViewById(R.id.iv_connect);
        tv_connect = view.findViewById(R.id.tv_connect);
        lb_up =view.findViewById(R.id.iv_up);
        lb_down =view.findViewById(R.id.iv_down);
        lb_stop =view.findViewById(R.id.iv_stop);
        ll_button = view.findViewById(R.id.ll_button);
        ll_note = view.findViewById(R.id.ll_note);
        tv_reconnect = view.findViewById(R.id.textreconnect);
        tv_cancel = view.findViewById(R.id.textconnectcancel);
        tv_notetext = view.findViewById(R.id.tv_note);

        ViewTreeObserver vto = lb_up.getViewTreeObserver();
        // Runs once before the first draw, then removes itself, and sets the width from the
        // measured height in a 234:197 ratio; for a height of 197 px the width becomes 234 px, and
        // for 394 px it becomes 468 px.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver obs = lb_up.getViewTreeObserver();
                obs.removeOnPreDrawListener(this);
                LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams)   lb_up.getLayoutParams();
                layoutParams.width = 234 * lb_up.getMeasuredHeight()/197;
                lb_up.setLayoutParams(layoutParams);
                return true;
            }
        });
        vto = lb_down.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver obs = lb_down.getViewTreeObserver();
                obs.removeOnPreDrawListener(this);
                LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams)   lb_down.getLayoutParams();
                layoutParams.width = 234 * lb_down.getMeasuredHeight()/197;
                lb_down.setLayoutParams(layoutParams);
                return true;
            }
        });
        vto = lb_stop.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver obs = lb_stop.getViewTreeObserver();
                obs.removeOnPreDrawListener(this);
                LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams)   lb_stop.getLayoutParams();
                layoutParams.width = 234 * lb_stop.getMeasuredHeight()/197;
                lb_stop.setLayoutParams(layoutParams);
                return true;
            }
        });

        // check DeviceInfoList
        if (mBleDeviceInfoList.size() > 0) {
            // Only the first list entry is checked here; if it matches and is already connected,
            // the scan is skipped and the first myRunnable tick goes straight to the connected
            // branch.
            if (mBleDeviceInfoList.size() > 0) {
                if (mBleDeviceInfoList.get(0).getBluetoothDevice().getAddress().equals(ls_address) ||
                        ls_address.equals(mBleDeviceInfoList.get(0).getBluetoothDevice().getName())) {
                    item = mBleDeviceInfoList.get(0);
                    if (item.getConnState()) {

                        status = "connected";
                    }else{
                        mDevice = item.getBluetoothDevice();
                        mActivity.connect(item.getBluetoothDevice());
                        status = "connecting";
                        setStatus();
                    }
                }
            }
        }
        // Scanning starts only when no already-known matching device was found above.
        if (status.equals("scaning")) {
            mActivity.startscan();
        }

        handler = new Handler();
        handler3 = new Handler();
        handler.post(myRunnable);
        // itype 1 sets the brake mode: "00" and "01" are applied at once through setBreakType,
        // while "02" only clears isusebreak and leaves the buttons as they are.
        mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack6() {
            @Override
            public void UseCallbackData(int itype, String data) {
                if(itype==1){
                    if(data.equals("00")){ //強制為無煞車功能
                        isusebreak=true;
                        lb_usebreak=false;
                        setBreakType();
                    }else if(data.equals("01")){  //強制為機械式煞車功能
                        lb_usebreak=true;
                        isusebreak=true;
                        setBreakType();
                    }else if(data.equals("02")){  //依鎖型自動對應煞車
                        isusebreak=false;
                    }
                }else if(itype==2){
                    // itype 2 is the command reply; it frees the buttons and cancels the reply
                    // timeout so no timeout toast follows.
                    mbusy = false;
                    enabledbutton(true);

                    if(handler3!=null){
                        handler3.removeCallbacks(waitopenRunnable);
                    }

                    if(ls_type.equals("09") || ls_type.equals("0A")){
                        setBreakType();
                    }
                }

            }
        });
        MyCallBack.UseCallBack3 mUseCallBack3 = new MyCallBack.UseCallBack3() {
            @Override
            public void UseCallbackData(String reconnect) {
                // "1" means the link was lost. The note asks the user to reconnect, and
                // lb_usebreak is cleared so the buttons are no longer forced hidden.
                if(reconnect.equals("1")){
                    tv_notetext.setText(getString(R.string.note02));
                    ll_note.setVisibility(View.VISIBLE);
                    lb_usebreak=false;
                    if(mConnectWait!=null){
                        mConnectWait.close();
                    }
                }
            }
        };
        mActivity.setReturnCallBack(mUseCallBack3);

        //set Sound
        SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
        soundPoolBuilder.setMaxStreams(1);    // 同时播放的流的最大数量，也可以理解为同时对声音文件解码的最大数量
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        soundPoolBuilder.setAudioAttributes(attrBuilder.build());
        mSoundPool = soundPoolBuilder.build();
        // The sound is loaded once per view and played only from openLock when isSound is set.
        SoundId = mSoundPool.load(getActivity(), R.raw.bb01, 1);

        // Sound preference, memory address and password come from the database only for non-net
        // keys; a net key keeps the default ls_pw and no ls_mem_add, which the net-key command
        // path does not use.
        if(isnetkey==false){
            String ldb_sound = mdatabaseHelper.GetBleData("default_sound", ls_address);
            if (ldb_sound.equals("1")){
               isSound=true;
            }
            ls_mem_add = mdatabaseHelper.GetBleData("mem_address", ls_address);
            ls_pw = mdatabaseHelper.GetBleData("UserPW", ls_address);
        }
        tv_reconnect.setOnClickListener(new TextView.OnClickListener(){
            public void onClick(View v){
                ll_note.setVisibility(View.INVISIBLE);
                // mDevice stays null until a device has been picked, so a failed scan scans again
                // while a failed connect reconnects directly.
                if(mDevice==null){  //尚未連線過 開啟掃描
                    mActivity.startscan();
                    status="scaning";
                }else{
                    mActivity.connect(mDevice);
                    status="connecting";
                }
                // Restores the full polling budget before restarting the loop.
                waitsec = 40;
                setStatus();
                handler.post(myRunnable);
            }
        });

        tv_cancel.setOnClickListener(new TextView.OnClickListener(){
            public void onClick(View v){
                getFragmentManager().popBackStack();
            }
        });

        lb_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up, down and stop send the codes "03", "07" and "08"; openLock drops them unless
                // connected and idle.
                openLock("03");
            }
        });

        lb_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLock("07");
            }
        });

        lb_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLock("08");
            }
        });


        return view;
    }

    /**
     * Reply timeout: the first run comes straight from openLock, then every second, so li_waitsec
     * passes 6 on the seventh run, about 6 seconds after the press, when the toast shows and the
     * buttons are freed.
     */
    private Runnable waitopenRunnable = new Runnable(){
        @Override
        public void run() {
            li_waitsec++;
            if (li_waitsec >6) {
                Toast.makeText(getActivity(), getString(R.string.openblelock08), Toast.LENGTH_SHORT).show();
                mbusy = false;
                enabledbutton(true);
                handler3.removeCallbacks(this);
            }else{
                handler3.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disconnects only when a device was picked and this view is not being left for settings.
        if (mDevice != null && isSetting == false) {
            mActivity.disconnect(mDevice);
        }
        isSetting = false; // 從設定返回後, 下次離開即斷線
        // Both Runnables are removed so neither touches the views of a destroyed view.
        if(handler!=null) {
            handler.removeCallbacks(myRunnable);
        }
        if(handler3!=null){
            handler3.removeCallbacks(waitopenRunnable);
        }
        if(mConnectWait!=null) {
            mConnectWait.close();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Status stays "connected" here; only the note, the button visibility and the ConnectWait
        // change, and the user must tap reconnect to poll again.
        if(status.equals("connected")){
            tv_notetext.setText(getString(R.string.note02));
            ll_note.setVisibility(View.VISIBLE);
            lb_usebreak=false;
            setBreakType();
            if(mConnectWait!=null) {
                mConnectWait.close();
            }
        }
    }
    /**
     * Only the connected branch enables the buttons and clears mbusy; the other two states change
     * just the label.
     */
    private void setStatus(){
        if(status.equals("scaning")){
            tv_connect.setText(getString(R.string.connect02));
        }else if (status.equals("connecting")) {
            tv_connect.setText(getString(R.string.connect03));
        }else if (status.equals("connected")) {
            iv_connect.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_01_ble_connected,null));
            tv_connect.setText(getString(R.string.connect04));
            enabledbutton(true);
            mbusy=false;
        }
    }
    /**
     * ll_button is enabled or disabled, and the three buttons switch between their normal and
     * greyed images to match.
     */
    private void enabledbutton(Boolean ib_enabled){
        ll_button.setEnabled(ib_enabled);
        if(ib_enabled==true){
            lb_up.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_control_011_up, null));
            lb_down.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_control_013_down, null));
            lb_stop.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_control_012_stop, null));
        }else{
            lb_up.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_control_014_disable_up, null));
            lb_down.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_control_016_disable_down, null));
            lb_stop.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_control_015_disable_stop, null));
        }
    }

    /**
     * Both guards must pass; setting mbusy here makes repeated taps no-ops until a reply or the
     * timeout clears it.
     */
    private void openLock(String ls_opentype){
        if(status.equals("connected")==false){
            return;
        }
        if(mbusy==true){
            return;
        }
        ls_type = ls_opentype;
        mbusy = true;
        mConnectWait.operation_action();
        if(isnetkey==true){
            // Net keys send through the net-key path without password or memory address; other
            // devices send the stored password and memory address.
            mActivity.NetKeyOpenLockStep1(ls_opentype, mDevice, 0);
        }else {
            mActivity.BleDeviceOpenLockStep1(ls_opentype, ls_pw, mDevice, 0, ls_mem_add);
        }

        if(isSound==true){
           mSoundPool.play(SoundId, 1, 1, 0, 0, 1);
        }
        // Reset before each post so every command gets its own full timeout.
        li_waitsec = 0;
        handler3.post(waitopenRunnable);
    }

    /**
     * lb_usebreak decides visibility alone; isusebreak changes nothing here.
     */
    private void setBreakType(){
        if(lb_usebreak==true){
            lb_up.setVisibility(View.INVISIBLE);
            lb_down.setVisibility(View.INVISIBLE);
            lb_stop.setVisibility(View.INVISIBLE);
        }else{
            lb_up.setVisibility(View.VISIBLE);
            lb_down.setVisibility(View.VISIBLE);
            lb_stop.setVisibility(View.VISIBLE);
            if(isusebreak==true){
            }
        }
    }

}
