/*
 * Drives the open screen for a single lock. It finds the device given by the "address" argument,
 * which may match either the MAC address or the advertised name, connects to it, shows connection
 * and battery state, and sends an open command when the button is tapped. onCreateView picks the
 * starting status and posts myRunnable, which polls every 200 ms through scaning, connecting and
 * connected. On reaching connected it writes "0399" and creates the ConnectWait that the open
 * button uses. Lock data arrives through the callback registered on the activity's lock flow, and
 * status, mbusy and both handlers are shared by the listeners, runnables and that callback.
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

public class FragmentOperatorOnlyopenLock extends Fragment {

    private final String TAG = "FragmentOperatorOnlyopenLock";

    private MainActivity mActivity;
    private SoundPool mSoundPool;
    private int SoundId;
    private Handler handler;
    private Handler handler3;

    private DatabaseHelper mdatabaseHelper;
    private ConnectWait mConnectWait;

    private BluetoothDevice mDevice = null;
    private BleDeviceInfo item;

    private List<BleDeviceInfo> mBleDeviceInfoList;

    private String ls_address;
    private String ls_pw = "00000000";
    private String ls_mem_add;
    private String ls_website;
    /**
     * Connection state value: "scaning" until a matching device is found, then "connecting", then
     * "connected"; myRunnable, setStatus and the open button compare against these exact
     * spellings.
     */
    private String status = "scaning";

    private ImageView iv_power;
    private TextView tv_power;

    private ImageView iv_connect;
    private TextView tv_connect;
    private LinearLayout ll_note;

    /**
     * At the 200 ms poll interval, 40 ticks give roughly 8 s before the note is shown; rescan
     * restores the full count.
     */
    private int waitsec = 40;  //搜寻及连接的剩余次数
    /**
     * Counts runs of waitopenRunnable since the last open tap; it is reset to 0 on each tap.
     */
    private int li_waitsec=0;
    private ImageView lb_open;
    /**
     * Gates the open button. It starts true so taps are ignored until setStatus reaches connected,
     * is set on each tap, and is cleared by the 2 s re-enable timer or by the open timeout.
     */
    private Boolean mbusy=true;

    private Boolean isSound=false;
    private Boolean isnetkey=false;
    /**
     * Set just before switching to the settings screen so that onDestroyView keeps the link up for
     * it.
     */
    private Boolean isSetting = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_operator_manuallylock, container, false);

        mActivity = (MainActivity) getActivity();
        mActivity.CurrentFragmentTag=TAG;
        mBleDeviceInfoList = mActivity.getDeviceInfoList();
        mdatabaseHelper = mActivity.getdb();
        ls_website=getString(R.string.website);
        ls_address = getArguments().getString("address");
        isnetkey = getArguments().getBoolean("netkey");

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView tv_toolbar_title = view.findViewById(R.id.toolbar_title);
        ImageView iv_back = view.findViewById(R.id.left_ico);
        ImageView iv_map = view.findViewById(R.id.right_menu_2);
        final ImageView iv_settings = view.findViewById(R.id.right_menu_1);

        toolbar.setBackgroundColor(Color.WHITE);
        tv_toolbar_title.setText(getString(R.string.fragment_title07));
        iv_back.setImageResource(R.drawable.ic_nav_02_back);
        iv_settings.setImageResource(R.drawable.ic_nav_05_settings);

        iv_map.setVisibility(View.GONE);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        iv_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSetting = true;
                //跳转到设备设置
                Fragment fragment = new FragmentBLEDeviceSettings();
                FragmentManager fragmentManager = getFragmentManager();
                Bundle args=new Bundle();
                args.putString("address", ls_address);
                fragment.setArguments(args);
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, "FragmentBLEDeviceSettings")
                        .addToBackStack("FragmentBLEDeviceSettings")
                        .commit();
            }
        });

        final ImageView iv_note = view.findViewById(R.id.iv_note);
        final ImageView iv_rescan = view.findViewById(R.id.iv_rescan);
        iv_connect = view.findViewById(R.id.iv_connect);
        tv_connect = view.findViewById(R.id.tv_connect);
        iv_power = view.findViewById(R.id.iv_power);
        tv_power = view.findViewById(R.id.tv_power);
        lb_open = view.findViewById(R.id.iBopen);
        ll_note = view.findViewById(R.id.ll_note);

        //首先先确定蓝牙是否已连线
        if (mBleDeviceInfoList.size() > 0) {

            if (mBleDeviceInfoList.size() > 0) {

                // Only the first listed device is checked here; it matches when its MAC address or
                // its name equals ls_address.
                if (mBleDeviceInfoList.get(0).getBluetoothDevice().getAddress().equals(ls_address) || ls_address.equals(mBleDeviceInfoList.get(0).getBluetoothDevice().getName())) {

                    item = mBleDeviceInfoList.get(0);

                    // If the device is already linked, status stays connected and the first
                    // myRunnable run finishes setup; otherwise connecting starts here and
                    // myRunnable polls the link flag.
                    if (item.getConnState()) {
                        status = "connected";
                    } else {
                        mDevice=item.getBluetoothDevice();
                        mActivity.connect(item.getBluetoothDevice());
                        status = "connecting";
                        setStatus();
                    }
                }
            }
        }

        // A scan starts only when no device was picked above.
        if (status.equals("scaning")) mActivity.startscan();
        handler = new Handler();
        handler3 = new Handler();
        // The first poll runs at once, and it reschedules itself until connected or until waitsec
        // runs out.
        handler.post(myRunnable);

        //注册接收蓝牙数据解析回调实例
        mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack6() {
            @Override
            public void UseCallbackData(int type, String data) {
                String appdata;
                String TLVtag;

                // The payload is hex text in 4-character records: 2 characters of tag, then 2 of
                // value. For "1201", len is 4, giving one record with tag "12" and value "01",
                // which shows the high battery icon in orange; trailing 1 to 3 characters are
                // dropped by the integer division.
                if (type == 1) {  //数据接收
                    int i, len = data.length();

                    for (i = 0; i < (len / 4); i++) {
                        TLVtag = data.substring(i * 4, 2 + (i * 4));

                        if (TLVtag.equals("12")) { //显示电池电量
                            iv_power.setVisibility(View.VISIBLE);
                            tv_power.setVisibility(View.VISIBLE);
                            appdata = data.substring(2 + (i * 4), 4 + (i * 4));

                            if (appdata.equals("00")) {
                                iv_power.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.battery_full, null));
                                tv_power.setText(getString(R.string.power01));
                                tv_power.setTextColor(ContextCompat.getColor(getActivity(), R.color.limegreen));
                            } else if (appdata.equals("01")) {
                                iv_power.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.battery_hight, null));
                                tv_power.setText(getString(R.string.power02));
                                tv_power.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange));
                            } else if (appdata.equals("02")) {
                                iv_power.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.battery_lower, null));
                                tv_power.setText(getString(R.string.power03));
                                tv_power.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                            } else if (appdata.equals("03")) {
                                iv_power.setVisibility(View.INVISIBLE);
                                tv_power.setVisibility(View.VISIBLE);
                            }

                            // While online, each battery record is also sent to the server with
                            // the device name and the raw level.
                            if  (NetFunction.isOnline(getActivity())) {
                                String urlString = ls_website + "/lock/app/epower_log_update.jsp?lid=" + mDevice.getName() + "&p=" + appdata + "&app=android";
                                NetLoadingData loadingData = new NetLoadingData(getActivity(), null);
                                loadingData.execute(urlString);
                            }

                        } else if (TLVtag.equals("52")) { //开锁次数
                            appdata = data.substring(2 + (i * 4), 4 + (i * 4));
                        }
                    }
                } else if (type == 2) { // 查询开锁完成
                    // Type 2 means the open finished, so the pending timeout is removed and its
                    // failure toast never shows.
                    if(handler3 != null) handler3.removeCallbacks(waitopenRunnable);
                }
            }
        });

        //载入开锁音效
        SoundPool.Builder builder = new SoundPool.Builder();
        // One stream is enough for the single open beep.
        builder.setMaxStreams(1);
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        builder.setAudioAttributes(attrBuilder.build());
        mSoundPool = builder.build();
        SoundId = mSoundPool.load(getActivity(), R.raw.bb01, 1);

        // Net keys skip the local database, so sound stays off and ls_pw and ls_mem_add keep their
        // initial values; stored keys read all three by device address.
        if (!isnetkey) {
            if (mdatabaseHelper. GetBleData("default_sound", ls_address).equals("1")) {
                isSound=true;
            }

            ls_mem_add = mdatabaseHelper.GetBleData("mem_address", ls_address);
            ls_pw = mdatabaseHelper.GetBleData("UserPW", ls_address);
        }

        iv_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv_note = view.findViewById(R.id.tv_note);
                tv_note.setVisibility(View.VISIBLE);

            }
        });

        iv_rescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rescan restarts the sequence: a known device is reconnected directly instead of
                // rescanned, and the 40-tick budget is restored before polling resumes.
                ll_note.setVisibility(View.INVISIBLE);

                if (mDevice == null) {
                    mActivity.startscan();
                    status = "scaning";
                } else {
                    mActivity.connect(mDevice);
                    status = "connecting";
                }

                waitsec=40;
                setStatus();
                handler.post(myRunnable);

            }
        });

        lb_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap counts only when connected and when no earlier open is still holding
                // mbusy.
                if(!status.equals("connected")) return;
                if(mbusy) return;
                mbusy=true;
                mConnectWait.operation_action();

                // Both paths send command code "03"; only the stored-key path also passes ls_pw
                // and ls_mem_add.
                if (isnetkey) {
                    mActivity.NetKeyOpenLockStep1("03",mDevice,0);
                } else {
                    mActivity.BleDeviceOpenLockStep1("03",ls_pw,mDevice,0,ls_mem_add);
                }

                if(isSound) mSoundPool.play(SoundId, 1, 1, 0, 0, 1);
                li_waitsec=0;
                // Starts a timeout of about 6 seconds, which callback type 2 cancels.
                handler3.removeCallbacks(waitopenRunnable);
                handler3.post(waitopenRunnable);
                // The button is greyed and disabled for 2 s whether or not the lock answers; the
                // timeout above runs on its own.
                lb_open.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.autolock_gray, null));
                lb_open.setEnabled(false);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return; // 已離開此畫面
                        lb_open.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.autolock_green, null));
                        lb_open.setEnabled(true);
                        mbusy=false;
                        handler.removeCallbacks(this);
                    }
                }, 2000);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Disconnect unless this view is being torn down because the settings screen replaced it.
        if (mDevice != null && !isSetting) mActivity.disconnect(mDevice);
        isSetting = false; // 從設定返回後, 下次離開即斷線
        // Pending polls and timeouts are removed so they do not run against views that are gone.
        if (handler != null) handler.removeCallbacks(myRunnable);
        if (handler3 != null) handler3.removeCallbacks(waitopenRunnable);
        if(mConnectWait!=null) mConnectWait.close();

    }

    /**
     * Maps status onto the connection label and icon; scaning changes only the text and color and
     * keeps the previous icon. Reaching connected is what first clears mbusy, so the open button
     * starts working here.
     */
    private void setStatus() {

        if (status.equals("scaning")) {
            tv_connect.setText(getString(R.string.connect02));
            tv_connect.setTextColor(Color.parseColor("#FF0000"));
        } else if (status.equals("connecting")) {
            iv_connect.setImageDrawable(getResources().getDrawable(R.drawable.connecting, null));
            tv_connect.setText(getString(R.string.connect03));
            tv_connect.setTextColor(Color.BLACK);
        } else if (status.equals("connected")) {
            iv_connect.setImageDrawable(getResources().getDrawable(R.drawable.connected, null));
            tv_connect.setText(getString(R.string.connect04));
            tv_connect.setTextColor(Color.parseColor("#0000CD"));
            mbusy=false;
        }
    }

    /**
     * Connection poller, one tick per run while waitsec is positive. It reschedules every 200 ms
     * in the scanning and connecting states, stops itself once connected setup is done, and shows
     * the note when the ticks run out.
     */
    private Runnable myRunnable = new Runnable() {

        public void run() {
            int i;

            if (waitsec > 0) {

                if (status.equals("scaning")) {

                    if (mBleDeviceInfoList.size() > 0) {

                        for (i = 0; i < mBleDeviceInfoList.size(); i++) {

                            if (mBleDeviceInfoList.get(i).getBluetoothDevice().getAddress().equals(ls_address) || ls_address.equals(mBleDeviceInfoList.get(i).getBluetoothDevice().getName())) {

                                // Scanning stops at the first matching device in list order.
                                mActivity.stopscan();
                                item = mBleDeviceInfoList.get(i);
                                mDevice = item.getBluetoothDevice();
                                mActivity.connect(item.getBluetoothDevice());
                                status = "connecting";
                                setStatus();
                                break;
                            }
                        }
                    }

                    handler.postDelayed(this, 200);
                } else if (status.equals("connecting")) {

                    if (item.getConnState()) {
                        status = "connected";
                        // Reruns at once rather than after 200 ms so that connected setup follows
                        // immediately; this run still uses one waitsec tick.
                        handler.post(this);
                    } else {
                        handler.postDelayed(this, 200);
                    }
                } else if (status.equals("connected")) {
                    setStatus();

                    mActivity.WriteData("0399");

                    mDevice = item.getBluetoothDevice();

                    // Created only here, once the link is up; the open button's connected check
                    // keeps taps from using it before this runs.
                    mConnectWait = new ConnectWait(mActivity, item.getBluetoothDevice(), 15);

                    if (handler != null) {
                        handler.removeCallbacks(this);
                    }
                }

                waitsec--;
            } else {
                if (handler != null) {
                    handler.removeCallbacks(this);
                }

                // The ticks ran out without a connection, so the note is shown; rescan hides it
                // again.
                ll_note.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Open timeout. The first run comes right after the tap and sets li_waitsec to 1, then it runs
     * once a second. On the 7th run, about 6 s after the tap, li_waitsec is 7, so it shows the
     * failure toast, frees mbusy and stops.
     */
    private Runnable waitopenRunnable = new Runnable() {
        @Override
        public void run() {
            li_waitsec++;

            if (li_waitsec>6){
                Toast.makeText(getActivity(),getString(R.string.openblelock08), Toast.LENGTH_SHORT).show();
                mbusy=false;
                handler3.removeCallbacks(this);
            } else {
                handler3.postDelayed(this, 1000);
            }
        }
    };
}
