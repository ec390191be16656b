/*
 * Edit screen for one address-book entry, opened with arguments "action", "email" and "name". OK
 * sends an add_friend.jsp request with the user's ID, password, account and name through
 * NetLoadingData. In "new" mode OK first checks the email with check_account and returns to the
 * list on success. In other modes it stays on screen and shows a toast. Delete sends a delacc
 * request and returns to the list when the callback runs.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class FragmentAddressBookDetail extends Fragment {
    private final String TAG = "FragmentAddressBookDetail";
    /**
     * Host activity cast to MainActivity to read the stored credentials.
     */
    private MainActivity mActivity;
    private EditText et_name,et_mail;
    private ImageView iv_picture;
    /**
     * ls_action is set once from the arguments and picks the OK behavior.
     */
    private String ls_website,ls_action,ls_UserId,ls_UserPw;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_layout_address_book_detail, container, false);
        final Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        TextView menu_left = view.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.fragment_title04));
        menu_left.setText("< " + getString(R.string.fragment_title04_1));
        menu_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        mActivity = (MainActivity) getActivity();
        // Read once here and placed in every request URL this screen sends.
        ls_UserId=mActivity.UserID;
        ls_UserPw=mActivity.UserPW;

        // Arguments must be present with an "action" key, since ls_action.equals is called on it;
        // both callers set all three keys.
        ls_action = this.getArguments().getString("action");
        String email = this.getArguments().getString("email");
        String name = this.getArguments().getString("name");
        ls_website = getString(R.string.website);
        iv_picture = view.findViewById(R.id.iv_picture);
        et_mail = view.findViewById(R.id.et_email);
        et_name = view.findViewById(R.id.et_name);

        Button bt_ok = view.findViewById(R.id.bt_ok);
        Button bt_cancel = view.findViewById(R.id.bt_cancel);
        Button bt_del = view.findViewById(R.id.bt_del);
        et_mail.setText(email);
        et_name.setText(name);
        // A new entry has nothing to delete; otherwise the email is locked, so OK and delete send
        // the account the screen was opened with.
        if (ls_action.equals("new")) {
            bt_del.setEnabled(false);
        } else {
            et_mail.setEnabled(false);
        }
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String acc = et_mail.getText().toString();
                String name = et_name.getText().toString();
                // Clears an earlier validation error before checking again.
                et_mail.setError(null);
                if (acc == null) acc = "";
                if (name == null) name = "";
                if (ls_action.equals("new")) {
                    // On failure the request is not sent; the field shows an error and takes
                    // focus.
                    if (check_account(acc) == false) {
                        et_mail.setError(getString(R.string.login16));
                        et_mail.requestFocus();
                    } else {
                        MyCallBack.UseCallBack5 callBack = new MyCallBack.UseCallBack5() {
                            @Override
                            public void UseCallbackData(List<String> strings) {
                                // A first reply element of "04" shows an alert and keeps the
                                // screen; any other reply pops back to the list, which reloads.
                                // The reply list must hold at least one element.
                                if (strings.get(0).equals("04")) {
                                    MessageFunction msg = new MessageFunction();
                                    msg.alert(getActivity(), getString(android.R.string.dialog_alert_title), getString(R.string.sharekey25));
                                } else {
                                    getFragmentManager().popBackStack();
                                }
                            }
                        };
                        // Each value goes through Uri.encode, so a name like "A&B" becomes "A%26B"
                        // instead of splitting the query.
                        String urls = ls_website+"/lock/APP/add_friend.jsp?id="+Uri.encode(ls_UserId)+"&pw="+Uri.encode(ls_UserPw)+"&acc="+Uri.encode(acc)+"&name="+Uri.encode(name)+"&app=android";
                        NetLoadingData loading = new NetLoadingData(getActivity(), callBack);
                        loading.execute(urls);
                    }
                } else {
                    MyCallBack.UseCallBack5 callBack = new MyCallBack.UseCallBack5() {
                        @Override
                        public void UseCallbackData(List<String> strings) {
                            // On success the screen stays open for further edits; only a toast
                            // shows and the keyboard is hidden.
                            if (strings.get(0).equals("04")) {
                                MessageFunction msg = new MessageFunction();
                                msg.alert(getActivity(), getString(android.R.string.dialog_alert_title), getString(R.string.login19));
                            } else {
                                Toast.makeText(getActivity(), "OK", Toast.LENGTH_SHORT).show();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null && getActivity().getCurrentFocus() != null)
                                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                            }
                        }
                    };
                    // The same add_friend.jsp request serves edits; only the reply handling and
                    // the extra false argument differ.
                    String urls = ls_website+"/lock/APP/add_friend.jsp?id="+Uri.encode(ls_UserId)+"&pw="+Uri.encode(ls_UserPw)+"&acc="+Uri.encode(acc)+"&name="+Uri.encode(name)+"&app=android";
                    NetLoadingData loading = new NetLoadingData(getActivity(), callBack,false);
                    loading.execute(urls);
                }
            }
        });

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        bt_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete is enabled only outside "new" mode, where the email field is locked, so
                // this is the email the entry was opened with.
                String acc=et_mail.getText().toString();
                MyCallBack.UseCallBack5 callBack = new MyCallBack.UseCallBack5() {
                    @Override
                    public void UseCallbackData(List<String> strings) {
                        // Pops back to the list whatever the reply holds.
                        getFragmentManager().popBackStack();
                    }
                };

                String urls = ls_website+"/lock/APP/common_account.jsp?action=delacc&id="+Uri.encode(ls_UserId)+"&pw="+Uri.encode(ls_UserPw)+"&acc="+Uri.encode(acc)+"&app=android";
                NetLoadingData loading = new NetLoadingData(getActivity(), callBack);
                loading.execute(urls);
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard left open by the edit fields when the screen goes away.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }


    private Boolean check_account(String addr) {
        if (addr == null) addr = "";
        if (addr.length() < 5) {
            return false;
        } else {
            int f = addr.indexOf("@");
            if (f <= 0) {
                return false;
            } else {
                if (addr.indexOf(" ") > 0)
                    return false;
            }
        }
        return true;
    }

}
