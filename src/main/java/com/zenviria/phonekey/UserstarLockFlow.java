/*
 * Turns each hex notification string from a Bluetooth lock into the next command string to send
 * back, or into "end" when nothing is to be sent. FlowData uppercases the text, drops exact
 * repeats through filter_data, and passes it to one handler chosen by its first two characters.
 * The handlers also report through four callback interfaces, alerts, toasts and fragment changes
 * on MainActivity. The setters must load keys, passwords, dates and the device before a flow
 * begins, and fields such as ls_t1, KeyA, KeyB, KeyBre and FirstFailure carry values from one
 * notification to the next, so a later step only works if the step that fills those fields ran
 * first in the same flow.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

/**
 * UserstarLockFlow class
 * <p/>
 * Helper class to provide userstar's high system flow
 */
public class UserstarLockFlow {

    private String TAG = "UserstarLockFlow";
    /**
     * Result receivers, each filled by the setReturnCallBack overload with the matching type. Most
     * branches call them with no null check, so the receiver a notification reaches must be
     * registered before that notification arrives.
     */
    private MyCallBack.UseCallBack mUseCallBack = null;
    private MyCallBack.UseCallBack2 mCallBackBroadcast2 = null;
    private MyCallBack.UseCallBack6 mCallBackBroadcast6 = null;
    private MyCallBack.UseCallBack8 mCallBackBroadcast8 = null;
    private Context context;
    private MessageFunction messageFunction;
    private BluetoothDevice Device;

    private DatabaseHelper mdatabaseHelper;

    /**
     * Mostly set through the setters. The handlers overwrite several of them: KeyA and KeyB come
     * from the database or the notification in the open flow, KeyBre from 0204 01, ls_t1 from each
     * challenge, ls_logo from 0104 and Keymem from 0108.
     */
    private String MasterPWD, PWD, KeyA, KeyB, IMEI, KeyKind, KeyBre, StartDate, EndDate, UseTimes, Counter, UID, AC3, Keymem, ls_t1, ls_logo;

    /**
     * When isNetkey is true, the open flow passes its challenge and its new key to
     * mCallBackBroadcast2 and does not compute or store anything itself.
     */
    private Boolean isNetkey = false, lb_memMasterPW = false;
    /**
     * last_NOTIFY holds the previous accepted notification for duplicate filtering. next_flow and
     * other_arg wrap the reply built for 0602, and ActivateKind picks the branch taken in ChangePW
     * for 0502 and 0508.
     */
    private String last_NOTIFY = "", ActivateKind = "NFC", next_flow = "", other_arg = "";
    private MainActivity mainActivity;
    /**
     * OpenType follows "02" in every open command, and only the value "03" makes a successful open
     * update the use count in the database.
     */
    private String OpenType = "03";
    /**
     * AutoCloseSec is sent as two hex digits at the end of the open command. FirstFailure counts
     * 0204 failures since the last 0202 notification.
     */
    private int AutoCloseSec = 10, FirstFailure = 0;

    private AES mAES;
    /**
     * Shared by Open_Lock. ChangePW and OtherSetFunction create their own local triv objects.
     */
    private triv trivium;

    /**
     * The context must be the MainActivity itself, because the cast below throws
     * ClassCastException for any other Context.
     */
    public UserstarLockFlow(Context context) {
        mdatabaseHelper = new DatabaseHelper(context);
        messageFunction = new MessageFunction();
        mAES = new AES();
        trivium = new triv();
        mainActivity = (MainActivity) context;
        this.context = context;
    }

    /**
     * Entry point for one notification. It returns the command string to write next, or "end" when
     * the lock gets no reply. A null argument throws at toUpperCase.
     */
    public String FlowData(String NOTIFY) {
        String ActionCode = "";

        // Uppercasing lets hex letters match the uppercase constants the handlers compare against,
        // such as "0A", "05FF" and "7C".
        String ls_NOTIFY = NOTIFY.toUpperCase();

        // every notification carries at least an identifier and a code
        if (ls_NOTIFY.length() < 4) {
            return "end";
        }

        // filter_data runs before last_NOTIFY is replaced, so it compares the new text with the
        // previous accepted one.
        if (filter_data(ls_NOTIFY)) {
            return "end";
        }

        // Stored before dispatch, so a notification whose handler throws is still the reference
        // for the next duplicate check.
        last_NOTIFY = ls_NOTIFY;

        // A substring past the end, or a failed parseInt or parseLong, becomes "end" here. Other
        // exceptions, such as a NullPointerException from an unset field or callback, are not
        // caught and reach the caller.
        try {
            if (ls_NOTIFY.substring(0, 2).equals("01")) {
                ActionCode = SetKey(ls_NOTIFY);
            } else if (ls_NOTIFY.substring(0, 2).equals("02")) {
                ActionCode = Open_Lock(ls_NOTIFY);
            } else if (ls_NOTIFY.substring(0, 2).equals("03")) {
                ActionCode = OtherReadFunction(ls_NOTIFY);
            } else if (ls_NOTIFY.substring(0, 2).equals("05")) {
                ActionCode = ChangePW(ls_NOTIFY);
            } else if (ls_NOTIFY.substring(0, 2).equals("06")) {
                ActionCode = OtherSetFunction(ls_NOTIFY);
            } else if (ls_NOTIFY.substring(0, 2).equals("07")) {
                ActionCode = share_key(ls_NOTIFY);
            } else if (ls_NOTIFY.substring(0, 2).equals("08")) {
                ActionCode = net_key(ls_NOTIFY);
            } else {
                // Identifier 04 and any other prefix not listed get no handler.
                ActionCode = "end";
            }
        } catch (IndexOutOfBoundsException e) {
            // notification shorter than its code requires
            ActionCode = "end";
        } catch (NumberFormatException e) {
            // notification field is not a valid number
            ActionCode = "end";
        }

        return ActionCode;
    }

    /**
     * Handles identifier 01 during key setup. Only codes 04 and 06 produce a reply command. Codes
     * 00, 02, 08 and 0A report to the user or to mCallBackBroadcast6 and return "end".
     */
    private String SetKey(String NOTIFY) {
        int int_notify_length = NOTIFY.length();
        String ActionCode = "end";
        String Identifier = NOTIFY.substring(0, 2);
        String Code = NOTIFY.substring(2, 4);

        if ((!Identifier.equals("01"))) {
            return "end";
        }

        // Code 00 forwards the two status characters to mCallBackBroadcast6 as event type 1.
        if (Code.equals("00")) {
            String SetKeyError = NOTIFY.substring(4, 6).toUpperCase();
            mCallBackBroadcast6.UseCallbackData(1, SetKeyError);
        } else if (Code.equals("02")) {
            // The sub-code is in characters 4 to 6. A sub-code that matches no branch shows
            // nothing and returns "end".
            String SetKeyOtherERROR = NOTIFY.substring(4, 6);
            if (SetKeyOtherERROR.equals("10")) {
                // Sub-code 10 opens the kind and time input screen and pushes it on the back
                // stack, so Back returns to the current screen.
                FragmentBLEDeviceSetkeySelectkindtimeInput FragmentbleDeviceSetkeyInput = new FragmentBLEDeviceSetkeySelectkindtimeInput();
                FragmentManager fragmentManager = mainActivity.getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, FragmentbleDeviceSetkeyInput, FragmentbleDeviceSetkeyInput.getClass().getName()).addToBackStack(FragmentbleDeviceSetkeyInput.getClass().getName()).commit();
            } else if (SetKeyOtherERROR.equals("01")) {
                // Sub-codes 01 and 02 share the setkey01 text with two format arguments and differ
                // only in the first one, "2" against "1".
                String SetKeyOtherERROR_str = String.format(this.context.getResources().getString(R.string.setkey01), "2", "5");
                String ls_title = this.context.getResources().getString(R.string.login18_2);
                messageFunction.alert(this.context, ls_title, SetKeyOtherERROR_str + "\n(010201)");
                // The tag string must match the first branch of ToFragment exactly, apart from
                // case, or no screen is shown.
                ToFragment("FragmentBLEDeviceSetkeySetuppwdInpu");
            } else if (SetKeyOtherERROR.equals("02")) {
                String SetKeyOtherERROR_str = String.format(this.context.getResources().getString(R.string.setkey01), "1", "5");
                String ls_title = this.context.getResources().getString(R.string.login18_2);
                messageFunction.alert(this.context, ls_title, SetKeyOtherERROR_str + "\n(010202)");
                ToFragment("FragmentBLEDeviceSetkeySetuppwdInpu");
            } else if (SetKeyOtherERROR.equals("03")) {
                String SetKeyOtherERROR_str = String.format(this.context.getResources().getString(R.string.setkey02), "5");
                String ls_title = this.context.getResources().getString(R.string.setkey02_2);
                messageFunction.alert(this.context, ls_title, SetKeyOtherERROR_str + "\n(010203)");
                ToFragment("FragmentBLEDeviceSetkeySetuppwdInpu");
            } else if (SetKeyOtherERROR.equals("11")) {
                String ls_title = this.context.getResources().getString(R.string.setkey03_2);
                String SetKeyOtherERROR_str = this.context.getResources().getString(R.string.setkey03);
                messageFunction.alert(this.context, ls_title, SetKeyOtherERROR_str + "\n(010211)");
            }
            // 2X: the second digit is passed into the message
            else if ((SetKeyOtherERROR.substring(0, 1).equals("2"))) {
                // For a sub-code such as "25", the digit "5" fills the message and the shown code
                // becomes (010225). The exact codes above are tested first.
                String SetKeyOtherERROR_str = String.format(this.context.getResources().getString(R.string.setkey02), SetKeyOtherERROR.substring(1, 2));
                String ls_title = this.context.getResources().getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, SetKeyOtherERROR_str + "\n(01022"+SetKeyOtherERROR.substring(1, 2)+")");
            }
            // ask for the activation code
            else if ((SetKeyOtherERROR.equals("30"))) {
                // Sub-code 30 opens activation code input with "01FF" as its ActionCode argument.
                // This replace is not added to the back stack.
                Fragment f_ActivationCodeInput = new FragmentBLEDeviceActivationCodeInput();
                FragmentManager fragmentManager = mainActivity.getFragmentManager();
                Bundle args = new Bundle();
                args.putString("ActionCode", "01FF");
                f_ActivationCodeInput.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.content_frame, f_ActivationCodeInput, f_ActivationCodeInput.getClass().getName()).commit();
            }
        }
        // 啟動時間範圍及使用次數及廠商Logo //
        else if (Code.equals("04")) {
            // Code 04 replies "0105" + 8 hex start digits + 8 hex end digits + 6 hex use count.
            // UseTimes, StartDate and EndDate must be set, or a NullPointerException follows.
            String total_times = "";
            String start_time = "";
            String end_time = "FFFFFFFF";
            if (int_notify_length > 4) {
                // Everything after the code is kept as the logo and is later saved by AddBleKey at
                // code 0A. A bare "0104" keeps the previous ls_logo.
                ls_logo = NOTIFY.substring(4, int_notify_length);
            }
            // "999999" is the setting for no limit and is sent as FFFFFF. Any other value is read
            // as decimal.
            if (UseTimes.equals("999999")) {
                total_times = "FFFFFF"; //無限次數
            } else {
                // Example: UseTimes "100" gives hex "64", which is padded to "000064". A value
                // that is not a number throws NumberFormatException, and FlowData turns it into
                // "end".
                total_times = Integer.toHexString(Integer.parseInt(UseTimes));
                if ((total_times.length() < 6)) {
                    total_times = "000000".substring(0, 6 - total_times.length()) + total_times;
                }
            }
            if (StartDate.equals("20000101000000")) {
                start_time = "00000000";
            } else {
                // Seconds from the fixed base timestamp to StartDate after get_GMT, in hex.
                // Long.toHexString gives lowercase letters, so 3600 seconds becomes "e10" and,
                // after padding, "00000e10".
                start_time = Long.toHexString(new Userstar().getSec("20000101000000", new Userstar().get_GMT(StartDate)));
            }
            // Short values are padded to 8 digits. Anything longer than 8 digits cannot be sent
            // and is replaced by FFFFFFFF.
            if ((start_time.length() < 8)) {
                start_time = "00000000".substring(0, 8 - start_time.length()) + start_time;
            } else if ((start_time.length() > 8)) {
                start_time = "FFFFFFFF";
            }
            // The EndDate sentinel keeps FFFFFFFF. A converted end longer than 8 digits matches
            // neither branch below, so it also stays FFFFFFFF.
            if (!EndDate.equals("FFFFFFFFFFFFFF")) {
                String end_sec = Long.toHexString(new Userstar().getSec("20000101000000", new Userstar().get_GMT(EndDate)));
                if ((end_sec.length() < 8)) {
                    end_time = "00000000".substring(0, 8 - end_sec.length()) + end_sec;
                } else if ((end_sec.length() <= 8)) {
                    end_time = end_sec;
                }
            }
            // Example: StartDate equal to the base, EndDate at its sentinel and UseTimes "999999"
            // give "010500000000FFFFFFFFFFFFFF".
            ActionCode = "0105" + start_time + end_time + total_times;

        }
        // 取得 keyB //
        else if (Code.equals("06")) {
            // KeyB takes the rest of the notification. The open flow later splits it at character
            // 12 and at character 20, so only exactly 20 characters is acknowledged with "010701".
            KeyB = NOTIFY.substring(4, int_notify_length);
            if ((KeyB.length() == 20)) {
                ActionCode = "010701";

            } else {
                ActionCode = "010700";
            }
        } else if (Code.equals("08")) {
            // Only sub-code 31 continues. Keymem is replaced only when the notification is exactly
            // 12 characters, and the name screen opens either way.
            if (NOTIFY.substring(4, 6).equals("31")) {
                if ((NOTIFY.length() == 12)) {
                    Keymem = NOTIFY.substring(6, 12);
                }
                FragmentBLEDeviceSetkeySetName F_BLEDeviceSetkeySetName = new FragmentBLEDeviceSetkeySetName();
                FragmentManager fragmentManager = mainActivity.getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, F_BLEDeviceSetkeySetName, "FragmentBLEDeviceSetkeySetName").commit();
            }
        } else if (Code.equals("0A")) {
            // Code 0A reports the lock's write result. Only "01" saves the key locally, and any
            // other value shows a generic error.
            String SetKeyWriteRomError = NOTIFY.substring(4, 6);

            // This local shadows the field, so the master password is stored only for KeyKind "01"
            // and an empty string is stored otherwise.
            String MasterPWD = "";
            if ((KeyKind.equals("01"))) {
                MasterPWD = this.MasterPWD;
            }
            if (SetKeyWriteRomError.equals("01")) {
                String mem = "";
                // A name longer than 3 but shorter than 11 characters throws at substring(3, 11).
                // FlowData then returns "end", and neither the save nor the callback happens.
                if (Device.getName().length() > 3) {
                    mem = Device.getName().substring(3, 11);
                }
                // Saves the fields gathered during setup against the device address. The first
                // three characters of the name and the IMEI each fill two arguments.
                mdatabaseHelper.AddBleKey(IMEI, Device.getAddress(), Device.getName().substring(0, 3), mem, KeyA, KeyB, PWD, KeyKind, Device.getName().substring(0, 3), IMEI, StartDate, EndDate, UseTimes, MasterPWD, Keymem, "", ls_logo);
                // The success callback runs only after the save call has returned.
                mCallBackBroadcast6.UseCallbackData(1, SetKeyWriteRomError);
            } else {
                String AlertDialogMessage = this.context.getString(R.string.AlertDialogMessage9999) + "\n(010A00)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, AlertDialogMessage);
            }
        }

        return ActionCode;
    }

    /**
     * Handles identifier 02, the open exchange. 0202 carries either a challenge or an error, 0204
     * carries the lock's answer with a new key or a failure, and 0206 confirms the open.
     * Characters 4 to 6 are read before the identifier check, so a direct call needs at least 6
     * characters.
     */
    public String Open_Lock(String NOTIFY) {
        String ls_nowtime = "";
        String ActionCode = "end";
        int int_notify_length = NOTIFY.length();
        String Identifier = NOTIFY.substring(0, 2);
        String Code = NOTIFY.substring(2, 4);
        String SetKeyOtherERROR = NOTIFY.substring(4, 6);

        if ((!Identifier.equals("02"))) {
            return "end";
        }

        if (Code.equals("02")) {
            // Every 0202 starts a new retry count for the 0204 failure branch.
            FirstFailure = 0;
            // Goes to the home page directly rather than through ToFragment("FragmentHomePage"),
            // so the device is not disconnected here.
            if (SetKeyOtherERROR.equals("00")) {
                String OpenError = this.context.getString(R.string.openblelock01) + "\n(020200)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, OpenError);
                FragmentHomePage F_FragmentHomePage = new FragmentHomePage();
                FragmentManager fragmentManager = mainActivity.getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, F_FragmentHomePage, F_FragmentHomePage.getClass().getName()).commit();
            } else if (SetKeyOtherERROR.equals("01")) {
                // the lock's time is appended to the message when it is sent along
                String ActiveCode = "";
                // Only a 14-character notification carries the lock's clock: 8 hex digits counting
                // seconds from the fixed base, turned into local time and split 4/2/2/2/2/2 into a
                // year/month/day hour:minute:second text.
                if ((NOTIFY.length() == 14)) {
                    ActiveCode = NOTIFY.substring(6, 14);

                    Userstar mUserstar = new Userstar();
                    String ls_gmttime = mUserstar.getDateAddSec("20000101000000", Long.parseLong(ActiveCode, 16));
                    String ls_nowtime_2 = mUserstar.change_nowtime_GMT(ls_gmttime);
                    ls_nowtime = ls_nowtime_2.substring(0, 4) + "/" + ls_nowtime_2.substring(4, 6) + "/" + ls_nowtime_2.substring(6, 8) + " " + ls_nowtime_2.substring(8, 10) + ":" + ls_nowtime_2.substring(10, 12) + ":" + ls_nowtime_2.substring(12, 14);
                    ls_nowtime = " \n " + this.context.getString(R.string.CorrectionTime02) + "   " + ls_nowtime;
                }
                String OpenTimeError = this.context.getString(R.string.openblelock02) + ls_nowtime + " \n" + "(020201)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, OpenTimeError);
            } else if (SetKeyOtherERROR.equals("02")) {
                String OpenTimeError = this.context.getString(R.string.openblelock03) + "\n(020202)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, OpenTimeError);
            } else if (SetKeyOtherERROR.equals("04")) {
                String OpenTimeError = this.context.getString(R.string.openblelock11) + "\n(020204)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, OpenTimeError);
            } else if (SetKeyOtherERROR.substring(0, 1).equals("4")) {
                // 4X: no message is shown
            } else if (SetKeyOtherERROR.substring(0, 1).equals("5")) {
                String OpenTimeError = this.context.getString(R.string.openblelock05) + "\n(0202" + SetKeyOtherERROR + ")";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, OpenTimeError);
            } else if (SetKeyOtherERROR.equals("03")) {
                // "挑戰碼 KeyA、 PWD 計算"
                ls_t1 = NOTIFY.substring(6, int_notify_length);
                // A network key passes the challenge on as event type 3 and sends nothing itself.
                if (isNetkey) {
                    mCallBackBroadcast2.UseCallbackData(3, ls_t1, "");
                    return "end";
                }

                // Index 4 and index 5 of the stored row replace whatever KeyA and KeyB the setters
                // gave, so an open always uses the saved keys for this device address.
                String[] GetBleKey = mdatabaseHelper.GetBleKey(Device.getAddress());

                KeyA = GetBleKey[4];
                KeyB = GetBleKey[5];

                // Example: AutoCloseSec 10 gives "a", which is padded to "0a". A value above 255
                // gives three digits and makes the command one character longer.
                String close_sec = Integer.toHexString(AutoCloseSec);
                if (close_sec.length() < 2) {
                    close_sec = "0" + close_sec;
                }
                // Command layout is "02" + OpenType + get_triv(KeyA, first 12 chars of KeyB, chars
                // 12 to 20 of KeyB, first 12 chars of the challenge + PWD) + close seconds. KeyB
                // under 20 characters or a challenge under 12 ends the flow through the caught
                // IndexOutOfBoundsException.
                ActionCode = "02" + OpenType + trivium.get_triv(KeyA, KeyB.substring(0, 12), KeyB.substring(12, 20), ls_t1.substring(0, 12) + PWD) + close_sec;
            }
        } else if (Code.equals("04")) {
            if (SetKeyOtherERROR.equals("01")) {
                // Only 26 or 28 characters are accepted: 20 characters of new key after the
                // sub-code, plus an optional two-character code. Any other length is answered
                // "020500".
                if (int_notify_length != 26 && int_notify_length != 28) {
                    ActionCode = "020500";
                } else {
                    // KeyBre is only held here. The 0206 success step is what writes it to the
                    // database.
                    KeyBre = NOTIFY.substring(6, 26);
                    if (mCallBackBroadcast6 != null) {
                        // A 28-character notification forwards its last two characters as event
                        // type 2. A 26-character one forwards "0A" in their place.
                        if (int_notify_length == 28) {
                            String Error_Code = NOTIFY.substring(26, 28);
                            mCallBackBroadcast6.UseCallbackData(2, Error_Code);
                        } else {
                            mCallBackBroadcast6.UseCallbackData(2, "0A");
                        }
                    }
                    ActionCode = "020501";
                }
            } else if (SetKeyOtherERROR.equals("02")) {
                String SetKeyError = this.context.getString(R.string.openblelock06) + "\n(020402)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, SetKeyError);
            } else if (SetKeyOtherERROR.equals("03")) {
                String OpenTimeError = this.context.getString(R.string.openblelock03) + "\n(020403)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, OpenTimeError);
            } else {
                // Any sub-code other than 01, 02 and 03 counts as a failed try. "020400" is exempt
                // from the duplicate filter, so each repeat is counted.
                if (isNetkey) {
                    String SetKeyError = this.context.getString(R.string.openblelock07) + "\n(0204" + SetKeyOtherERROR + ")";
                    messageFunction.middleBottomToast(this.context, SetKeyError, Toast.LENGTH_LONG);
                }
                // The retries reuse KeyA and ls_t1 from the 0202 03 step, so that step must have
                // run earlier in the same flow.
                FirstFailure += 1;
                if ((FirstFailure == 1)) {
                    // The first retry uses the key sent with the failure when there is one, else
                    // KeyB_2, the key that the last successful open moved aside.
                    if ((NOTIFY.length() == 26)) {
                        KeyB = NOTIFY.substring(6, 26).toUpperCase();
                    } else {
                        KeyB = mdatabaseHelper.GetBleData("KeyB_2", Device.getAddress());
                    }

                    String close_sec = Integer.toHexString(AutoCloseSec);
                    if (close_sec.length() < 2) {
                        close_sec = "0" + close_sec;
                    }
                    ActionCode = "02" + OpenType + trivium.get_triv(KeyA, KeyB.substring(0, 12), KeyB.substring(12, 20), ls_t1.substring(0, 12) + PWD) + close_sec;
                } else if ((FirstFailure == 2)) {
                    if ((NOTIFY.length() == 26)) {
                        KeyB = NOTIFY.substring(6, 26).toUpperCase();
                        ActionCode = "02" + OpenType + trivium.get_triv(KeyA, KeyB.substring(0, 12), KeyB.substring(12, 20), ls_t1.substring(0, 12) + PWD) + "0A";
                    } else {
                        ActionCode = "02" + OpenType + trivium.get_triv(KeyA, "000000000000", "00000000", ls_t1.substring(0, 12) + PWD) + "0A";
                    }
                } else {
                    String SetKeyError = this.context.getString(R.string.openblelock07) + "\n(0204" + SetKeyOtherERROR + ")";
                    messageFunction.middleBottomToast(this.context, SetKeyError, Toast.LENGTH_LONG);
                }
            }
        } else if (Code.equals("06")) {
            messageFunction.middleBottomToast(this.context, "OK", Toast.LENGTH_LONG);

            // A network key hands the new key to the callback as event type 4, vibrates and stops,
            // with no database change.
            if (isNetkey) {
                mCallBackBroadcast2.UseCallbackData(4, KeyBre, "");
                Vibrator vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(200); // 200 is time in ms
                return "end";
            }

            // The current key must be read and copied to KeyB_2 before KeyB is overwritten, or the
            // fallback used by the first retry would be lost. KeyBre is whatever the last 0204 01
            // stored.
            String keyB = mdatabaseHelper.GetBleData("KeyB", Device.getAddress());
            mdatabaseHelper.SetBleData(Device.getAddress(), "KeyB_2", keyB); // 開門失敗 Encrypted Trivium 用到
            mdatabaseHelper.SetBleData(Device.getAddress(), "KeyB", KeyBre);
            if (OpenType.equals("03")) {
                mdatabaseHelper.SetBleTimes(Device.getAddress());
            }
            // The device vibrates only when the stored setting for this address is "1".
            String default_vibrate = mdatabaseHelper.GetBleData("default_vibrate", Device.getAddress());

            if (default_vibrate.equals("1")) {
                Vibrator mVibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
                mVibrator.vibrate(200);
            }
        }
        return ActionCode;
    }

    // Changes the activation password program//
    private String ChangePW(String NOTIFY) {
        int int_notify_length = NOTIFY.length();
        String ActionCode = "end";
        String Identifier = NOTIFY.substring(0, 2);
        String Code = NOTIFY.substring(2, 4);

        if ((!Identifier.equals("05"))) {
            return "end";
        }

        if (Code.equals("02")) {
            // In "NFC" mode the challenge goes only to mCallBackBroadcast6. Any other mode replies
            // "0507" + UID + the current time from get_nowtime_8, so UID must be set.
            ls_t1 = NOTIFY.substring(4, int_notify_length);
            if (ActivateKind.equals("NFC")) {
                mCallBackBroadcast6.UseCallbackData(1, ls_t1);
            } else {
                Userstar mUserstar = new Userstar();
                String gmt_str = mUserstar.get_nowtime_8();

                ActionCode = "0507" + UID + gmt_str;
            }
        }
        else if (Code.equals("04")) {
            // substring(0, 2) of this two-character value is the value itself. A result not listed
            // below shows nothing and returns "end".
            String ActivateError = NOTIFY.substring(4, 6);
            if ((ActivateError.substring(0, 2).equals("00"))) {
                FragmentBLEDeviceChangeSetuppwdInput FragmentbleDeviceActivationCodeInput = new FragmentBLEDeviceChangeSetuppwdInput();
                FragmentManager fragmentManager = mainActivity.getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, FragmentbleDeviceActivationCodeInput, FragmentbleDeviceActivationCodeInput.getClass().getName()).commit();
            } else if (ActivateError.substring(0, 2).equals("11")) {
                String ActivateError_00Tmp1 = String.format(this.context.getResources().getString(R.string.Actrivation01), "1");
                messageFunction.alert(this.context, this.context.getString(R.string.AlertDialogTitle03), ActivateError_00Tmp1 + "\n(050411)");
            } else if (ActivateError.substring(0, 2).equals("12")) {
                String Errorstr = String.format(this.context.getResources().getString(R.string.Actrivation01), "2");
                String AlertDialogTitle = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, AlertDialogTitle, Errorstr + "\n(050412)");
            } else if (ActivateError.substring(0, 2).equals("13")) {
                String Errorstr = this.context.getResources().getString(R.string.Actrivation02);
                String AlertDialogTitle = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, AlertDialogTitle, Errorstr + "\n(050413)");
            } else if (ActivateError.substring(0, 2).equals("21")) {
                String Errorstr = String.format(this.context.getResources().getString(R.string.AlertDialogMessage0213), "1");
                String AlertDialogTitle = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, AlertDialogTitle, Errorstr + "\n(050421)");
            } else if (ActivateError.substring(0, 2).equals("22")) {
                String Errorstr = String.format(this.context.getResources().getString(R.string.AlertDialogMessage0213), "2");
                String AlertDialogTitle = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, AlertDialogTitle, Errorstr + "\n(050422)");
            } else if (ActivateError.substring(0, 2).equals("23")) {
                String Errorstr = this.context.getResources().getString(R.string.AlertDialogMessage0214);
                String AlertDialogTitle = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, AlertDialogTitle, Errorstr + "\n(050423)");
            } else if ((ActivateError.substring(0, 1).equals("3"))) {
                String Errorstr = String.format(this.context.getResources().getString(R.string.setkey02), ActivateError.substring(1, 2));
                String AlertDialogTitle = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, AlertDialogTitle, Errorstr + "\n(0504" + ActivateError.substring(0, 2) + ")");
            }
        }
        else if (Code.equals("06")) {
            // The database copy is the password only when setMasterPWD was remembered through
            // isMemMasterPW(true), else an empty string. The message always shows this.MasterPWD.
            String MasterPWD = "";
            if (lb_memMasterPW) {
                MasterPWD = this.MasterPWD;
            }

            String successful = this.context.getString(R.string.Actrivation13) + "\n" + this.MasterPWD + "\n" + this.context.getString(R.string.setkey22);
            String AlertDialogTitle = this.context.getString(R.string.AlertDialogTitle04);
            messageFunction.alert(this.context, AlertDialogTitle, successful);

            // What follows depends on MainActivity's current tag. Under any tag other than these
            // two, only the alert is shown.
            if (mainActivity.CurrentFragmentTag.equals("ChangeMasterPW")) {
                mdatabaseHelper.SetBleData(Device.getAddress(), "MasterPW", MasterPWD);
                ToFragment("FragmentHomePage");
            } else if (mainActivity.CurrentFragmentTag.equals("SetKey")) {
                ToFragment("FragmentBLEDeviceSetkeyKindInput");

            }

        } else if (Code.equals("08")) {
            // "ChangeMasterPW" mode answers with get_triv(ls_t1, AC3 chars 0 to 12, AC3 chars 12
            // to 16 + first 4 of ls_t1, filler). It needs the ls_t1 from an earlier 0502 and an
            // AC3 of at least 16 characters.
            if (ActivateKind.equals("ChangeMasterPW")) {

                triv trivium = new triv();
                ActionCode = "0503" + trivium.get_triv(ls_t1, AC3.substring(0, 12), AC3.substring(12, 16) + ls_t1.substring(0, 4), "00000000000000000000");
            } else {
                // Every other mode sends AC3 and Counter as set, with nothing computed.
                ActionCode = "0503" + AC3 + Counter;
            }
        } else if (Code.equals("FF")) {
            // The duplicate filter lets 05FF through, so each repeat is echoed again.
            ActionCode = NOTIFY;
        }

        return ActionCode;
    }

    /**
     * Handles identifier 06 settings exchanges. Several steps reply with a request code that
     * brings the next record, and codes 78 to 7F pass records and errors to mCallBackBroadcast8 or
     * mCallBackBroadcast6.
     */
    public String OtherSetFunction(String NOTIFY) {
        int int_notify_length = NOTIFY.length();

        String ActionCode = "end";
        String Identifier = NOTIFY.substring(0, 2);
        String Code = NOTIFY.substring(2, 4);
        if ((!Identifier.equals("06"))) {
            return "end";
        }

        if (Code.equals("02")) {
            // The key uses get_triv(ls_t1, MasterPWD chars 0 to 12, MasterPWD chars 12 to 16 +
            // first 4 of ls_t1, filler), so MasterPWD needs at least 16 characters.
            ls_t1 = NOTIFY.substring(4, int_notify_length);
            triv trivium = new triv();
            String key_triv = trivium.get_triv(ls_t1, MasterPWD.substring(0, 12), MasterPWD.substring(12, 16) + ls_t1.substring(0, 4), "00000000000000000000");
            // setNextFlow and setOtherArg must be called before this step. Next flow "0101" sends
            // only the first 16 characters of the key, and the default empty prefix sends the key
            // and other_arg alone.
            if (next_flow.equals("0101")) {
                ActionCode = next_flow + key_triv.substring(0, 16) + other_arg;
            } else {
                ActionCode = next_flow + key_triv + other_arg;
            }
        } else if (Code.equals("14")) {
            String ls_result = NOTIFY.substring(4, 6);
            if (ls_result.equals("00")) {
                String AlertDialogMessage = this.context.getString(R.string.Actrivation12) + this.context.getString(R.string.error) + "\n(061400)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, AlertDialogMessage);
            } else if (ls_result.equals("01")) {
                // no follow-up command
            }
        } else if (Code.equals("22")) {
            // Result 00 reopens the master password dialog before the error alert. Result 01 asks
            // for the first record with "0623".
            String ls_result = NOTIFY.substring(4, 6);
            if (ls_result.equals("00")) {
                ToFragment("EditMasterPWDialog");

                String AlertDialogMessage = this.context.getString(R.string.Actrivation12) + this.context.getString(R.string.error) + "\n(061200)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, AlertDialogMessage);
            } else if (ls_result.equals("01")) {
                ActionCode = "0623";
            }
        }
        // AddBle_Function //
        else if (Code.equals("24")) {
            // Each record is forwarded as event type 1 with characters 4 to 8 and the rest, then
            // "0625" is sent.
            mCallBackBroadcast2.UseCallbackData(1, NOTIFY.substring(4, 8), NOTIFY.substring(8, int_notify_length));
            ActionCode = "0625";
        } else if (Code.equals("26")) {
            // The 100 ms pause blocks the calling thread before "0623" asks again. 0628 ends the
            // exchange with a toast and no reply.
            mCallBackBroadcast2.UseCallbackData(2, NOTIFY.substring(4, int_notify_length), "");
            sleeptime(100);
            ActionCode = "0623";
        } else if (Code.equals("28")) {
            messageFunction.middleBottomToast(this.context, this.context.getString(R.string.datafinal), Toast.LENGTH_LONG);
        }
        // ReadAllKey Start//
        else if (Code.equals("32")) {
            String ls_result = NOTIFY.substring(4, 6);
            if (ls_result.equals("00")) {
                String AlertDialogMessage = this.context.getString(R.string.Actrivation12) + this.context.getString(R.string.error) + "\n(063200)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, AlertDialogMessage);
            } else if (ls_result.equals("01")) {
                ActionCode = "0633";
            }
        } else if (Code.equals("34")) {
            // Each key record needs 34 characters: a 6-character id and 24 characters of data.
            // "0633" is sent again after each one.
            mUseCallBack.addkey(NOTIFY.substring(4, 10), NOTIFY.substring(10, 34));
            sleeptime(100);
            ActionCode = "0633";
        } else if (Code.equals("36")) {
            messageFunction.middleBottomToast(this.context, this.context.getString(R.string.datafinal), Toast.LENGTH_LONG);
            // addkey("end", "") tells the receiver that 0636 closed the list.
            mUseCallBack.addkey("end", "");
        } // ReadAllKey End//
        else if (Code.equals("42")) {
            String ls_result = NOTIFY.substring(4, 6);
            if (ls_result.equals("00")) {
                ToFragment("EditMasterPWDialog");

                String AlertDialogMessage = this.context.getString(R.string.Actrivation12) + this.context.getString(R.string.error) + "\n(064200)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, AlertDialogMessage);
            } else if (ls_result.equals("02")) {
                String SetKeyOtherERROR_str = this.context.getString(R.string.key29) + "\n(064202)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, SetKeyOtherERROR_str);
            } else if (ls_result.equals("01")) {
                // Result 01 asks the receiver to delete. Results 00 and 02 only inform the user.
                mUseCallBack.delkey();
            }
        } // 編輯密碼與授權//
        else if (Code.equals("52")) {
            String ls_result = NOTIFY.substring(4, 6);
            if (ls_result.equals("00")) {
                ToFragment("EditMasterPWDialog");

                String AlertDialogMessage = this.context.getString(R.string.Actrivation12) + this.context.getString(R.string.error) + "\n(065200)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, AlertDialogMessage);
            } else if (ls_result.equals("02")) {
                String SetKeyOtherERROR_str = this.context.getString(R.string.setkey18) + "\n(065202)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, SetKeyOtherERROR_str);
            } else if (ls_result.equals("01")) {
                // Result 01 calls editkey with 2. Any result other than 00, 02 or 01 does nothing.
                mUseCallBack.editkey(2);
            }
        }
        // End 編輯密碼與授權//
        else if (Code.equals("54")) {
            String AlertDialogMessage = this.context.getString(R.string.setfinal);
            String ls_title = this.context.getString(R.string.AlertDialogTitle03);
            messageFunction.alert(this.context, ls_title, AlertDialogMessage);
        } else if (Code.equals("5B")) {
            // no action
        }
        else if (Code.equals("72")) {
            // The two-character result is joined to the ls_t1 kept from the last challenge, so
            // ls_t1 must be set by then.
            mCallBackBroadcast6.UseCallbackData(1, NOTIFY.substring(4, 6) + ls_t1);

        } else if (Code.equals("74")) {
            String AdminChangeerror = NOTIFY.substring(4, 6);
            // Result 05 carries two more characters, passed as event type 5. Other results pass as
            // type 2. Code 76 below follows the same rule.
            if (AdminChangeerror.equals("05")) {
                mCallBackBroadcast6.UseCallbackData(5, NOTIFY.substring(6, 8));
            } else {
                mCallBackBroadcast6.UseCallbackData(2, AdminChangeerror);
            }
        } else if (Code.equals("76")) {
            String AdminAddkeyerror = NOTIFY.substring(4, 6);
            if (AdminAddkeyerror.equals("05")) {
                mCallBackBroadcast6.UseCallbackData(5, NOTIFY.substring(6, 8));
            } else {
                mCallBackBroadcast6.UseCallbackData(2, AdminAddkeyerror);
            }
        } else if (Code.equals("78")) {
            // The record id is prefixed "01", and the 24 data characters from 10 to 34 are passed.
            mCallBackBroadcast8.UseCallbackData("01" + NOTIFY.substring(4, 10), NOTIFY.substring(10, 34));
        } else if (Code.equals("7A")) {
            // Characters 4 to 6 are skipped, and the 32 characters from 6 to 38 are passed under
            // "02".
            mCallBackBroadcast8.UseCallbackData("02", NOTIFY.substring(6, 38));
        } else if (Code.equals("7C")) {
            String LoginError = NOTIFY.substring(4, 6);
            mCallBackBroadcast6.UseCallbackData(2, LoginError);

        }
        else if (Code.equals("7F")) {
            // The two characters after the code go with "end", and no reply is sent.
            mCallBackBroadcast8.UseCallbackData("end", NOTIFY.substring(4, 6));

        }
        return ActionCode;
    }

    /**
     * Handles identifier 03 reads. Every matched code forwards its field to mCallBackBroadcast6 as
     * event type 1, and the method always returns "end". An identifier other than 03 matches no
     * branch.
     */
    private String OtherReadFunction(String NOTIFY) {
        int int_notify_length = NOTIFY.length();

        String ActionCode = "end";
        String Identifier = NOTIFY.substring(0, 2);
        String Code = NOTIFY.substring(2, 4);
        if ((Identifier + Code).equals("0302")) {
            // Code 02 needs at least 20 characters and forwards 16 of them.
            String ReadRomError = NOTIFY.substring(4, 20).toUpperCase();
            mCallBackBroadcast6.UseCallbackData(1, ReadRomError);
        } else if ((Identifier + Code).equals("0312")) {
            String ActiveError = NOTIFY.substring(4, 6);
            mCallBackBroadcast6.UseCallbackData(1, ActiveError);
        } else if ((Identifier + Code).equals("0322")) {
            String ChangeError = NOTIFY.substring(4, 6);
            mCallBackBroadcast6.UseCallbackData(1, ChangeError);
        } else if ((Identifier + Code).equals("0332")) {
            String open_super = NOTIFY.substring(4, 6);
            mCallBackBroadcast6.UseCallbackData(1, open_super);
        } else if ((Identifier + Code).equals("0342")) {
            String WriteRomError = NOTIFY.substring(4, int_notify_length);
            // This branch checks for a registered receiver, while the other branches assume one.
            if (mCallBackBroadcast6 != null) {
                mCallBackBroadcast6.UseCallbackData(1, WriteRomError);
            }
        } else if ((Identifier + Code).equals("0399")) {
            String ls_data = NOTIFY.substring(4, int_notify_length);
            mCallBackBroadcast6.UseCallbackData(1, ls_data);
        }

        return "end";
    }

    /**
     * Handles identifier 07 and forwards every result to mCallBackBroadcast2 by event type, so it
     * never sends a reply of its own.
     */
    public String share_key(String NOTIFY) {
        int int_notify_length = NOTIFY.length();
        String Identifier = NOTIFY.substring(0, 2);
        String Code = NOTIFY.substring(2, 4);
        if ((!Identifier.equals("07"))) {
            return "end";
        }
        if (Code.equals("12")) {
            mCallBackBroadcast2.UseCallbackData(1, NOTIFY.substring(4, 6), "");
        }
        else if (Code.equals("14")) {
            mCallBackBroadcast2.UseCallbackData(2, NOTIFY.substring(4, int_notify_length), "");
        }
        else if (Code.equals("16")) {
            messageFunction.middleBottomToast(this.context, "OK", Toast.LENGTH_LONG);
            mCallBackBroadcast2.UseCallbackData(7, "", "");
        }
        else if (Code.equals("18")) {
            String temp = NOTIFY.substring(4, 6);

            // 0718 sets its status as the third argument: 01 brings data and 02 brings an empty
            // value. Any other status is ignored. 0718 and 0722 pass the duplicate filter.
            if (temp.equals("01")) {
                mCallBackBroadcast2.UseCallbackData(3, NOTIFY.substring(6, int_notify_length), temp);
            } else if (temp.equals("02")) {
                mCallBackBroadcast2.UseCallbackData(3, "", temp);
            }
        } else if (Code.equals("22")) {
            mCallBackBroadcast2.UseCallbackData(4, NOTIFY.substring(4, int_notify_length), "");
        }
        else if (Code.equals("24")) {
            // Only status 01 is reported. Any other 0724 status does nothing.
            if (NOTIFY.substring(4, 6).equals("01")) {
                mCallBackBroadcast2.UseCallbackData(5, "", "");
            }
        } else if (Code.equals("26")) {
            if (NOTIFY.substring(4, 6).equals("01")) {
                mCallBackBroadcast2.UseCallbackData(6, NOTIFY.substring(6, int_notify_length), "");

            } else if ((NOTIFY.substring(4, 6).equals("00"))) {
                String tmp = this.context.getString(R.string.sharekey07) + "\n(072600)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, tmp);
            } else if ((NOTIFY.substring(4, 6).equals("02"))) {
                String tmp = this.context.getString(R.string.sharekey20) + "\n(072602)";
                String ls_title = this.context.getString(R.string.AlertDialogTitle03);
                messageFunction.alert(this.context, ls_title, tmp);
            }
        }
        return "end";
    }

    /**
     * Handles identifier 08 and reports to mCallBackBroadcast6 only, so it never sends a reply.
     */
    public String net_key(String NOTIFY) {
        String Identifier = NOTIFY.substring(0, 2);
        String Code = NOTIFY.substring(2, 4);
        if ((!Identifier.equals("08"))) {
            return "end";
        }
        if (Code.equals("12")) {
            // Code 12 tests only character 4. "1" forwards characters 6 to 8, and "0" forwards an
            // empty string, both as event type 2.
            if (NOTIFY.substring(4, 5).equals("1")) {
                mCallBackBroadcast6.UseCallbackData(2, NOTIFY.substring(6, 8));
            } else if (NOTIFY.substring(4, 5).equals("0")) {
                mCallBackBroadcast6.UseCallbackData(2, "");
            }
        } else if (Code.equals("14")) {
            // Status 01 forwards the 20 characters from 6 to 26. Status 02 forwards the status
            // itself, and status 00 becomes event type 4.
            if (NOTIFY.substring(4, 6).equals("01")) {
                mCallBackBroadcast6.UseCallbackData(3, NOTIFY.substring(6, 26));
            } else if (NOTIFY.substring(4, 6).equals("02")) {
                mCallBackBroadcast6.UseCallbackData(3, NOTIFY.substring(4, 6));
            } else if (NOTIFY.substring(4, 6).equals("00")) {
                mCallBackBroadcast6.UseCallbackData(4, "");
            }
        }
        return "end";
    }

    /**
     * Shows the screen for one of four tags, compared case-insensitively. An unknown tag does
     * nothing. The two input screens get the address from mainActivity.getDevice(), not from the
     * Device field, and are added to the back stack.
     */
    public void ToFragment(String Tag) {
        FragmentManager fragmentManager = null;

        if (Tag.equalsIgnoreCase("FragmentBLEDeviceSetkeySetuppwdInpu")) {
            FragmentBLEDeviceSetkeySetuppwdInput fragmentBLEDeviceSetkeySetuppwdInput = new FragmentBLEDeviceSetkeySetuppwdInput();
            fragmentManager = mainActivity.getFragmentManager();
            Bundle args = new Bundle();
            args.putString("address", mainActivity.getDevice().getAddress());
            fragmentBLEDeviceSetkeySetuppwdInput.setArguments(args);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragmentBLEDeviceSetkeySetuppwdInput, "FragmentBLEDeviceSetkeySetuppwdInpu").addToBackStack("FragmentBLEDeviceSetkeySetuppwdInpu").commit();
        } else if (Tag.equalsIgnoreCase(("FragmentHomePage"))) {
            // The home page branch disconnects Device before the screen changes.
            mainActivity.disconnect(Device);
            FragmentHomePage FragmentHomePage = new FragmentHomePage();
            fragmentManager = mainActivity.getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, FragmentHomePage, "FragmentHomePage").commit();

        } else if (Tag.equalsIgnoreCase(("EditMasterPWDialog"))) {
            fragmentManager = mainActivity.getFragmentManager();
            EditMasterPWDialog EditMasterPWDialog = new EditMasterPWDialog();
            Bundle args = new Bundle();
            args.putString("from", mainActivity.CurrentFragmentTag);
            EditMasterPWDialog.setArguments(args);
            // Shown as a dialog, with the current fragment tag passed as "from".
            EditMasterPWDialog.show(fragmentManager, "EditMasterPWDialog");//requires the fragment manager

        } else if (Tag.equalsIgnoreCase(("FragmentBLEDeviceSetkeyKindInput"))) {
            fragmentManager = mainActivity.getFragmentManager();
            FragmentBLEDeviceSetkeyKindInput fragmentBLEDeviceSetkeyKindInput = new FragmentBLEDeviceSetkeyKindInput();
            Bundle args = new Bundle();
            args.putString("address", mainActivity.getDevice().getAddress());
            fragmentBLEDeviceSetkeyKindInput.setArguments(args);
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragmentBLEDeviceSetkeyKindInput, "FragmentBLEDeviceSetkeyKindInput").addToBackStack("FragmentBLEDeviceSetkeyKindInput").commit();

        }
    }

    // A repeated notification is dropped unless its code may legitimately repeat
    private Boolean filter_data(String NOTIFY) {
        // Only an exact repeat of last_NOTIFY can be dropped, and the prefixes below then exempt
        // it. For example, "020401…" sent twice is dropped, but "020400" twice passes. Repeats of
        // identifier 01, 08 or any identifier not listed are always dropped.
        Boolean return_value = false;
        if (NOTIFY.equals(last_NOTIFY)) {
            return_value = true;
            int int_notify_length = NOTIFY.length();
            if ((NOTIFY.substring(0, 2).equals("02"))) {
//        開門
                if (int_notify_length >= 6 && NOTIFY.substring(0, 6).equals("020400")) {
                    return_value = false;
                }
            } else if ((NOTIFY.substring(0, 2).equals("03"))) {
//        讀取
                return_value = false;
            } else if ((NOTIFY.substring(0, 2).equals("05"))) {
//        修改秘密碼
                if (NOTIFY.substring(0, 4).equals("05FF")) {
                    return_value = false;
                }
            } else if ((NOTIFY.substring(0, 2).equals("06"))) {
//        設定
                if (NOTIFY.substring(0, 4).equals("0601")
                        || NOTIFY.substring(0, 4).equals("0622")
                        || NOTIFY.substring(0, 4).equals("0641")
                        || NOTIFY.substring(0, 4).equals("065A")
                        || NOTIFY.substring(0, 4).equals("0674")
                        || NOTIFY.substring(0, 4).equals("0676")
                        || NOTIFY.substring(0, 4).equals("0678")
                        || NOTIFY.substring(0, 4).equals("067C")) {
                    return_value = false;
                }
            } else if ((NOTIFY.substring(0, 2).equals("07"))) {
                if (NOTIFY.substring(0, 4).equals("0718") || NOTIFY.substring(0, 4).equals("0722")) {
                    return_value = false;
                }
            }
        }
        return return_value;
    }

    /**
     * Blocks the calling thread for the given milliseconds. If interrupted, it prints the stack
     * trace and returns early.
     */
    private void sleeptime(int mind) {
        try {
            Thread.sleep(mind);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The overloads pick the field by parameter type, so a bare null argument does not compile
     * without a cast.
     */
    public void setReturnCallBack(MyCallBack.UseCallBack6 mCallBackBroadcast) {
        mCallBackBroadcast6 = mCallBackBroadcast;
    }

    public void setReturnCallBack(MyCallBack.UseCallBack8 mCallBackBroadcast) {
        mCallBackBroadcast8 = mCallBackBroadcast;
    }

    public void setReturnCallBack(MyCallBack.UseCallBack2 mCallBackBroadcast) {
        mCallBackBroadcast2 = mCallBackBroadcast;
    }

    public void setReturnCallBack(MyCallBack.UseCallBack mCallBackBroadcast) {
        mUseCallBack = mCallBackBroadcast;
    }

    /**
     * UID is used only in the 0507 reply of ChangePW.
     */
    public void setUID(String UID) {
        this.UID = UID;
    }

    /**
     * AC3 needs at least 16 characters in "ChangeMasterPW" mode, where it is split at 12.
     */
    public void setAC3(String AC3) {
        this.AC3 = AC3;
    }

    public void setCounter(String Counter) {
        this.Counter = Counter;
    }

    /**
     * ChangePW tests the values "NFC" and "ChangeMasterPW". The default is "NFC".
     */
    public void setActivateKind(String ActivateKind) {
        this.ActivateKind = ActivateKind;
    }

    /**
     * Decides whether the 0506 success step stores the master password or an empty string.
     */
    public void isMemMasterPW(Boolean lb_memMasterPW) {
        this.lb_memMasterPW = lb_memMasterPW;
    }

    /**
     * Needs at least 16 characters for 0602. It is also saved at 010A when KeyKind is "01".
     */
    public void setMasterPWD(String MasterPWD) {
        this.MasterPWD = MasterPWD;
    }

    /**
     * Its address keys every database read and write, and its name feeds the 010A save, so it must
     * be set before a key or open flow.
     */
    public void setDevice(BluetoothDevice Device) {
        this.Device = Device;
    }

    public void setNextFlow(String arg) {
        next_flow = arg;
    }

    public void setOtherArg(String arg) {
        other_arg = arg;
    }

    public void setKeyKind(String KeyKind) {
        this.KeyKind = KeyKind;
    }

    /**
     * StartDate and EndDate are 14-character strings compared against fixed sentinel values in
     * SetKey code 04.
     */
    public void setStartDate(String StartDate) {
        this.StartDate = StartDate;
    }

    public void setEndDate(String EndDate) {
        this.EndDate = EndDate;
    }

    /**
     * Read as a decimal number, except for the no-limit value "999999".
     */
    public void setUseTimes(String UseTimes) {
        this.UseTimes = UseTimes;
    }

    /**
     * Used by 010A. The open flow replaces it with the stored key at 0202 03.
     */
    public void setKeyA(String KeyA) {
        this.KeyA = KeyA;
    }

    /**
     * Appended after the first 12 challenge characters in every open command.
     */
    public void setPWD(String PWD) {
        this.PWD = PWD;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public void setOpenType(String OpenType) {
        this.OpenType = OpenType;
    }

    /**
     * Values from 0 to 255 fit the two hex digits of the open command.
     */
    public void setAutoCloseSec(int AutoCloseSec) {
        this.AutoCloseSec = AutoCloseSec;
    }

    /**
     * Replaced by SetKey code 08 when that notification is exactly 12 characters.
     */
    public void setKeymem(String Keymem) {
        this.Keymem = Keymem;
    }

    public void isNetkey(Boolean isNetkey) {
        this.isNetkey = isNetkey;
    }

    /**
     * Returns the last challenge, or null before any notification has set one.
     */
    public String getT1() {
        return ls_t1;
    }
}
