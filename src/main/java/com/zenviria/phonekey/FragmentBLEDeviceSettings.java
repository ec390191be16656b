/*
 * Builds the settings screen for one lock, identified by the "address" argument, fills four table
 * sections from string arrays and saves toggle switches through DatabaseHelper. Each row carries a
 * two-character tag made of its section digit and row index. A row click goes through toFragment,
 * toNet or toConnect, which lead to toFragment's tag dispatch to another screen, a dialog or a
 * lock command. Rows that need the lock connected go through toConnect, which sets click_position
 * and starts myRunnable, a Handler loop that moves the shared status field from scanning to
 * connecting to connected before it opens the pending screen. onDestroyView stops that loop and
 * any scan, and closes the ConnectWait that is created when the lock was already connected on
 * entry.
 */
package com.zenviria.phonekey;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zenviria.phonekey.ble.common.BleDeviceInfo;

import java.util.List;
import java.util.Objects;

public class FragmentBLEDeviceSettings extends Fragment {
    /**
     * Stored on the activity as CurrentFragmentTag when the view is created.
     */
    private final String TAG = "FragmentBLEDeviceSettings";
    /**
     * Containers for the four sections; rows are added to them in code, not in the layout.
     */
    private TableLayout tl_setting_01, tl_setting_02, tl_setting_03, tl_setting_04;
    private ImageView iv_logo;
    private String ls_address, ls_logo, ls_website, ls_website2;
    private DatabaseHelper mdatabaseHelper;
    private MainActivity mActivity;
    private List<BleDeviceInfo> mBleDeviceInfoList;
    private Handler handler;
    /**
     * Holds one of "scaning", "connecting" or "connected", spelled exactly as compared in
     * toConnect, myRunnable and onDestroyView; it starts as "scaning" when the address is not in
     * the activity's device list.
     */
    private String status = "scaning";    //後續判斷原本是否已連結
    /**
     * Used as an sp size for every row label.
     */
    private final int li_TextSize = 20;
    /**
     * Countdown of polling passes left for myRunnable; it is reset to 20 only when the countdown
     * runs out.
     */
    private int waitsec = 20;
    /**
     * Device list entry whose address matches ls_address; it stays null until onCreateView or a
     * scan pass finds it.
     */
    private BleDeviceInfo item = null;
    /**
     * click_position is the tag waiting to be opened once the connection completes; ls_keykind is
     * the stored KeyType, where "01" enables the network sections.
     */
    private String click_position, ls_keykind;
    /**
     * Set only when mConnectWait is created, so onDestroyView closes it only when it exists.
     */
    private Boolean UseConnectWait = false;
    private ProgressDialog psDialog;
    private ConnectWait mConnectWait;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated before any lookups so the toolbar and tables can be found on it
        // below.
        View view = inflater.inflate(R.layout.fragment_layout_ble_device_setting_2, container, false);
        mActivity = (MainActivity) getActivity();
        mActivity.CurrentFragmentTag = TAG;
        // The database helper and device list come from the activity, so this fragment must be
        // hosted by MainActivity or the cast above fails.
        mdatabaseHelper = mActivity.getdb();
        mBleDeviceInfoList = mActivity.getDeviceInfoList();
        ls_website2 = getString(R.string.website);

        // Every database lookup and most screens opened from here are keyed on this address, so
        // the fragment needs an arguments Bundle that carries it.
        ls_address = getArguments().getString("address");
        // KeyType controls section visibility below and the extra warning line in the delete
        // dialog.
        ls_keykind = mdatabaseHelper.GetBleData("KeyType", ls_address);
        ls_website = mdatabaseHelper.GetBleData("website", ls_address);
        ls_logo = mdatabaseHelper.GetBleData("logo", ls_address);

        //判斷是否已連結
        if (mBleDeviceInfoList.size() > 0) {
            // Stops at the first entry whose device address matches; a match with getConnState
            // true gives "connected", a match without it gives "connecting", and no match leaves
            // "scaning".
            for (int i = 0; i < mBleDeviceInfoList.size(); i++) {
                if (mBleDeviceInfoList.get(i).getBluetoothDevice().getAddress().equals(ls_address)) {
                    item = mBleDeviceInfoList.get(i);
                    status = "connecting";
                    if (item.getConnState()) {
                        status = "connected";
                    }
                    break;
                }
            }
        }

        //Toolbar處理
        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView tv_title = view.findViewById(R.id.toolbar_title);
        ImageView left_ico = view.findViewById(R.id.left_ico);
        ImageView right_menu_2 = view.findViewById(R.id.right_menu_2);
        ImageView right_menu_1 = view.findViewById(R.id.right_menu_1);
        toolbar.setBackgroundColor(Color.WHITE);
        tv_title.setText(getString(R.string.fragment_title08));
        left_ico.setImageResource(R.drawable.ic_nav_02_back);
        right_menu_2.setVisibility(View.GONE);
        right_menu_1.setVisibility(View.GONE);
        // The back icon pops the back stack, which returns to whichever screen added this one.
        left_ico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        iv_logo = view.findViewById(R.id.iv_logo);
        tl_setting_01 = view.findViewById(R.id.tl_setting_01);
        tl_setting_02 = view.findViewById(R.id.tl_setting_02);
        tl_setting_03 = view.findViewById(R.id.tl_setting_03);
        tl_setting_04 = view.findViewById(R.id.tl_setting_04);
        TextView tv_setting_02 = view.findViewById(R.id.tv_setting_02);
        TextView tv_setting_03 = view.findViewById(R.id.tv_setting_03);

        //取得螢幕寬度，設定logo大小
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams li_para = iv_logo.getLayoutParams();
        // Sizes the logo to the full screen width with a height cap of 60% of that width; for
        // example a 1080-pixel-wide screen gives a maximum height of 648 pixels.
        li_para.width = metrics.widthPixels;
        li_para.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        iv_logo.setLayoutParams(li_para);
        iv_logo.setMaxWidth(metrics.widthPixels);
        iv_logo.setMaxHeight((int) (metrics.widthPixels * 0.6));

        //KeyType非01不顯示網路相關選項
        if (!ls_keykind.equals("01")) {
            tl_setting_02.setVisibility(View.GONE);
            tl_setting_03.setVisibility(View.GONE);
            tv_setting_02.setVisibility(View.GONE);
            tv_setting_03.setVisibility(View.GONE);
        }

        //設定區塊01
        String[] SettingsItems_01 = getResources().getStringArray(R.array.device_settings_items_01);
        // A zero width with weights 85 and 15 splits each row so the label takes 85 parts and the
        // switch image takes 15 parts of the width.
        TableRow.LayoutParams rowTextParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 85);
        TableRow.LayoutParams rowImageParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 15);
        // One params object with a 50-pixel top margin is shared by the rows of all four sections.
        TableLayout.LayoutParams rowTableParam = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowTableParam.setMargins(0, 50, 0, 0);

        for (int i = 0; i < SettingsItems_01.length; i++) {
            TextView textView = new TextView(getActivity());
            ImageView imageView = new ImageView(getActivity());
            textView.setLayoutParams(rowTextParams);
            imageView.setLayoutParams(rowImageParams);
            textView.setText(SettingsItems_01[i]);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, li_TextSize);
            imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_switch_02_off, null));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            TableRow tableRow = new TableRow(getActivity());
            tableRow.setLayoutParams(rowTableParam);
            // The row and its switch image carry the same tag; for example section 1 row 3 gets
            // "13", which both click handlers compare against.
            tableRow.setTag("1" + Integer.toString(i));
            imageView.setTag("1" + Integer.toString(i));
            tableRow.addView(textView);
            // Rows 0 and 1 get no switch and act only as links; rows 2 to 5 show a switch that
            // starts off and is turned on when the matching stored value is "1".
            if (i > 1) {
                if (i == 2) {
                    if (mdatabaseHelper.GetBleData("default_openview", ls_address).equals("1")) {
                        imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_switch_01_on, null));
                    }
                } else if (i == 3) {
                    if (mdatabaseHelper.GetBleData("touch_open", ls_address).equals("1")) {
                        imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_switch_01_on, null));
                    }
                } else if (i == 4) {
                    if (mdatabaseHelper.GetBleData("default_vibrate", ls_address).equals("1")) {
                        imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_switch_01_on, null));
                    }
                } else if (i == 5) {
                    if (mdatabaseHelper.GetBleData("default_sound", ls_address).equals("1")) {
                        imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_switch_01_on, null));
                    }

                }
                tableRow.addView(imageView);
                // The switch has its own click listener, so tapping it toggles and saves the
                // value, while tapping the rest of the row goes to toFragment, which ignores tags
                // 12 to 15.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView im = (ImageView) v;
                        Drawable.ConstantState drawableStateOn = getActivity().getResources().getDrawable(R.drawable.ic_switch_01_on, null).getConstantState();
                        String value = "";
                        //已開啟狀態
                        if (im.getDrawable().getCurrent().getConstantState().equals(drawableStateOn)) {
                            im.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_switch_02_off, null));
                            value = "0";
                        } else {
                            im.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_switch_01_on, null));
                            value = "1";
                        }
                        // Objects.toString turns a null tag into the string "null", so these
                        // comparisons cannot throw; each tag maps to the same database key that
                        // was read for that row.
                        if (Objects.toString(v.getTag()).equals("12")) {
                            mdatabaseHelper.SetBleData(ls_address, "default_openview", value);
                        } else if (Objects.toString(v.getTag()).equals("13")) {
                            mdatabaseHelper.SetBleData(ls_address, "touch_open", value);
                        } else if (Objects.toString(v.getTag()).equals("14")) {
                            mdatabaseHelper.SetBleData(ls_address, "default_vibrate", value);
                        } else if (Objects.toString(v.getTag()).equals("15")) {
                            mdatabaseHelper.SetBleData(ls_address, "default_sound", value);
                        }
                    }
                });
            }
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳出至對應画面
                    toFragment(Objects.toString(v.getTag()));
                }
            });
            // Rows are added in array order, so the row index in each tag matches the position of
            // its text in the string array.
            tl_setting_01.addView(tableRow);
        }

        //連網設定_區塊02
        String[] SettingsItems_02 = getResources().getStringArray(R.array.device_settings_items_02);
        for (int i = 0; i < SettingsItems_02.length; i++) {
            TextView textView = new TextView(getActivity());
            textView.setText(SettingsItems_02[i]);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, li_TextSize);
            TableRow tableRow = new TableRow(getActivity());
            tableRow.setLayoutParams(rowTableParam);
            tableRow.setTag("2" + Integer.toString(i));
            tableRow.addView(textView);
            // Network rows go through toNet, which checks connectivity and login before any
            // dispatch.
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳出至對應画面
                    toNet(Objects.toString(v.getTag()));
                }
            });
            tl_setting_02.addView(tableRow);
        }

        //密碼卡設定_區塊03
        String[] SettingsItems_03 = getResources().getStringArray(R.array.device_settings_items_03);
        for (int i = 0; i < SettingsItems_03.length; i++) {
            TextView textView = new TextView(getActivity());
            textView.setText(SettingsItems_03[i]);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, li_TextSize);
            TableRow tableRow = new TableRow(getActivity());
            tableRow.setLayoutParams(rowTableParam);
            tableRow.setTag("3" + Integer.toString(i));
            tableRow.addView(textView);
            // Every password card row needs a connected lock, so all of them go through toConnect.
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳出至對應画面
                    toConnect(Objects.toString(v.getTag()));
                }
            });
            tl_setting_03.addView(tableRow);
        }

        //關於Bkey_區塊04
        String[] SettingsItems_04 = getResources().getStringArray(R.array.device_settings_items_04);
        for (int i = 0; i < SettingsItems_04.length; i++) {
            TextView textView = new TextView(getActivity());
            textView.setText(SettingsItems_04[i]);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, li_TextSize);
            TableRow tableRow = new TableRow(getActivity());
            tableRow.setLayoutParams(rowTableParam);
            tableRow.setTag("4" + Integer.toString(i));
            tableRow.addView(textView);
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳出至對應画面
                    if (v.getTag().equals("40")) {
                        toConnect(Objects.toString(v.getTag()));
                    } else {
                        toFragment(Objects.toString(v.getTag()));
                    }
                }
            });
            tl_setting_04.addView(tableRow);
        }

        //已連線再Hold住
        if (status.equals("connected")) {
            mConnectWait = new ConnectWait(mActivity, item.getBluetoothDevice(), 30);
            UseConnectWait = true;
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes the ConnectWait created in onCreateView; without this check a fragment that never
        // created one would fail on the null field.
        if (UseConnectWait) {
            mConnectWait.close();
        }
        // 離開畫面時停止輪詢連線與掃描
        if (handler != null) {
            handler.removeCallbacks(myRunnable);
            if (status.equals("scaning")) mActivity.stopscan();
        }
    }

    /**
     * Dispatches a row tag to its action; most tags replace content_frame with another screen and
     * add it to the back stack under its own name so back returns here, and unknown tags do
     * nothing.
     */
    private void toFragment(String tag) {
        //LED、HapticFeedback、Noise狀態改變
        if (tag.equals("12") || tag.equals("13") || tag.equals("14") || tag.equals("15")) {

        } else if (tag.equals("10")) {
            FragmentManager fragmentManager = getFragmentManager();
            Bundle b = new Bundle();
            b.putString("address", ls_address);
            Fragment nextFragment = new FragmentBLESettingChangeName();
            nextFragment.setArguments(b);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, nextFragment, "FragmentBLESettingChangeName")
                    .addToBackStack("FragmentBLESettingChangeName")
                    .commit();
        }else if (tag.equals("11")) {
            // Tag 11 deletes the stored key for this address after confirmation; a KeyType of "01"
            // adds the delkey line to the warning text.
            AlertDialog.Builder dialog;
            String message = getString(R.string.AlertDialogMessageDelete);
            if (ls_keykind.equals("01")) {
                message = message + "\n " + getString(R.string.delkey);
            }
            dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(getString(R.string.AlertDialogTitle03));
            dialog.setMessage(message);
            dialog.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mdatabaseHelper.DeleteBleKey(ls_address);
                    Toast.makeText(getActivity(), getString(R.string.BTNdel_c), Toast.LENGTH_SHORT).show();
                    Fragment nextFragment = new FragmentHomePage();
                    // The home page replaces this screen without adding the transaction to the
                    // back stack.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, nextFragment, "FragmentHomePage")
                            .commit();
                }
            });
            dialog.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //取消要做什麼事
                }
            });
            dialog.show();
        } else if (tag.equals("20")) {
            FragmentManager fragmentManager = getFragmentManager();
            Bundle b = new Bundle();
            b.putString("address", ls_address);
            Fragment nextFragment = new FragmentNetShareKeyList();
            nextFragment.setArguments(b);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, nextFragment, "FragmentNetShareKeyList")
                    .addToBackStack("FragmentNetShareKeyList")
                    .commit();
        } else if (tag.equals("21")) {
            FragmentManager fragmentManager = getFragmentManager();
            Bundle b = new Bundle();
            b.putString("address", ls_address);
            Fragment nextFragment = new FragmentSharekeyStartclose();
            nextFragment.setArguments(b);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, nextFragment, "FragmentSharekeyStartclose")
                    .addToBackStack("FragmentSharekeyStartclose")
                    .commit();
        } else if (tag.equals("22")) {
            FragmentManager fragmentManager = getFragmentManager();
            Bundle b = new Bundle();
            b.putString("address", ls_address);
            Fragment nextFragment = new FragmentNetkeyStartclose();
            nextFragment.setArguments(b);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, nextFragment, "FragmentNetkeyStartclose")
                    .addToBackStack("FragmentNetkeyStartclose")
                    .commit();
        } else if (tag.equals("23")) {
            FragmentManager fragmentManager = getFragmentManager();
            Bundle b = new Bundle();
            // The log screen receives the stored LockID instead of the address.
            b.putString("lockid", mdatabaseHelper.GetBleData("LockID", ls_address));
            Fragment nextFragment = new FragmentNetkeyLog();
            nextFragment.setArguments(b);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, nextFragment, "FragmentNetkeyLog")
                    .addToBackStack("FragmentNetkeyLog")
                    .commit();
        } else if (tag.equals("30")) {
            FragmentManager fragmentManager = getFragmentManager();
            Bundle b = new Bundle();
            b.putString("address", ls_address);
            Fragment nextFragment = new FragmentBLEDeviceChangeSetupPwdOldPwdInput();
            nextFragment.setArguments(b);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, nextFragment, "FragmentBLEDeviceChangeSetupPwdOldPwdInput")
                    .addToBackStack("FragmentBLEDeviceChangeSetupPwdOldPwdInput")
                    .commit();
        } else if (tag.equals("31")) {
            FragmentManager fragmentManager = getFragmentManager();
            Bundle b = new Bundle();
            b.putString("address", ls_address);
            Fragment nextFragment = new FragmentBLEKeyManage();
            nextFragment.setArguments(b);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, nextFragment, "FragmentBLEKeyManage")
                    .addToBackStack("FragmentBLEKeyManage")
                    .commit();
        } else if (tag.equals("32")) {
            FragmentManager fragmentManager = getFragmentManager();
            Bundle b = new Bundle();
            b.putString("address", ls_address);
            Fragment nextFragment = new FragmentBLEDeviceHistoryLog();
            nextFragment.setArguments(b);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, nextFragment, "FragmentBLEDeviceHistoryLog")
                    .addToBackStack("FragmentBLEDeviceHistoryLog")
                    .commit();
        } else if (tag.equals("33")) {
            // Tag 33 sends the current time to the lock after confirmation.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(getString(R.string.AlertDialogTitle03));
            dialog.setMessage(getString(R.string.time01));
            dialog.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Userstar userstar = new Userstar();
                    // The elapsed seconds between the as_data reference and the current GMT time
                    // are turned into hex and set to exactly eight characters, padded on the left
                    // with zeros when shorter; for example 0x1A2B3C gives "1a2b3c", which becomes
                    // "001a2b3c".
                    String as_data = "20000101000000";
                    String ls_time = userstar.get_GMT(userstar.get_nowtime());
                    long ll_time = userstar.getSec(as_data, ls_time);
                    String ls_hextime = Long.toHexString(ll_time);
                    if (ls_hextime.length() < 8) {
                        ls_hextime = "00000000".substring(0, 8 - ls_hextime.length()) + ls_hextime;
                    } else if (ls_hextime.length() > 8) {
                        // A value wider than eight hex digits does not fit the field and is
                        // replaced by all F characters.
                        ls_hextime = "FFFFFFFF";
                    }
                    // The command code, the stored MasterPW for this lock and the eight-character
                    // time are handed to the activity, which sends them.
                    mActivity.entMasterkey("0613", mdatabaseHelper.GetBleData("MasterPW", ls_address), ls_hextime);
                }
            });
            dialog.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //取消要做什麼事
                }
            });
            dialog.show();
        } else if (tag.equals("34")) {
            FragmentManager fragmentManager = getFragmentManager();
            Bundle b = new Bundle();
            b.putString("address", ls_address);
            Fragment nextFragment = new FragmentBLESettingFirmwareVersion();
            nextFragment.setArguments(b);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, nextFragment, "FragmentBLESettingFirmwareVersion")
                    .addToBackStack("FragmentBLESettingFirmwareVersion")
                    .commit();
        } else if (tag.equals("35")) {
            // The first three characters of the advertised device name decide whether card setup
            // is supported. A missing or shorter name gives no card setup.
            String devicename = mActivity.getDevice(ls_address).getName();
            if (devicename != null && (devicename.startsWith("COE") || devicename.startsWith("SCO"))) {
                FragmentManager fragmentManager = getFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("address", ls_address);
                Fragment nextFragment = new FragmentPwCardSet();
                nextFragment.setArguments(bundle);
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, nextFragment, "FragmentPwCardSet")
                        .addToBackStack("FragmentPwCardSet")
                        .commit();
            } else {
                // Devices whose name fails the prefix check get an alert instead of the card setup
                // screen.
                MessageFunction.alert(getActivity(), getString(android.R.string.dialog_alert_title), getString(R.string.lock07));
            }
        } else if (tag.equals("40")){
            // Tag 40 reaches here only through toConnect, so the card number screen opens with the
            // lock connected.
            FragmentManager fragmentManager = getFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString("address", ls_address);
            Fragment nextFragment = new FragmentCardNumber();
            nextFragment.setArguments(bundle);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, nextFragment, "FragmentCardNumber")
                    .addToBackStack("FragmentCardNumber")
                    .commit();
        } else if (tag.equals("41")) {
            Uri uri = Uri.parse("http://www.vendor.example");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * click_position is saved first because myRunnable reads it later when the connection
     * completes; a lock that is already connected opens the screen at once.
     */
    private void toConnect(String tag) {
        click_position = tag;
        if (status.equals("connected")) {
            toFragment(click_position);
        } else if (status.equals("connecting")) {
            // The device is already known, so the activity connects to it directly and polling
            // starts at once to watch for getConnState.
            mActivity.connect(item.getBluetoothDevice());
            handler = new Handler();
            handler.post(myRunnable);
        } else if (status.equals("scaning")) {
            // No matching device yet, so a scan starts and polling runs while a progress dialog is
            // shown; touching outside the dialog closes it.
            mActivity.startscan();
            handler = new Handler();
            handler.post(myRunnable);
            psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.connect02));
            psDialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Network rows require connectivity and a logged-in user. With no UserID the login screen is
     * pushed onto the back stack so returning lands here again. Tags 21 and 22 also need the lock
     * connected, so they go through toConnect.
     */
    private void toNet(String tag) {
        NetFunction mNetFunction = new NetFunction();
        if (!mNetFunction.isOnline(getActivity())) {
            MessageFunction.alert(getActivity(), getString(android.R.string.dialog_alert_title), getString(R.string.nonet));
            return;
        }
        // The network checks run in order: no connection shows an alert and stops, then a missing
        // UserID shows an alert and opens the login screen.
        if (mActivity.UserID.equals("")) {
            MessageFunction.alert(getActivity(), getString(android.R.string.dialog_alert_title), getString(R.string.setkey16));
            FragmentManager fragmentManager = getFragmentManager();
            Fragment nextFragment = new FragmentLogin();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, nextFragment, "FragmentLogin")
                    .addToBackStack("FragmentLogin")
                    .commit();
            return;
        }
        // Tags 20 and 23 need only the network and open directly.
        if((tag.equals("21"))||(tag.equals("22"))) {
            //連網掃描藍芽
            toConnect(tag);
        }else{
            //跳出至對應画面
            toFragment(tag);
        }
    }

    /**
     * Polling loop driven by status, started by toConnect. Each pass costs one waitsec tick and
     * reposts itself every 500 ms while scanning or connecting, so 20 ticks bound the wait at
     * about 10 seconds. A pass in "connected" state stops the loop and opens the pending
     * click_position screen.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            // With the countdown at 20, passes run at values 20 down to 1 and the next pass, at 0,
            // takes the timeout branch.
            if (waitsec > 0) {
                // Each scanning pass checks mBleDeviceInfoList for the address; on a match it
                // stops the scan, closes the dialog, starts the connection and switches to
                // connecting, which the next pass checks.
                if (status.equals("scaning")) {
                    if (mBleDeviceInfoList.size() > 0) {
                        for (int i = 0; i < mBleDeviceInfoList.size(); i++) {
                            if (mBleDeviceInfoList.get(i).getBluetoothDevice().getAddress().equals(ls_address)) {
                                mActivity.stopscan();
                                //連線
                                item = mBleDeviceInfoList.get(i);
                                //關閉進度視窗
                                if (psDialog != null) {
                                    psDialog.dismiss();
                                }
                                //連線
                                mActivity.connect(item.getBluetoothDevice());
                                status = "connecting";
                                break;
                            }
                        }
                    }
                    // The loop reposts after 500 ms whether or not a match was found this pass, so
                    // the countdown keeps bounding the wait.
                    handler.postDelayed(this, 500);
                } else if (status.equals("connecting")) {
                    //連線後不中斷
                    if (item.getConnState()) {
                        status = "connected";
                        if (handler != null) {
                            // This pass does not repost itself, so removing callbacks here only
                            // clears any pass still queued from another post.
                            handler.removeCallbacks(myRunnable);
                        }
                        toFragment(click_position);
                    } else {
                        handler.postDelayed(this, 500);
                    }
                } else if (status.equals("connected")) {
                    if (handler != null) {
                        handler.removeCallbacks(myRunnable);
                    }
                    toFragment(click_position);
                }
                // The countdown drops on every pass, including the one that opened the screen.
                waitsec--;
            } else {
                //計時10秒，掃不到key，停止計時
                if (handler != null) {
                    handler.removeCallbacks(myRunnable);
                }
                //關閉進度視窗
                if (psDialog != null) {
                    psDialog.dismiss();
                }
                // isAdded guards the alert because getString and getActivity need the fragment to
                // still be attached when a late pass times out.
                if (isAdded()) {
                    MessageFunction.alert(getActivity(), getString(R.string.AlertDialogTitle03), getString(R.string.note01));
                }
                waitsec = 20;
                // Resetting the status to "scaning" makes the next tap start a new scan, even if
                // the status was "connecting" when the page was entered.
                status = "scaning";
            }
        }
    };
}
