/*
 * Shows a dialog that collects a numeric lock password whose exact length the caller chooses. The
 * caller passes its own fragment tag under "from" and the required length under "len". On OK or
 * cancel the dialog finds that fragment by tag, casts it to EditLockPWDialoglistener, reports a
 * result string and then dismisses itself.
 */
package com.zenviria.phonekey;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

//輸入lock密碼DIALOG
public class EditLockPWDialog extends DialogFragment {
    private Button bt_ok, bt_cancel;
    private String ls_fragment = "";
    /**
     * Required password length; it stays 10 unless a "from" argument is present, in which case
     * "len" replaces it.
     */
    private int li_max=10;

    private EditText et_password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_edit_lockpw_dialog, container);

        this.getDialog().setTitle(getString(R.string.login04));

        // getArguments() must be non-null here, and "len" is read only together with "from", so a
        // caller that sets a length must also set its tag.
        if(getArguments().getString("from") != null)
        {
            ls_fragment = getArguments().getString("from");
            li_max = getArguments().getInt("len");

        }

        bt_ok = view.findViewById(R.id.bt_ok);
        bt_cancel = view.findViewById(R.id.bt_cancel);

        et_password = view.findViewById(R.id.pw);

        // The length filter stops typing past li_max characters, so the check below in practice
        // rejects input that is too short or not accepted by isnum.
        et_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(li_max)});

        bt_ok.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String ls_pw=et_password.getText().toString();

                        if(ls_pw==null) ls_pw="";

                        if(ls_pw.equals(""))
                        {
                            et_password.setError(getString(R.string.Input) + " "
                                    +  getString(R.string.login04));
                            et_password.requestFocus();
                            return;
                        }

                        // Input must be exactly li_max characters and pass Userstar.isnum; with
                        // li_max 6, "1234" fails and the error message gets "6" formatted into it.
                        if(ls_pw.length()!=li_max || new Userstar().isnum(ls_pw)==false)
                        {
                            et_password.setError(String.format(getString(R.string.AlertDialogMessage0207),Integer.toString(li_max)));
                            et_password.requestFocus();
                            return;
                        }

                        // The fragment registered under the "from" tag must implement the listener
                        // for this cast to work; the result is delivered before the dialog is
                        // dismissed.
                        EditLockPWDialoglistener listener = (EditLockPWDialoglistener) getFragmentManager().findFragmentByTag(ls_fragment);
                        listener.onFinishEditDialog("ok",ls_pw);
                        EditLockPWDialog.this.dismiss();


                    }
                });


        //OnClickListener 為 button 提供了 setOnClickListener()，只要傳入一個 OnClickListener() 即可
        bt_cancel.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EditLockPWDialoglistener listener = (EditLockPWDialoglistener) getFragmentManager().findFragmentByTag(ls_fragment);
                        listener.onFinishEditDialog("cancel","");
                        EditLockPWDialog.this.dismiss();
                    }
                });

        return view;
    }

    /**
     * Implemented by the fragment that opened the dialog; ls_result is "ok" with the entered
     * digits, or "cancel" with an empty string.
     */
    public interface EditLockPWDialoglistener{
        void onFinishEditDialog(String ls_result,String ls_data);
    }

}
