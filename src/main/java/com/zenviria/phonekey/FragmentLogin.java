/*
 * Runs the login screen: it checks the email and password locally, sends them to the server's
 * login page and acts on the result code that comes back. The login button, the forgot-password
 * link and the reset dialog for a locked account each build a URL from the website resource string
 * and run it through NetLoadingData with a callback. The callback receives the response as a list
 * of strings. The button handler stores the id and password in fields. The callbacks and login_ok
 * read those fields later, after the response arrives. On success, login_ok saves the user to the
 * database, the GlobalVariable application object and MainActivity, then switches to the home
 * page.
 */
package com.zenviria.phonekey;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

/**
 * Fragment shown in R.id.content_frame. It reaches the database and the push token through the
 * hosting MainActivity, so it must be attached to that activity.
 */
public class FragmentLogin extends Fragment {
    private final String TAG = "FragmentLogin";
    private DatabaseHelper mdatabaseHelper;
    private MessageFunction message;
    private MainActivity mActivity;
    private EditText et_email;
    private EditText et_pw;
    private CheckBox cb_member;
    /**
     * ls_id and ls_pw hold the trimmed values captured when login is clicked. Because they are
     * fields, the reset dialog and login_ok use those values even if the user edits the boxes
     * while the request is running.
     */
    private String ls_id, ls_pw, ls_Language, ls_website;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_layout_login, container, false);

        // Records this fragment's TAG in the activity's CurrentFragmentTag field as soon as the
        // view is built.
        mActivity = (MainActivity) getActivity();
        mActivity.CurrentFragmentTag = TAG;

        mdatabaseHelper = mActivity.getdb();
        message = new MessageFunction();
        ls_Language = ((GlobalVariable) (getActivity().getApplication())).getLanguage();
        NetFunction net = new NetFunction();
        // Only warns when offline and still builds the screen. Each click handler repeats the
        // check before making a request.
        if (net.isOnline(getActivity()) == false){
            message.alert(getActivity(), getString(R.string.message), getString(R.string.nonet));
        }

        ls_website = getString(R.string.website);

        Toolbar toolbar = rootView.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = rootView.findViewById(R.id.toolbar_title);
        TextView menu_left = rootView.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.login01));
        menu_left.setText("< " + getString(R.string.menu));
        menu_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back stack, so this returns to whatever screen added the login
                // fragment.
                getFragmentManager().popBackStack();
            }
        });

        et_email = rootView.findViewById(R.id.et_email);
        et_pw = rootView.findViewById(R.id.et_pw);
        Button bt_login = rootView.findViewById(R.id.bt_login);
        TextView tv_reg = rootView.findViewById(R.id.tv_reg);
        TextView tv_forget = rootView.findViewById(R.id.tv_forget);
        cb_member = rootView.findViewById(R.id.cb_member);
        TextView tv_privact = rootView.findViewById(R.id.tv_privact);

        et_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is false when the field loses focus, so validation runs when the user leaves
                // the field, not while typing. Both the character check and the address-shape
                // check show the same login16 error.
                if (b == false){
                    if (check_String(et_email.getText().toString().trim()) == false){
                        et_email.setError(getString(R.string.login16));
                    }else if (check_account(et_email.getText().toString().trim()) ==false){
                        et_email.setError(getString(R.string.login16));
                    }else {
                        et_email.setError(null);
                    }
                }
            }
        });

        et_pw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The password is checked the same way on focus loss and shows login13 when it
                // fails.
                if (b == false){
                    if (check_pw(et_pw.getText().toString().trim()) == false){
                        et_pw.setError(getString(R.string.login13));
                    }else{
                        et_pw.setError(null);
                    }
                }
            }
        });

        bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ls_id = et_email.getText().toString().trim();
                ls_pw = et_pw.getText().toString().trim();
                // Clears any stale email error before checking again. The password error is not
                // cleared here, but it is replaced when check_pw fails.
                et_email.setError(null);

                NetFunction net = new NetFunction();
                if (net.isOnline(getActivity())==false){
                    message.alert(getActivity(),
                            getString(android.R.string.dialog_alert_title),
                            getString(R.string.nonet));
                    return;
                }

                // Checks run in order: characters, then address shape, then password. The first
                // failure sets an error on that field, moves focus to it and stops, so at most one
                // error is shown per click and no request is sent.
                if (check_String(ls_id) == false){
                    et_email.setError(getString(R.string.login16));
                    et_email.requestFocus();
                    return;
                }
                if (check_account(ls_id) == false){
                    et_email.setError(getString(R.string.login16));
                    et_email.requestFocus();
                    return;
                }
                if (check_pw(ls_pw) == false){
                    et_pw.setError(getString(R.string.login13));
                    et_pw.requestFocus();
                    return;
                }
                MyCallBack.UseCallBack5 callBack = new MyCallBack.UseCallBack5() {
                    @Override
                    public void UseCallbackData(List<String> listdata) {
                        // An empty list is treated as a network or load failure and shows the
                        // net01 toast. Otherwise element 0 is the status code, and a code not
                        // listed below is silently ignored.
                        if (listdata.size() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.net01), Toast.LENGTH_SHORT).show();
                        } else {
                            String ls_payload = listdata.get(0);
                            if (ls_payload.equals("00")) {
                                // 錯誤
                                message.alert(getActivity(), getString(R.string.message), getString(R.string.login18));
                            } else if (ls_payload.equals("02")) {
                                // 帳號封鎖
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setTitle(getString(R.string.message));
                                dialog.setMessage(getString(R.string.login19) + "\n" + getString(R.string.login19_2));
                                dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //確定重置密碼
                                        MyCallBack.UseCallBack5 callBack = new MyCallBack.UseCallBack5() {
                                            @Override
                                            public void UseCallbackData(List<String> listdata) {
                                                if (listdata.size() == 0) {
                                                    Toast.makeText(getActivity(), getString(R.string.net01), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    //通知用戶查看 email 取得新密碼
                                                    message.alert(getActivity(), getString(R.string.message), getString(R.string.login15));
                                                }
                                            }
                                        };

                                        // The reset request resends the id and password captured
                                        // at login time, plus the app type and language, and only
                                        // reports that the user should check their email.
                                        String url = ls_website + "/lock/APP/re_startcod.jsp?id="
                                                + Uri.encode(ls_id)
                                                + "&pw=" + Uri.encode(ls_pw)
                                                + "&app=android"
                                                + "&lan=" + ls_Language;
                                        new NetLoadingData(getActivity(), callBack).execute(url);

                                    }
                                });
                                // The negative button has an empty handler, so Cancel just closes
                                // the dialog.
                                dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                dialog.show();
                            } else if (ls_payload.equals("03")) {
                                // 帳號不存在
                                message.alert(getActivity(), getString(R.string.message), getString(R.string.login20));
                            } else if (ls_payload.equals("01")) {
                                // 登入成功,資料庫儲存使用者資料,到 fragmenthomepage
                                login_ok(listdata.get(1));
                            }
                        }
                    }
                };

                // The id and password are URL-encoded with Uri.encode, so characters such as @
                // become %40. The push token is appended from MainActivity as it is.
                String url = ls_website+"/lock/APP/Login.jsp?"
                        + "id=" + Uri.encode(ls_id)
                        + "&pw=" + Uri.encode(ls_pw)
                        + "&ptk=" + mActivity.push_token
                        + "&app=android";
                new NetLoadingData(getActivity(),callBack).execute(url);
            }
        });

        //註冊帳號
        tv_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment f = new FragmentRegister();
                // The transaction is added to the back stack, so pressing Back from registration
                // returns to this login screen.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, f, "FragmentRegister"
                ).addToBackStack("FragmentRegister"
                ).commit();
            }
        });

        //忘記密碼
        tv_forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current text of the email box, not ls_id, because the user may ask for
                // a reset without trying to log in first.
                String lc_id = et_email.getText().toString().trim();
                et_email.setError(null);
                NetFunction net = new NetFunction();
                if (net.isOnline(getActivity())==false){
                    message.alert(getActivity(),
                            getString(android.R.string.dialog_alert_title),
                            getString(R.string.nonet));
                    return;
                }
                // Only the address shape is checked here, not the character set. An address
                // containing a character outside check_String's set can still be sent.
                if (check_account(lc_id) == false){
                    et_email.setError(getString(R.string.login16));
                    et_email.requestFocus();
                    return;
                }
                // 帳號存在,發送新密碼到email
                MyCallBack.UseCallBack5 callBack = new MyCallBack.UseCallBack5() {
                    @Override
                    public void UseCallbackData(List<String> listdata) {
                        if (listdata.size() == 0){
                            Toast.makeText(getActivity(), getString(R.string.net01), Toast.LENGTH_SHORT).show();
                        }else{
                            String ls_payload = listdata.get(0);
                            // "00" reuses the invalid-account message login16, "01" shows the
                            // login17 confirmation, and any other code shows nothing.
                            if (ls_payload.equals("00")){
                                // 錯誤
                                message.alert(getActivity(),getString(R.string.message),getString(R.string.login16));
                            }else if (ls_payload.equals("01")){
                                message.alert(getActivity(),getString(R.string.message),getString(R.string.login17));
                            }
                        }
                    }
                };

                String url = ls_website+"/lock/APP/forget_pw.jsp?"
                        + "id=" + Uri.encode(lc_id)
                        + "&app=android"
                        + "&lan=" + ls_Language;
                new NetLoadingData(getActivity(), callBack).execute(url);
            }
        });

        //隱私權政策
        tv_privact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy page in whatever app handles ACTION_VIEW for that URL, usually
                // a browser.
                Uri uri = Uri.parse(ls_website + "/lock/APP/privact.html");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the soft keyboard when the view is torn down, but only if a view in the activity
        // still has focus, because hiding needs that view's window token.
        InputMethodManager inputMethodManager = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        if (inputMethodManager != null && getActivity().getCurrentFocus() != null){
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
        }
    }

    /**  登入成功,儲存帳號密碼到資料庫&global,到 fragmenthomepage */
    public void login_ok(String lsName){
        Userstar userstar = new Userstar();
        String lca_Pw = userstar.StringToHex(ls_pw);
        mdatabaseHelper.member_account(ls_id, lca_Pw, lsName, cb_member.isChecked());
        ((GlobalVariable)getActivity().getApplication()).setUSERID(ls_id);
        ((GlobalVariable)getActivity().getApplication()).setPWD(ls_pw);
        ((GlobalVariable)getActivity().getApplication()).setName(lsName);

        mActivity.UserID = ls_id;
        mActivity.UserPW = ls_pw;

        Fragment f = new FragmentHomePage();
        // Not added to the back stack, so Back does not reverse this switch to bring the login
        // form back.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, f, "FragmentHomePage").commit();
    }

    private Boolean check_account(String lc_str){
        if (lc_str == null) lc_str="";
        if (lc_str.length() < 5) return false;
        if (lc_str.indexOf("@") <= 0) return false;
        if (lc_str.indexOf(" ") > 0) return false;
        return true;
    }

    private Boolean check_pw(String lc_str){
        if (lc_str == null) lc_str="";
        // Passwords need at least 6 characters. For example, "abc12" fails on length alone.
        if (lc_str.length() < 6) return false;

        // Uppercasing first lets one list of capitals accept both cases. For example, "abc12!"
        // becomes "ABC12!" and passes, while "abc 12" fails at the space because it is not in the
        // list.
        lc_str = lc_str.toUpperCase();
        int pos = 0;
        while (pos < lc_str.length()){
            if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ#@!*$".indexOf(lc_str.substring(pos, pos+1)) < 0) return false;
            pos++;
        }
        return true;
    }

    private Boolean check_String(String lc_str){
        if (lc_str == null) lc_str="";
        if (lc_str.length() <= 0) return false;

        lc_str = lc_str.toUpperCase();
        int pos = 0;
        while (pos < lc_str.length()){
            if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-_@.".indexOf(lc_str.substring(pos, pos+1)) < 0) return false;
            pos++;
        }
        return true;
    }
}
