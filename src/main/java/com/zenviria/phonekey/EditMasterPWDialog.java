/*
 * Shows a dialog that collects a master password typed across four text fields, plus a member
 * checkbox. One TextWatcher shared by all four fields moves focus forward once a field holds four
 * characters. On OK the four parts are joined, checked to be non-empty and numeric, and
 * left-padded with zeros to sixteen characters. The result and the checkbox state then go to the
 * fragment whose tag arrived under "from". Cancel sends "cancel" with an empty password and false.
 */
package com.zenviria.phonekey;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

//輸入master密碼DIALOG
public class EditMasterPWDialog extends DialogFragment {
    /**
     * Tag of the fragment to notify; it stays empty when no "from" argument is supplied.
     */
    private String ls_fragment = "";

    /**
     * The four fields form the password in order one to four, and their texts are joined in that
     * order on OK.
     */
    private EditText ETSetupPWD1;
    private EditText ETSetupPWD2;
    private EditText ETSetupPWD3;
    private EditText ETSetupPWD4;

    private CheckBox cb_member;


    public EditMasterPWDialog() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_edit_masterpw_dialog, container);

        this.getDialog().setTitle(getString(R.string.AlertDialogMessage0204));

        if(getArguments().getString("from") != null)
        {
            ls_fragment = getArguments().getString("from");

        }

        ETSetupPWD1=view.findViewById(R.id.etSetupPWD1);
        ETSetupPWD2=view.findViewById(R.id.etSetupPWD2);
        ETSetupPWD3=view.findViewById(R.id.etSetupPWD3);
        ETSetupPWD4=view.findViewById(R.id.etSetupPWD4);
        // Focus starts on the first field so typing begins at the start of the sequence.
        ETSetupPWD1.requestFocus();


        cb_member=view.findViewById(R.id.cbmember);

        Button bt_ok = view.findViewById(R.id.btok);
        Button bt_cancel = view.findViewById(R.id.btcancel);

        // 每格輸入滿4碼後自動跳到下一格
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            // Each change re-checks all four fields, not only the edited one. With fields 1 and 2
            // both full, focus passes through field 2 and lands on field 3. A full field 4 moves
            // focus nowhere.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(ETSetupPWD1.getText().toString().length()==4)
                {
                    ETSetupPWD1.clearFocus();
                    ETSetupPWD2.requestFocus();

                }
                if(ETSetupPWD2.getText().toString().length()==4)
                {
                    ETSetupPWD2.clearFocus();
                    ETSetupPWD3.requestFocus();

                }
                if(ETSetupPWD3.getText().toString().length()==4)
                {
                    ETSetupPWD3.clearFocus();
                    ETSetupPWD4.requestFocus();

                }
                if(ETSetupPWD4.getText().toString().length()==4)
                {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                }


            }

            @Override
            public void afterTextChanged(Editable e) {
            }
        };

        ETSetupPWD1.addTextChangedListener(textWatcher);
        ETSetupPWD2.addTextChangedListener(textWatcher);
        ETSetupPWD3.addTextChangedListener(textWatcher);
        ETSetupPWD4.addTextChangedListener(textWatcher);


        bt_ok.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // With "1234" and "5678" in the first two fields and the rest empty, the
                        // joined value is "12345678".
                        String ls_pw=ETSetupPWD1.getText().toString()+ETSetupPWD2.getText().toString()+
                                ETSetupPWD3.getText().toString()+ETSetupPWD4.getText().toString();

                        // The joined value is empty only when all four fields are empty.
                        if(ls_pw.equals(""))
                        {
                            Toast.makeText(getActivity(),getString(R.string.AlertDialogMessage0204),Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(new Userstar().isnum(ls_pw)==false)
                        {
                            Toast.makeText(getActivity(),getString(R.string.AlertDialogMessage0206),Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Shorter values are left-padded with zeros. For "12345678", length 8,
                        // substring(8) keeps eight zeros, giving "0000000012345678".
                        if(ls_pw.length()!=16)
                            ls_pw = "0000000000000000".substring(ls_pw.length()) + ls_pw;


                        // The fragment registered under ls_fragment must implement
                        // EditMasterPWDialoglistener. It receives the padded password and whether
                        // the member box is ticked.
                        EditMasterPWDialoglistener listener = (EditMasterPWDialoglistener) getFragmentManager().findFragmentByTag(ls_fragment);
                        listener.onFinishEditDialog("ok",ls_pw,cb_member.isChecked());

                        EditMasterPWDialog.this.dismiss();

                    }
                });


        //OnClickListener 為 button 提供了 setOnClickListener()，只要傳入一個 OnClickListener() 即可
        bt_cancel.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EditMasterPWDialoglistener listener = (EditMasterPWDialoglistener) getFragmentManager().findFragmentByTag(ls_fragment);
                        listener.onFinishEditDialog("cancel","",false);
                        EditMasterPWDialog.this.dismiss();
                    }
                });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * ls_result is "ok" or "cancel"; ls_data is the padded password, or empty on cancel; lb_member
     * is the checkbox state, or false on cancel.
     */
    public interface EditMasterPWDialoglistener{
        void onFinishEditDialog(String ls_result,String ls_data,boolean lb_member);
    }
}
