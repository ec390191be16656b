package com.zenviria.phonekey;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

/**
 * Edits a key name in a dialog, prefilled from the "name" argument, and reports the result to the
 * fragment whose tag came in "from". OK rejects an empty name or one longer than 24 characters
 * with an error on the field; otherwise it sends "ok" and the name. Cancel sends "cancel" and an
 * empty string. Either button then closes the dialog.
 */
public class EditKeyNameDialog extends DialogFragment {

    /**
     * The tag stays empty unless both a "name" argument is given and "from" is set.
     */
    private String ls_fragment="";

    private EditText keyname;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_layout_edit_keyname_dialog,container);

        getDialog().setTitle(getString(R.string.key01));

        keyname=view.findViewById(R.id.keyname);
        keyname.requestFocus();

        Button bt_ok = view.findViewById(R.id.bt_ok);
        Button bt_cancel = view.findViewById(R.id.bt_cancel);

        String text="";
        // "from" is read only when "name" is present, so a caller must pass both for the result to
        // reach its target.
        if(getArguments().getString("name") !=null){
            text=getArguments().getString("name");
            ls_fragment=getArguments().getString("from");
        }

        keyname.setText(text);

        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name=keyname.getText().toString();
                // Clears the previous error so that only the current check's message shows.
                keyname.setError(null);
                if(name.equals("")){
                    keyname.setError(getString(R.string.Input)+getString(R.string.key01));
                    keyname.requestFocus();
                    return;
                }
                // A name of 24 characters passes and one of 25 is rejected. The message comes from
                // formatting R.string.len with two fixed arguments.
                if(name.length()>24){
                    String err_limit=String.format(getResources().getString(R.string.len),"12","4");
                    keyname.setError(err_limit);
                    keyname.requestFocus();
                    return;
                }
                // The target fragment is found by tag and cast, so it must implement
                // EditKeyNameDialoglistener.
                EditKeyNameDialoglistener listener=(EditKeyNameDialoglistener)getFragmentManager().findFragmentByTag(ls_fragment);
                listener.onFinishEditDialog2("ok",name);
                dismiss();
            }
        });

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditKeyNameDialoglistener listener=(EditKeyNameDialoglistener)getFragmentManager().findFragmentByTag(ls_fragment);
                listener.onFinishEditDialog2("cancel","");
                dismiss();
            }
        });



        return view;
    }

    /**
     * ls_result is either "ok" or "cancel"; on cancel the name is empty.
     */
    public interface EditKeyNameDialoglistener{
        void onFinishEditDialog2(String ls_result,String name);
    }

}
