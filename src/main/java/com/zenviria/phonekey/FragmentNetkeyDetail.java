/*
 * Shows a form for adding or editing one network-key account on a lock, and sends it to the
 * server. The form holds the account, a guest or master role, either no time limit or a timed
 * period, an optional weekday schedule with daily hours, and a notification flag. If a "pk"
 * argument is given, start_data fetches that record and fills the form; otherwise delete is
 * disabled and the form starts with today's defaults. Listeners, show_data and start_data all
 * write the shared ls_* fields, and the save handler reads them to build fixed-width digit strings
 * for the modify request. The save and delete callbacks pop the back stack when the server replies
 * "01".
 */
package com.zenviria.phonekey;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

/**
 * Receives role changes from the segmented group through onCheckedChanged, and account picks from
 * EditSelectAccountDialog through onFinishSelectDialog.
 */
public class FragmentNetkeyDetail extends Fragment implements RadioGroup.OnCheckedChangeListener,  EditSelectAccountDialog.EditSelectAccountDialoglistener  {
    private final String TAG = "FragmentNetkeyDetail";

    private ImageView iv_contact,iv_notime,iv_hastime;
    private EditText et_account,et_start_tem,et_end_tem,et_start_cyc,et_end_cyc;
    private Switch sw_week,sw_notification;
    private Button bt_del,bt_save,bt_notification;
    private LinearLayout ll_week,ll_timeset;
    private RadioButton rb_guest,rb_master;

    /**
     * ls_competence is "2" for guest and "1" for master, as set by the role buttons. A "0" can
     * only come from a loaded record; it blocks delete, and it blocks save unless the account is
     * the signed-in user's own.
     */
    private String ls_id,ls_pw,ls_website,ls_competence="2";
    /**
     * ls_usetime is "1" for no time limit and "2" for timed, and only show_data sets it. ls_start
     * and ls_end hold 14-digit yyyyMMddHHmmss strings.
     */
    private String ls_sid,lockid,ls_usetime="1",ls_start="",ls_end="",IMEI;

    private ToggleButton bt_1,bt_2,bt_3,bt_4,bt_5,bt_6,bt_7;
    /**
     * Captured once when the fragment is created, so every picker opens at that moment rather than
     * at the value already in the field.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * The daily window is stored as HHmmss. ls_week lists the chosen weekday digits 1 to 7 in
     * ascending order.
     */
    private String ls_start_h="",ls_end_h="",ls_week="";
    /**
     * The account of the loaded record. It stays empty for a new key and is sent as the target of
     * a delete.
     */
    private String ls_userid="";
    /**
     * "0" means unlimited, "1" means a date range plus a weekday schedule, and "2" means a date
     * range only; this value is sent as the "kind" parameter.
     */
    private String ls_timekind ="0";
    // The first focus event after the view opens does not show a picker
    private Boolean into_focus =true;

    public FragmentNetkeyDetail() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myView  =
                inflater.inflate(R.layout.fragment_layout_netkey_detail, container, false);
        // Credentials come from the application object and go into the query string of every
        // request this fragment makes.
        ls_id =((GlobalVariable) getActivity().getApplication()).getUSERID();
        ls_pw = ((GlobalVariable) getActivity().getApplication()).getPWD();
        ls_website = getString(R.string.website);
        // An empty "pk" means a new key. A null is turned into "" so the equals checks below
        // cannot throw.
        ls_sid = getArguments().getString("pk");
        if(ls_sid==null){  ls_sid = ""; }
        lockid =  getArguments().getString("lockid");

        Toolbar toolbar = myView.findViewById(R.id.tb_toolbar);
        TextView tv_title = myView.findViewById(R.id.toolbar_title);
        TextView  tv_menu_left = myView.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        tv_title.setText(R.string.key30);
        tv_menu_left.setText("< " + getString(R.string.BTNpreviouspage));
        tv_menu_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The back link leaves this form without saving.
                getFragmentManager().popBackStack();
            }
        });
        iv_contact = myView.findViewById(R.id.imageViewcontact);
        et_account = myView.findViewById(R.id.editTextacc);
        SegmentedGroup group = myView.findViewById(R.id.sg_topbar);//第幾個RadioButton
        rb_guest = myView.findViewById(R.id.rb_guest);
        rb_master = myView.findViewById(R.id.rb_master);
        ImageView iv_note = myView.findViewById(R.id.imageVnote);
        LinearLayout ll_notime = myView.findViewById(R.id.LinearLayoutnotime);
        iv_notime = myView.findViewById(R.id.imageViewnotime);
        LinearLayout ll_hastime = myView.findViewById(R.id.LinearLayouthastime);
        iv_hastime = myView.findViewById(R.id.imageViewhastime);
        ll_timeset = myView.findViewById(R.id.LinearLayouttimeset);
        et_start_tem = myView.findViewById(R.id.editTextstarttime);
        et_end_tem = myView.findViewById(R.id.editTextendtime);
        sw_week = myView.findViewById(R.id.switchweek);
        ll_week = myView.findViewById(R.id.LinearLayoutweek);
        bt_1 = myView.findViewById(R.id.tb_1);
        bt_2 = myView.findViewById(R.id.tb_2);
        bt_3 = myView.findViewById(R.id.tb_3);
        bt_4 = myView.findViewById(R.id.tb_4);
        bt_5 = myView.findViewById(R.id.tb_5);
        bt_6 = myView.findViewById(R.id.tb_6);
        bt_7 = myView.findViewById(R.id.tb_7);
        et_start_cyc = myView.findViewById(R.id.editTextstartcyc);
        et_end_cyc = myView.findViewById(R.id.editTextendcyc);
        sw_notification = myView.findViewById(R.id.switchnotification);
        bt_save = myView.findViewById(R.id.bt_ok);
        bt_del = myView.findViewById(R.id.bt_del);
        bt_notification = myView.findViewById(R.id.bt_noti);
        // From here on, picking a role updates ls_competence through onCheckedChanged.
        group.setOnCheckedChangeListener(this);

        // The substring calls need get_nowdate to return at least eight characters in yyyyMMdd
        // order; both date fields then start as today, covering the whole day.
        String ls_date=new Userstar().get_nowdate();
        et_start_tem.setText(ls_date.substring(0,4)+"/"+ls_date.substring(4,6)+"/"+ls_date.substring(6,8)+" 00:00");
        et_end_tem.setText(ls_date.substring(0,4)+"/"+ls_date.substring(4,6)+"/"+ls_date.substring(6,8)+" 23:59");

        // start_data runs only for an existing record, and its reply arrives later and overwrites
        // these defaults.
        if(ls_sid.equals("")){
            bt_del.setEnabled(false);
        }else{
            start_data();
        }
        // TYPE_NULL keeps the soft keyboard from opening, so these four fields change only through
        // the pickers.
        et_start_cyc.setInputType(InputType.TYPE_NULL );
        et_end_cyc.setInputType(InputType.TYPE_NULL );
        et_start_tem.setInputType(InputType.TYPE_NULL );
        et_end_tem.setInputType(InputType.TYPE_NULL );
        // Tapping an unfocused field gives it focus instead of a click, so this listener handles
        // the first tap and the click listener below handles later taps.
        et_start_tem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b==true){
                    if(into_focus==true){
                        into_focus=false;
                    }
                    else{
                        TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // The length check makes sure the "yyyy/MM/dd" prefix is there;
                                // the first 10 characters are kept and only the " HH:mm" part is
                                // replaced.
                                if(et_start_tem.getText().length()>=10) {
                                    et_start_tem.setText(et_start_tem.getText().subSequence(0,10)+" "+ check_datelength(hourOfDay)+":"+check_datelength(minute));
                                }
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                        tpd.show();
                        // Both dialogs open together, and the date picker is shown second. Its
                        // result keeps everything from index 10 onward, so a time chosen in the
                        // other picker survives.
                        DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // DatePicker months count from zero, so one is added before
                                // padding.
                                et_start_tem.setText(check_datelength(year)+"/"+check_datelength(monthOfYear+1)+"/"+check_datelength(dayOfMonth)+et_start_tem.getText().subSequence(10,et_start_tem.length()));
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        dpd.show();

                    }
                }
            }
        });
        // Opens the same date and time pickers as the focus listener when the field already has
        // focus.
        et_start_tem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                        if(et_start_tem.getText().length()>=10) {
                            et_start_tem.setText(et_start_tem.getText().subSequence(0,10)+" "+ check_datelength(hourOfDay)+":"+check_datelength(minute));
                        }

                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                tpd.show();
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        et_start_tem.setText(check_datelength(year)+"/"+check_datelength(monthOfYear+1)+"/"+check_datelength(dayOfMonth)+et_start_tem.getText().subSequence(10,et_start_tem.length()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();

            }
        });
        // Unlike the start field, this one does not check into_focus, so it opens pickers on its
        // first focus.
        et_end_tem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b==true){
                    TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                            if(et_end_tem.getText().length()>=10) {
                                et_end_tem.setText(et_end_tem.getText().subSequence(0,10) + " " + check_datelength(hourOfDay) + ":" + check_datelength(minute));
                            }

                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                    tpd.show();
                    DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            et_end_tem.setText(check_datelength(year) + "/" + check_datelength(monthOfYear + 1) + "/" + check_datelength(dayOfMonth) + et_end_tem.getText().subSequence(10, et_end_tem.length()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    dpd.show();
                }
            }
        });
        et_end_tem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                        if(et_end_tem.getText().length()>=10) {
                            et_end_tem.setText(et_end_tem.getText().subSequence(0,10)+" "+ check_datelength(hourOfDay)+":"+check_datelength(minute));
                        }

                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                tpd.show();
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        et_end_tem.setText(check_datelength(year)+"/"+check_datelength(monthOfYear+1)+"/"+check_datelength(dayOfMonth)+et_end_tem.getText().subSequence(10,et_end_tem.length()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });
        // This shares into_focus with the start date field, so only the first of the two to gain
        // focus skips its picker.
        et_start_cyc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b==true){
                    if(into_focus==true){
                        into_focus=false;
                    }
                    else{
                        TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Writes HH:mm; for example, hour 9 and minute 5 become "09:05".
                                et_start_cyc.setText(check_datelength(hourOfDay)+":"+check_datelength(minute));
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                        tpd.show();
                    }
                }
            }
        });
        et_start_cyc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        et_start_cyc.setText(check_datelength(hourOfDay)+":"+check_datelength(minute));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                tpd.show();
            }
        });
        et_end_cyc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b==true){
                    TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            et_end_cyc.setText(check_datelength(hourOfDay)+":"+check_datelength(minute));
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                    tpd.show();
                }
            }
        });
        et_end_cyc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // This path adds ":00", but the save handler reads only positions 0-2 and
                        // 3-5, so the extra seconds are ignored.
                        et_end_cyc.setText(check_datelength(hourOfDay)+":"+check_datelength(minute)+":00");
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                tpd.show();
            }
        });
        // Shows a help message, with an extra line when the current role is not guest.
        iv_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg=getString(R.string.netkey28);
                if(!ls_competence.equals("2")) {
                    msg = msg + "\n" + getString(R.string.netkey27);
                }
                new MessageFunction().alert(getActivity(),getString(R.string.AlertDialogTitle02),msg);
            }
        });
        // Opens the account picker. The "from" argument names this fragment, and a choice comes
        // back through onFinishSelectDialog.
        iv_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getFragmentManager();
                EditSelectAccountDialog dialog=new EditSelectAccountDialog();
                Bundle bundle = new Bundle();                   //创建Bundle对象
                bundle.putString("from", "FragmentNetkeyDetail");      //装入数据
                dialog.setArguments(bundle);

                dialog.show(fm,"EditSelectAccountDialog");
            }
        });
        ll_notime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 1 hides the time settings and marks the key as unlimited.
                show_data(1);
            }
        });
        ll_hastime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 2 shows the time settings and marks the key as timed.
                show_data(2);
            }
        });
        // Only shows or hides the weekday row. The save handler reads sw_week.isChecked()
        // directly.
        sw_week.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b==true){
                    show_data(3);
                }else{
                    show_data(4);
                }
            }
        });
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A record with role "0" may only be saved by its own account holder. Otherwise a
                // toast is shown and nothing is sent.
                if(ls_competence.equals("0") && !ls_userid.equals(ls_id)){
                    Toast.makeText(getActivity(),getString(R.string.netkey23), Toast.LENGTH_SHORT).show();
                    return;
                }

                String ls_msg;
                ls_msg = et_account.getText().toString();
                et_account.setError(null);
                // An empty account puts an error on the field and moves focus there; no request is
                // made.
                if(ls_msg.equals("")) {
                    et_account.setError(getString(R.string.sharekey29)+"!");
                    et_account.requestFocus();
                    return;
                }
                else{
                    // An unlimited key still sends every field, using values that cover all dates,
                    // all weekdays and the whole day.
                    if(ls_usetime.equals("1")){
                        ls_start="00000000000000";
                        ls_end="99999999999999";
                        ls_week="1234567";
                        ls_start_h="000000";
                        ls_end_h="235959";
                        ls_timekind = "0";
                    }
                    else{
                        ls_msg = et_start_tem.getText().toString();
                        String ls_msg2 = et_end_tem.getText().toString();
                        // Reads "yyyy/MM/dd HH:mm" by fixed positions. Start seconds are set to
                        // "00" and end seconds to "59", so the end minute counts in full; for
                        // example, a time of 17:45 ends with "174559".
                        ls_start=ls_msg.substring(0,4)+ls_msg.substring(5,7)+ls_msg.substring(8,10)+ls_msg.substring(11,13)+ls_msg.substring(14,16)+"00";
                        ls_end=ls_msg2.substring(0,4)+ls_msg2.substring(5,7)+ls_msg2.substring(8,10)+ls_msg2.substring(11,13)+ls_msg2.substring(14,16)+"59";

                        // Each checked toggle adds its digit in order; for example, bt_1, bt_3 and
                        // bt_5 give "135". If none is checked, an empty string is sent.
                        if(sw_week.isChecked()){
                            ls_week="";
                            if(bt_1.isChecked()==true){
                                ls_week=ls_week+"1";
                            }
                            if(bt_2.isChecked()==true){
                                ls_week=ls_week+"2";
                            }
                            if(bt_3.isChecked()==true){
                                ls_week=ls_week+"3";
                            }
                            if(bt_4.isChecked()==true){
                                ls_week=ls_week+"4";
                            }
                            if(bt_5.isChecked()==true){
                                ls_week=ls_week+"5";
                            }
                            if(bt_6.isChecked()==true){
                                ls_week=ls_week+"6";
                            }
                            if(bt_7.isChecked()==true){
                                ls_week=ls_week+"7";
                            }
                            ls_msg = et_start_cyc.getText().toString();
                            ls_msg2 = et_end_cyc.getText().toString();
                            // Needs "HH:mm" at the start of each field; for example, "08:30" gives
                            // "083000" and "17:45" gives "174559".
                            ls_start_h=ls_msg.substring(0,2)+ls_msg.substring(3,5)+"00";
                            ls_end_h=ls_msg2.substring(0,2)+ls_msg2.substring(3,5)+"59";
                            ls_timekind = "1";
                        }
                        else{
                            // Without a weekday schedule, the range is sent as valid on every
                            // weekday for the whole day.
                            ls_week="1234567";
                            ls_start_h="000000";
                            ls_end_h="235959";
                            ls_timekind = "2";
                        }
                    }
                    String ls_notification="0";
                    // Sent as plain "0" or "1", without encoding.
                    if(sw_notification.isChecked()) ls_notification="1";
                    // The reply's first item is a status code: "01" confirms and returns, "02"
                    // shows a login message, "05" shows an alert, and anything else shows
                    // "error!". Reading get(0) assumes the list is not empty.
                    MyCallBack.UseCallBack5 myNetCall = new MyCallBack.UseCallBack5() {
                        @Override
                        public void UseCallbackData(List<String> call_data) {
                            if(call_data.get(0).equals("01")){
                                MessageFunction messageFunction = new MessageFunction();
                                messageFunction.alert(getActivity(),getString(R.string.AlertDialogTitle02),getString(R.string.netkey26)+ " \n "+  et_account.getText().toString());
                                getFragmentManager().popBackStack();
                            }
                            else if(call_data.get(0).equals("02")){
                                Toast.makeText(getActivity(), getString(R.string.login18), Toast.LENGTH_SHORT).show();
                            }
                            else if(call_data.get(0).equals("05")) {
                                new MessageFunction().alert(getActivity(),getString(R.string.AlertDialogTitle03),getString(R.string.sharekey25));
                            }
                            else{
                                Toast.makeText(getActivity(), "error!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    // Each value is URL-encoded before it goes into the query string; "use" is
                    // always 1.
                    String url = ls_website+"/lock/netkey/netkey_modifyacc.jsp?id="+encodeParam(ls_id)+"&pw="+encodeParam(ls_pw)+"&pk="+encodeParam(ls_sid)+"&lid="+encodeParam(lockid)+"&acc="+encodeParam(et_account.getText().toString())+"&competence="+encodeParam(ls_competence)+"&kind="+encodeParam(ls_timekind)+"&start="+encodeParam(ls_start)+"&end="+encodeParam(ls_end)+"&week="+encodeParam(ls_week)+"&wstart="+encodeParam(ls_start_h)+"&wend="+encodeParam(ls_end_h)+"&use=1&notification="+ls_notification+"&imei="+encodeParam(IMEI)+"&app=android";
                    // The password is matched in its encoded form, so the masking still works when
                    // encoding changes it.
                    Log.i(TAG,url.replace("&pw="+encodeParam(ls_pw), "&pw=***"));
                    // The reply is passed to myNetCall; this handler does nothing more after the
                    // call.
                    new NetLoadingData(getActivity(),myNetCall).execute(url);
                }
            }
        });
        bt_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Role "0" blocks delete for everyone, unlike save, which allows the account
                // holder.
                if(ls_competence.equals("0")){
                    Toast.makeText(getActivity(),getString(R.string.netkey20), Toast.LENGTH_SHORT).show();
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.message));
                    // The confirmation names the account that will be removed.
                    String msg = getString(R.string.netkey21) + "\n" + ls_userid + "\n" + getString(R.string.netkey22) + "\n" + getString(R.string.netkey04);
                    builder.setMessage(msg);
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MyCallBack.UseCallBack5 myNetCall = new MyCallBack.UseCallBack5() {
                                @Override
                                public void UseCallbackData(List<String> call_data) {
                                    if(call_data.get(0).equals("01")){
                                        // Only code "01" leaves the form; any other reply keeps it
                                        // open with a toast.
                                        getFragmentManager().popBackStack();
                                    }
                                    else{
                                        Toast.makeText(getActivity(), "error!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            // Deletes by ls_userid. That field is filled only by start_data, and
                            // new keys have the delete button disabled.
                            String url = ls_website+"/lock/netkey/netkey_delacc.jsp?id="+encodeParam(ls_id)+"&pw="+encodeParam(ls_pw)+"&pk="+encodeParam(ls_sid)+"&lid="+encodeParam(lockid)+"&delid="+encodeParam(ls_userid)+"&imei="+encodeParam(IMEI)+"&app=android";
                            new NetLoadingData(getActivity(),myNetCall).execute(url);
                        }
                    });
                    // Cancel only closes the dialog.
                    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    builder.show();

                }
            }
        });
        // Tapping this button has no effect.
        bt_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });
        return myView;

    }

    /**
     * Fills the account only when the picker reports "ok"; a cancel leaves the current text as it
     * is.
     */
    @Override
    public void onFinishSelectDialog(String status,String account) {
        if(status.equals("ok")) {
            et_account.setText(account);
        }
    }
    /**
     * Any other id leaves ls_competence unchanged.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch(checkedId){//判斷點下第幾個按鈕
            case R.id.rb_guest:
                ls_competence="2";
                break;
            case R.id.rb_master:
                ls_competence="1";
                break;
        }
    }
    /**
     * Modes 1 and 2 switch between unlimited and timed and set ls_usetime, which the save handler
     * reads. Modes 3 and 4 only show or hide the weekday row. Any other value does nothing.
     */
    private void show_data(int mode){
        if(mode==1){
            iv_notime.setVisibility(View.VISIBLE);
            iv_hastime.setVisibility(View.INVISIBLE);
            ll_timeset.setVisibility(View.GONE);
            ls_usetime="1";
        }
        else if(mode==2){
            iv_notime.setVisibility(View.INVISIBLE);
            iv_hastime.setVisibility(View.VISIBLE);
            ll_timeset.setVisibility(View.VISIBLE);
            ls_usetime="2";
        }
        else if(mode==3){
            ll_week.setVisibility(View.VISIBLE);

        }
        else if(mode==4){
            ll_week.setVisibility(View.GONE);
        }
    }
    /**
     * Pads a single character with a leading zero, so 7 gives "07" while 12 and 2024 are returned
     * unchanged. A negative value such as -5 is already two characters long and is not padded.
     */
    public String check_datelength(int value){
        String ls_str1;
        ls_str1=Integer.toString(value);
        if(ls_str1.length()==1){
            ls_str1="0"+ls_str1;
        }
        return ls_str1;
    }
    /**
     * Loads an existing record into the form. The contact picker is hidden because the account
     * cannot be changed here.
     */
    private void start_data(){
        iv_contact.setVisibility(View.GONE);
        MyCallBack.UseCallBack5 myNetCall = new MyCallBack.UseCallBack5() {
            @Override
            public void UseCallbackData(List<String> call_data) {
                // Fewer than 12 items leaves the form at its defaults. Items 2 to 7 give account,
                // role, kind, start, end and week, and items 9 to 11 give notification and the
                // daily start and end. Item 8 is not read.
                if(call_data.size()>=12){
                    ls_userid=call_data.get(2);
                    et_account.setText(ls_userid); //acc
                    et_account.setEnabled(false);
                    // Checking a button triggers onCheckedChanged, which can only set "1" or "2".
                    // The raw value is assigned afterwards so that a "0" role is kept.
                    if(call_data.get(3).equals("2")){
                        rb_guest.setChecked(true);
                    }
                    else{
                        rb_master.setChecked(true);
                    }
                    ls_competence=call_data.get(3); //competence
                    ls_timekind=call_data.get(4); //kind
                    ls_start=call_data.get(5); //start
                    ls_end=call_data.get(6); //end
                    ls_week=call_data.get(7); //week
                    String ls_date="";
                    // An unlimited key keeps today's default date fields, even though they are
                    // hidden.
                    if(ls_timekind.equals("0")){
                        show_data(1);
                    }
                    else if(ls_timekind.equals("1")){
                        show_data(2);
                        // Checking the switch runs its listener, which calls show_data(3) to show
                        // the weekday row.
                        sw_week.setChecked(true); //開關的 listener 顯示星期列
                        if(ls_week.indexOf("1")>=0)bt_1.setChecked(true);
                        if(ls_week.indexOf("2")>=0)bt_2.setChecked(true);
                        if(ls_week.indexOf("3")>=0)bt_3.setChecked(true);
                        if(ls_week.indexOf("4")>=0)bt_4.setChecked(true);
                        if(ls_week.indexOf("5")>=0)bt_5.setChecked(true);
                        if(ls_week.indexOf("6")>=0)bt_6.setChecked(true);
                        if(ls_week.indexOf("7")>=0)bt_7.setChecked(true);
                        // Turns the 14-digit value into "yyyy/MM/dd HH:mm" and drops the seconds.
                        // At least 12 characters are needed.
                        ls_date=ls_start.substring(0,4)+"/"+ls_start.substring(4,6)+"/"+ls_start.substring(6,8)+" "+ls_start.substring(8,10)+":"+ls_start.substring(10,12);
                        et_start_tem.setText(ls_date);
                        ls_date=ls_end.substring(0,4)+"/"+ls_end.substring(4,6)+"/"+ls_end.substring(6,8)+" "+ls_end.substring(8,10)+":"+ls_end.substring(10,12);
                        et_end_tem.setText(ls_date);
                    }
                    else{
                        show_data(2);
                        ls_date=ls_start.substring(0,4)+"/"+ls_start.substring(4,6)+"/"+ls_start.substring(6,8)+" "+ls_start.substring(8,10)+":"+ls_start.substring(10,12);
                        et_start_tem.setText(ls_date);
                        ls_date=ls_end.substring(0,4)+"/"+ls_end.substring(4,6)+"/"+ls_end.substring(6,8)+" "+ls_end.substring(8,10)+":"+ls_end.substring(10,12);
                        et_end_tem.setText(ls_date);
                    }
                    if(call_data.get(9).equals("1")) sw_notification.setChecked(true); //notification
                    else sw_notification.setChecked(false);
                    String ls_tem = call_data.get(10);
                    String ls_tem2 = call_data.get(11);
                    // A six-digit HHmmss value becomes HH:mm, so "083000" gives "08:30". Values of
                    // any other length are shown as received.
                    if(ls_tem.length()==6) ls_tem=ls_tem.substring(0,2)+":"+ls_tem.substring(2,4);
                    if(ls_tem2.length()==6) ls_tem2=ls_tem2.substring(0,2)+":"+ls_tem2.substring(2,4);
                    et_start_cyc.setText(ls_tem);
                    et_end_cyc.setText(ls_tem2);

                }
            }
        };
        // The record is looked up by sending ls_sid as "shareid".
        String url = ls_website+"/lock/netkey/netkey_accdata.jsp?id="+encodeParam(ls_id)+"&pw="+encodeParam(ls_pw)+"&shareid="+encodeParam(ls_sid)+"&app=android";
        new NetLoadingData(getActivity(),myNetCall).execute(url);
    }
    /**
     * String.valueOf turns a null into the text "null" before it is encoded. If UTF-8 were
     * unavailable, the raw text would be returned unencoded.
     */
    private static String encodeParam(String value){
        String ls_value = String.valueOf(value);
        try {
            return URLEncoder.encode(ls_value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return ls_value;
        }
    }
}
