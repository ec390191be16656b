/*
 * Runs the screen that finds, connects to and operates one Bluetooth lock, picked by the "address"
 * argument, which is matched against each device's address or name. onCreateView checks the device
 * list shared by MainActivity and either connects or starts a scan, then myRunnable polls through
 * status "scaning", "connecting" and "connected". Packets arrive through the lock-flow callback:
 * Code 1 carries status records and Code 2 answers an open request, which may start the
 * CloseLockRunnable countdown. open_lock sends open requests, gated by status and mbusy, while
 * waitopenRunnable gives up after about six seconds without a reply. Three Handlers run these
 * loops apart, and onDestroyView cancels all of them.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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

import com.ant.liao.GifView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.zenviria.phonekey.ble.common.BleDeviceInfo;

import java.util.List;

public class FragmentOperatorLock extends Fragment {

    private final String TAG = "FragmentOperatorLock";
    private MainActivity mActivity;
    /**
     * handler drives the connection poll, handler2 the auto-lock countdown and handler3 the
     * open-reply timeout, so each can be cancelled without touching the others.
     */
    private Handler handler, handler2,handler3;
    private BluetoothDevice mDevice = null;
    private BleDeviceInfo item;
    private List<BleDeviceInfo> mBleDeviceInfoList;
    /**
     * status only ever holds "scaning", "connecting" or "connected" and is compared as a string.
     * ls_pw keeps this default for net keys; otherwise it is replaced from the database in
     * onCreateView.
     */
    private String ls_address, ls_mem_add, ls_pw = "00000000",status = "scaning";
    /**
     * Tick budget for myRunnable. Scanning and connecting ticks repost every 200 ms, so 50 ticks
     * give about 10 seconds before the retry note appears.
     */
    private int waitsec = 50;
    private LinearLayout ll_note, ll_battery;
    private TextView tv_reconnect, tv_cancel, tv_notetext, tv_number, tv_aotoopen_bottom;
    private ImageView iv_connect, iv_autoopen_lock, iv_battery;
    private TextView tv_connect, tv_battery, tv_locktype, tv_opennote;
    /**
     * li_CloseSec is the countdown length in seconds, replaced by the lock's Code 2 reply for
     * AutoLock. li_usesec counts the seconds left and li_waitsec the seconds spent waiting for an
     * open reply.
     */
    private int li_CloseSec = 10, li_usesec = li_CloseSec, li_waitsec = 0;

    private DonutProgress lb_open;
    private ConnectWait mConnectWait;
    private SoundPool mSoundPool;
    private GifView loading;
    /**
     * mbusy starts true, so open_lock does nothing until setStatus reaches "connected". isSetting
     * marks a trip to the settings screen so that onDestroyView keeps the link.
     */
    private Boolean mbusy = true, isSound = false, isSetting = false, isnetkey = false;
    private DatabaseHelper mdatabaseHelper;
    private int SoundId;
    /**
     * Set by getLockKind once a device matches; until then the AutoLock default applies.
     */
    private String ls_lockkind = "AutoLock", ls_website;
    /**
     * Used only to pick the command code: for ManuallyLock, true makes open_lock send "03" and
     * false makes it send "07". Code 2 replies toggle it, so presses alternate.
     */
    private Boolean buttonColor = true;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_layout_operator_autolock_2, container, false);

        mActivity = (MainActivity) getActivity();
        mActivity.CurrentFragmentTag = TAG;

        mBleDeviceInfoList = mActivity.getDeviceInfoList();
        mdatabaseHelper = mActivity.getdb();
        ls_website = getString(R.string.website);
        // getArguments() must carry "address". The value may be either a device address or a
        // device name, because both are compared below.
        ls_address = getArguments().getString("address");
        isnetkey = getArguments().getBoolean("netkey");

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        ImageView iv_back = view.findViewById(R.id.left_ico);
        ImageView iv_search = view.findViewById(R.id.right_menu_2);
        ImageView iv_settings = view.findViewById(R.id.right_menu_1);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.fragment_title07));
        iv_back.setImageResource(R.drawable.ic_nav_02_back);
        iv_settings.setImageResource(R.drawable.ic_nav_05_settings);
        iv_search.setVisibility(View.GONE);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        iv_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSetting = true;
                FragmentBLEDeviceSettings fragment = new FragmentBLEDeviceSettings();
                FragmentManager fragmentManager = getFragmentManager();
                Bundle arglist = new Bundle();
                arglist.putString("address", ls_address);
                fragment.setArguments(arglist);
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, "FragmentBLEDeviceSettings")
                        .addToBackStack("FragmentBLEDeviceSettings")
                        .commit();
            }
        });

        iv_connect = view.findViewById(R.id.iv_connect);
        tv_connect = view.findViewById(R.id.tv_connect);
        ll_note = view.findViewById(R.id.ll_note);
        ll_battery = view.findViewById(R.id.ll_battery);
        tv_reconnect = view.findViewById(R.id.textreconnect);
        tv_cancel = view.findViewById(R.id.textconnectcancel);
        tv_notetext = view.findViewById(R.id.tv_note);
        lb_open = view.findViewById(R.id.iBopen);
        tv_aotoopen_bottom = view.findViewById(R.id.tv_aotoopen_bottom);
        iv_autoopen_lock = view.findViewById(R.id.iv_autoopen_lock);
        iv_battery = view.findViewById(R.id.iv_battery);
        tv_battery = view.findViewById(R.id.tv_battery);
        tv_locktype = view.findViewById(R.id.tv_locktype);
        tv_opennote = view.findViewById(R.id.tv_opennote);
        tv_number = view.findViewById(R.id.tv_number);
        loading = view.findViewById(R.id.loading);

        // Starts in the disconnected look, with no battery info, until a connection is made.
        isLock(0);

        loading.setGifImage(R.drawable.loading);
        loading.setShowDimension(250, 250);
        lb_open.setStartingDegree(270);

        //connect
        if (mBleDeviceInfoList.size() > 0) { //進來先看share ctl有沒有連上

            // Only the first list entry is checked here. If it doesn't match, status stays
            // "scaning" and myRunnable searches every entry.
            if (mBleDeviceInfoList.size() > 0) {
                if (mBleDeviceInfoList.get(0).getBluetoothDevice().getAddress().equals(ls_address)
                        || ls_address.equals(mBleDeviceInfoList.get(0).getBluetoothDevice().getName())) {
                    item = mBleDeviceInfoList.get(0);
                    ls_lockkind = getLockKind(item.getBluetoothDevice().getName());
                    // When the link is already up, setStatus is not called here; myRunnable's
                    // "connected" branch does it on its first run.
                    if (item.getConnState()) {
                        status = "connected";
                    } else {


                        // mDevice is needed later by open_lock, the battery upload and the
                        // countdown.
                        mDevice = item.getBluetoothDevice();
                        mActivity.connect(item.getBluetoothDevice());
                        status = "connecting";
                        setStatus();
                    }
                }
            }
        }
        // Reached whenever no list entry matched, including an empty list.
        if (status.equals("scaning")) mActivity.startscan();


        handler = new Handler();
        handler2 = new Handler();
        handler3 = new Handler();


        // Starts polling at once; the first run acts on whatever status was chosen above.
        handler.post(myRunnable);

        //封包處理
        mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack6() {
            @Override
            public void UseCallbackData(int Code, String data) {

                // Callbacks can still arrive after the fragment leaves its activity, and every
                // step below needs resources and views.
                if (getActivity() == null) return;

                if (Code == 1) {
                    int size = data.length();
                    // Each record is four characters: a two-character type, then a two-character
                    // value. Trailing characters beyond a multiple of four are ignored. For
                    // example, "12012200" gives records=2: type "12" with value "01" (the
                    // middle-battery look), then type "22" with value "00".
                    int records = size / 4;

                    for (int j = 0; j < records; j++) {

                        String type;
                        String number = "";
                        String value = "";

                        type = data.substring(j * 4, (j * 4 + 2));

                        // Type "12" sets the battery badge; value "03" leaves it as it was.
                        if (type.equals("12")) {
                            value = data.substring(j * 4 + 2, (j * 4 + 4));

                            if (value.equals("00")) {//高

                                iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_05_battery_high));
                                tv_battery.setText(R.string.power05);
                                tv_battery.setTextColor(Color.parseColor("#437BE3"));
                                ((GradientDrawable) ll_battery.getBackground()).setColor(Color.parseColor("#80D8E6FE"));
                            } else if (value.equals("01")) {//中

                                iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_06_battery_middle));
                                tv_battery.setText(R.string.power06);
                                tv_battery.setTextColor(Color.parseColor("#437BE3"));
                                ((GradientDrawable) ll_battery.getBackground()).setColor(Color.parseColor("#80FFF3E5"));
                            } else if (value.equals("02")) {//低

                                iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_07_battery_low));
                                tv_battery.setText(R.string.power07);
                                tv_battery.setTextColor(Color.parseColor("#437BE3"));
                                ((GradientDrawable) ll_battery.getBackground()).setColor(Color.parseColor("#80FFD9DC"));
                            } else if (value.equals("03")) {//查無資料

                            }


                            // Sends the battery value to the website when online, for example
                            // website +
                            // "/lock/app/epower_log_update.jsp?lid=NAME&p=01&app=android", with
                            // the device name as lid.
                            if (NetFunction.isOnline(getActivity())) {


                                String url = ls_website + "/lock/app/epower_log_update.jsp" +
                                        "?lid=" + mDevice.getName() +
                                        "&p=" + value +
                                        "&app=android";
                                NetLoadingData mNetLoadingData = new NetLoadingData(getActivity(), null);
                                mNetLoadingData.execute(url);

                            }

                        } else if (type.equals("22")) {

                            // Value "00" shows the unlocked look and sets buttonColor false, so
                            // the next ManuallyLock press sends "07".
                            value = data.substring(j * 4 + 2, (j * 4 + 4));

                            if (value.equals("00")) {

                                isLock(2);
                                buttonColor = false;
                            }

                        } else if (type.equals("52")) {
                            number = data.substring(j * 4 + 2, (j * 4 + 4));

                        }
                    }


                    if (mActivity.netkey_autoopen && isnetkey) {


                        // Blocks further presses while this automatic open runs, as open_lock
                        // does.
                        mbusy = true;

                        if (mConnectWait != null)
                            mConnectWait.operation_action();

                        if (isnetkey){

                            mActivity.NetKeyOpenLockStep1("03", mDevice, 0);}
                        else


                             mActivity.BleDeviceOpenLockStep1("03", ls_pw, mDevice, li_CloseSec, ls_mem_add);

                        if (isSound)
                            mSoundPool.play(SoundId, 1, 1, 0, 0, 1);

                        // Restarts the six-second reply timeout from zero.
                        li_waitsec = 0;
                        handler3.post(waitopenRunnable);

                    }


                    //打開藍芽鎖回傳代碼
                } else if (Code == 2) {

                    // A reply arrived, so the timeout must not fire its "no response" toast.
                    if (handler3 != null) {
                        handler3.removeCallbacks(waitopenRunnable);
                    }

                    loading.setVisibility(View.GONE);
                    if (ls_lockkind.equals("AutoLock")) { //自動鎖
                        // data is the auto-lock delay in hex seconds, for example "0A" gives 10. It
                        // is clamped to at least 1 so the countdown reaches exactly 0; starting at
                        // 0 would make li_usesec go negative and never stop.
                        li_CloseSec = Integer.parseInt(data,16);
                        if (li_CloseSec <= 0) li_CloseSec = 1;
                        li_usesec = li_CloseSec;
                        lb_open.setMax(li_CloseSec);
                        tv_number.setVisibility(View.VISIBLE);
                        tv_number.setText(String.valueOf(li_CloseSec));
                        lb_open.setUnfinishedStrokeColor(Color.parseColor("#FFB35E"));
                        lb_open.setFinishedStrokeColor(Color.parseColor("#666666"));
                        ((GradientDrawable) tv_aotoopen_bottom.getBackground()).setColor(Color.parseColor("#FFF3E5"));
                        iv_autoopen_lock.setVisibility(View.INVISIBLE);
                        tv_locktype.setText(R.string.status02);
                        tv_opennote.setText(R.string.operate03);

                        // The first countdown tick comes one second after the lock reports it is
                        // open; a countdown already running is replaced.
                        handler2.removeCallbacks(CloseLockRunnable);
                        // Each tick lowers li_usesec by one, so a delay of 10 seconds ends about
                        // 10 seconds after the reply.
                        handler2.postDelayed(CloseLockRunnable, 1000);


                    } else if (ls_lockkind.equals("OnlyopenLock")) { //不自動鎖

                        // Locks of this kind go straight back to the locked look.
                        isLock(1);

                    } else if (buttonColor) {

                        // Remaining kinds, ManuallyLock in practice, only flip buttonColor here.
                        // For Bluetooth keys, the two-second timer in open_lock then redraws the
                        // icon from the new value.
                        buttonColor = false;

                    } else {

                        buttonColor = true;

                    }
                    // A net key has no 2-second reset, so its reply frees the button.
                    if (isnetkey && !ls_lockkind.equals("AutoLock")) mbusy = false;

                }
            }
        });

        //斷線
        MyCallBack.UseCallBack3 mReturnCallBack = new MyCallBack.UseCallBack3() {
            @Override
            public void UseCallbackData(String state) {

                // "1" is treated as a disconnect. The isAdded() check stops view updates after the
                // screen has gone. isLock(0) also clears the battery badge.
                if (state.equals("1") && isAdded()) {

                    tv_notetext.setText(getString(R.string.note02));
                    ll_note.setVisibility(View.VISIBLE);
                    isLock(0);
                    if (mConnectWait != null) mConnectWait.close();
                }
            }
        };
        mActivity.setReturnCallBack(mReturnCallBack);

        //音效
        SoundPool.Builder builder = new SoundPool.Builder();
        // A single stream keeps a second beep from overlapping the first.
        builder.setMaxStreams(1);
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        builder.setAudioAttributes(attrBuilder.build());
        mSoundPool = builder.build();
        // SoundPool loads samples asynchronously, so a play call made before loading finishes may
        // be silent.
        SoundId = mSoundPool.load(getActivity(), R.raw.bb01, 1);

        // Net keys skip the local database, so isSound stays false, ls_pw keeps its default and
        // ls_mem_add stays null.
        if (!isnetkey) {
            if (mdatabaseHelper.GetBleData("default_sound", ls_address).equals("1"))
                isSound = true;

            ls_mem_add = mdatabaseHelper.GetBleData("mem_address", ls_address);

            ls_pw = mdatabaseHelper.GetBleData("UserPW", ls_address);
        }

        tv_reconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ll_note.setVisibility(View.INVISIBLE);

                // A null mDevice means no device was ever matched, so scanning starts again;
                // otherwise the known device is reconnected directly.
                if (mDevice == null) {
                    mActivity.startscan();
                    status = "scaning";
                } else {
                    mActivity.connect(mDevice);
                    status = "connecting";
                }
                // Refills the tick budget. Reposting restarts the poll, which stops after
                // connecting or after a timeout.
                waitsec = 50;
                setStatus();
                handler.post(myRunnable);

            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getFragmentManager().popBackStack();

            }
        });

        lb_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open_lock();
            }
        });

        iv_autoopen_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open_lock();
            }
        });

        return view;
    }

    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {

            // When the budget reaches zero, polling stops and the retry/cancel note is shown.
            if (waitsec > 0) {


                if (status.equals("scaning")) {
                    if (mBleDeviceInfoList.size() > 0) {
                        for (int k = 0; k < mBleDeviceInfoList.size(); k++) {
                            // Skips entries whose address and name both differ from ls_address.
                            if ((!mBleDeviceInfoList.get(k).getBluetoothDevice().getAddress().equals(ls_address)) &&
                                    (!ls_address.equals(mBleDeviceInfoList.get(k).getBluetoothDevice().getName()))) continue;
                            //開始connect
                            mActivity.stopscan();
                            item = mBleDeviceInfoList.get(k);
                            mDevice = item.getBluetoothDevice();

                            ls_lockkind = getLockKind(mDevice.getName());

                            mActivity.connect(mDevice);
                            status = "connecting";
                            setStatus();
                            break;
                        }

                    }

                    //它會找某一台設備
                    handler.postDelayed(this, 200);


                } else if (status.equals("connecting")) {

                    // item is set before status becomes "connecting", so it is non-null here.
                    if (item.getConnState()) {

                        status = "connected";

                        // Posted with no delay so that the "connected" branch runs at once.
                        handler.post(this);

                    } else {
                        handler.postDelayed(this, 200);
                    }

                } else if (status.equals("connected")) {

                    setStatus();
                    // Sent once per connection, before ConnectWait is created for this device.
                    mActivity.WriteData("0399");
                    mDevice = item.getBluetoothDevice();
                    //感應自動開鎖
                    mConnectWait = new ConnectWait(mActivity, item.getBluetoothDevice(), 15);

                    // This branch does not repost, so the poll ends here; waitsec is still
                    // decremented below.
                    if (handler != null) handler.removeCallbacks(this);


                }
                waitsec--;

            } else {

                if (handler != null) handler.removeCallbacks(this);
                ll_note.setVisibility(View.VISIBLE);

            }
        }
    };


    private Runnable CloseLockRunnable = new Runnable() {
        @Override
        public void run() {

            // Runs once a second. With li_CloseSec=10, ticks one to nine show progress 1..9 and
            // counts 9..1, and the tenth tick reaches 0, shows the locked look and frees mbusy.
            li_usesec--;

            if (li_usesec == 0) {


                isLock(1);
                mbusy = false;
                handler2.removeCallbacks(CloseLockRunnable);
                // The check reads the first three characters of the device name, so it needs a
                // name at least three characters long.
                if (mDevice.getName().substring(0, 3).equals("COE")) {

                    mConnectWait.operation_action(0);
                }

            } else {

                // Progress is the number of elapsed seconds, which fits setMax(li_CloseSec) set
                // when the countdown began.
                lb_open.setProgress((float) (li_CloseSec - li_usesec));
                tv_number.setText(String.valueOf(li_usesec));
                handler2.postDelayed(this, 1000);
            }

        }
    };

    private Runnable waitopenRunnable = new Runnable() {
        @Override
        public void run() {

            // The first run comes straight from post(), so li_waitsec is 1 at time zero. The
            // seventh run, about six seconds later, shows the toast and frees mbusy.
            li_waitsec++;

            if (li_waitsec > 6) { //6秒沒回應

                Toast.makeText(getActivity(), getString(R.string.openblelock08), Toast.LENGTH_SHORT).show();
                mbusy = false;

                lb_open.setTextSize(0);

                handler3.removeCallbacks(waitopenRunnable);

            } else {

                handler3.postDelayed(this, 1000);

            }


        }
    };

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Going to settings keeps the link open; any other exit disconnects.
        if (mDevice != null && !isSetting) mActivity.disconnect(mDevice);
        isSetting = false; // 從設定返回後, 下次離開即斷線

        if (handler != null) handler.removeCallbacks(myRunnable);

        if (handler2 != null) handler2.removeCallbacks(CloseLockRunnable);

        if (handler3 != null) handler3.removeCallbacks(waitopenRunnable);

        // Runs after the handlers are cleared, so no queued runnable can use a closed ConnectWait.
        if (mConnectWait != null) mConnectWait.close();

    }

    @Override
    public void onStop() {

        super.onStop();

        // Only a connected screen shows the disconnect note on stop; status itself is left
        // unchanged.
        if (status.equals("connected")) {
            tv_notetext.setText(getString(R.string.note02));
            ll_note.setVisibility(View.VISIBLE);
            if (mConnectWait != null) mConnectWait.close();
        }
    }


    /**
     * Updates the connection label. Reaching "connected" also frees mbusy and shows the locked
     * look, which is what first enables open_lock.
     */
    private void setStatus() {

        if (status.equals("scaning")) {

            tv_connect.setText(getString(R.string.connect02));

        } else if (status.equals("connecting")) {

            tv_connect.setText(getString(R.string.connect03));

        } else if (status.equals("connected")) {

            iv_connect.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_01_ble_connected, null));

            tv_connect.setText(getString(R.string.connect04));

            mbusy = false;
            isLock(1);


        }

    }

    private String getLockKind(String lockname) {

        // Only the first three characters decide the kind, so the name must have at least three
        // characters. For example, "EBK01" gives OnlyopenLock and "XYZ01" gives AutoLock.
        String boardtype = lockname.substring(0, 3); //先取出分類
        if (boardtype.equalsIgnoreCase("ASN") || boardtype.equalsIgnoreCase("SCO"))
            boardtype = "ManuallyLock"; //手動鎖
        else if (boardtype.equalsIgnoreCase("EBK") || boardtype.equalsIgnoreCase("UFD") || boardtype.equalsIgnoreCase("CAA"))
            boardtype = "OnlyopenLock";
        else boardtype = "AutoLock";

        return boardtype;
    }

    /**
     * num picks one of three looks: 1 uses the locked icon, 2 the unlock icon, and 0 the
     * disconnect icon, which also resets the battery badge. Any other value changes nothing.
     */
    private void isLock(int num) {

        if (num == 1) {

            lb_open.setProgress(0);
            tv_number.setVisibility(View.INVISIBLE);
            lb_open.setUnfinishedStrokeColor(Color.parseColor("#003AA6"));
            ((GradientDrawable) tv_aotoopen_bottom.getBackground()).setColor(Color.parseColor("#F3F7FE"));
            iv_autoopen_lock.setVisibility(View.VISIBLE);
            iv_autoopen_lock.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_10_lock_locked));
            tv_locktype.setText(R.string.status01);
            tv_opennote.setVisibility(View.VISIBLE);
            tv_opennote.setText(R.string.operate01);

        } else if (num == 2) {

            lb_open.setProgress(0);
            tv_number.setVisibility(View.INVISIBLE);
            lb_open.setUnfinishedStrokeColor(Color.parseColor("#FFB351"));
            ((GradientDrawable) tv_aotoopen_bottom.getBackground()).setColor(Color.parseColor("#FFF3E5"));
            iv_autoopen_lock.setVisibility(View.VISIBLE);
            iv_autoopen_lock.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_11_lock_unlock));
            tv_locktype.setText(R.string.status02);
            tv_opennote.setVisibility(View.VISIBLE);
            tv_opennote.setText(R.string.operate02);

        } else if (num == 0) {

            lb_open.setProgress(0);
            tv_number.setVisibility(View.INVISIBLE);
            lb_open.setUnfinishedStrokeColor(Color.parseColor("#AAAAAA"));
            ((GradientDrawable) tv_aotoopen_bottom.getBackground()).setColor(Color.parseColor("#EEEEEE"));
            iv_autoopen_lock.setVisibility(View.VISIBLE);
            iv_autoopen_lock.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_12_lock_disconnect));
            tv_locktype.setText(R.string.status00);
            tv_opennote.setVisibility(View.INVISIBLE);
            iv_battery.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_08_battery_no_info));
            tv_battery.setText(R.string.power04);
            tv_battery.setTextColor(Color.parseColor("#437BE3"));
            ((GradientDrawable) ll_battery.getBackground()).setColor(Color.parseColor("#80FFFFFF"));


        }

    }

    private void open_lock() {

        String temp_fastCode;

        // Presses are ignored until connected and while an earlier request is still pending.
        if (!status.equals("connected")) return;
        if (mbusy) return;

        // For example, a ManuallyLock whose last reply set buttonColor false sends "07"; every
        // other case sends "03".
        if (ls_lockkind.equals("ManuallyLock") && !buttonColor) {

            temp_fastCode = "07";
        } else {

            temp_fastCode = "03";
        }
        // Cleared by a net-key reply, the two-second timer, the end of the countdown or the
        // six-second timeout.
        mbusy = true;

        if (mConnectWait != null)
            mConnectWait.operation_action();

        if (isnetkey){

            mActivity.NetKeyOpenLockStep1(temp_fastCode, mDevice,0);}
        else {

            // The spinner appears only for Bluetooth keys and is hidden by a Code 2 reply or by
            // the two-second timer.
            loading.setVisibility(View.VISIBLE);

            if (ls_lockkind.equals("AutoLock")) {

                   // After the first reply, li_CloseSec holds the lock's own delay, so that value
                   // is sent back.
                   mActivity.BleDeviceOpenLockStep1(temp_fastCode, ls_pw, mDevice, li_CloseSec, ls_mem_add);//自動鎖自動將值帶入，自動開鎖
                } else {

                // Kinds without auto-lock pass 0 as the delay.
                mActivity.BleDeviceOpenLockStep1(temp_fastCode, ls_pw, mDevice, 0, ls_mem_add);

                //不是自動開鎖，時間2秒後將自動消失，且隱藏load
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return; // 已離開此畫面
                        mbusy = false;
                        if (ls_lockkind.equals("OnlyopenLock")) {

                            isLock(1);
                        } else if (buttonColor) {

                            isLock(1);
                        } else {

                            isLock(2);
                        }
                        loading.setVisibility(View.GONE);
                        handler.removeCallbacks(this);
                    }
                }, 2000);

            }
        }

            // The beep plays for both net and Bluetooth keys, once the request has been sent.
            if (isSound)
                mSoundPool.play(SoundId, 1, 1, 0, 0, 1);


            li_waitsec = 0;
            // Removing before posting keeps repeated presses from running two timeout loops at
            // once; li_waitsec is reset just above.
            handler3.removeCallbacks(waitopenRunnable);
            handler3.post(waitopenRunnable);


    }

}
