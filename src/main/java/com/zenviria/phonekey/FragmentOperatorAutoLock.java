/*
 * Finds one Bluetooth lock, connects to it and opens it on request, with the lock picked by the
 * "address" argument matched against either a device's MAC address or its name in the activity's
 * device list. A string state in status moves from "scaning" to "connecting" to "connected",
 * polled by myRunnable on handler every 200 ms. The activity's lock-flow callback then feeds data
 * back: type 1 carries battery readings and may trigger an automatic open, and type 2 carries the
 * open duration in seconds that drives the countdown on handler2. handler3 gives up waiting for
 * type 2 after about six seconds, and mbusy keeps the open button locked from the request until
 * the countdown or that timeout ends.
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

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.zenviria.phonekey.ble.common.BleDeviceInfo;

import java.util.List;

public class FragmentOperatorAutoLock extends Fragment {
    private final String TAG = "FragmentOperatorAutoLock";
    private MainActivity mActivity;
    private DatabaseHelper mdatabaseHelper;
    private List<BleDeviceInfo> mBleDeviceInfoList;
    private  BluetoothDevice mDevice=null;
    private ConnectWait mConnectWait;
    /**
     * status holds only "scaning", "connecting" or "connected". ls_pw keeps its default and
     * ls_mem_add stays null in net-key mode, because the database is read only when isnetkey is
     * false.
     */
    private String ls_pw="00000000",status="scaning",ls_address,ls_mem_add,ls_website;
    private BleDeviceInfo item;
    /**
     * waitsec is the poll budget in ticks: 50 ticks of 200 ms give about 10 seconds to find and
     * connect. li_CloseSec defaults to 10 until a type 2 callback replaces it.
     */
    private int waitsec=50,li_CloseSec=10,li_usesec=li_CloseSec,li_waitsec=0,SoundId;
    /**
     * mbusy starts true, so the open button does nothing until setStatus reaches "connected".
     */
    private Boolean mbusy=true,isSound=false,isSetting=false,isnetkey=false;
    private SoundPool mSoundPool;
    private LinearLayout ll_note;
    private ImageView iv_connect,iv_power;
    private TextView tv_connect,tv_power;
    private DonutProgress lb_open;
    private Handler handler,handler2,handler3;

    /**
     * Each run in time uses one tick of waitsec, whatever the state. The "connected" branch does
     * not repost itself, so the loop stops there.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
                if (waitsec > 0) {

                    if (status.equals("scaning")) {
                        if (mBleDeviceInfoList.size() > 0)
                        {
                            for (int i = 0; i <mBleDeviceInfoList.size(); i++)
                            {
                                // The argument may be either a MAC address or a device name, so
                                // both are compared against ls_address.
                                if (mBleDeviceInfoList.get(i).getBluetoothDevice().getAddress().equals(ls_address) || ls_address.equals(mBleDeviceInfoList.get(i).getBluetoothDevice().getName()))
                                {
                                    // Scanning stops before the connect request is made.
                                    mActivity.stopscan();
                                    item = mBleDeviceInfoList.get(i);
                                    mDevice=item.getBluetoothDevice();
                                    mActivity.connect(mDevice);
                                    status = "connecting";
                                    setStatus();
                                    break;
                                }
                            }
                        }

                        // Reposting after a match lets the next run enter the "connecting" branch.
                        handler.postDelayed(this, 200);
                    }else if (status.equals("connecting")) {
                        // The connection flag on item is polled. Once it is set, the runnable is
                        // posted with no delay so setup runs at once.
                        if (item.getConnState()) {
                            status = "connected";
                            handler.post(this);
                        } else {
                            handler.postDelayed(this, 200);
                        }
                    }else if (status.equals("connected")){
                        setStatus();
                        // Setup runs once: it writes a fixed command, builds ConnectWait with 15,
                        // and removes pending callbacks to end polling.
                        mActivity.WriteData("0399");
                        mDevice=item.getBluetoothDevice();
                        mConnectWait = new ConnectWait(mActivity, item.getBluetoothDevice(), 15);
                        if (handler != null) {
                            handler.removeCallbacks(this);
                        }
                    }

                    waitsec--;
                } else {

                    // When the budget runs out, polling stops and the note panel appears. The
                    // rescan click hides the panel again and resets the budget.
                    if (handler != null) {
                        handler.removeCallbacks(this);
                    }
                    ll_note.setVisibility(View.VISIBLE);
                }

        }
    };
    private Runnable CloseLockRunnable = new Runnable() {
        @Override
        public void run() {

            // The counter drops before the check. With li_CloseSec 3, the ring shows 3 at once,
            // then 2 after 1 s, 1 after 2 s, and ends at 0 after 3 s.
            li_usesec--;
            if (li_usesec==0) {
                lb_open.setProgress(0);
                lb_open.setTextSize(0);
                // Clearing mbusy here re-enables the open button once the countdown is over.
                mbusy = false;
                handler2.removeCallbacks(this);
                // Only devices whose name begins with "COE" get the extra operation_action(0) call
                // when the countdown ends. The substring call assumes the name has at least 3
                // characters.
                if (mDevice.getName().substring(0,3).equals("COE"))
                {
                 mConnectWait.operation_action(0);
                }
            }else {
                lb_open.setProgress(li_usesec);
                handler2.postDelayed(this, 1000);
            }
        }
    };

    private Runnable waitopenRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted with no delay, so the first run sets li_waitsec to 1 at 0 s. The toast shows
            // when it reaches 7, about 6 seconds after the request, unless a type 2 callback
            // removes this runnable first.
            li_waitsec++;
            if(li_waitsec>6)
            {
                Toast toast = Toast.makeText(getActivity(), getString(R.string.openblelock08), Toast.LENGTH_SHORT);
                toast.show();
                mbusy=false;
                lb_open.setTextSize(0);
                handler3.removeCallbacks(this);

            }
            else {
                handler3.postDelayed(this, 1000);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_layout_operator_autolock,container,false);
        // The cast means the fragment works only inside MainActivity.
        mActivity = (MainActivity) getActivity();
        mActivity.CurrentFragmentTag=TAG;
        mBleDeviceInfoList=mActivity.getDeviceInfoList();
        mdatabaseHelper = mActivity.getdb();
        ls_website=getString(R.string.website);
        // Both arguments must be supplied; getArguments() returning null would throw here.
        ls_address = getArguments().getString("address");
        isnetkey = getArguments().getBoolean("netkey");

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        ImageView left_ico = view.findViewById(R.id.left_ico);
        ImageView right_menu2 =  view.findViewById(R.id.right_menu_2);
        ImageView right_menu1 =  view.findViewById(R.id.right_menu_1);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.fragment_title07));
        left_ico.setImageResource(R.drawable.ic_nav_02_back);
        right_menu1.setImageResource(R.drawable.ic_nav_05_settings);
        right_menu2.setVisibility(View.GONE);

        left_ico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        right_menu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting isSetting keeps onDestroyView from disconnecting while the settings
                // screen replaces this one.
                isSetting=true;
                Fragment newFragment = new FragmentBLEDeviceSettings();
                FragmentManager manager = getFragmentManager();
                Bundle args = new Bundle();
                args.putString("address", ls_address);
                newFragment.setArguments(args);
                manager.beginTransaction()
                        .replace(R.id.content_frame, newFragment,"FragmentBLEDeviceSettings").addToBackStack("FragmentBLEDeviceSettings").commit();

            }
        });
        ImageView iv_note=view.findViewById(R.id.iv_note);
        ImageView iv_rescan=view.findViewById(R.id.iv_rescan);
        iv_connect=view.findViewById(R.id.iv_connect);
        tv_connect=view.findViewById(R.id.tv_connect);
        iv_power=view.findViewById(R.id.iv_power);
        tv_power=view.findViewById(R.id.tv_power);
        lb_open=view.findViewById(R.id.iBopen);
        ll_note=view.findViewById(R.id.ll_note);

        // Only the first list entry is checked here. On a match that is already connected, the
        // first poll run does the connected setup. Otherwise a connect starts directly, without
        // any scan.
        if (mBleDeviceInfoList.size() > 0)
        {
            if (mBleDeviceInfoList.size() > 0)
            {
                if (mBleDeviceInfoList.get(0).getBluetoothDevice().getAddress().equals(ls_address) || ls_address.equals(mBleDeviceInfoList.get(0).getBluetoothDevice().getName()))
                {
                    item = mBleDeviceInfoList.get(0);

                    if (item.getConnState())
                    {
                        status="connected";
                    }
                    else
                    {
                        mDevice=item.getBluetoothDevice();
                        mActivity.connect(item.getBluetoothDevice());
                        status = "connecting";
                        setStatus();
                    }
                }
            }
        }


        // Scanning starts only when the first entry did not match.
        if (status.equals("scaning"))
        {  mActivity.startscan(); }

        handler = new Handler();
        handler2=new Handler();
        handler3=new Handler();
        handler.post(myRunnable);

        mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack6() {
            @Override
            public void UseCallbackData(int type, String data) {

                // Callbacks that arrive after the fragment is detached are dropped.
                if (getActivity() == null) return;

                if (type == 1) {
                    int len = data.length();
                    // data is read as 4-character records: a 2-character key, then a 2-character
                    // value, with any leftover characters ignored. For "12015203", i=0 gives key
                    // "12" with value "01", and i=1 gives key "52" with value "03".
                    for (int i = 0; i < len / 4; i++) {
                        String key = data.substring(i * 4, i * 4 + 2);
                        if (key.equals("12")) {

                            iv_power.setVisibility(View.VISIBLE);
                            tv_power.setVisibility(View.VISIBLE);
                            String ls_power = data.substring(i * 4 + 2, i * 4 + 4);
                            // "00" shows full in lime green, "01" orange and "02" red, while "03"
                            // hides both views. Any other value leaves them visible with their
                            // previous image and text.
                            if (ls_power.equals("00")) {
                                iv_power.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.battery_full, null));
                                tv_power.setText(getString(R.string.power01));
                                tv_power.setTextColor(ContextCompat.getColor(getActivity(),R.color.limegreen));
                            } else if (ls_power.equals("01")) {
                                iv_power.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.battery_hight, null));
                                tv_power.setText(getString(R.string.power02));
                                tv_power.setTextColor(ContextCompat.getColor(getActivity(),R.color.orange));
                            } else if (ls_power.equals("02")) {
                                iv_power.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.battery_lower, null));
                                tv_power.setText(getString(R.string.power03));
                                tv_power.setTextColor(ContextCompat.getColor(getActivity(),R.color.red));
                            } else if (ls_power.equals("03")) {
                                iv_power.setVisibility(View.INVISIBLE);
                                tv_power.setVisibility(View.INVISIBLE);
                            }
                            // When online, the level and lock name are sent as query parameters to
                            // the website; the request runs through NetLoadingData.
                            if (NetFunction.isOnline(getActivity()) ) {
                                String ls_url =ls_website+"/lock/app/epower_log_update.jsp?lid="+mDevice.getName()+"&p="+ ls_power+ "&app="+"android" ;
                                NetLoadingData mNetLoadingData = new NetLoadingData(getActivity(), null);
                                mNetLoadingData.execute(ls_url);
                            }
                        }
                        else if(key.equals("52"))
                        {
                            String ls_version = data.substring(i * 4 + 2, i * 4 + 4);
                    }
                    }
                    // The automatic open needs both the activity's netkey_autoopen flag and
                    // net-key mode. It then repeats the button's sequence: busy flag,
                    // operation_action, open step, sound and timeout.
                    if (mActivity.netkey_autoopen && isnetkey)
                    {
                        mbusy=true;
                        if(mConnectWait!=null) {
                            mConnectWait.operation_action();
                        }
                        if (isnetkey)
                        {
                            mActivity.NetKeyOpenLockStep1("03",mDevice,0);
                        }
                        else
                        {
                            mActivity.BleDeviceOpenLockStep1("03",ls_pw,mDevice,li_CloseSec,ls_mem_add);
                        }
                        if (isSound) {mSoundPool.play(SoundId, 1, 1, 0, 0, 1); }
                        li_waitsec=0;
                        handler3.post(waitopenRunnable);
                    }
                }
                else if(type==2)
                {
                    if (handler3!=null) handler3.removeCallbacks(waitopenRunnable);
                    // The value is read as hexadecimal, so "0A" gives 10 seconds. Zero or a
                    // negative result is raised to 1, and non-hex text throws
                    // NumberFormatException.
                    li_CloseSec=Integer.parseInt(data,16);;
                    if(li_CloseSec<=0) li_CloseSec=1;
                    li_usesec=li_CloseSec;
                    // The ring starts full with a large visible number. CloseLockRunnable later
                    // sets the text size back to 0 to hide it.
                    lb_open.setMax(li_CloseSec);
                    lb_open.setProgress(li_CloseSec);
                    lb_open.setTextSize(100);
                    // The first tick is delayed 1 s so the full value stays on screen for a whole
                    // second. A countdown already running is replaced.
                    handler2.removeCallbacks(CloseLockRunnable);
                    handler2.postDelayed(CloseLockRunnable, 1000);
                }
            }
        });

        // A one-stream pool on the music stream loads the beep once. The returned SoundId is what
        // both open paths play.
        SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
        soundPoolBuilder.setMaxStreams(1);
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        soundPoolBuilder.setAudioAttributes(attrBuilder.build());
        mSoundPool = soundPoolBuilder.build();
        SoundId = mSoundPool.load(getActivity(), R.raw.bb01, 1);

        if (!isnetkey)
        {
            // The sound setting, memory address and user password are read per lock address from
            // the database.
            if (mdatabaseHelper.GetBleData("default_sound",ls_address).equals("1"))
            {
                isSound=true;
            }
            ls_mem_add = mdatabaseHelper.GetBleData("mem_address",ls_address);
            ls_pw = mdatabaseHelper.GetBleData("UserPW",ls_address);
        }
        iv_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // view here is the inflated layout captured from onCreateView, since the click
                // parameter is named clicked.
                TextView tv=view.findViewById(R.id.tv_note);
                tv.setVisibility(View.VISIBLE);
            }
        });
        iv_rescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_note.setVisibility(View.INVISIBLE);
                // mDevice is null only if no device was ever matched, so a new scan starts;
                // otherwise the known device is reconnected directly.
                if (mDevice==null)
                {
                    mActivity.startscan();
                    status="scaning";
                }
                else{
                    mActivity.connect(mDevice);
                    status = "connecting";
                }
                // Resetting waitsec gives the restarted poll another 50 ticks.
                waitsec=50;
                setStatus();
                handler.post(myRunnable);
            }
        });
        lb_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps are ignored until connected and while a previous open is still in progress.
                if (!status.equals("connected")) return;
                if(mbusy) return;
                mbusy=true;

                // operation_action() on ConnectWait runs before each open request.
                if (mConnectWait!=null) {mConnectWait.operation_action();}

                // Net-key mode uses its own open step, without the stored password or memory
                // address.
                if(isnetkey)
                { mActivity.NetKeyOpenLockStep1("03",mDevice,0); }
                else
                { mActivity.BleDeviceOpenLockStep1("03",ls_pw,mDevice,li_CloseSec,ls_mem_add); }

                if (isSound){ mSoundPool.play(SoundId, 1, 1, 0, 0, 1); }

                li_waitsec=0;
                handler3.post(waitopenRunnable);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving disconnects the lock unless the exit is toward the settings screen.
        if (mDevice!=null)
        {
            if (!isSetting) {mActivity.disconnect(mDevice);}
        }
        isSetting = false; // 從設定返回後, 下次離開即斷線
        // Pending runnables are removed so none of them touches views after the view is destroyed.
        if (handler!=null) {
            handler.removeCallbacks(myRunnable);
        }
        if (handler2!=null) {
            handler2.removeCallbacks(CloseLockRunnable);
        }
        if (handler3!=null) {
            handler3.removeCallbacks(waitopenRunnable);
        }
        if (mConnectWait!=null){ mConnectWait.close();}
    }

    /**
     * The icon is only changed for the connecting and connected states. Reaching "connected"
     * clears mbusy, which enables the open button.
     */
    private void setStatus()
    {
        if (status.equals("scaning"))
        {
            tv_connect.setText(getString(R.string.connect02));
            tv_connect.setTextColor(Color.parseColor("#FF0000"));
        }
        else if (status.equals("connecting"))
        {   iv_connect.setImageDrawable(getResources().getDrawable(R.drawable.connecting, null));
            tv_connect.setText(getString(R.string.connect03));
            tv_connect.setTextColor(Color.BLACK);  }
        else if (status.equals("connected"))
        {   iv_connect.setImageDrawable(getResources().getDrawable(R.drawable.connected, null));
            tv_connect.setText(getString(R.string.connect04));
            tv_connect.setTextColor(Color.parseColor("#0000CD"));
            mbusy=false;
        }

    }
}
