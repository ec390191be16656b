/*
 * Lists the keys stored in one Bluetooth lock and lets the user delete or rename them. The keys
 * come in pages 1 to 10. Each page is requested with command "0631", the master password and "01"
 * plus the page number as two hex digits. Replies come back one key at a time through addkey until
 * "end" closes the progress dialog. The items list, the chosen row index and the master password
 * are shared between the button handlers, the lock callback and the dialog listeners. startread
 * must run before paging, because it creates the list and adapter and registers the callbacks.
 */
package com.zenviria.phonekey;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * onFinishEditDialog handles the master password dialog and onFinishEditDialog2 handles the key
 * name dialog.
 */
public class FragmentBLEKeyManage extends Fragment implements EditKeyNameDialog.EditKeyNameDialoglistener,EditMasterPWDialog.EditMasterPWDialoglistener{

    private final String TAG = "FragmentBLEKeyManage";

    private MainActivity mActivity;
    private DatabaseHelper mdatabaseHelper;
    private ListView lv_all;
    private Button bt_pre, bt_next;
    private CustomKeyManageAdapter mAdapter;
    /**
     * A new dialog replaces this one on every page request, and the "end" reply dismisses it.
     */
    private ProgressDialog psDialog;
    /**
     * li_page is the page being shown, from 1 to 10; returnposition is the row chosen last in the
     * list.
     */
    private int li_page = 1, returnposition;
    /**
     * The master password starts from the saved "MasterPW" value and can be replaced by the
     * password dialog. The address comes from the fragment arguments.
     */
    private String ls_masterkey, ls_address;

    /**
     * Each row is [name, key id]. startread replaces the whole list, and the page buttons clear it
     * in place.
     */
    private List<List<String>> items;
    private BluetoothDevice mDevice;
    private ConnectWait mConnectWait;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_ble_key_manage, container, false);

        mActivity = (MainActivity) this.getActivity();
        mActivity.CurrentFragmentTag = "FragmentBLEKeyManage";
        mdatabaseHelper = mActivity.getdb();

        // The fragment must be created with an "address" argument.
        ls_address = getArguments().getString("address");
        mDevice = mActivity.getDevice(ls_address);
        ls_masterkey = mdatabaseHelper.GetBleData("MasterPW",ls_address);

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        TextView menu_left = view.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getResources().getStringArray(R.array.device_settings_items_03)[1]);
        menu_left.setText("< " + getString(R.string.fragment_title08));


        menu_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        lv_all = view.findViewById(R.id.listViewkey);
        bt_pre = view.findViewById(R.id.bt_previous);
        bt_next = view.findViewById(R.id.bt_next);
        // Paging starts at page 1, so previous begins disabled.
        bt_pre.setEnabled(false);
        bt_pre.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(items == null) return;
                li_page = li_page - 1;
                // The list is cleared before the request so the new page's keys are appended to an
                // empty list.
                items.clear();
                mAdapter.notifyDataSetChanged();
                // Pages become two hex digits. Page 3 gives "03" and sends "0103", and page 10
                // gives "a", padded to "0a", which sends "010a".
                String ls_page = Integer.toHexString(li_page);
                if(ls_page.length() < 2) ls_page = "0" + ls_page;
                mActivity.entMasterkey("0631", ls_masterkey, "01" + ls_page);

                psDialog = ProgressDialog.show(getActivity(), FragmentBLEKeyManage.this.getString(R.string.message),FragmentBLEKeyManage.this.getString(R.string.lock03));
                psDialog.setCanceledOnTouchOutside(true); // This will dismiss dialog when touch outside


                // Together with the next handler this keeps paging within 1 to 10. Previous is
                // disabled on reaching 1, and next is re-enabled when leaving 10 for 9.
                if (li_page == 1)
                    bt_pre.setEnabled(false);
                if (li_page == 9)
                    bt_next.setEnabled(true);

                // mConnectWait is built at the end of onCreateView, so it exists by the time any
                // button can be tapped.
                mConnectWait.operation_action();
            }
        });
        bt_next.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(items == null) return;

                li_page = li_page + 1;
                items.clear();
                mAdapter.notifyDataSetChanged();
                String ls_page = Integer.toHexString(li_page);
                if(ls_page.length() < 2) ls_page = "0" + ls_page;
                mActivity.entMasterkey("0631", ls_masterkey, "01" + ls_page);

                psDialog = ProgressDialog.show(getActivity(), FragmentBLEKeyManage.this.getString(R.string.message),FragmentBLEKeyManage.this.getString(R.string.lock03));
                psDialog.setCanceledOnTouchOutside(true); // This will dismiss dialog when touch outside

                // Leaving page 1 for page 2 re-enables previous, and reaching page 10 disables
                // next.
                if (li_page == 2)
                    bt_pre.setEnabled(true);
                if (li_page == 10)
                    bt_next.setEnabled(false);

                mConnectWait.operation_action();
            }
        });

        startread();

        mConnectWait = new ConnectWait(mActivity, mDevice, 60);

        return view;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The wait helper is closed together with the view.
        mConnectWait.close();
    }

    /**
     * "ok" retries the read with the new master password and saves it only if remember is true.
     * Any other result leaves for the home page without adding to the back stack.
     */
    @Override
    public void onFinishEditDialog(String ls_result, String ls_masterPW, boolean remember) {
        if(ls_result.equals("ok")) {
            ls_masterkey = ls_masterPW;
            // Without remember, the new password is used only while this fragment lives and is not
            // written to the database.
            if(remember) mdatabaseHelper.SetBleData(ls_address,"MasterPW", ls_masterkey);

            // Rebuilds the list and adapter and requests page 1 again with the new password.
            startread();
        }else{
            // Any result other than "ok" goes home. This transaction is not added to the back
            // stack.
            FragmentHomePage homePage = new FragmentHomePage();
            android.app.FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, homePage, "FragmentHomePage")
                    .commit();
        }
    }

    @Override
    public void onFinishEditDialog2(String ls_result, String ls_name) {
        if(ls_result.equals("ok")) {
            // A null or blank name is ignored, so the row and the lock stay unchanged.
            if(ls_name == null) ls_name = "";
            if(ls_name.equals("")) return;
            // The key id is kept and only the name is replaced. The row changes on screen before
            // the lock replies.
            String ls_ka = items.get(returnposition).get(1);
            List<String> information = new ArrayList<String>();
            information.add(ls_name.trim());
            information.add(ls_ka);
            items.set(returnposition, information);
            mAdapter.notifyDataSetChanged();
            // Sends the rename request with the key id. The lock's answer arrives in editkey,
            // which writes the name.
            mActivity.entMasterkey("0651", ls_masterkey, ls_ka);
        }
    }

    private void startread() {

        items = new ArrayList<List<String>>();
        mAdapter = new CustomKeyManageAdapter(getActivity(), items, ls_address);
        lv_all.setAdapter(mAdapter);


        // Registering before the first request means no reply can arrive without a handler. This
        // replaces any callback set earlier on the shared flow object.
        mActivity.getUserstarLockFlow().setReturnCallBack(new MyCallBack.UseCallBack() {
            @Override
            public void addkey(String ls_ka, String ls_na) {
                // "end" closes a page. psDialog is always set before a request goes out, so it
                // exists when this reply comes.
                if (ls_ka.equals("end")) {
                    if (psDialog.isShowing())
                        psDialog.dismiss();
                } else {
                    // Slots whose name field is 24 F characters, in any letter case, are skipped
                    // and not listed.
                    if (ls_na.toUpperCase().equals("FFFFFFFFFFFFFFFFFFFFFFFF")) return;

                    List<String> information = new ArrayList<String>();
                    // The name arrives as hex, is converted to text and trimmed, and is stored at
                    // index 0 with the key id at index 1.
                    information.add(new Userstar().HexToString(ls_na).trim());
                    information.add(ls_ka);
                    items.add(information);
                    mAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void editkey(int Entkey) {
                // Only code 2 acts. It sends the name held in the row at returnposition, which
                // onFinishEditDialog2 has already set to the new text.
                if (Entkey == 2) {
                    String ls_value = items.get(returnposition).get(0);
                    ls_value = new Userstar().StringToHex(ls_value);
                    // A name shorter than 24 hex characters is filled to exactly 24 with the fixed
                    // filler. For example, 10 characters of hex get 14 filler characters. A longer
                    // value is sent unchanged.
                    int numZeroes = 24 - ls_value.length();
                    if (numZeroes > 0) {
                        ls_value += "202020202020202020202020".substring(0, numZeroes);
                    }
                    mActivity.WriteData("0653" + ls_value);
                }
            }

            @Override
            public void delkey() {}
        });

        // The first request is always page 1.
        mActivity.entMasterkey("0631", ls_masterkey, "0101");

        psDialog = ProgressDialog.show(getActivity(), FragmentBLEKeyManage.this.getString(R.string.message),FragmentBLEKeyManage.this.getString(R.string.lock03));
        psDialog.setCanceledOnTouchOutside(true); // This will dismiss dialog when touch outside


        MyCallBack.UseCallBack6 callBack = new MyCallBack.UseCallBack6() {
            @Override
            public void UseCallbackData(int key, String position) {

                // The adapter passes the row index as text. It is stored so the dialogs and the
                // lock callback work on the same row.
                returnposition = Integer.parseInt(position);
                String message;

                if (key == 1) {  //刪除

                    message = getString(R.string.AlertDialogMessageDelete);

                    AlertDialog.Builder altDialog = new AlertDialog.Builder(getActivity());
                    altDialog.setTitle(getString(R.string.AlertDialogTitle03));
                    altDialog.setMessage(message);
                    altDialog.setPositiveButton(getActivity().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() { //第二個參數就是監聽器
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On confirm, the delete command is sent with the row's key id
                                    // and the row is removed locally without waiting for a reply.
                                    mActivity.entMasterkey("0641", ls_masterkey, items.get(returnposition).get(1));
                                    items.remove(returnposition);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                    altDialog.setNegativeButton(getActivity().getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() { //第二個參數就是監聽器
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    altDialog.show();


                } else if (key == 2) { //編輯

                    // Opens the name dialog filled with the current name. This fragment implements
                    // that dialog's listener, and the result is handled in onFinishEditDialog2.
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    EditKeyNameDialog mEditNameDialog = new EditKeyNameDialog();
                    Bundle args = new Bundle();
                    args.putString("from", TAG);
                    args.putString("name", items.get(returnposition).get(0));
                    mEditNameDialog.setArguments(args);
                    mEditNameDialog.show(fragmentManager, "EditKeyNameDialog");

                }
            }
        };

        // The adapter reports taps through this callback, with key 1 for delete and key 2 for
        // edit.
        mAdapter.setCallBackData(callBack);
    }
}
