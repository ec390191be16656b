/*
 * Collects the settings for a new Bluetooth key: its kind ("01" or "02"), a start time, an end
 * time and a use count, then passes them with two generated values to
 * MainActivity.BleDeviceSetkeyStep2. The fields SDT, EDT, Entries, keykind and is_unlimited are
 * shared by all the click handlers and the two picker callbacks. change_time_limited(true) writes
 * placeholder values into SDT, EDT and Entries. The pickers and the next button read those values
 * and treat the placeholders as "not set". mConnectWait is created before that first call,
 * receives operation_action on several user actions, and is closed when the view is destroyed.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FragmentBLEDeviceSetkeySelectkindtimeInput extends Fragment {
    private BluetoothDevice device;
    private MainActivity mActivity = null;

    //開始時間、結束時間、使用次數
    private String SDT;
    /**
     * SDT and EDT hold 14-digit yyyyMMddHHmmss strings from the time picker, or the unlimited
     * placeholders set in change_time_limited.
     */
    private String EDT;
    /**
     * Decimal use count: "1" to "99" from the picker, or "999999" when unlimited; padded to six
     * digits when next is pressed.
     */
    private String Entries;

    private Long currenttime = System.currentTimeMillis();
    private String keykind = "01";              //設定權限，01為管理員；02為用戶
    /**
     * change_time_limited does not write this field (its parameter has the same name), so each
     * caller sets it right after the call.
     */
    private boolean is_unlimited = true;        //使用有效期
    /**
     * Tells the one shared time picker which value to fill: "endtime" writes EDT, any other value
     * writes SDT.
     */
    private String ls_selecttime ="";

    private TextView tv_authority,tv_starttime,tv_endtime,tv_usetimes,tv_s_admin,tv_s_user,tv_s_ok;
    private ImageView iv_starttime,iv_endtime,iv_usetimes,iv_usetime_switch;
    private LinearLayout ll_authority,ll_starttime,ll_endtime,ll_usetimes,ll_select,ll_s_user,ll_usetime_switch;
    private TableRow tr_auth_2,tr_auth_3,tr_auth_4,tr_auth_5;

    /**
     * Built in onCreateView with the activity, the device and 60; its operation_action is called
     * on user actions and it is closed in onDestroyView.
     */
    private ConnectWait mConnectWait;

    private final String TAG = FragmentBLEDeviceSetkeySelectkindtimeInput.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //找出上一頁的裝置位置，因為還沒連線
        View v = inflater.inflate(R.layout.fragment_layout_ble_setkey_selectkindtimeinput,container,false);

        mActivity = (MainActivity) getActivity();
        device = mActivity.getDevice();

        //由於 layout 從 xml 直接宣告，需要使用 v 從頁面下手
        Toolbar toolbar = v.findViewById(R.id.tb_toolbar);
        TextView title = v.findViewById(R.id.toolbar_title);
        ImageView nav_back = v.findViewById(R.id.left_ico);
        ImageView nav_logout = v.findViewById(R.id.right_menu_2);
        ImageView nav_close = v.findViewById(R.id.right_menu_1);

        //設定使用白色背景
        toolbar.setBackgroundColor(Color.WHITE);

        title.setText(getString(R.string.fragment_title06));
        nav_back.setVisibility(View.INVISIBLE);
        nav_logout.setVisibility(View.GONE);
        nav_close.setImageResource(R.drawable.ic_nav_06_cancel);

        nav_close.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The close button disconnects the current device before replacing the content
                // frame with the home page.
                mActivity.disconnect(device);
                FragmentHomePage HomePage = new FragmentHomePage();
                getFragmentManager().beginTransaction().replace(R.id.content_frame, HomePage, "FragmentHomePage").commit();
            }
        });

        //權限
        ll_authority =v.findViewById(R.id.ll_authority);
        tv_authority=v.findViewById(R.id.tv_authority);
        tr_auth_2 = v.findViewById(R.id.tr_auth_2);
        tr_auth_3 = v.findViewById(R.id.tr_auth_3);
        tr_auth_4 = v.findViewById(R.id.tr_auth_4);
        tr_auth_5 = v.findViewById(R.id.tr_auth_5);
        //使用限制
        ll_usetime_switch = v.findViewById(R.id.ll_usetime_switch);
        iv_usetime_switch=v.findViewById(R.id.iv_usetime_switch);
        ll_starttime =v.findViewById(R.id.ll_starttime);
        tv_starttime =v.findViewById(R.id.tv_starttime);
        iv_starttime=v.findViewById(R.id.iv_starttime);
        ll_endtime =v.findViewById(R.id.ll_endtime);
        tv_endtime =v.findViewById(R.id.tv_endtime);
        iv_endtime=v.findViewById(R.id.iv_endtime);
        ll_usetimes =v.findViewById(R.id.ll_usetimes);
        tv_usetimes =v.findViewById(R.id.tv_usetimes);
        iv_usetimes=v.findViewById(R.id.iv_usetimes);
        //下一步
        Button next = v.findViewById(R.id.next);

        //權限選單
        ll_select =v.findViewById(R.id.ll_select);
        ll_s_user =v.findViewById(R.id.ll_s_user);
        tv_s_admin =v.findViewById(R.id.tv_s_admin);
        tv_s_user =v.findViewById(R.id.tv_s_user);
        tv_s_ok =v.findViewById(R.id.tv_s_ok);

        device = mActivity.getDevice();
        // Must exist before the change_time_limited call below, because that method calls
        // mConnectWait.operation_action().
        mConnectWait = new ConnectWait(mActivity,device,60);

        //Check the configuration individually 通過判斷資料來逐個修改控制元件背景

        ((GradientDrawable) tv_s_ok.getBackground()).setColor(Color.parseColor("#003AA6"));
        ((GradientDrawable) tv_s_admin.getBackground()).setColor(Color.WHITE);

        // Besides setting the look, this seeds SDT, EDT and Entries; the handlers below call
        // equals() and length() on them and rely on them being non-null.
        change_time_limited(true);    //顯示使用有限期

        /* 设定时间仪表设定 */
        TimePickerView timer = new TimePickerBuilder(mActivity, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // The seconds column is hidden by setType, so fmt gives 12 digits and "00" is
                // appended to make the 14-digit form; fmt2 is only the on-screen text.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
                SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String ls_date;
                String ls_date2;
                ls_date = fmt.format(date);
                ls_date2 = fmt2.format(date);

                // Because start and end share one picker, the row handler must set ls_selecttime
                // before show() so the result lands in the right field.
                if(ls_selecttime.equals("endtime"))
                {
                    EDT = ls_date + "00";
                    tv_endtime.setText(ls_date2);
                }else {
                    SDT = ls_date + "00";
                    tv_starttime.setText(ls_date2);
                }
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel(getString(R.string.dy), getString(R.string.dm), getString(R.string.dd),
                        getString(R.string.dh), getString(R.string.dmm), "\u79d2")
                .setCancelText(getString(android.R.string.cancel))
                .setSubmitText(getString(android.R.string.ok))
                .build();

        /* 使用次数 */
        OptionsPickerView pvOptions = new OptionsPickerBuilder(mActivity, new OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分別是三個等级选项的选中位置
                Entries = String.valueOf(options1+1);
                // options1 is zero-based, so index 0 gives "1" and index 98 gives "99".
                tv_usetimes.setText(Entries);
            }
        }).setCancelText(getString(android.R.string.cancel))
                .setSubmitText(getString(android.R.string.ok))
                .setContentTextSize(20)
                .build();
        // Picker rows are "1" to "99"; row i holds the string i+1, which the reverse mapping in
        // the ll_usetimes handler depends on.
        List<String> list = new ArrayList<>();
        for(int i=1;i<=99;i++){ // 使用次數 1~99
            list.add(String.valueOf(i));
        }
        pvOptions.setPicker(list);//一级选择器


        next.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                int len;
                String entries2;
                // Entries is non-null here because change_time_limited(true) ran during view
                // creation.
                len = Entries.length();

                if(len!=6) {
                    // Left-pads with zeros: Entries "7" has length 1, "000000".substring(1) is
                    // "00000", giving "000007"; "999999" is sent as is.
                    entries2 = "000000".substring(len) + Entries;     //補足6位
                }
                else
                {
                    entries2=Entries;
                }

                // keyA and keyB are produced fresh on every press by Userstar.random_value with
                // (2,20) and (1,8) and are passed on unchanged.
                String keyA = new Userstar().random_value(2,20);
                String keyB = new Userstar().random_value(1,8);

                // Argument order is kind, keyA, keyB, start, end, padded count; when unlimited,
                // the start, end and count are the change_time_limited placeholders.
                mActivity.BleDeviceSetkeyStep2(keykind,keyA,keyB,SDT,EDT,entries2);

            }
        });

        //設定的鍵之權限控制
        ll_authority.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Tapping the authority row only opens the menu; the choice takes effect on the
                // time settings when OK is pressed.
                ll_select.setVisibility(View.VISIBLE);
                ll_s_user.setVisibility(View.VISIBLE);
            }
        });

        //關閉鍵的權限選單
        tv_s_ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Closing the menu forces unlimited only for kind "01"; choosing "02" leaves the
                // current limited or unlimited state as it was.
                mConnectWait.operation_action();
                ll_select.setVisibility(View.GONE);
                ll_s_user.setVisibility(View.GONE);
                //如果为管理员则为无限制
                if(keykind.equals("01"))
                {
                    change_time_limited(true);
                    is_unlimited = true;
                }
            }
        });

        //選擇管理員
        tv_s_admin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                //更改按鈕背景色
                ((GradientDrawable) tv_s_admin.getBackground()).setColor(Color.parseColor("#C4E1FF"));
                tv_s_user.setBackgroundColor(Color.WHITE);
                // Admin shows the four extra table rows and kind "01"; the user handler below
                // hides them and sets kind "02".
                tr_auth_2.setVisibility(View.VISIBLE);
                tr_auth_3.setVisibility(View.VISIBLE);
                tr_auth_4.setVisibility(View.VISIBLE);
                tr_auth_5.setVisibility(View.VISIBLE);
                tv_authority.setText(R.string.netkey09);
                // keykind changes only here and in the user handler; next sends whatever value was
                // chosen last.
                keykind = "01";
            }
        });

        //選擇用戶
        tv_s_user.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                //更改按鈕背景色
                ((GradientDrawable) tv_s_admin.getBackground()).setColor(Color.WHITE);
                tv_s_user .setBackgroundColor(Color.parseColor("#C4E1FF"));
                tr_auth_2.setVisibility(View.GONE);
                tr_auth_3.setVisibility(View.GONE);
                tr_auth_4.setVisibility(View.GONE);
                tr_auth_5.setVisibility(View.GONE);
                tv_authority.setText(R.string.netkey10_2);
                keykind = "02";
            }
        });

        //時間選擇
        iv_usetime_switch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                //管理員無法更改使用限制
                if("01".equals(keykind))
                {
                    // With kind "01" the switch does nothing, so an admin key stays unlimited.
                    return;
                }

                // Flips between the two states and keeps is_unlimited in step with what
                // change_time_limited shows.
                if(is_unlimited)
                {
                    change_time_limited(false);
                    is_unlimited = false;
                }else{
                    change_time_limited(true);
                    is_unlimited = true;
                }
            }
        });

        //時間控制
        ll_starttime.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Set before show() so the shared callback writes SDT and the start label.
                ls_selecttime = "starttime";
                timer.setTitleText(getString(R.string.key02));
                Calendar selectedDate = Calendar.getInstance();//系统当前时间
                //將目前設定時間，記入時間儀表
                if(SDT.equals("20200101000000"))   //未設定
                {
                    timer.setDate(selectedDate);
                }else
                {
                    // Only the first 12 digits are parsed, so the appended seconds are ignored; if
                    // parsing fails, the trace is printed and the picker opens at the current
                    // time.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
                    try {
                        selectedDate.setTime(fmt.parse(SDT.substring(0,12)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    timer.setDate(selectedDate);
                }
                timer.show();
            }
        });

        ll_endtime.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Set before show() so the shared callback writes EDT and the end label.
                ls_selecttime = "endtime";
                timer.setTitleText(getString(R.string.key03));
                Calendar selectedDate = Calendar.getInstance();//系统当前时间
                //將目前設定時間，記入時間儀表
                if(EDT.equals("FFFFFFFFFFFFFF"))   //未設定
                {
                    timer.setDate(selectedDate);
                }else
                {
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
                    try {
                        // As for the start time: parses yyyyMMddHHmm and falls back to the current
                        // time when parsing fails.
                        selectedDate.setTime(fmt.parse(EDT.substring(0,12)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    timer.setDate(selectedDate);
                }
                timer.show();
            }
        });

        ll_usetimes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Maps Entries back to a picker row: "999999" selects row 0 (shown as 1), and a
                // value n selects row n-1, so "5" opens on row 4.
                pvOptions.setTitleText(getString(R.string.key04));
                //將目前次數設定到選單
                if(Entries.equals("999999"))
                {
                    pvOptions.setSelectOptions(Integer.valueOf("0"));
                }else
                {
                    pvOptions.setSelectOptions(Integer.valueOf(Entries)-1);
                }
                pvOptions.show();
            }
        });

        return v;
    };

    /**
     * Switches the time and count rows between editable (false) and fixed (true); only the true
     * branch resets the labels and the shared values.
     */
    private void change_time_limited(Boolean is_unlimited)
    {
        // Every switch counts as a user action for mConnectWait, including the first call from
        // onCreateView.
        mConnectWait.operation_action();
        //使用有限期
        if(!is_unlimited)
        {
            //更改按鈕背景色
            iv_usetime_switch.setImageDrawable(getResources().getDrawable(R.drawable.ic_switch_02_off));
            // The limited branch does not touch SDT, EDT, Entries or their labels, so they keep
            // the unlimited placeholders until the user picks new values; the pickers then open at
            // the current time or row 0.
            ll_starttime.setEnabled(true);
            ll_endtime.setEnabled(true);
            ll_usetimes.setEnabled(true);
            tv_starttime.setTextColor(Color.parseColor("#437BE3"));
            tv_endtime.setTextColor(Color.parseColor("#437BE3"));
            tv_usetimes.setTextColor(Color.parseColor("#437BE3"));
            iv_starttime.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_05_more));
            iv_endtime.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_05_more));
            iv_usetimes.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_05_more));
        }else
        {
            //更改按鈕背景色
            iv_usetime_switch.setImageDrawable(getResources().getDrawable(R.drawable.ic_switch_01_on));
            // Disabled rows do not react to taps, so the pickers cannot be opened while unlimited.
            ll_starttime.setEnabled(false);
            ll_endtime.setEnabled(false);
            ll_usetimes.setEnabled(false);
            tv_starttime.setTextColor(Color.parseColor("#666666"));
            tv_endtime.setTextColor(Color.parseColor("#666666"));
            tv_usetimes.setTextColor(Color.parseColor("#666666"));
            tv_starttime.setText(R.string.now);
            tv_endtime.setText(R.string.netkey17);
            tv_usetimes.setText(R.string.netkey34);
            iv_starttime.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_052_more));
            iv_endtime.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_052_more));
            iv_usetimes.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_052_more));

            //無限制的預設值
            SDT ="20200101000000";
            // These placeholders are what next sends for an unlimited key, and the start, end and
            // count handlers compare against them to detect "not set".
            EDT ="FFFFFFFFFFFFFF";
            Entries ="999999";
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Releases the ConnectWait created in onCreateView when the view goes away.
        mConnectWait.close();
    }
}
