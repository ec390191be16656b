/*
 * Lets the user view, create, change and end the sharing of one key, chosen by the "pk" argument,
 * through two server pages. On creation it requests rent_detail.jsp with kind "1".
 * LoadingDataAsyncTask fetches the page off the main thread, and onPostExecute reads the elements
 * named resultAPP by position to fill the form and set the buttons. Saving and ending a share
 * request rent_savekey.jsp with kind "2", and the first resultAPP value of that reply picks the
 * message shown. String fields carry state between these steps: ls_select holds the share type "A"
 * or "P", ls_use the share state "0", "1" or "2", and ls_start and ls_end the chosen times as
 * digit strings.
 */
package com.zenviria.phonekey;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Receives both the account picked in EditSelectAccountDialog and the type changes of the
 * segmented radio group, so those callbacks run on this fragment.
 */
public class FragmentSharekeyDetail extends Fragment implements EditSelectAccountDialog.EditSelectAccountDialoglistener, RadioGroup.OnCheckedChangeListener {

    private final String TAG = "FragmentSharekeyDetail";
    private MainActivity mActivity = null;
    /**
     * ls_start and ls_end hold times as digits: a date pick gives yyyyMMdd and a following time
     * pick appends HHmm00, 14 digits in all. ls_select starts empty so the first selectDkind call
     * is not skipped, and ls_use starts at "0", the state with no active share.
     */
    private String ls_start = "", ls_end = "", ls_order = "", IMEI, ls_id, ls_pw, ls_pk, ls_select = "", ls_shtml, ls_use = "0", ls_website;
    private Boolean isusetime = false;
    private Userstar muserstar;
    private EditText et_name, et_end, et_start, et_times, et_account;
    private Button bt_ok, bt_cancel, bt_reset;
    private ImageView im_contact;
    private LinearLayout ll_name, ll_acc, ll_startdate, ll_enddate, ll_btshare;
    private RadioButton rb_hasaccount, rb_noaccount;
    private SegmentedGroup sg_topbar;
    private TextView tv_idpw, tv_note;
    private MessageFunction messageFunction;
    /**
     * One progress dialog, shown by gethtmlvalue_web and dismissed by the task's onPostExecute.
     */
    private ProgressDialog psDialog;

    public FragmentSharekeyDetail() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_layout_sharekey_detail, viewGroup, false);
        // The host must be a MainActivity, and the tag marks this screen as its current one.
        mActivity = (MainActivity) getActivity();
        mActivity.CurrentFragmentTag = TAG;
        muserstar = new Userstar();
        messageFunction = new MessageFunction();
        // The device id and the login credentials come from the application object and go into the
        // request URLs.
        IMEI = ((GlobalVariable) getActivity().getApplication()).getIMEI();
        ls_id = ((GlobalVariable) getActivity().getApplication()).getUSERID();
        ls_pw = ((GlobalVariable) getActivity().getApplication()).getPWD();
        ls_website = getString(R.string.website);
        // The arguments must carry "pk"; it is sent unencoded in each request.
        ls_pk = getArguments().getString("pk");

        //設定toolbar------------------------------------------------------------------
        Toolbar toolbar = rootView.findViewById(R.id.tb_toolbar);
        TextView tv_toolbar = rootView.findViewById(R.id.toolbar_title);
        TextView tv_back = rootView.findViewById(R.id.menu_left);
        toolbar.setBackgroundColor(Color.WHITE);
        tv_toolbar.setText(R.string.key30);
        tv_back.setText("< " + getString(R.string.fragment_title08));
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves without saving anything.
                getFragmentManager().popBackStack();
            }
        });
        //取得所有物件-----------------------------------------------------------------
        sg_topbar = rootView.findViewById(R.id.sg_topbar);
        rb_hasaccount = rootView.findViewById(R.id.rb_hasaccount);
        rb_noaccount = rootView.findViewById(R.id.rb_noaccount);
        tv_idpw = rootView.findViewById(R.id.textViewIDPW);
        tv_note = rootView.findViewById(R.id.textViewnote);
        et_name = rootView.findViewById(R.id.et_name);
        et_account = rootView.findViewById(R.id.et_account);
        et_start = rootView.findViewById(R.id.et_startdate);
        et_end = rootView.findViewById(R.id.et_enddate);
        et_times = rootView.findViewById(R.id.et_times);
        ll_name = rootView.findViewById(R.id.ll_toname);
        ll_acc = rootView.findViewById(R.id.ll_account);
        ll_startdate = rootView.findViewById(R.id.ll_startdate);
        ll_enddate = rootView.findViewById(R.id.ll_enddate);
        ll_btshare = rootView.findViewById(R.id.ll_btshare);
        bt_ok = rootView.findViewById(R.id.bt_ok);
        bt_cancel = rootView.findViewById(R.id.bt_cancel);
        bt_reset = rootView.findViewById(R.id.btreset);
        im_contact = rootView.findViewById(R.id.imageViewcontact);
        //初始化物件-----------------------------------------------------------------
        sg_topbar.setOnCheckedChangeListener(this);
        // TYPE_NULL keeps the soft keyboard from opening, so dates and times are set only through
        // the pickers.
        et_start.setInputType(InputType.TYPE_NULL);
        et_end.setInputType(InputType.TYPE_NULL);

        // Puts the form in account mode before the load; a loaded share of type "P" switches it
        // later.
        selectDkind("A");
        //設定監聽事件----------------------------------------------------------------
        gethtmlvalue_web(ls_website + "/lock/sharekey/rent_detail.jsp?pk=" + ls_pk + "&id=" + urlEncode(ls_id) + "&pw=" + urlEncode(ls_pw) + "&app=android", "1");
        im_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports back through onFinishSelectDialog; "from" names this screen
                // as the caller.
                FragmentManager fm = getActivity().getFragmentManager();
                Bundle bundle = new Bundle();
                EditSelectAccountDialog dialogFragment = new EditSelectAccountDialog();//Call Dialog
                bundle.putString("from", "FragmentSharekeyDetail");
                dialogFragment.setArguments(bundle);
                dialogFragment.show(fm, "EditSelectAccountDialog");
            }
        });

        // The first tap on a field gives it focus and fires this listener; later taps on the
        // focused field fire the click listener below, so both open the same pickers.
        et_start.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    final Calendar c = Calendar.getInstance();
                    final int hr = c.get(Calendar.HOUR_OF_DAY);
                    final int min = c.get(Calendar.MINUTE);

                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Date text in yyyy/MM/dd form has 10 characters, so the time is
                            // appended only while the field holds at most a date; a field that
                            // already holds a time is left as it is.
                            if (et_start.getText().length() < 11) {
                                et_start.setText(et_start.getText() + "  " + check_datelength(hourOfDay) + ":" + check_datelength(minute) + ":00");
                                // Appends HHmm00 to the yyyyMMdd from the date pick, so the
                                // seconds are always 00.
                                ls_start = ls_start + check_datelength(hourOfDay) + check_datelength(minute) + "00";
                            }
                        }
                    }, hr, min, true).show();

                    // Shown after the time picker, so it opens on top and is answered first. Its
                    // result replaces both the text and ls_start, which drops any earlier time
                    // before the time pick appends a new one.
                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            // Calendar months count from 0, hence month + 1; check_datelength pads
                            // single digits, so month index 4 shows as "05".
                            et_start.setText(check_datelength(year) + "/" + check_datelength(month + 1) + "/" + check_datelength(dayOfMonth));
                            ls_start = check_datelength(year) + check_datelength(month + 1) + check_datelength(dayOfMonth);
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });
        // Opens the same pickers as the focus listener, for taps while the field already has
        // focus.
        et_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    final Calendar c = Calendar.getInstance();
                    final int hr = c.get(Calendar.HOUR_OF_DAY);
                    final int min = c.get(Calendar.MINUTE);

                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            if (et_start.getText().length() < 11) {
                                et_start.setText(et_start.getText() + "  " + check_datelength(hourOfDay) + ":" + check_datelength(minute) + ":00");
                                ls_start = ls_start + check_datelength(hourOfDay) + check_datelength(minute) + "00";
                            }
                        }
                    }, hr, min, true).show();

                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            et_start.setText(check_datelength(year) + "/" + check_datelength(month + 1) + "/" + check_datelength(dayOfMonth));
                            ls_start = check_datelength(year) + check_datelength(month + 1) + check_datelength(dayOfMonth);
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        // The end field works like the start field but writes ls_end.
        et_end.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    final Calendar c = Calendar.getInstance();
                    final int hr = c.get(Calendar.HOUR_OF_DAY);
                    final int min = c.get(Calendar.MINUTE);

                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            if (et_end.getText().length() < 11) {
                                et_end.setText(et_end.getText() + "  " + check_datelength(hourOfDay) + ":" + check_datelength(minute) + ":00");
                                ls_end = ls_end + check_datelength(hourOfDay) + check_datelength(minute) + "00";
                            }
                        }
                    }, hr, min, true).show();

                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            et_end.setText(check_datelength(year) + "/" + check_datelength(month + 1) + "/" + check_datelength(dayOfMonth));
                            ls_end = check_datelength(year) + check_datelength(month + 1) + check_datelength(dayOfMonth);
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        // Click counterpart of the end field's focus listener.
        et_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    final Calendar c = Calendar.getInstance();
                    final int hr = c.get(Calendar.HOUR_OF_DAY);
                    final int min = c.get(Calendar.MINUTE);

                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            if (et_end.getText().length() < 11) {
                                et_end.setText(et_end.getText() + "  " + check_datelength(hourOfDay) + ":" + check_datelength(minute) + ":00");
                                ls_end = ls_end + check_datelength(hourOfDay) + check_datelength(minute) + "00";
                            }
                        }
                    }, hr, min, true).show();

                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            et_end.setText(check_datelength(year) + "/" + check_datelength(month + 1) + "/" + check_datelength(dayOfMonth));
                            ls_end = check_datelength(year) + check_datelength(month + 1) + check_datelength(dayOfMonth);
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation, the request and the layout change all happen in saveData.
                saveData();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ls_use starts as "0" and is set by a load or a save. "0" means no active share,
                // and the button just leaves the screen.
                if (ls_use.equals("0")) getFragmentManager().popBackStack();
                else {

                    // Cleared before the request, so the kind "2" reply sees ls_use "0" and shows
                    // no success alert.
                    ls_use = "0";
                    //關閉分享
                    gethtmlvalue_web(ls_website + "/lock/sharekey/rent_savekey.jsp?id=" + urlEncode(ls_id) + "&pw=" + urlEncode(ls_pw) + "&pk=" + ls_pk + "&name=" + "sharekey" + "&u=0" + "&acc=" + "" + "&select=" + "A" + "&start=" + "" + "&end=" + "" + "&ti=0&imei=" + IMEI + "&app=android", "2");
                    //預設
                    rb_hasaccount.setChecked(true);//帳戶選項
                    // Checking the account radio above runs onCheckedChanged, which clears the
                    // account and returns to account mode; these labels are the ones for a form
                    // without an active share.
                    bt_cancel.setText(android.R.string.cancel);
                    bt_ok.setText(getString(R.string.Share));
                    et_name.setText("");
                    et_times.setText("");
                    et_account.setText("");
                    rb_hasaccount.setEnabled(true);
                    rb_noaccount.setEnabled(true);
                    // The form returns to a window from muserstar.get_nowtime() to the current
                    // date with 235959 appended. The text is rebuilt as yyyy/MM/dd HH:mm:00 from
                    // the substrings at offsets 0-4, 4-6, 6-8, 8-10 and 10-12.
                    ls_start = muserstar.get_nowtime();
                    ls_end = muserstar.get_nowdate() + "235959";
                    // Formats only when the start string is longer than 10 characters; otherwise
                    // both text fields keep their old content.
                    if (ls_start.length() > 10) {
                        et_start.setText(ls_start.substring(0, 4) + "/" + ls_start.substring(4, 6) + "/" + ls_start.substring(6, 8) + " " + ls_start.substring(8, 10) + ":" + ls_start.substring(10, 12) + ":00");
                        et_end.setText(ls_end.substring(0, 4) + "/" + ls_end.substring(4, 6) + "/" + ls_end.substring(6, 8) + " " + ls_end.substring(8, 10) + ":" + ls_end.substring(10, 12) + ":00");
                    }
                }
            }
        });
        bt_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In state "0" a load shows this button labelled share, so a tap saves a new
                // share; in state "2" it is labelled reset.
                if (ls_use.equals("0")) {
                    saveData();
                } else {
                    // The reset is local: no request is sent. The form is cleared and every input
                    // is enabled again, so a new share can be entered and saved.
                    messageFunction.alert(getActivity(), getString(R.string.AlertDialogTitle03), getString(R.string.sharekey23));
                    ls_use = "0";
                    rb_hasaccount.setChecked(true);//帳戶選項
                    et_name.setText("");
                    et_times.setText("");
                    et_account.setText("");
                    ls_start = muserstar.get_nowtime();
                    ls_end = muserstar.get_nowdate() + "235959";
                    if (ls_start.length() > 10) {
                        et_start.setText(ls_start.substring(0, 4) + "/" + ls_start.substring(4, 6) + "/" + ls_start.substring(6, 8) + " " + ls_start.substring(8, 10) + ":" + ls_start.substring(10, 12) + ":00");
                        et_end.setText(ls_end.substring(0, 4) + "/" + ls_end.substring(4, 6) + "/" + ls_end.substring(6, 8) + " " + ls_end.substring(8, 10) + ":" + ls_end.substring(10, 12) + ":00");
                    }
                    // Shows the share buttons in place of this one, so the next save goes through
                    // bt_ok.
                    ll_btshare.setVisibility(View.VISIBLE);
                    bt_reset.setVisibility(View.GONE);
                    im_contact.setVisibility(View.VISIBLE);
                    et_name.setEnabled(true);
                    et_account.setEnabled(true);
                    et_times.setEnabled(true);
                    et_start.setEnabled(true);
                    et_end.setEnabled(true);
                    sg_topbar.setEnabled(true);
                    rb_hasaccount.setEnabled(true);
                    rb_noaccount.setEnabled(true);
                }
            }
        });

        return rootView;
    }
    //---------------------------------------------------------------------------按鈕、視窗事件

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Account mode clears the account. Code mode fills it with ls_order followed by the value
        // of muserstar.random_value(1, 6), and selectDkind then locks the field, so the code is
        // generated rather than typed.
        switch (checkedId) {
            case R.id.rb_hasaccount:
                et_account.setText("");
                selectDkind("A");
                break;
            case R.id.rb_noaccount:
                et_account.setText(ls_order + muserstar.random_value(1, 6));
                selectDkind("P");
                break;
        }
    }

    @Override
    public void onFinishSelectDialog(String result, String account) {
        // Any result other than "ok" leaves the account field unchanged.
        if (result.equals("ok"))
            et_account.setText(account);
    }

    //---------------------------------------------------------自定函數
    public String check_datelength(int time) {

        // Only one-character strings are padded, so 7 gives "07" while 12 stays "12"; this turns
        // picker values into fixed-width date and time parts.
        String tt = Integer.toString(time);
        if (tt.length() == 1) tt = "0" + tt;
        return tt;
    }

    private void selectDkind(final String kind) {
        // A call with the current kind does nothing, which skips the layout work when the same
        // type is selected again.
        if (ls_select.equals(kind)) return;
        String account = "";
        // Code mode "P": shows the recipient name row, locks the account field that holds the
        // generated code and hides the contact picker.
        if (kind.equals("P")) {
            ls_select = "P";
            ll_name.setVisibility(View.VISIBLE);
            et_account.setEnabled(false);
            tv_idpw.setText(R.string.Code);
            tv_note.setText(getString(R.string.sharekey28));//分享說明內文
            im_contact.setVisibility(View.GONE);
        } else {
            // Account mode "A": hides the name row, lets the user type or pick an account, and
            // labels the field with the share and login strings.
            ls_select = "A";
            ll_name.setVisibility(View.GONE);
            et_account.setEnabled(true);
            account = getString(R.string.Share) + getString(R.string.login03);
            tv_idpw.setText(account);
            tv_note.setText(getString(R.string.sharekey27));//分享說明內文
            im_contact.setVisibility(View.VISIBLE);
        }
    }

    private String urlEncode(String value) {
        // A null value stays null, and string concatenation then writes it into the URL as the
        // text "null".
        if (value == null) return null;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    private void shareMsg(String subject, String sms) {
        // Hands the subject and the plain text to whichever app handles ACTION_SEND.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, sms);
        startActivity(intent);
    }

    private void saveData() {
        // Both values are read before any field changes, so in account mode the request carries
        // the name field as it was at the tap, even though the field is then set to the account.
        String ls_account = et_account.getText().toString().trim(), ls_toname = et_name.getText().toString().trim();
        // Clears errors left by a previous attempt before checking again.
        et_account.setError(null);
        et_name.setError(null);

        // Account mode needs a non-empty account, and code mode needs a recipient name instead;
        // either failure marks the field and stops the save.
        if (ls_select.equals("A")) {//帳號
            if (ls_account.equals("")) {
                et_account.setError(getString(R.string.sharekey29));
                et_account.requestFocus();
                return;
            } else et_name.setText(ls_account);
        } else {
            //密碼
            if (ls_toname.equals("")) {
                et_name.setError(getString(R.string.Input) + getString(R.string.sharekey30));
                et_name.requestFocus();
                return;
            }
        }

        // Both bounds must be set. They start empty and are filled by the pickers, a load or a
        // cancel.
        if (ls_start.equals("") || ls_end.equals("")) {
            messageFunction.alert(getActivity(), getString(R.string.AlertDialogTitle03), getString(R.string.sharekey21));
            return;
        }
        // Times are sent in the form muserstar.get_GMT returns; loaded times go through
        // change_nowtime_GMT before they are shown.
        String ls_startgmt = muserstar.get_GMT(ls_start);
        String ls_endgmt = muserstar.get_GMT(ls_end);
        try {
            // The name is encoded here rather than through urlEncode; on failure it is sent raw.
            ls_toname = URLEncoder.encode(ls_toname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String ls_time = et_times.getText().toString().trim();
        // An empty use count is sent as "0", which a later load shows as an empty field again.
        if (ls_time.equals("")) ls_time = "0";
        // Set before the request so the handler for the kind "2" reply shows the success alert for
        // this save.
        ls_use = "1";
        ls_shtml = ls_website + "/lock/sharekey/rent_savekey.jsp?id=" + urlEncode(ls_id) + "&pw=" + urlEncode(ls_pw) + "&pk=" + ls_pk + "&name=" + ls_toname + "&u=1" + "&acc=" + urlEncode(ls_account) + "&select=" + ls_select + "&start=" + ls_startgmt + "&end=" + ls_endgmt + "&ti=" + urlEncode(ls_time) + "&imei=" + IMEI + "&app=android";

        // In code mode the user is asked first. OK also opens the share sheet with the code from
        // the account field, and both buttons then send the same save request.
        if (ls_select.equals("P")) {//分享類型
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());//分享別人並要存檔
            b.setTitle(getString(R.string.message));
            b.setMessage(getString(R.string.sharekey26));
            b.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String ls_message = String.format(getString(R.string.sharekey31), et_account.getText().toString().trim());
                    shareMsg("Phonekey", ls_message);
                    gethtmlvalue_web(ls_shtml, "2");
                }
            });
            b.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    gethtmlvalue_web(ls_shtml, "2");
                }
            });
            b.show();
        } else {
            gethtmlvalue_web(ls_shtml, "2");
        }
        // The form switches to the active-share layout at once, before the reply arrives, and a
        // failed reply does not undo it.
        ll_btshare.setVisibility(View.VISIBLE);
        bt_reset.setVisibility(View.GONE);
        sg_topbar.setEnabled(false);
        rb_hasaccount.setEnabled(false);
        rb_noaccount.setEnabled(false);
        // These labels match the ones a load with ls_use "1" sets.
        bt_cancel.setText(getString(android.R.string.cancel) + " " + getString(R.string.BTNshare));
        bt_ok.setText(getString(R.string.BTNasve));
    }

    /**
     * kind must be a number string: doInBackground parses it with Long.parseLong, and
     * onPostExecute treats 1 as a details reply and 2 as a save reply.
     */
    public void gethtmlvalue_web(String url, String kind) { //開啟網路連線
        // log only the path; the query carries the password
        int query = url.indexOf('?');
        Log.i(TAG, query < 0 ? url : url.substring(0, query));
        // The dialog stays up until onPostExecute dismisses it.
        psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.loading));
        new LoadingDataAsyncTask().execute(url, kind);
    }

    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Long> {
        /**
         * Holds the reply body; doInBackground writes it and onPostExecute reads it.
         */
        public String ls_html = "";

        LoadingDataAsyncTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(String... params) {
            // Runs off the main thread, and the returned Long carries the kind through to
            // onPostExecute.
            NetFunction mNetFunction = new NetFunction();
            ls_html = mNetFunction.getHtmlByGet(params[0]);
            return Long.parseLong(params[1]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Dismissed before the getActivity check, so the dialog closes even when the fragment
            // is detached; in that case the reply is dropped.
            psDialog.dismiss();
            if (getActivity() == null) return;
            // The string "Error" from NetFunction counts as a failed fetch and only shows a toast.
            if (ls_html.equals("Error"))
                Toast.makeText(getActivity(), "webpage  error!", Toast.LENGTH_SHORT).show();
            else {
                try {
                    HtmlCleaner cleaner = new HtmlCleaner();
                    TagNode rootNode = cleaner.clean(ls_html);
                    // Collects every element whose name attribute is resultAPP, in document order;
                    // the code reads them by index, so the page must keep that order.
                    TagNode[] resultAPP = rootNode.getElementsByAttValue("name", "resultAPP", true, false);
                    // A reply without those elements is ignored without any message.
                    if (resultAPP.length == 0)
                        return;
                    // Details reply: index 1 name, 2 account, 3 start, 4 end, 5 share state, 6
                    // order, 7 type, 8 use count. A shorter list throws, and the catch below
                    // leaves the form partly filled.
                    if (result == 1) {
                        et_name.setText(resultAPP[1].getText().toString());//名字
                        // The radio change calls selectDkind, which sets ls_select and the layout.
                        if (resultAPP[7].getText().toString().equalsIgnoreCase("P")) {//分享類型
                            rb_noaccount.setChecked(true);
                        }
                        // Set after the radio change, because onCheckedChanged fills the account
                        // with a generated code; this line replaces it with the stored value.
                        et_account.setText(resultAPP[2].getText().toString());//帳號
                        ls_start = resultAPP[3].getText().toString();//開始
                        ls_end = resultAPP[4].getText().toString();//結束
                        // With this end value the date rows are hidden and both raw values go into
                        // the text fields without formatting.
                        if (ls_end.equals("FFFFFFFF")) {
                            ll_startdate.setVisibility(View.GONE);
                            ll_enddate.setVisibility(View.GONE);
                            et_start.setText(ls_start);//開始
                            et_end.setText(ls_end); //結束
                        } else {
                            // Converted times are shown as yyyy/MM/dd HH:mm:00 when longer than 10
                            // characters, the same layout the cancel and reset buttons use.
                            ls_start = muserstar.change_nowtime_GMT(ls_start);
                            ls_end = muserstar.change_nowtime_GMT(ls_end);
                            if (ls_start.length() > 10) {
                                et_start.setText(ls_start.substring(0, 4) + "/" + ls_start.substring(4, 6) + "/" + ls_start.substring(6, 8) + " " + ls_start.substring(8, 10) + ":" + ls_start.substring(10, 12) + ":00");
                                et_end.setText(ls_end.substring(0, 4) + "/" + ls_end.substring(4, 6) + "/" + ls_end.substring(6, 8) + " " + ls_end.substring(8, 10) + ":" + ls_end.substring(10, 12) + ":00");
                            }
                        }
                        // State "0" offers only a share button; "1" shows the cancel-share and
                        // save buttons with the type locked; "2" locks every input and offers only
                        // reset. Any other value changes no buttons.
                        ls_use = resultAPP[5].getText().toString();
                        if (ls_use.equals("0")) {
                            ll_btshare.setVisibility(View.GONE);
                            bt_reset.setVisibility(View.VISIBLE);
                            bt_reset.setText(getString(R.string.BTNshare));
                        } else if (ls_use.equals("1")) {
                            ll_btshare.setVisibility(View.VISIBLE);
                            bt_reset.setVisibility(View.GONE);
                            sg_topbar.setEnabled(false);
                            rb_hasaccount.setEnabled(false);
                            rb_noaccount.setEnabled(false);
                            bt_cancel.setText(getString(android.R.string.cancel) + " " + getString(R.string.BTNshare));
                            bt_ok.setText(getString(R.string.BTNasve));
                        } else if (ls_use.equals("2")) {
                            sg_topbar.setEnabled(false);
                            rb_hasaccount.setEnabled(false);
                            rb_noaccount.setEnabled(false);
                            et_name.setEnabled(false);//名字
                            et_account.setEnabled(false);//帳號
                            et_times.setEnabled(false);//次數
                            et_start.setEnabled(false);//開始日期
                            et_end.setEnabled(false);//結束日期
                            ll_btshare.setVisibility(View.GONE);
                            bt_reset.setVisibility(View.VISIBLE);
                            bt_reset.setText(getString(R.string.Reset));
                        }
                        ls_order = resultAPP[6].getText().toString();//代號
                        // A one-character order is padded, so "7" becomes "07", before
                        // onCheckedChanged puts it in front of a generated code.
                        if (ls_order.length() == 1) ls_order = "0" + ls_order;
                        String temp = resultAPP[8].getText().toString();//次數
                        // A count of "0" shows as an empty field, matching saveData, which sends
                        // an empty field as "0".
                        if (temp.equals("0")) temp = "";
                        et_times.setText(temp);
                    } else if (result == 2) {
                        // Save reply: "01" shows the success alert only after a save, with the
                        // code added in code mode; after a share is ended ls_use is "0" and
                        // nothing shows. "02" and "05" each show their own message, and other
                        // codes show nothing.
                        if (resultAPP[0].getText().toString().equals("01")) {
                            if (ls_use.equals("1")) {
                                String ls_code = "";
                                if (ls_select.equals("P"))
                                    ls_code = "\n" + getString(R.string.Code) + ":" + et_account.getText().toString().trim() + "\n";
                                messageFunction.alert(getActivity(), getString(R.string.sharekey24_1), getString(R.string.sharekey24_2) + ls_code + getString(R.string.sharekey24_3));
                            }
                        } else if (resultAPP[0].getText().toString().equals("02")) {
                            Toast.makeText(getActivity(), getString(R.string.login18), Toast.LENGTH_SHORT).show();
                        } else if (resultAPP[0].getText().toString().equals("05")) {
                            messageFunction.alert(getActivity(), getString(R.string.AlertDialogTitle03), getString(R.string.sharekey25));
                        }
                    }
                } catch (Exception e) {
                    // Any parse or index error is only printed, and the form keeps whatever was
                    // already set.
                    e.printStackTrace();
                }
            }
        }
    }
}
