package com.zenviria.phonekey;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks the user for a code and hands the result to the fragment whose tag arrives in the "from"
 * argument. That fragment must implement EditDownloadPWDialoglistener. OK requires a non-empty
 * code and reports "ok" with it; Cancel reports "cancel" with an empty string. Either button then
 * closes the dialog.
 */
public class EditDownloadPWDialog extends DialogFragment {
    /**
     * Tag of the fragment to notify; it stays empty when no "from" argument is given.
     */
    private String ls_fragment="";
    private Button bt_ok;
    private Button bt_cancel;

    private EditText et_password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_layout_edit_downloadpw_dialog,container);
        getDialog().setTitle(getString(R.string.Code));

        // The dialog must be created with an arguments Bundle, because getArguments is
        // dereferenced here without a check.
        if(getArguments().getString("from")!=null){

            ls_fragment=getArguments().getString("from");
        }

        et_password=view.findViewById(R.id.pw);
        bt_ok=view.findViewById(R.id.bt_ok);
        bt_cancel=view.findViewById(R.id.bt_cancel);

        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = et_password.getText().toString();
                // An empty entry keeps the dialog open and shows the key31 error on the field.
                if (password == null) password = "";
                if(password.equals("")){
                    et_password.setError(getString(R.string.key31));
                    et_password.requestFocus();
                    return;
                }
                // The target is looked up by tag in this dialog's own fragment manager and cast,
                // so a fragment that does not implement the interface throws a ClassCastException.
                EditDownloadPWDialoglistener listener=(EditDownloadPWDialoglistener)getFragmentManager().findFragmentByTag(ls_fragment);
                listener.onFinishEditDialog("ok",password);
                dismiss();
            }
        });

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditDownloadPWDialoglistener listener=(EditDownloadPWDialoglistener)getFragmentManager().findFragmentByTag(ls_fragment);
                listener.onFinishEditDialog("cancel","");
                dismiss();
            }
        });

        return view;
    }

    /**
     * ls_result is either "ok" or "cancel".
     */
    public interface EditDownloadPWDialoglistener{
        void onFinishEditDialog(String ls_result,String password);
    }


}
