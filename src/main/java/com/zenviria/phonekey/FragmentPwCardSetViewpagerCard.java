/*
 * Drives the password-card page of a lock by passing hex command strings to mActivity.WriteData
 * and reacting to the replies that the activity's lock flow hands back through callbacks. show_ui
 * switches between four panels: the main menu, master password entry, card-name entry and the
 * paged card list. Every menu action goes through write_data, which first makes sure a master
 * password is stored and accepted by the lock before sending the card command. The pending action,
 * the current list page and the selected row live in fields, because replies arrive later through
 * callbacks rather than as return values.
 */
package com.zenviria.phonekey;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class FragmentPwCardSetViewpagerCard extends Fragment {
    private final String TAG = "FragmentPwCardSetViewpagerCard";
    /**
     * Obtained from the activity in onCreateView; it stores the master password per lock address.
     */
    private DatabaseHelper mdatabaseHelper;
    private LinearLayout ll_main, ll_masterpw, ll_lockpw, ll_management, ll_mtitle;
    private Button bt_new, bt_del, bt_all, bt_ok, bt_pre, bt_next;
    private MessageFunction messageFunction;
    private MainActivity mActivity;
    private ImageView iv_returnf;
    private AlertDialog alertDialog;
    private ProgressDialog psDialog;
    private EditText et_name;
    private Snackbar mSnackbar;
    private ListView lv_all;
    private LinearLayout  ll_page;
    /**
     * ls_masterkey holds the 16-digit master password read for ls_address; an empty value makes
     * write_data open the master password panel instead of talking to the lock.
     */
    private String ls_masterkey, ls_address;
    private FragmentPwCardSet parentFragment;
    /**
     * li_function is the pending action (1 to 4) that replies resume; returnposition is the items
     * index of the row last edited or deleted; li_page is the 1-based list page and li_sumpage the
     * page count reported by the lock.
     */
    private int li_function = 0, returnposition, li_page = 1, li_sumpage = 1;
    /**
     * ls_dfname starts as "user" and becomes "user" plus a two-digit number once the lock's 0677
     * count reply arrives; it is used when the name field is left empty.
     */
    private String editName = "new", ls_dfname = "user";
    /**
     * Each row is a two-element list: the decoded card name, then the six hex digits that identify
     * the card in delete and rename commands.
     */
    private List<List<String>> items;
    private CustomKeyManageAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // All listeners are wired here; getArguments() must carry an "address" string, because a
        // missing bundle would throw before any view is set up.
        View view = inflater.inflate(R.layout.fragment_layout_pw_card_set, container, false);
        mActivity = (MainActivity) getActivity();
        mdatabaseHelper = mActivity.getdb();
        messageFunction = new MessageFunction();
        mActivity.CurrentFragmentTag = TAG;

        parentFragment = (FragmentPwCardSet) getParentFragment();
        ls_address = getArguments().getString("address"); // 讀取傳入的地址

        ls_masterkey = mdatabaseHelper.GetBleData("MasterPW", ls_address);
        bt_new = view.findViewById(R.id.new_data);
        bt_del = view.findViewById(R.id.del_data);
        bt_all = view.findViewById(R.id.del_alldata);
        bt_ok = view.findViewById(R.id.bt_ok);
        iv_returnf = view.findViewById(R.id.iv_returnf);
        ll_main = view.findViewById(R.id.ll_main);
        ll_masterpw = view.findViewById(R.id.ll_masterpw);
        ll_lockpw = view.findViewById(R.id.ll_lockpw);
        ll_management = view.findViewById(R.id.ll_management);
        ll_mtitle = view.findViewById(R.id.ll_mtitle);
        ll_mtitle.setVisibility(View.GONE);
        bt_new.setText(getString(R.string.pwcardM4));
        bt_del.setText(getString(R.string.pwcardM5));
        bt_all.setText(getString(R.string.pwcardM6));

        Drawable drawable = getResources().getDrawable(R.drawable.card01);  // 获取按钮左侧图标
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the intrinsic
        // minimum size is set first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        bt_new.setCompoundDrawables(drawable, null, null, null); // 设置图标到按钮左侧

        bt_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // write_data may open the name panel at once or only after the master password
                // reply; editName is reset here so that OK creates a card rather than renaming
                // one.
                write_data(1);
                editName = "new";
                parentFragment.change_wait();
            }
        });
        bt_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentFragment.change_wait();
                write_data(2);
            }
        });
        bt_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentFragment.change_wait();
                String message = getString(R.string.AlertDialogMessageDelete);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.AlertDialogTitle03));
                builder.setMessage(message);
                builder.setPositiveButton(getActivity().getString(android.R.string.ok),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete-all runs only after confirmation; the four menu controls stay
                        // disabled for 1.5 s so the command cannot be sent twice while the lock
                        // answers.
                        write_data(3);
                        enabled_button(false);
                        Handler mHandler = new Handler();
                        // waitButtonRunnable re-enables the menu after the delay whether or not a
                        // reply came.
                        mHandler.postDelayed(waitButtonRunnable, 1500);
                    }
                });
                builder.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });
        iv_returnf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentFragment.change_wait();
                String message = getString(R.string.AlertDialogMessageReturn);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.AlertDialogTitle03));
                builder.setMessage(message);
                builder.setPositiveButton(getActivity().getString(android.R.string.ok),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the function uses action 4, and the menu stays locked for 15 s,
                        // ten times the delay used for the other commands.
                        write_data(4);
                        enabled_button(false);
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(waitButtonRunnable, 15000);
                    }
                });
                builder.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });
        Button bt_cancel = view.findViewById(R.id.bt_cancel);
        final EditText ET_pw = view.findViewById(R.id.pw);
        et_name = view.findViewById(R.id.username);
        ET_pw.setVisibility(View.GONE);

        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_name.setError(null);
                String ls_temp = et_name.getText().toString();
                // An empty name falls back to ls_dfname, so the lock always receives a non-empty
                // name.
                String ls_getname = ls_temp == null ? "" : ls_temp;
                ls_getname = ls_getname.equals("")?ls_dfname:ls_getname;    // 若没填写名称，则给默认值
                // The name is sent as hex and must fit in 24 hex characters, that is 12 bytes;
                // longer input is rejected with an error on the field and nothing is sent.
                ls_temp = new Userstar().StringToHex(ls_getname);
                int li_len = ls_temp.length();
                if(li_len>24){
                    String ls_len = String.format(getResources().getString(R.string.len),"12","4");
                    et_name.setError(ls_len);
                    et_name.requestFocus();
                    return;
                }else {
                    if(li_len<24){
                        // Shorter names are padded with "20" pairs up to 24 characters. For
                        // example, 6 hex characters get substring(0,18), nine "20" pairs; 0x20 is
                        // the space byte, which list_key_init trims away when decoding.
                        ls_temp = ls_temp+"202020202020202020202020".substring(0,24-li_len);
                    }
                    // editName chooses between creating a card and renaming the card at
                    // returnposition. bt_new resets it to "new", and the list's edit action sets it
                    // to "modify".
                    if(editName.equals("new")){
                        // Subcommand 01 creates a card with the padded name; the indefinite
                        // snackbar stays up until a type-2 reply of "01" dismisses it or another
                        // message replaces it.
                        mActivity.WriteData("0675" + "01"+ ls_temp);
                        show_ui(2,false);
                        open_Snackbar(getString(R.string.pwcardM7),Snackbar.LENGTH_INDEFINITE);
                    }else{
                        // Subcommand 04 renames the card whose six-digit index is stored in the
                        // selected row; the local row is updated right away without waiting for
                        // the lock's answer.
                        mActivity.WriteData("0675"+"04"+items.get(returnposition).get(1)+ls_temp);
                        String ls_index = items.get(returnposition).get(1);
                        List<String> item = new ArrayList<String>();
                        item.add(et_name.getText().toString().trim()); item.add(ls_index);
                        items.set(returnposition, item);
                        mAdapter.notifyDataSetChanged();
                        // Returns to the card list when the edit came from management (action 2),
                        // otherwise to the main menu.
                        if (li_function==2) {
                            show_ui(3,true);
                        }else{
                            show_ui(2,false);
                        }
                    }
                }
                et_name.setText("");
                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The menu is locked for 1.5 s after each name submission, as with the other lock
                // commands.
                enabled_button(false);
                Handler mHandler = new Handler();
                mHandler.postDelayed(waitButtonRunnable, 1500);
            }});
        // Cancel leaves the lock untouched and uses the same return rule as OK.
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (li_function==2) {
                    show_ui(3,true);
                }else{
                    show_ui(2,false);
                }
                et_name.setText("");
                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }});

        // 管理卡片
        bt_pre = view.findViewById(R.id.bt_previous);
        bt_next = view.findViewById(R.id.bt_next);
        Button bt_cancel2 = view.findViewById(R.id.bt_cancel2);
        lv_all = view.findViewById(R.id.listViewkey);
        ll_page = view.findViewById(R.id.ll_page);

        // Page buttons clear the visible rows and request the new page; its rows then arrive
        // through the UseCallBack8 set up in list_key_init.
        bt_pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // items is null until list_key_init has run, so the buttons do nothing before the
                // list was first opened.
                if(items==null) return;
                li_page--;
                items.clear();
                mAdapter.notifyDataSetChanged();
                // The page is sent as at least two lowercase hex digits. For example, page 3
                // becomes "03" and page 10 becomes "0a".
                String ls_page = Integer.toHexString(li_page);
                ls_page = ls_page.length()==1?"0"+ls_page:ls_page;
                mActivity.WriteData("0677"+"02"+ls_page);
                psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.lock03));
                psDialog.setCanceledOnTouchOutside(true);
                // This handler does not check the lower bound itself; it relies on bt_pre being
                // disabled on page 1, otherwise page 0 would be requested.
                if (li_page == 1) {
                    bt_pre.setEnabled(false);
                }
                if (li_page < li_sumpage) {
                    bt_next.setEnabled(true);
                }
            }
        });
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(items==null) return;
                li_page++;
                items.clear();
                mAdapter.notifyDataSetChanged();
                String ls_page = Integer.toHexString(li_page);
                ls_page = ls_page.length()==1?"0"+ls_page:ls_page;
                mActivity.WriteData("0677"+"02"+ls_page);
                psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.lock03));
                psDialog.setCanceledOnTouchOutside(true);
                // Arriving at page 2 is the only step that leaves page 1, so that is where
                // previous is re-enabled.
                if (li_page == 2) {
                    bt_pre.setEnabled(true);
                }
                // Next is disabled on the last page; the "end" reply in list_key_init can also
                // disable it when li_sumpage equals li_page.
                if (li_page >= li_sumpage) {
                    bt_next.setEnabled(false);
                }
            }
        });
        // Because enabled is false, show_ui ignores the 3 and returns to the main panel.
        bt_cancel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_ui(3,false);
            }
        });

        // The master password is typed as four groups; the watcher below moves focus to the next
        // field once a field holds 4 characters.
        final EditText ETSetupPWD1 = view.findViewById(R.id.etSetupPWD1);
        final EditText ETSetupPWD2 = view.findViewById(R.id.etSetupPWD2);
        final EditText ETSetupPWD3 = view.findViewById(R.id.etSetupPWD3);
        final EditText ETSetupPWD4 = view.findViewById(R.id.etSetupPWD4);
        ETSetupPWD1.requestFocus();     // 转移焦点到第一个输入框
        CheckBox CBMember = view.findViewById(R.id.cbmember);
        Button BTok = view.findViewById(R.id.btok);
        Button BTcancel = view.findViewById(R.id.btcancel);

        // The same watcher is attached to all four fields and checks every field on each change,
        // so focus keeps moving forward however the text was entered.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(ETSetupPWD1.getText().toString().length() == 4) {
                    ETSetupPWD1.clearFocus();
                    ETSetupPWD2.requestFocus();
                }
                if(ETSetupPWD2.getText().toString().length() == 4) {
                    ETSetupPWD2.clearFocus();
                    ETSetupPWD3.requestFocus();
                }
                if(ETSetupPWD3.getText().toString().length() == 4) {
                    ETSetupPWD3.clearFocus();
                    ETSetupPWD4.requestFocus();
                }
                if(ETSetupPWD4.getText().toString().length() == 4) {
                    View view = getActivity().getCurrentFocus();
                    IBinder token = view.getWindowToken();
                    InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        };

        ETSetupPWD1.addTextChangedListener(watcher);
        ETSetupPWD2.addTextChangedListener(watcher);
        ETSetupPWD3.addTextChangedListener(watcher);
        ETSetupPWD4.addTextChangedListener(watcher);

        BTok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ls_str = ETSetupPWD1.getText().toString() + ETSetupPWD2.getText().toString() + ETSetupPWD3.getText().toString() + ETSetupPWD4.getText().toString();
                // The four groups are validated together: nothing typed shows one toast, and
                // non-digits show another.
                if(ls_str.equals("")){
                    Toast.makeText(getActivity(), getString(R.string.AlertDialogMessage0204), Toast.LENGTH_SHORT).show();
                    ETSetupPWD1.requestFocus();
                }else {
                    if(!new Userstar().isnum(ls_str)){
                        Toast.makeText(getActivity(), getString(R.string.AlertDialogMessage0206), Toast.LENGTH_SHORT).show();
                    }else {
                        // Shorter input is left-padded with zeros to 16 digits, so "1234" becomes
                        // twelve zeros followed by "1234"; this relies on the four fields holding
                        // at most 16 digits in total, since substring would throw beyond that.
                        if(ls_str.length()!=16){
                            ls_str = "0000000000000000".substring(ls_str.length())+ls_str;
                        }
                        ls_masterkey = ls_str;
                        // The password is stored before the lock has checked it; if the lock
                        // rejects it, the type-1 reply shows a toast and reopens this panel.
                        mdatabaseHelper.SetBleData(ls_address, "MasterPW", ls_masterkey);
                        // li_function still holds the action that was requested before the master
                        // password page appeared, so that action resumes here.
                        write_data(li_function);
                        // Shows the main panel; any further panel change for the resumed action
                        // comes from write_data's callback.
                        show_ui(1, false);
                        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }
            }
        });
        // Cancelling drops the pending action, and li_function keeps its old value until the next
        // menu press.
        BTcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_ui(1, false);
                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This runs one card action: 1 opens the master password card function, 2 manages cards, 3
     * deletes all cards, and 4 closes the function. The action is remembered in li_function
     * because it may only proceed after an asynchronous reply.
     */
    private void write_data(int function) {
        // Stored first so that both the master password panel and the asynchronous callback can
        // resume the same action.
        li_function = function;
        // Nothing is sent to the lock here; BTok calls write_data again with li_function once a
        // password is entered.
        if (ls_masterkey.equals("")) { // 如果主密码为空，跳至主密码页面
            show_ui(1,true);
        } else {
            // Handles three reply kinds: 1 answers the master password, 2 answers 0675 card
            // commands, and 5 carries the card count used for the default name. list_key_init
            // later registers a different callback on the same lock flow.
            mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack6(){  //接收回调（主密码和锁回应）
                public void UseCallbackData(int type, String value) {
                    if(type==1) {   // 主密码回应
                        // A reply starting with "01" means the password was accepted; the value
                        // must then have at least 22 characters, because characters 2 to 22 are
                        // passed to the parent with setT1.
                        if (value.substring(0,2).equals("01")) {
                            parentFragment.setMasterPW(true);
                            parentFragment.setT1(value.substring(2,22));
                            // This branch repeats the one at the end of this method, so the two
                            // must be changed together.
                            if (li_function == 1)  {    // 打开主密码卡片功能
                                mActivity.WriteData("067505");
                                show_ui(2,true);
                                bt_ok.setEnabled(false);
                            } else if (li_function == 2) { //管理密码卡
                                show_ui(3,true);
                                list_key_init();
                            } else if (li_function == 3) { //删除全部密码卡
                                mActivity.WriteData("067503");
                            } else if (li_function == 4) { //关闭主密码卡片功能
                                mActivity.WriteData("067C");
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.setkey00), Toast.LENGTH_LONG).show();
                            show_ui(1,true);
                        }
                    }else if(type==2){  // 锁回应
                        // Any lock answer re-enables OK. "01" clears the pending snackbar; codes
                        // 00, 02, 03 and 04 each show an indefinite snackbar that includes the raw
                        // code. For example, "02" appends " (067602)".
                        bt_ok.setEnabled(true);
                        if (alertDialog != null && alertDialog.isShowing()) { alertDialog.dismiss(); }
                        if (value.equals("01")) {
                            if (mSnackbar != null && mSnackbar.isShown()) {mSnackbar.dismiss();}
                            Toast.makeText(getActivity(), "OK", Toast.LENGTH_SHORT).show();
                        } else if (value.equals("00")) { // 无效操作
                            open_Snackbar(getString(R.string.pwcard01)+" (0676"+value+")"  ,  Snackbar.LENGTH_INDEFINITE);
                        } else if (value.equals("02")) { // 记忆体已满
                            open_Snackbar(getString(R.string.pwcard06)+" (0676"+value+")" , Snackbar.LENGTH_INDEFINITE);
                        } else if (value.equals("03")) { // 目前已在密码卡修改模式
                            open_Snackbar(getString(R.string.pwcard04)+" (0676"+value+")" , Snackbar.LENGTH_INDEFINITE);
                        } else if (value.equals("04")) { // 目前未在密码卡修改模式
                            open_Snackbar(getString(R.string.pwcard05)+" (0676"+value+")" , Snackbar.LENGTH_INDEFINITE);
                        }
                    }else if(type==5){   // 获取卡片0677回应
                        bt_ok.setEnabled(true);
                        // The count arrives as hex and is turned into a decimal with at least two
                        // digits. For example, "0A" gives "user10" and "03" gives "user03". OK was
                        // disabled by action 1 until this reply fills the hint.
                        String str = String.valueOf(Integer.parseInt(value, 16));
                        str = str.length()==1?"0"+str:str;
                        ls_dfname = "user" + str;
                        et_name.setHint(ls_dfname);
                    }
                }
            });
            // When the parent has not yet recorded an accepted password, the key is sent with 0671
            // and the action waits for the type-1 reply; otherwise it runs at once.
            if(!parentFragment.getMasterPW()) { mActivity.entMasterkey("0671", ls_masterkey, ""); // 如果与锁端密码不一致，输入密码至锁端
            }else{
                if (li_function == 1)  {    // 打开主密码卡片功能
                    mActivity.WriteData("067505");
                    show_ui(2,true);
                    bt_ok.setEnabled(false);
                } else if (li_function == 2) { //管理密码卡
                    show_ui(3,true);
                    list_key_init();
                } else if (li_function == 3) { //删除全部密码卡
                    mActivity.WriteData("067503");
                } else if (li_function == 4) { //关闭主密码卡片功能
                    mActivity.WriteData("067C");
                }
            }
        }
    }
    /**
     * Rebuilds the card list from scratch on each entry, with a new items list and adapter, so
     * rows from an earlier visit are dropped.
     */
    private void list_key_init() {  // 管理密碼卡片，setMasterPW为true才可進入此处理
        items = new ArrayList<>();
        mAdapter = new CustomKeyManageAdapter(getActivity(), items,ls_address);
        lv_all.setAdapter(mAdapter);

        // The lock returns one card per reply. Each row triggers the same page request again, and
        // rows keep arriving until an "end" reply, whose second argument is the decimal page
        // count.
        MyCallBack.UseCallBack8 callBack = new MyCallBack.UseCallBack8(){
            public void UseCallbackData(String ls_index, String ls_key) {
                if(ls_index.equals("end")) {
                    li_sumpage = Integer.parseInt(ls_key);
                    if(li_sumpage==li_page){ bt_next.setEnabled(false); }
                    // With a single page the paging bar is hidden entirely.
                    if(li_sumpage==1){ ll_page.setVisibility(View.GONE); }
                    if (psDialog != null && psDialog.isShowing()) { psDialog.dismiss(); }
                }else{
                    // An all-FF name, 24 F characters, is treated as unnamed and shown as blanks,
                    // which trim reduces to an empty name.
                    if(ls_key.toUpperCase().equals("FFFFFFFFFFFFFFFFFFFFFFFF")){ls_key = "202020202020202020202020";}
                    List<String> item = new ArrayList<String>();
                    item.add(new Userstar().HexToString(ls_key).trim());
                    // Characters 2 to 8 of the index string are kept as the six-digit card id used
                    // by 067502 and 067504.
                    item.add(ls_index.substring(2,8));
                    items.add(item);
                    mAdapter.notifyDataSetChanged();
                    // The follow-up request uses li_page as it is now, so rows keep coming for
                    // whichever page the buttons last selected.
                    String str = Integer.toHexString(li_page);
                    str = str.length()==1?"0"+str:str;
                    mActivity.WriteData("067702"+str);
                }
            }
        };
        // The progress dialog stays up until the "end" reply dismisses it, or until the user
        // touches outside it.
        psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.lock03));
        psDialog.setCanceledOnTouchOutside(true);
        mActivity.getUserstarLockFlow().setReturnCallBack(callBack);  // 接收回调（获取密码卡清单）
        // Page 1 is requested directly as "01", which is why li_page is reset to 1 and previous is
        // disabled.
        mActivity.WriteData("06770201"); // 读取第一页密码卡
        bt_pre.setEnabled(false);
        bt_next.setEnabled(true);
        li_page = 1;
        // The adapter reports row actions with a decimal position string: action 1 deletes the row
        // and action 2 renames it.
        MyCallBack.UseCallBack6 callBack2 =  new MyCallBack.UseCallBack6(){  // 接收回调（密码卡片管理）
            public void UseCallbackData(int action, String position) {
                // The position is kept in returnposition because the dialog below and bt_ok in
                // rename mode read the row later.
                returnposition = Integer.parseInt(position);
                if(action==1) {
                    String message = getString(R.string.AlertDialogMessageDelete);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.AlertDialogTitle03));
                    builder.setMessage(message);
                    builder.setPositiveButton(getActivity().getString(android.R.string.ok),  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The card is deleted on the lock by its six-digit id and removed
                            // locally at once; a loading dialog covers 1.5 s, then
                            // waitProgressDialogRunnable closes it.
                            mActivity.WriteData("067502"+items.get(returnposition).get(1));
                            items.remove(returnposition);
                            mAdapter.notifyDataSetChanged();
                            psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.loading));
                            Handler mHandler = new Handler();
                            mHandler.postDelayed(waitProgressDialogRunnable, 1500);
                        }
                    });
                    builder.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }else if(action==2) {
                    // Pre-fills the current name and switches OK to rename mode, so OK then sends
                    // subcommand 04 for this row.
                    et_name.setText(items.get(returnposition).get(0));
                    show_ui(2,true);
                    editName = "modify";
                }
            }
        };
        mAdapter.setCallBackData(callBack2);
    }
    /**
     * Posted after each lock command to re-enable the menu controls that enabled_button(false)
     * turned off.
     */
    private Runnable waitButtonRunnable  = new Runnable() { // 按鈕等待回应
        @Override
        public void run() {
            enabled_button(true);
        }
    };
    /**
     * Closes whichever progress dialog psDialog currently holds, if it is still showing.
     */
    private Runnable waitProgressDialogRunnable  = new Runnable() { // 关闭等待对话框
        @Override
        public void run() {
            if (psDialog != null && psDialog.isShowing()) {
                psDialog.dismiss();
            }
        }
    };
    /**
     * Keeps at most one snackbar by dismissing the previous one; the new one is also handed to the
     * parent with setSnackbar.
     */
    private void open_Snackbar(String message,int length) {
        if (mSnackbar != null && mSnackbar.isShown()) {mSnackbar.dismiss();}
        // Anchored to bt_new; the OK action's empty listener only gives the user a way to dismiss
        // it.
        mSnackbar = Snackbar.make(bt_new, message,length);
        mSnackbar.setAction(getString(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        mSnackbar.show();
        parentFragment.setSnackbar(mSnackbar);
    }
    /**
     * With enabled true, panel 1 is the master password page, 2 the card-name page used by both
     * create and rename, and 3 card management; other values leave the panels unchanged.
     */
    private void show_ui(int int_obj, Boolean enabled) {
        if(enabled){
            if(int_obj==1){
                ll_main.setVisibility(View.GONE);         //主頁面
                ll_main.setEnabled(false);
                ll_masterpw.setVisibility(View.VISIBLE);  //主密碼卡
                ll_masterpw.setEnabled(true);
                ll_lockpw.setVisibility(View.GONE);       //選單頁面
                ll_lockpw.setEnabled(false);
                ll_management.setVisibility(View.GONE);   //卡片管理
                ll_management.setEnabled(false);
            }else if(int_obj==2){
                ll_main.setVisibility(View.GONE);
                ll_main.setEnabled(false);
                ll_masterpw.setVisibility(View.GONE);
                ll_masterpw.setEnabled(false);
                ll_lockpw.setVisibility(View.VISIBLE);
                ll_lockpw.setEnabled(true);
                ll_management.setVisibility(View.GONE);
                ll_management.setEnabled(false);
            }else if(int_obj==3) {
                ll_main.setVisibility(View.GONE);
                ll_main.setEnabled(false);
                ll_masterpw.setVisibility(View.GONE);
                ll_masterpw.setEnabled(false);
                ll_lockpw.setVisibility(View.GONE);
                ll_lockpw.setEnabled(false);
                ll_management.setVisibility(View.VISIBLE);
                ll_management.setEnabled(true);
            }
        }else{
            // Returning to the main panel also clears any open snackbar.
            if (mSnackbar != null && mSnackbar.isShown()) {mSnackbar.dismiss();}
            ll_main.setVisibility(View.VISIBLE);         //主頁面
            ll_main.setEnabled(true);
            ll_masterpw.setVisibility(View.GONE);  //主密碼卡
            ll_masterpw.setEnabled(false);
            ll_lockpw.setVisibility(View.GONE);       //選單頁面
            ll_lockpw.setEnabled(false);
            ll_management.setVisibility(View.GONE);   //卡片管理
            ll_management.setEnabled(false);
        }
    }
    /**
     * Covers the four main-menu controls only; the list and name panels keep their own buttons.
     */
    private void enabled_button(Boolean enabled) {
        bt_new.setEnabled(enabled);
        bt_del.setEnabled(enabled);
        bt_all.setEnabled(enabled);
        iv_returnf.setEnabled(enabled);
    }
}
