/*
 * Shows a lock's key slots as a list of rows with switches, lets the user rename a slot or turn it
 * on or off, and reports each change to the web server. onCreateView checks the stored account on
 * the server, then startread builds the adapter, registers reply handlers on MainActivity's lock
 * flow and sends the first master-key request, whose replies fill the list. Taps and switch
 * changes come back from KeyAdapter through UseCallBack8 and open the rename dialog or call
 * openclose_start; the dialog's result arrives in onFinishEditDialog2. The fields li_position,
 * ls_nowmen, newkeyname and ls_keyA carry the chosen row from the write in openclose_start to the
 * index 3 reply that finishes it.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the edit-name dialog listener so that EditKeyNameDialog can hand its result back
 * through onFinishEditDialog2.
 */
public class FragmentSharekeyStartclose extends Fragment implements EditKeyNameDialog.EditKeyNameDialoglistener
{
    private MainActivity mActivity = null;
    private ListView lv_allkey;
    private KeyAdapter mAdapter;
    private ViewHolder mViewHolder;
    private List<ViewHolder> mViewHolderList;
    private DatabaseHelper mdatabaseHelper;
    private ProgressDialog psDialog;
    private String ls_address;
    private String ls_id;
    private String ls_pw;
    private String ls_kind;
    private String ls_open;
    private String ls_nowmen;
    private String ls_listmem;
    private String ls_enT1;
    private String ls_logo;
    private String IMEI;
    private String ls_masterkey;
    private String ls_mem;
    private String lock_type;
    private String ls_lockid;
    private String ls_keyA;
    /**
     * onCreateView replaces this with the R.string.website value before any URL is built.
     */
    private String ls_website = "";
    /**
     * Appended to the open command in openclose_start.
     */
    private String ls_webid = "000001";
    /**
     * Holds the name of the row being renamed or switched; onFinishEditDialog2, editkey and the
     * index 3 reply all read it.
     */
    private String newkeyname;
    private Boolean isopen;
    private Boolean isCancel = false;
    /**
     * Set by the adapter callback before the dialog opens or openclose_start runs, and read again
     * when replies arrive, so a newer tap changes which row a pending reply applies to.
     */
    private int li_position;
    private int li_order;
    /**
     * Shared with KeyAdapter, which sets it to false while getView sets switch states in code, so
     * OnCheckedChange ignores those changes.
     */
    private Boolean useswitch = true;
    private ConnectWait mConnectWait;
    private final String TAG = FragmentSharekeyStartclose.class.getSimpleName();

    /**
     * Acts only when input is "ok" and the name is not empty. A null name is treated as empty, so
     * nothing is sent.
     */
    @Override
    public void onFinishEditDialog2(String input,String ps_name)
    {
        if (input.equals("ok")) {
            if (ps_name == null) {
                ps_name = "";
            }
            if (!ps_name.equals("")) {
                newkeyname = ps_name.trim();
                // Updates the row text and refreshes the list before writing, so the new name
                // shows at once; the row's mmem value goes into the command as the slot field.
                mViewHolder = mAdapter.getItem(li_position);
                String ldata = mViewHolder.mmem;
                mViewHolder.mtext = newkeyname;
                mAdapter.notifyDataSetChanged();
                Userstar userstar = new Userstar();
                String hexp = userstar.StringToHex(newkeyname);
                // Names shorter than 24 hex characters are padded from Nkey up to 24. For example,
                // a 4-character hex string gets 20 pad characters; longer strings are sent as they
                // are.
                int leng = hexp.length();
                if (leng < 24) {
                    String Nkey = "202020202020202020202020";
                    hexp = hexp + Nkey.substring(0, 24 - leng);
                }
                mActivity.WriteData("065A" + ldata + hexp);
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_layout_sharekey_startclose, container, false);
        mActivity = (MainActivity) getActivity();
        mdatabaseHelper = mActivity.getdb();
        mActivity.CurrentFragmentTag = "FragmentSharekeyStartclose";
        // User id, password and IMEI come from the application-wide GlobalVariable; an empty user
        // id sends the user to login below.
        IMEI = ((GlobalVariable) getActivity().getApplication()).getIMEI();
        ls_id = ((GlobalVariable) getActivity().getApplication()).getUSERID();
        ls_pw = ((GlobalVariable) getActivity().getApplication()).getPWD();
        ls_website = getString(R.string.website);
        //----取得藍芽位址-----------------------------------------------------------------
        Bundle bundle = getArguments();
        ls_address = bundle.getString("address");
        //-----類別--------------------------------------------------------------------
        ls_kind = bundle.getString("kind");
        //-----取得管理密碼--------------------------------------------------------------
        ls_masterkey = mdatabaseHelper.GetBleData("MasterPW", ls_address);
        ls_mem = mdatabaseHelper.GetBleData("mem_address", ls_address);
        ls_lockid = mdatabaseHelper.GetBleData("LockID", ls_address);
        ls_logo = mdatabaseHelper.GetBleData("logo", ls_address);
        lock_type = mdatabaseHelper.GetBleData("LockType", ls_address);
        //----取得按鈕-----------------------------------------------------------------
        Toolbar myToolbar = rootView.findViewById(R.id.tb_toolbar);
        TextView myTitle = rootView.findViewById(R.id.toolbar_title);
        TextView leftMenu = rootView.findViewById(R.id.menu_left);
        myToolbar.setBackgroundColor(Color.WHITE);
        String[] topic = getResources().getStringArray(R.array.device_settings_items_02);
        myTitle.setText(topic[1]);
        leftMenu.setText("< " + getString(R.string.fragment_title08));
        leftMenu.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        //----取得list-----------------------------------------------------------------
        lv_allkey = rootView.findViewById(R.id.listkey);
        // With no user id, an alert is shown and login replaces this fragment, so the list is
        // never loaded and mConnectWait stays null.
        if (ls_id.equals("")) {
            //----登入---------------------------------------------------------------------------
            MessageFunction tMessageFunction = new MessageFunction();
            tMessageFunction.alert(getActivity(), getString(R.string.AlertDialogTitle03), getString(R.string.setkey16));
            toLoginFragment();
        } else {
            //--判斷從Server來的資料-------------------------------------------------------------------------
            MyCallBack.UseCallBack5 UseCallBackDataAction5 = new MyCallBack.UseCallBack5() {
                @Override
                public void UseCallbackData(List<String> Msg) {
                    String result = Msg.get(0);
                    // Any first element other than "01" logs the user out and opens login.
                    if (!result.equals("01")) {
                        MessageFunction tMessageFunction = new MessageFunction();
                        tMessageFunction.alert(getActivity(), getString(R.string.AlertDialogTitle03), getString(R.string.login18) + "\n" + getString(R.string.login24));
                        mActivity.logout();
                        toLoginFragment();
                    }

                }
            };

            NetLoadingData task = new NetLoadingData(getActivity(), UseCallBackDataAction5);
            // Id and password are URL-encoded. The check runs asynchronously, so startread does
            // not wait for its answer.
            String url = ls_website + "/lock/APP/check_account.jsp?id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&app=android";
            task.execute(url);
            //---資料ListView---------------------------------------------------------------------------
            startread();
            // Assigned after startread returns; the callbacks that use it fire only on later user
            // actions.
            mConnectWait = new ConnectWait(mActivity, mActivity.getDevice(ls_address), 60);
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        //--關閉計時器---------------------------------------------------------------------------
        if (mConnectWait != null) {
            mConnectWait.close();
        }
    }

    /**
     * Builds an empty list bound to the adapter, registers the row, lock-flow and reply callbacks,
     * and only then sends the master-key request and shows the progress dialog.
     */
    private void startread()
    {
        //-----初始化---------------------------------------------------------------------------
        mViewHolderList = new ArrayList<ViewHolder>();
        mAdapter = new KeyAdapter(getActivity(), R.layout.listview_text_switch, mViewHolderList);
        lv_allkey.setAdapter(mAdapter);
        //--mAdapter資料回來-------------------------------------------------------------------
        MyCallBack.UseCallBack8 UseCallBackAction8 = new MyCallBack.UseCallBack8() {
            @Override
            public void UseCallbackData(String position,String click) {
                //-----------position------------------------------------------------------------
                li_position = Integer.parseInt(position);
                // "click" comes from tapping the row title and opens the rename dialog filled with
                // the current name; any other value comes from the switch and starts a toggle.
                if (click.equals("click")) {
                    mConnectWait.operation_action();
                    FragmentManager fm = getActivity().getFragmentManager();
                    EditKeyNameDialog editNameDialog = new EditKeyNameDialog();
                    Bundle args = new Bundle();
                    args.putString("from", "FragmentSharekeyStartclose");
                    args.putString("name", mAdapter.getItem(li_position).mtext);
                    editNameDialog.setArguments(args);
                    editNameDialog.show(fm, "EditKeyNameDialog");
                } else {
                    //----執行------------------------------------------------------------
                    openclose_start();
                }
            }
        };
        mAdapter.setCallBackData(UseCallBackAction8);
        //-----取得資料-----------------------------------------------------------------
        MyCallBack.UseCallBack UseCallBackAction = new MyCallBack.UseCallBack() {
            //=====加用戶密碼=========================================================================
            @Override
            public void addkey(String Masterpw,String Scan) {
            }

            //=====刪用戶密碼=========================================================================
            @Override
            public void delkey() {
            }


            //=====改用戶密碼=========================================================================
            @Override
            public void editkey(int key) {
                // Only key value 2 is handled: newkeyname is padded to 24 hex characters, the same
                // way as in onFinishEditDialog2, and written with "0653".
                String hexp = "";
                if (key == 2) {
                    //----用戶密碼--------------------------------------------------------------
                    Userstar userstar = new Userstar();
                    hexp = userstar.StringToHex(newkeyname);
                    int leng = hexp.length();
                    if (leng < 24) {
                        String Nkey = "202020202020202020202020";
                        hexp = hexp + Nkey.substring(0, 24 - leng);
                    }
                    mActivity.WriteData("0653" + hexp);
                }
            }
        };
        // Both callback objects are registered on the same lock flow object; which of their
        // methods run depends on that flow.
        mActivity.getUserstarLockFlow().setReturnCallBack(UseCallBackAction);

        //-----取得資料-----------------------------------------------------------------
        MyCallBack.UseCallBack2 UseCallBackAction2 = new MyCallBack.UseCallBack2() {
            @Override
            public void UseCallbackData(int index, String Msg, String Msg2) {
                if (index == 1) {
                    //-----權限---------------------------------------------------------------------------
                    if (Msg.equals("10")) {
                        mActivity.WriteData("071303");
                    } else if (Msg.equals("12")) {
                        Toast.makeText(getActivity(), getString(R.string.setkey17), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.Actrivation12) + getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                } else if (index == 2) {
                    //---READ-01---------------------------------------------------------------------------
                    ls_open = Msg.substring(0, 2);
                    ls_listmem = Msg.substring(2,8);
                    String hexp = Msg.substring(8, Msg.length());
                    // A name field of all F or all zero is treated as unset and replaced by the
                    // locally stored LockName.
                    if (hexp.equalsIgnoreCase("FFFFFFFFFFFFFFFFFFFFFFFF") || hexp.equals("000000000000000000000000")) {
                        hexp = mdatabaseHelper.GetBleData("LockName", ls_address);
                    } else {
                        Userstar userstar = new Userstar();
                        hexp = userstar.HexToString(hexp);
                    }
                    mViewHolderList.add(new ViewHolder(hexp, ls_open, ls_listmem,""));
                    mAdapter.notifyDataSetChanged();
                    // Each row reply writes "071303" again, so further rows can arrive one per
                    // reply.
                    mActivity.WriteData("071303");
                }  else if (index == 3) {
                    // Reply to the toggle command: Msg is kept as ls_enT1 and sent as the e
                    // parameter. Msg2 "02" builds the close URL; any other value writes the name
                    // to the slot and builds the open URL.
                    ls_enT1 = Msg;
                    psDialog.dismiss();
                    //開關
                    String url2 = "";
                    if (Msg2.equals("02")) {
                        url2 = ls_website +"/lock/sharekey/rent_openclose.jsp?id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&lid=" + ls_lockid + "&open=00&ra=" + ls_nowmen + "&imei=" + IMEI + "&app=android";
                    } else {
                        Userstar userstar = new Userstar();
                        String hexp = userstar.StringToHex(newkeyname);
                        int leng = hexp.length();
                        if (leng < 24) {
                            String Nkey = "202020202020202020202020";
                            hexp = hexp + Nkey.substring(0, 24 - leng);
                        }
                        // ls_nowmen is the memory field stored by openclose_start for the row
                        // being switched.
                        mActivity.WriteData("065A" + ls_nowmen + hexp);
                        newkeyname = newkeyname.trim();
                        // The order is 1-based, so li_position 0 sends order=1. Only id, pw and
                        // name are URL-encoded here.
                        url2 = ls_website + "/lock/sharekey/rent_openclose.jsp?id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&lid=" + ls_lockid + "&open=01&ra=" + ls_nowmen + "&order=" + Integer.toString(li_position + 1) + "&a=" + ls_keyA + "&e=" + ls_enT1 + "&logo=" + ls_logo + "&type=" + lock_type + "&name=" + Uri.encode(newkeyname) + "&imei=" + IMEI + "&app=android";
                    }
                    MyCallBack.UseCallBack5 UseCallBackDataAction5 = new MyCallBack.UseCallBack5() {
                        @Override
                        public void UseCallbackData(List<String> Msg) {
                            // The server's answer is not inspected; every reply shows "OK".
                            Toast.makeText(getActivity(), "OK", Toast.LENGTH_SHORT).show();
                        }
                    };

                    NetLoadingData task2 = new NetLoadingData(getActivity(), UseCallBackDataAction5);
                    task2.execute(url2);
                } else if (index == 7) {
                    // Index 7 only closes the progress dialog.
                    psDialog.dismiss();
                }
            }
        };
        mActivity.getUserstarLockFlow().setReturnCallBack(UseCallBackAction2);

        // Sent after both callbacks are registered, so the first reply already has a handler.
        mActivity.entMasterkey("0711", ls_masterkey, ls_mem);
        psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.lock03));
        // Touching outside closes the dialog without stopping the pending request.
        psDialog.setCanceledOnTouchOutside(true);
    }


    /**
     * Flips the row's stored state before the lock answers: "00" becomes "01" and opens; anything
     * else becomes "00" and closes. The state is not set back if the command fails.
     */
    public void openclose_start()
    {

        mConnectWait.operation_action();
        //-----Action---------------------------------------------------------------------------
        psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.lock03));
        psDialog.setCanceledOnTouchOutside(true);
        mViewHolder = mAdapter.getItem(li_position);
        String topen = mViewHolder.mopen;
        if (topen.equals("00")) {
            isopen = true;
            mViewHolder.mopen = "01";
        } else {
            isopen = false;
            mViewHolder.mopen = "00";
        }
        ls_nowmen = mViewHolder.mmem;
        newkeyname = mViewHolder.mtext;
        Userstar userstar = new Userstar();
        // Kept in a field because the index 3 reply sends it as the a parameter.
        ls_keyA = userstar.random_value(2, 20);
        // The open command carries the row's mmem, "01", key A and ls_webid; the close command
        // carries only mmem and "00".
        if (isopen == true) {
            mActivity.WriteData("0717" + mViewHolder.mmem + "01" + ls_keyA + ls_webid);
        } else {
            mActivity.WriteData("0717" + mViewHolder.mmem + "00");
        }
    }

    private void toLoginFragment()
    {
        FragmentLogin fragment02 = new FragmentLogin();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment02, "FragmentLogin").commit();
    }

    /**
     * One list row: mtext is the shown name, mopen the "00" or "01" state and mmem the slot field.
     * Rows built here always get "" for mweb, and getView overwrites order with the position.
     */
    public class ViewHolder
    {
        public String mtext;
        public String mopen;
        public String mmem;
        public String mweb;
        public int order;

        public ViewHolder(String text, String open, String mem, String web)
        {
            this.mtext = text;
            this.mopen = open;
            this.mmem = mem;
            this.mweb = web;
        }
    }

    /**
     * Wraps the same list object as mViewHolderList, so rows added to that list appear after
     * notifyDataSetChanged.
     */
    public class KeyAdapter extends ArrayAdapter<ViewHolder>
    {
        private List<ViewHolder> items;
        private int resource;
        private LayoutInflater mInflater;
        private ViewHolder mViewHolder;
        private MyCallBack.UseCallBack8 mCallBackData;

        public KeyAdapter(Context context, int textViewResourceId, List<ViewHolder> objects) {
            super(context, textViewResourceId, objects);
            resource = textViewResourceId;
            items = objects;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ViewHolder getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns 0 for every row; the listeners pass positions instead of ids.
            return 0;
        }

        public void setCallBackData(MyCallBack.UseCallBack8 setCallBackData) {
            this.mCallBackData = setCallBackData;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout horizontalView;
            String m_print;
            // This mViewHolder is the adapter's own field, separate from the fragment field of the
            // same name.
            mViewHolder = getItem(position);
            mViewHolder.order = position;
            // New rows inflate the layout into a fresh LinearLayout. Recycled views are cast back,
            // which holds because this method creates all of them.
            if (convertView == null) {
                horizontalView = new LinearLayout(getContext());
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(resource, horizontalView, true);
            } else {
                horizontalView = (LinearLayout) convertView;
            }
            final TextView tv_key01 = horizontalView.findViewById(R.id.texttitle);
            // Pads to two digits, so position 0 shows "01" and position 11 shows "12"; from
            // position 99 the number has three digits.
            m_print = Integer.toString(position + 1);
            if (m_print.length() == 1) {
                m_print = "0" + m_print;
            }
            tv_key01.setText(getString(R.string.key) + m_print + "     " + mViewHolder.mtext);
            Switch sWitch = horizontalView.findViewById(R.id.switchopen);
            // New listeners are attached on every call, so a recycled view always reports its
            // current position.
            KeyAdapter.OnClick tagClick = new KeyAdapter.OnClick(position);
            KeyAdapter.OnCheckedChange CheckedChange = new KeyAdapter.OnCheckedChange(position);
            tv_key01.setOnClickListener(tagClick);
            // The listener is already attached when setChecked runs below, which is why the
            // useswitch guard is needed.
            sWitch.setOnCheckedChangeListener(CheckedChange);
            // 設定開關狀態時不觸發回呼
            useswitch = false;
            if (mViewHolder.mopen.equals("01"))
                sWitch.setChecked(true);
            else
                sWitch.setChecked(false);
            // Turned back on so that later changes made by the user reach the callback.
            useswitch = true;
            return horizontalView;
        }


        /**
         * Reports a title tap as "click" with the row position.
         */
        class OnClick implements View.OnClickListener
        {
            private int position;

            public OnClick(int p) {
                position = p;
            }

            @Override
            public void onClick(View view) {
                mCallBackData.UseCallbackData(Integer.toString(position),"click");
            }
        }
        //switch

        class OnCheckedChange implements CompoundButton.OnCheckedChangeListener
        {
            private int position;

            public OnCheckedChange(int p) {
                position = p;
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Passes on only changes made while useswitch is true, that is, those not caused
                // by getView.
                if (useswitch) {
                    mCallBackData.UseCallbackData(Integer.toString(position), "switch");
                }
            }
        }
    }
}
