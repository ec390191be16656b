/*
 * Manages the six-digit passwords stored on a lock device from a fragment nested inside
 * FragmentPwCardSet. The user can add one, page through the stored ones, rename or delete one,
 * delete all of them, or send a reset. Every menu action runs through write_data, which records
 * the pending action in li_function. If no master key is saved, it first asks for a 16-digit one;
 * it sends that key once per parent session before the action's command. Commands go out as hex
 * strings through MainActivity.WriteData, and replies come back through callbacks given to the
 * activity's lock flow object. show_ui swaps four panels: main menu, master key entry, password
 * entry and the management list.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.google.android.material.snackbar.Snackbar;
import com.zenviria.phonekey.MyCallBack.UseCallBack6;
import com.zenviria.phonekey.MyCallBack.UseCallBack8;

import java.util.ArrayList;
import java.util.List;

public class FragmentPwCardSetViewpagerPw extends Fragment {
    private final String TAG = FragmentPwCardSetViewpagerPw.class.getSimpleName();
    private Context context;
    private Button bt_new;
    private Button bt_del;
    private Button bt_all;
    private Button bt_pre;
    private Button bt_next;
    private ImageView iv_returnf;
    private LinearLayout ll_main;
    private LinearLayout ll_masterpw;
    private LinearLayout ll_lockpw;
    private LinearLayout ll_management;
    private LinearLayout ll_mtitle;
    private LinearLayout ll_page;
    private FragmentPwCardSet parentFragment;
    private String ls_address;
    private String ls_masterkey;
    private DatabaseHelper mdatabaseHelper;
    /**
     * Pending action code: 0 is the startup check, 1 add, 2 open the list, 3 delete all, 4 reset.
     * It is kept so the master-key reply, the key panel's OK button and the edit panel's buttons
     * know which flow to continue or return to.
     */
    private int li_function = 0;
    private pwmanageAdapter mAdapter;
    private MainActivity mActivity;
    /**
     * "new" makes bt_ok validate and send a new password; "modify" is set by the list's edit
     * action and makes bt_ok only rename the selected slot.
     */
    private String editName = "new";
    private EditText et_password;
    private EditText et_name;
    private ListView lv_all;
    /**
     * Rows of [name, slot number as sent by the device, decrypted password]. The adapter holds
     * this same list object, so clearing it and calling notifyDataSetChanged empties the view.
     */
    private List<List<String>> items;
    private MessageFunction messageFunction;
    private ProgressDialog psDialog;
    /**
     * One-based page number sent as two hex digits in each list request; li_sumpage is the page
     * total reported by the device's "end" reply.
     */
    private int li_page = 1;
    private int li_sumpage = 1;
    /**
     * Index into items of the row whose delete or edit icon was tapped, set from the adapter
     * callback and read later by bt_ok and the delete dialog.
     */
    private int returnposition;
    /**
     * Name used when the name field is left empty; the device's po 5 reply replaces it, for
     * example with "user07".
     */
    private String ls_dfname = "user";
    /**
     * Hold the name and slot number from an "01" list reply until the matching "02" reply brings
     * the encrypted password for the same row.
     */
    private String ls_rename = "", ls_mem = "";
    private Snackbar mSnackbar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_pw_card_set, container, false);
        mActivity = (MainActivity) getActivity();
        mdatabaseHelper = mActivity.getdb();
        messageFunction = new MessageFunction();
        mActivity.CurrentFragmentTag = FragmentPwCardSetViewpagerPw.class.getSimpleName();
        parentFragment = (FragmentPwCardSet) getParentFragment();
        // getArguments must carry an "address" string; the master key saved for that address is
        // loaded, and an empty string means none is saved yet.
        Bundle bundle = getArguments();
        ls_address = bundle.getString("address");
        ls_masterkey = mdatabaseHelper.GetBleData("MasterPW", ls_address);

        bt_new = view.findViewById(R.id.new_data);
        bt_del = view.findViewById(R.id.del_data);
        bt_all = view.findViewById(R.id.del_alldata);
        iv_returnf = view.findViewById(R.id.iv_returnf);
        ll_main = view.findViewById(R.id.ll_main);
        ll_masterpw = view.findViewById(R.id.ll_masterpw);
        ll_lockpw = view.findViewById(R.id.ll_lockpw);
        ll_management = view.findViewById(R.id.ll_management);
        ll_mtitle = view.findViewById(R.id.ll_mtitle);
        ll_mtitle.setVisibility(View.VISIBLE);

        bt_new.setText(getString(R.string.pwcardM1));
        bt_del.setText(getString(R.string.pwcardM2));
        bt_all.setText(getString(R.string.pwcardM3));

        // setCompoundDrawables draws using the drawable's bounds, so they are set to its intrinsic
        // size first or the icon would not appear.
        Drawable drawable = getResources().getDrawable(R.drawable.password02);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        bt_new.setCompoundDrawables(drawable, null, null, null);

        // Startup check: with no saved key this opens the key panel; otherwise it may send the key
        // for verification, and action 0 matches none of the dispatch branches, so nothing else is
        // sent.
        write_data(0);

        bt_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                builder.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // After delete-all is confirmed the four main controls stay disabled for
                        // 1500 ms, until waitButtonRunnable re-enables them, so a quick second tap
                        // cannot resend the command.
                        write_data(3);
                        enabled_button(false);
                        Handler handler = new Handler();
                        handler.postDelayed(waitButtonRunnable, 1500);
                    }
                });
                builder.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the dialog does nothing
                    }
                });

                AlertDialog dialog = builder.show();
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
                builder.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same 1500 ms lock-out as delete-all, applied after the reset command is
                        // started.
                        write_data(4);
                        enabled_button(false);
                        Handler handler = new Handler();
                        handler.postDelayed(waitButtonRunnable, 1500);
                    }
                });
                builder.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the dialog does nothing
                    }
                });

                AlertDialog dialog = builder.show();
            }
        });

        Button bt_ok = view.findViewById(R.id.bt_ok);
        Button bt_cancel = view.findViewById(R.id.bt_cancel);

        et_password = view.findViewById(R.id.pw);
        et_name = view.findViewById(R.id.username);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_password.setError(null);
                et_name.setError(null);
                String password = et_password.getText().toString().trim();
                String name = et_name.getText().toString().trim();
                if (password == null) password = "";
                if (name == null) name = "";
                // Password checks apply only to new entries; in modify mode the password field is
                // hidden and its text is ignored.
                if (editName.equals("new")) {
                    if (password.equals("")) {
                        et_password.setError(getString(R.string.Input) + " " + getString(R.string.login04));
                        et_password.requestFocus();
                        return;
                    }
                    // The password must be exactly six characters that pass isnum, so "12345" is
                    // rejected and "123456" passes.
                    if (password.length() != 6 || !new Userstar().isnum(password)) {
                        et_password.setError(String.format(getString(R.string.AlertDialogMessage0207), Integer.toString(6)));
                        et_password.requestFocus();
                        return;
                    }
                }
                if (name.equals("")) name = ls_dfname;
                // The name goes to the device as a fixed field of 24 hex digits. Longer names are
                // refused with the len message; shorter ones are right-padded with "20" pairs. For
                // example, a 12-digit hex name gets "202020202020" appended.
                String ls_hexname = new Userstar().StringToHex(name);
                int li = ls_hexname.length();
                if (li > 24) {
                    String s = String.format(getResources().getString(R.string.len), "12", "4");
                    et_name.setError(s);
                    et_name.requestFocus();
                    return;
                } else if (li < 24) {
                    ls_hexname = ls_hexname + "202020202020202020202020".substring(0, 24 - li);
                }
                if (editName.equals("new")) {
                    // A new entry is encrypted and sent, and the main menu is shown again; the
                    // 1500 ms button lock below follows either branch.
                    send_lockpw(password, ls_hexname);
                    show_ui(2, false);
                } else {
                    // The rename command is "067304" + the row's slot number + the padded name.
                    // The local row is rebuilt with the same slot and password so the list updates
                    // without reloading from the device.
                    mActivity.WriteData("067304" + items.get(returnposition).get(1) + ls_hexname);
                    et_password.setVisibility(View.VISIBLE);

                    String num = items.get(returnposition).get(1);
                    List<String> row = new ArrayList<String>();
                    row.add(et_name.getText().toString().trim());
                    row.add(num);
                    row.add(items.get(returnposition).get(2));

                    items.set(returnposition, row);
                    mAdapter.notifyDataSetChanged();
                    // li_function is 2 when the edit began from the management list, so the user
                    // goes back to that list. Otherwise the main menu is shown.
                    if (li_function == 2) {
                        show_ui(3, true);
                    } else
                        show_ui(2, false);
                }
                // Fields are cleared so the next add or edit starts empty, and the keyboard is
                // hidden before the main buttons are locked for 1500 ms.
                et_password.setText("");
                et_name.setText("");

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                enabled_button(false);
                Handler handler = new Handler();
                handler.postDelayed(waitButtonRunnable, 1500);
            }
        });

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling returns to the list if the edit began there, and restores the
                // password field that the edit action hid.
                if (li_function == 2)
                    show_ui(3, true);
                else
                    show_ui(2, false);
                et_password.setVisibility(View.VISIBLE);
                et_password.setText("");
                et_name.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        bt_pre = view.findViewById(R.id.bt_previous);
        bt_next = view.findViewById(R.id.bt_next);
        Button bt_cancel2 = view.findViewById(R.id.bt_cancel2);
        lv_all = view.findViewById(R.id.listViewkey);
        ll_page = view.findViewById(R.id.ll_page);

        bt_pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page number is sent as two hex digits, so page 10 becomes "0a" and the
                // request is "0677010a". items is cleared first so rows of the new page replace
                // the old ones; the progress dialog is closed by the list callback on its "end"
                // reply.
                if (items == null) return;
                li_page--;
                String s;
                items.clear();
                mAdapter.notifyDataSetChanged();
                s = Integer.toHexString(li_page);
                if (s.length() < 2) s = "0" + s;
                mActivity.WriteData("067701" + s);
                psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.lock03));
                psDialog.setCanceledOnTouchOutside(true);
                // Previous is disabled on page 1. Next is turned back on whenever the new page is
                // below the total.
                if (li_page == 1)
                    bt_pre.setEnabled(false);
                if (li_page < li_sumpage)
                    bt_next.setEnabled(true);
            }
        });

        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (items == null) return;
                // Same request as Previous for the following page. Previous is re-enabled only on
                // reaching page 2, because that is the only page from which it was disabled.
                li_page++;
                String s;
                items.clear();
                mAdapter.notifyDataSetChanged();
                s = Integer.toHexString(li_page);
                if (s.length() < 2) s = "0" + s;
                mActivity.WriteData("067701" + s);
                psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.lock03));
                psDialog.setCanceledOnTouchOutside(true);
                if (li_page == 2)
                    bt_pre.setEnabled(true);
                if (li_page >= li_sumpage)
                    bt_next.setEnabled(false);
            }
        });

        bt_cancel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the management list and returns to the main menu; show_ui ignores the
                // panel number when stat is false.
                show_ui(3, false);
            }
        });

        EditText ETSetupPWD1 = view.findViewById(R.id.etSetupPWD1);
        EditText ETSetupPWD2 = view.findViewById(R.id.etSetupPWD2);
        EditText ETSetupPWD3 = view.findViewById(R.id.etSetupPWD3);
        EditText ETSetupPWD4 = view.findViewById(R.id.etSetupPWD4);
        // The master key is typed as four 4-digit groups, starting in the first field.
        ETSetupPWD1.requestFocus();

        CheckBox cbmember = view.findViewById(R.id.cbmember);
        Button btok = view.findViewById(R.id.btok);
        Button btcancel = view.findViewById(R.id.btcancel);

        // Moves focus to the next field once a 4-digit group is complete
        TextWatcher fastTextWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Every check runs on each change in any of the four fields, so focus ends up after
            // the last filled group in the chain. Filling the first field moves focus to the
            // second, and filling the third moves it to the fourth.
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if (ETSetupPWD1.getText().toString().length() == 4) {
                    ETSetupPWD1.clearFocus();
                    ETSetupPWD2.requestFocus();
                }

                if (ETSetupPWD2.getText().toString().length() == 4) {
                    ETSetupPWD2.clearFocus();
                    ETSetupPWD3.requestFocus();
                }

                if (ETSetupPWD3.getText().toString().length() == 4) {
                    ETSetupPWD3.clearFocus();
                    ETSetupPWD4.requestFocus();
                }

                if (ETSetupPWD4.getText().toString().length() == 4) {
                    IBinder iBinder = getActivity().getCurrentFocus().getWindowToken();
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        };
        ETSetupPWD1.addTextChangedListener(fastTextWatcher);
        ETSetupPWD2.addTextChangedListener(fastTextWatcher);
        ETSetupPWD3.addTextChangedListener(fastTextWatcher);
        ETSetupPWD4.addTextChangedListener(fastTextWatcher);
        btok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four groups are joined, must be non-empty and pass isnum, and shorter input
                // is left-padded with zeros to 16 digits. For example, "1234" + "5678" with two
                // empty groups becomes "0000000012345678".
                String MPWSetupPWD1 = ETSetupPWD1.getText().toString();
                String MPWSetupPWD2 = ETSetupPWD2.getText().toString();
                String MPWSetupPWD3 = ETSetupPWD3.getText().toString();
                String MPWSetupPWD4 = ETSetupPWD4.getText().toString();
                String rename = MPWSetupPWD1 + MPWSetupPWD2 + MPWSetupPWD3 + MPWSetupPWD4;
                if (rename.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.AlertDialogMessage0204), android.widget.Toast.LENGTH_SHORT).show();
                    ETSetupPWD1.requestFocus();
                    return;
                }
                if (!new Userstar().isnum(rename)) {
                    Toast.makeText(getActivity(), getString(R.string.AlertDialogMessage0206), android.widget.Toast.LENGTH_SHORT).show();
                    return;
                }
                if (rename.length() != 16) {
                    String tmp = "0000000000000000".substring(rename.length()) + rename;
                    rename = tmp;
                }
                // The key is stored per lock address, so later openings for the same address skip
                // the prompt.
                ls_masterkey = rename;
                mdatabaseHelper.SetBleData(ls_address, "MasterPW", ls_masterkey);
                // Repeats the action that was pending when the key was requested (li_function is
                // kept by write_data).
                write_data(li_function);
                // After the pending action is replayed, the keyboard is hidden and the main menu
                // shown; any panel the action opens is set by its own show_ui call.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                show_ui(1, false);
            }
        });

        btcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the key panel without saving anything; li_function keeps its value until
                // the next write_data call.
                show_ui(1, false);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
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
     * Builds the payload from the six password digits, the 24-digit name and "FF", so 32 hex
     * digits. The password digits are used directly as hex digits: "123456" becomes the first
     * three bytes. The AES key is the 16-digit master key followed by the first 16 characters of
     * the parent's T1. If Encrypt2 throws, the stack trace is printed and "067301" goes out with
     * no payload.
     */
    private void send_lockpw(String pw, String ls_hexname) {
        AES aes = new AES();
        //pw, 電子鎖名稱
        String strdata = aes.parseHexStr2Ascii(pw + ls_hexname + "FF");
        String mpwkey = aes.parseHexStr2Ascii(ls_masterkey + parentFragment.getT1().substring(0, 16));
        String encrypted = "";
        try {
            encrypted = AES.Encrypt2(strdata, mpwkey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mActivity.WriteData("067301" + encrypted);

    }

    /**
     * Uses the same key as send_lockpw. The decrypted text is turned back into hex, and its first
     * six digits are returned, which is where send_lockpw placed the password.
     */
    private String pw_decrypt(String encrypted) {
        AES aes = new AES();
        String mpwkey = aes.parseHexStr2Ascii(ls_masterkey + parentFragment.getT1().substring(0, 16));
        String s = "000000";
        try {
            s = AES.Decrypt2(encrypted, mpwkey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        s = aes.parseAscii2HexStr(s);
        s = s.substring(0, 6);
        return s;
    }

    /**
     * li_function is stored before the key check so the key panel's OK button can replay this same
     * action once a key is entered.
     */
    private void write_data(int po) {
        li_function = po;
        if (ls_masterkey.equals("")) {
            show_ui(1, true);
            return;
        }
        //設定回應
        UseCallBack6 varsCallBack = new UseCallBack6() {
            @Override
            public void UseCallbackData(int po, String data) {
                // A po 1 reply answers the master-key entry. Data starting with "01" means it was
                // accepted: characters 2 to 22 become the parent's T1, whose first 16 feed the AES
                // key. The same dispatch as the direct branch below then runs. Any other reply
                // shows a toast and reopens the key panel.
                if (po == 1) {
                    if (data.substring(0, 2).equals("01")) {
                        parentFragment.setT1(data.substring(2, 22));
                        parentFragment.setMasterPW(true);
                        if (li_function == 1) {
                            mActivity.WriteData("067305");
                            show_ui(2, true);
                        } else if (li_function == 2) {
                            show_ui(3, true);
                            list_key_init();
                        } else if (li_function == 3) {//重置所有資料
                            mActivity.WriteData("067303");
                        } else if (li_function == 4) {//重置密碼
                            mActivity.WriteData("067C");
                        }
                    } else {
                        android.widget.Toast.makeText(getActivity(), getString(R.string.setkey00), android.widget.Toast.LENGTH_LONG).show();
                        show_ui(1, true);
                    }
                } else if (po == 2) {
                    // Result codes of a command: "01" shows an OK toast, and "00" to "04" open an
                    // indefinite snackbar with the code appended. For example, "02" shows the
                    // pwcard02 text followed by " (067402)". Other codes are ignored.
                    if (data.equals("01")) {
                        Toast.makeText(getActivity(), "OK", Toast.LENGTH_SHORT).show();
                    } else if (data.equals("00")) {
                        open_Snackbar(getString(R.string.pwcard01) + " (0674" + data + ")", Snackbar.LENGTH_INDEFINITE);
                    } else if (data.equals("02")) {
                        open_Snackbar(getString(R.string.pwcard02) + " (0674" + data + ")", Snackbar.LENGTH_INDEFINITE);
                    } else if (data.equals("03")) {
                        open_Snackbar(getString(R.string.pwcard03) + " (0674" + data + ")", Snackbar.LENGTH_INDEFINITE);
                    } else if (data.equals("04")) {
                        open_Snackbar(getString(R.string.pwcard05) + " (0674" + data + ")", Snackbar.LENGTH_INDEFINITE);
                    }
                } else if (po == 5) {
                    // The reply is read as hex and shown as a two-digit decimal suffix, so "0c"
                    // becomes 12 and the default name becomes "user12", while "07" gives "user07".
                    String s = String.valueOf(Integer.parseInt(data, 16));
                    if (s.length() == 1) s = "0" + s;
                    ls_dfname = "user" + s;
                    et_name.setHint(ls_dfname);
                }
            }
        };
        // The callback is handed to the lock flow before any command is written, so the reply to
        // the command sent next is routed here.
        mActivity.getUserstarLockFlow().setReturnCallBack(varsCallBack);
        // The key is verified only once per parent fragment: until getMasterPW is true, the action
        // waits for the po 1 reply; afterwards it runs at once. The two dispatch blocks must stay
        // in step.
        if (!parentFragment.getMasterPW()) {
            mActivity.entMasterkey("0671", ls_masterkey, "");
        } else {
            if (li_function == 1) {
                mActivity.WriteData("067305");
                show_ui(2, true);
            } else  if (li_function == 2) {
                show_ui(3, true);
                list_key_init();
            } else  if (li_function == 3) {//刪除所有資料
                mActivity.WriteData("067303");
            } else  if (li_function == 4){//恢復出廠重置
                mActivity.WriteData("067C");
            }
        }

    }

    /**
     * Each call builds a fresh list and adapter. It then requests page 01 and registers a row
     * callback that replaces the action callback set by write_data.
     */
    private void list_key_init() {
        items = new ArrayList<>();
        mAdapter = new pwmanageAdapter(getActivity(), items);
        lv_all.setAdapter(mAdapter);
        //設定回應
        UseCallBack8 varsCallBack = new UseCallBack8() {
            // Each entry takes two exchanges. An "01" reply gives the slot number and name, and
            // this side answers with "067901" + page. The "02" reply that follows gives the
            // encrypted password; this side adds the row and sends "067701" + page for the next
            // entry. "end" carries the page total in decimal.
            @Override
            public void UseCallbackData(String po, String data) {
                if (po.equals("end")) {
                    li_sumpage = Integer.parseInt(data);
                    // Next is disabled when the current page is the last one, and the pager row is
                    // hidden when there is only one page.
                    if (li_sumpage == li_page)
                        bt_next.setEnabled(false);
                    if (li_sumpage == 1)
                        ll_page.setVisibility(View.GONE);
                    if (psDialog != null && psDialog.isShowing()) {
                        psDialog.dismiss();
                    }
                } else if (po.substring(0, 2).equals("01")) {
                    String num = po.substring(2, 8);
                    // A name of all "FF" bytes is treated as 12 spaces, which trim to an empty
                    // name; such rows get an empty password column, with no decryption attempted.
                    if (data.toUpperCase().equals("FFFFFFFFFFFFFFFFFFFFFFFF"))//無網名補空白
                        data = "20202020" + "20202020" + "20202020";
                    ls_rename = new Userstar().HexToString(data).trim();
                    ls_mem = num;
                    String s = Integer.toHexString(li_page);
                    if (s.length() < 2) s = "0" + s;
                    mActivity.WriteData("067901" + s);
                } else if (po.substring(0, 2).equals("02")) {
                    List<String> row = new ArrayList<String>();
                    row.add(ls_rename);
                    row.add(ls_mem);
                    if (ls_rename.equals(""))
                        row.add("");
                    else
                        row.add(pw_decrypt(data));
                    items.add(row);
                    mAdapter.notifyDataSetChanged();
                    String s = Integer.toHexString(li_page);
                    if (s.length() < 2) s = "0" + s;
                    mActivity.WriteData("067701" + s);
                }
            }
        };
        psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.lock03));
        psDialog.setCanceledOnTouchOutside(true);
        mActivity.getUserstarLockFlow().setReturnCallBack(varsCallBack);
        mActivity.WriteData("06770101");

        // The pager starts on page 1 with Previous disabled; Next is enabled here and turned off
        // by the "end" reply if page 1 is the last.
        bt_pre.setEnabled(false);
        bt_next.setEnabled(true);
        li_page = 1;
        // The adapter reports the tapped row's index as a decimal string, with action 1 for delete
        // and 2 for edit.
        UseCallBack6 varsCallBack2 = new UseCallBack6() {
            @Override
            public void UseCallbackData(int po, String data) {
                returnposition = Integer.parseInt(data);
                if (po == 1) {
                    String message = getString(R.string.AlertDialogMessageDelete);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.AlertDialogTitle03));
                    builder.setMessage(message);
                    builder.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete command is "067302" + the slot number. The row is removed
                            // locally rather than reloaded, and a progress dialog is closed by
                            // waitProgressDialogRunnable after 1500 ms.
                            mActivity.WriteData("067302" + items.get(returnposition).get(1));//刪除資料
                            items.remove(returnposition);
                            mAdapter.notifyDataSetChanged();
                            psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.loading));
                            Handler handler = new Handler();
                            handler.postDelayed(waitProgressDialogRunnable, 1500);
                        }
                    });
                    builder.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling the dialog does nothing
                        }
                    });

                    AlertDialog dialog = builder.show();
                } else if (po == 2) {//修改資料
                    // Editing reuses the password entry panel with only the name field visible.
                    // Because li_function is 2 here, bt_ok and bt_cancel return to the list
                    // afterwards.
                    et_name.setText(items.get(returnposition).get(0));
                    et_password.setVisibility(View.GONE);
                    show_ui(2, true);
                    editName = "modify";

                }
            }
        };
        mAdapter.setCallBackData(varsCallBack2);
    }

    /**
     * Ends the 1500 ms lock-out by re-enabling the main controls.
     */
    private Runnable waitButtonRunnable = new Runnable() {
        @Override
        public void run() {
            enabled_button(true);
        }
    };

    /**
     * Any shown snackbar is dismissed first, so at most one is visible. The new one is anchored to
     * bt_new, and its OK action, though empty, lets the user close it. The parent receives it
     * through setSnackbar.
     */
    private void open_Snackbar(String msg, int mode) {
        if (mSnackbar != null) {
            if (mSnackbar.isShown())
                mSnackbar.dismiss();
        }
        mSnackbar = Snackbar
                .make(bt_new, msg, mode);
        mSnackbar.setAction(getString(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mSnackbar.show();
        parentFragment.setSnackbar(mSnackbar);
    }

    /**
     * Closes the delete progress dialog 1500 ms after it opens if it is still showing.
     */
    private Runnable waitProgressDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (psDialog != null && psDialog.isShowing()) {
                psDialog.dismiss();
            }
        }
    };

    /**
     * Swipe-row adapter for the management list. Each row shows column 0 as the name and column 2
     * as the password, and reports taps on its delete and edit icons to the callback set by
     * setCallBackData.
     */
    public class pwmanageAdapter extends BaseSwipeAdapter implements View.OnClickListener {
        private UseCallBack6 mCallBackData;
        private int resource;
        private List<List<String>> list;
        private Context context;

        public pwmanageAdapter(Context context, List<List<String>> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public List<String> getItem(int position) {
            return list.get(position);
        }

        public void setCallBackData(UseCallBack6 CallBackData) {
            mCallBackData = CallBackData;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }

        /**
         * Inflates one row and enables swiping on its SwipeLayout. With click-to-close off,
         * tapping an open row does not close it, which leaves its icons reachable.
         */
        @Override
        public View generateView(final int position, ViewGroup parent) {
            View v = View.inflate(context, R.layout.listview_item_pw_manage, null);
            SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
            swipeLayout.setSwipeEnabled(true);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            });
            swipeLayout.setClickToClose(false);
            swipeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return v;
        }

        @Override
        public void fillValues(final int position, View convertView) {

            ImageView imageView_Delete = convertView.findViewById(R.id.ImageViewdelete);
            ImageView imageView_Edit = convertView.findViewById(R.id.ImageViewedit);
            TextView tv_name, tv_pw;
            tv_name = convertView.findViewById(R.id.tv_name);
            tv_pw = convertView.findViewById(R.id.tv_pw);
            tv_name.setText(list.get(position).get(0));
            tv_pw.setText(list.get(position).get(2));

            imageView_Delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAllItems();
                    notifyDataSetChanged();
                    mCallBackData.UseCallbackData(1, Integer.toString(position));
                }
            });
            imageView_Edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAllItems();
                    notifyDataSetChanged();
                    mCallBackData.UseCallbackData(2, Integer.toString(position));
                }
            });

        }
    }

    /**
     * With stat true, po selects the panel to show: 1 for master key entry, 2 for password entry,
     * 3 for the management list; other values change nothing. With stat false the main menu is
     * shown whatever po is, and any visible snackbar is dismissed.
     */
    private void show_ui(int po, Boolean stat) {
        if (stat) {
            if (po == 1) {
                ll_main.setVisibility(View.GONE);
                ll_main.setEnabled(false);
                ll_masterpw.setVisibility(View.VISIBLE);
                ll_masterpw.setEnabled(true);
                ll_lockpw.setVisibility(View.GONE);
                ll_lockpw.setEnabled(false);
                ll_management.setVisibility(View.GONE);
                ll_management.setEnabled(false);
            } else if (po == 2) {
                ll_main.setVisibility(View.GONE);
                ll_main.setEnabled(false);
                ll_masterpw.setVisibility(View.GONE);
                ll_masterpw.setEnabled(false);
                ll_lockpw.setVisibility(View.VISIBLE);
                ll_lockpw.setEnabled(true);
                ll_management.setVisibility(View.GONE);
                ll_management.setEnabled(false);
            } else if (po == 3) {
                ll_main.setVisibility(View.GONE);
                ll_main.setEnabled(false);
                ll_masterpw.setVisibility(View.GONE);
                ll_masterpw.setEnabled(false);
                ll_lockpw.setVisibility(View.GONE);
                ll_lockpw.setEnabled(false);
                ll_management.setVisibility(View.VISIBLE);
                ll_management.setEnabled(true);
            }
        } else {
            if (mSnackbar != null) {
                if (mSnackbar.isShown())
                    mSnackbar.dismiss();
            }
            ll_main.setVisibility(View.VISIBLE);
            ll_main.setEnabled(true);
            ll_masterpw.setVisibility(View.GONE);
            ll_masterpw.setEnabled(false);
            ll_lockpw.setVisibility(View.GONE);
            ll_lockpw.setEnabled(false);
            ll_management.setVisibility(View.GONE);
            ll_management.setEnabled(false);
        }
    }

    /**
     * Turns the three main buttons and the reset icon on or off together; used for the 1500 ms
     * lock-out after commands.
     */
    private void enabled_button(Boolean stat) {
        bt_new.setEnabled(stat);
        bt_del.setEnabled(stat);
        bt_all.setEnabled(stat);
        iv_returnf.setEnabled(stat);
    }

}
