/*
 * Runs the account registration screen. It inflates the form, checks the email and password fields
 * each time they lose focus, and runs a full ordered check when the register button is clicked.
 * When every check passes, it sends the encoded fields as a GET request to the site's register
 * page through NetLoadingData, and the callback turns the returned code into an alert. The back
 * and login links pop this fragment off the back stack, the privacy link opens the site's policy
 * page, and the soft keyboard is hidden when the view is destroyed.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class FragmentRegister extends Fragment{
    private final String TAG = "FragmentLogin";
    private MessageFunction message;
    private EditText et_email,et_name,et_pw,et_repw;
    private ImageView iv_logo;
    private CheckBox cb_private;
    /**
     * Read once in onCreateView; the language goes raw into the register URL, and the website
     * prefixes both the register and privacy URLs.
     */
    private String ls_Language,ls_website;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View  rootView = inflater.inflate(R.layout.fragment_layout_register,container,false);
        message = new MessageFunction();
        // The cast requires the application object to be a GlobalVariable.
        ls_Language = ((GlobalVariable) getActivity().getApplication()).getLanguage();
        ls_website = getString(R.string.website);

        Toolbar toolbar = rootView.findViewById(R.id.tb_toolbar);
        TextView menu_center = rootView.findViewById(R.id.toolbar_title);
        TextView menu_left = rootView.findViewById(R.id.menu_left);
        toolbar.setBackgroundColor(Color.WHITE);
        menu_center.setText(getString(R.string.login05));
        menu_left.setText("< "+ getString(R.string.login01));
        menu_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        //Get UI Resource
        et_email = rootView.findViewById(R.id.et_email);
        et_name  = rootView.findViewById(R.id.et_name);
        et_pw    = rootView.findViewById(R.id.et_pw);
        et_repw  = rootView.findViewById(R.id.et_repw);
        iv_logo  = rootView.findViewById(R.id.iv_logo);
        Button bt_register = rootView.findViewById(R.id.bt_register);
        TextView tv_login    = rootView.findViewById(R.id.tv_login);
        cb_private = rootView.findViewById(R.id.cb_privact);
        TextView tv_privact = rootView.findViewById(R.id.tv_privact);

        //check network
        NetFunction netf = new NetFunction();
        // A connection check on opening only disables the button; the click handler checks
        // connectivity again before sending, so both checks are needed.
        if(!netf.isOnline(getActivity())){
            message.alert(getActivity(),getString(R.string.message),getString(R.string.nonet));
            bt_register.setEnabled(false);
        }

        //focus change to check account
        et_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs on focus loss, not while typing, and uses the same rule as the
                // submit check; a valid value clears an earlier error.
                if(!hasFocus){
                    if(!check_account(et_email.getText().toString().trim())){
                        et_email.setError(getString(R.string.login16));
                    }else {
                        et_email.setError(null);
                    }
                }
            }
        });

        //Focus change to check password
        et_pw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(!check_pw(et_pw.getText().toString().trim())){
                        et_pw.setError(getString(R.string.login13));
                    }else {
                        et_pw.setError(null);
                    }
                }
            }
        });

        //Focus change to logo visibility
        et_repw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The logo is hidden only while the confirm-password field has focus and comes
                // back when focus leaves it.
                if(hasFocus){
                    iv_logo.setVisibility(View.GONE);
                }else{
                    iv_logo.setVisibility(View.VISIBLE);
                }
            }
        });

        //Click to add a new account
        bt_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ls_email = et_email.getText().toString().trim();
                // Unlike the email, the password is not trimmed, so a leading or trailing space
                // makes check_pw fail, because a space is not in its allowed set.
                String ls_pw   = et_pw.getText().toString();
                String ls_name = et_name.getText().toString();

                // Old errors are cleared first, so only the first failing check below shows an
                // error.
                et_email.setError(null);
                et_name.setError(null);
                et_pw.setError(null);

                // Checks run in order: name, password match, network, email, password, privacy
                // box. The first failure shows its message and returns without sending anything.
                if(ls_name.equals("")){
                    et_name.setError(getString(R.string.Input)+getString(R.string.login08));
                    et_name.requestFocus();
                    return;
                }
                // The confirm field is compared exactly and untrimmed against the untrimmed
                // password.
                if(!et_repw.getText().toString().equals(ls_pw)){
                    message.alert(getActivity(),getString(R.string.message),getString(R.string.login12));
                    return;
                }
                NetFunction netf = new NetFunction();
                if(!netf.isOnline(getActivity())){
                    message.alert(getActivity(),getString(android.R.string.dialog_alert_title),getString(R.string.nonet));
                    return;
                }
                if(!check_account(ls_email)){
                    et_email.setError(getString(R.string.Input)+getString(R.string.login05));
                    et_email.requestFocus();
                    return;
                }

                if(!check_pw(ls_pw)){
                    et_pw.setError(getString(R.string.login13));
                    et_pw.requestFocus();
                    return;
                }
                if(!cb_private.isChecked()){
                    message.alert(getActivity(),getString(android.R.string.dialog_alert_title),getString(R.string.privact02));
                    return;
                }

                //宣告  取得網頁資料  call back
                MyCallBack.UseCallBack5 myCallBack5 = new MyCallBack.UseCallBack5() {
                    @Override
                    public void UseCallbackData(List<String> result) {
                        // An empty list gives a network toast; "01" and "02" each get their own
                        // alert, and any other code shows nothing.
                        if(result.size() == 0){
                            Toast.makeText(getActivity(),getString(R.string.net01),Toast.LENGTH_SHORT).show();
                        }else{
                            String ls_result = result.get(0);
                            if(ls_result.equals("01")){
                                message.alert(getActivity(),getString(R.string.message),getString(R.string.login14));
                            }else if(ls_result.equals("02")){
                                message.alert(getActivity(),getString(R.string.message),getString(R.string.login15));
                            }
                        }
                    }
                };

                // Email, password and name are URI-encoded so characters such as '@' and spaces
                // survive the query string; the language value is appended as it is.
                String url_data = ls_website +"/lock/APP/register.jsp?id=" + Uri.encode(ls_email)
                                   + "&pw=" + Uri.encode(ls_pw) + "&lan=" + ls_Language
                                   + "&other=" + Uri.encode(ls_name) + "&app=android";
                 // The request runs asynchronously; onClick returns at once and the result arrives
                 // later in myCallBack5.
                 new NetLoadingData(getActivity(), myCallBack5).execute(url_data);
            }
        });

        //Click to login
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        //View product privact
        tv_privact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(ls_website +"/lock/APP/privact.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard of whichever view still has focus, if any.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null && getActivity().getCurrentFocus() != null)
           imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Null becomes empty, anything shorter than 5 characters fails, and the text is uppercased so
     * lowercase letters pass. Each character must then be a digit, a letter A-Z, or one of @ _ .
     * -. Example: "ab.c@x" passes, while "ab cd@x" fails at the space.
     */
    private Boolean check_account(String ps_line){
        String ls_field,check = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ@_.-";

        if(ps_line == null) ps_line = "";
        if(ps_line.length() < 5) return false;

        ps_line = ps_line.toUpperCase();
        for(int i=0; i<ps_line.length(); i++) {
            // Each single character is looked up in the allowed string; indexOf returns -1 for a
            // character not in it.
            ls_field = ps_line.substring(i, i + 1);
            if (check.indexOf(ls_field) < 0) return false;
        }
        return true;
    }

    /**
     * Same scheme as check_account, but with a minimum length of 6 and the symbols # @ ! * $.
     * Example: "abc12!" passes, while "abc123%" fails at '%'.
     */
    private Boolean check_pw(String ps_pw){
        String ls_field,check = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ#@!*$";

        if(ps_pw == null) ps_pw = "";
        if(ps_pw.length() < 6) return false;

        ps_pw = ps_pw.toUpperCase();
        for(int i=0; i<ps_pw.length(); i++) {
            ls_field = ps_pw.substring(i, i + 1);
            if (check.indexOf(ls_field) < 0) return false;
        }
        return true;
    }
}
