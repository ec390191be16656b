/*
 * Runs whole Bluetooth lock jobs through the app's screens against a simulated lock: adding admin
 * and user keys, activating by QR code, resetting the setup password by NFC card, changing it,
 * listing, renaming and deleting keys, reading the log, setting the clock and reading firmware.
 * Each test builds a Lock with lock(), either gives it a saved key through keyFor or presents it
 * as new, then drives the views by id with Host's click, type and waitFor. The checks cover both
 * sides: the Lock object's fields, such as master, keys, clockOffset and cardCounter, and the rows
 * the app saved in DatabaseHelper under the lock's address. waitFor is used wherever a Bluetooth
 * reply has to arrive before the screen or the data can change.
 */
package com.zenviria.phonekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.ActivationCard;
import standin.Lock;

/** The lock jobs over Bluetooth, against the stand-in lock. */
public class LockJobsTest extends Host {
    /**
     * The same address is the lock's Bluetooth address and the key the database rows are stored
     * under.
     */
    private static final String ADDRESS = "A0:B1:C2:D3:E4:01";

    private void setupPassword(String pin) {
        // Splits a 16-character PIN across the four fields, four characters each:
        // "1111222233334444" gives "1111", "2222", "3333", "4444". A shorter PIN makes substring
        // throw.
        for (int i = 0; i < 4; i++) type(new int[]{R.id.etSetupPWD1, R.id.etSetupPWD2, R.id.etSetupPWD3, R.id.etSetupPWD4}[i], pin.substring(4 * i, 4 * i + 4));
    }

    @Test
    public void addingALockMakesAnAdminKeyAfterAWrongSetupPassword() {
        Lock lock = lock("COE12345678", ADDRESS);
        // The lock clock starts a day (86400 seconds) behind. The later check that it is within 5
        // seconds shows that adding a key also sets the lock's clock.
        lock.clockOffset = -86400;
        newDevice(lock);
        click(R.id.bt_offlinekey);
        // Pressing next with the fields empty must raise the empty-password alert without
        // contacting the lock.
        click(R.id.BTNnext);
        assertEquals(activity.getString(R.string.AlertDialogMessage0204), alert());
        setupPassword("1111222233334444");
        click(R.id.BTNnext);
        // A wrong password gets the lock-side refusal, shown as setkey01 filled with "2" and "5".
        // The test waits until the password screen is back and its next button is enabled before
        // retrying.
        waitFor(() -> alert().startsWith(String.format(activity.getString(R.string.setkey01), "2", "5")));
        waitFor(() -> screen() instanceof FragmentBLEDeviceSetkeySetuppwdInput && view(R.id.BTNnext).isEnabled());

        setupPassword(lock.master);
        click(R.id.BTNnext);
        waitFor(() -> screen() instanceof FragmentBLEDeviceSetkeySelectkindtimeInput);
        click(R.id.next);
        waitFor(() -> screen() instanceof FragmentBLEDeviceSetkeySetName);
        // A name of a single space is refused with an error on the field, and the screen stays
        // put.
        type(R.id.editTextKeyName, " ");
        click(R.id.btnext);
        assertNotNull(((TextView) view(R.id.editTextKeyName)).getError());
        type(R.id.editTextKeyName, "Ann");
        type(R.id.editTextlockName, "Front door");
        click(R.id.btnext);
        waitFor(() -> screen() instanceof FragmentHomePage);
        assertEquals(activity.getString(R.string.setkey34), ShadowToast.getTextOfLatestToast());

        DatabaseHelper db = activity.getdb();
        assertEquals("01", db.GetBleData("KeyType", ADDRESS));
        assertEquals("Front door", db.GetBleData("LockName", ADDRESS));
        assertEquals(lock.master, db.GetBleData("MasterPW", ADDRESS));
        assertTrue(Math.abs(lock.clockOffset) < 5);
        assertEquals(1, lock.keys.size());
        Lock.Key key = lock.keys.values().iterator().next();
        assertEquals(key.keyB, db.GetBleData("KeyB", ADDRESS));
        assertEquals(-1, key.uses);
        // Key names are stored as hex padded with "20" (space) pairs to 12 bytes. "Ann" is 3 bytes
        // plus 9 spaces.
        assertEquals(new Userstar().StringToHex("Ann") + "202020202020202020", key.name);
        // One saved key in the database matches the one key the lock now holds. A key use count of
        // -1 is what this admin key is expected to carry.
        assertEquals(1, db.GetBleKeyCounter().intValue());
        ListView home = view(R.id.listViewlock);
        // The list fills in after the home screen appears, so the test waits for a child at index
        // 1 and reads the lock name from it.
        waitFor(() -> home.getChildCount() > 1);
        assertEquals("Front door", ((TextView) home.getChildAt(1).findViewById(R.id.tv_lockname)).getText().toString());
    }

    @Test
    public void aUserKeyCarriesItsTimeWindowAndUses() {
        Lock lock = lock("SCO12345678", ADDRESS);
        // A master with leading zeros, so the first field can be left empty and the remaining
        // three fields still match.
        lock.master = "0000123456781234";
        newDevice(lock);
        click(R.id.bt_offlinekey);
        type(R.id.etSetupPWD2, "1234");   // the leading zeros left out
        type(R.id.etSetupPWD3, "5678");
        type(R.id.etSetupPWD4, "1234");
        click(R.id.BTNnext);
        waitFor(() -> screen() instanceof FragmentBLEDeviceSetkeySelectkindtimeInput);
        // Picks the user authority in the chooser, then turns on the time limit so the end-date
        // and use-count rows take effect.
        click(R.id.ll_authority);
        click(R.id.tv_s_user);
        click(R.id.tv_s_ok);
        click(R.id.iv_usetime_switch);
        click(R.id.ll_endtime);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) ((android.view.ViewGroup) shadowOf(picker).getView()).getChildAt(0)).updateDate(2099, 11, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.ll_usetimes);
        AlertDialog uses = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) shadowOf(uses).getView()).setValue(2);
        uses.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The picker value 2 is shown as "3" uses, and 3 is what the lock and the database both
        // receive.
        assertEquals("3", text(R.id.tv_usetimes));
        click(R.id.next);
        waitFor(() -> screen() instanceof FragmentBLEDeviceSetkeySetName);
        click(R.id.btnext);
        waitFor(() -> screen() instanceof FragmentHomePage);

        DatabaseHelper db = activity.getdb();
        assertEquals("02", db.GetBleData("KeyType", ADDRESS));
        // A user key is saved without the setup password, unlike the admin key in the test above.
        assertEquals("", db.GetBleData("MasterPW", ADDRESS));
        assertEquals("3", db.GetBleData("KeyTimes", ADDRESS));
        assertTrue(db.GetBleData("EndDate", ADDRESS).startsWith("20991231"));
        Lock.Key key = lock.keys.values().iterator().next();
        assertEquals(3, key.uses);
        // The key's end on the lock is the number of seconds from 2000-01-01 00:00:00 to the saved
        // end date in GMT, computed with the app's own Userstar helpers.
        assertEquals(new Userstar().getSec("20000101000000", new Userstar().get_GMT(db.GetBleData("EndDate", ADDRESS))), key.end);
    }

    @Test
    public void aNewLockIsActivatedByQrCodeAndItsNewSetupPasswordThenAddsAKey() {
        Lock lock = lock("COE12345678", ADDRESS);
        // An unactivated lock with no master makes the app open the activation-code screen instead
        // of the key screens.
        lock.activated = false;
        lock.master = "";
        newDevice(lock);
        waitFor(() -> screen() instanceof FragmentBLEDeviceActivationCodeInput);
        click(R.id.qrcode);
        // The scan result is fed back by hand to the intent the QR button started. The first
        // result, the UID plus a wrong code, must be refused with Actrivation08.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", lock.uid + "0011").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals(activity.getString(R.string.Actrivation08), alert());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", lock.uid + lock.ac).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The UID plus the lock's real code activates it and moves on to choosing a new setup
        // password.
        waitFor(() -> screen() instanceof FragmentBLEDeviceChangeSetuppwdInput);
        setupPassword("8765432187654321");
        click(R.id.BTNnext);
        // The confirming alert shows the new password, and by then the lock holds it as master.
        waitFor(() -> alert().contains("8765432187654321"));
        assertTrue(lock.activated);
        assertEquals("8765432187654321", lock.master);

        waitFor(() -> screen() instanceof FragmentBLEDeviceSetkeyKindInput);
        click(R.id.bt_offlinekey);
        // Back on the key screens, the first field is already filled with the first four
        // characters of the new password.
        assertEquals("8765", text(R.id.etSetupPWD1));
        click(R.id.BTNnext);
        waitFor(() -> screen() instanceof FragmentBLEDeviceSetkeySelectkindtimeInput);
    }

    @Test
    public void aForgottenSetupPasswordIsResetWithTheCardOverNfc() {
        // NFC hardware and the NFC system feature are both switched on, so the app treats the
        // reset link as usable.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Lock lock = lock("COE12345678", ADDRESS);
        keyFor(lock, "01", "Front door");
        lock.master = "5555666677778888";   // the phone no longer knows it
        // The "30" job must land on the old-password screen with the forgotten-password link
        // visible, as the wait below checks.
        setting(lock, "Front door", "30");
        waitFor(() -> screen() instanceof FragmentBLEDeviceChangeSetupPwdOldPwdInput && view(R.id.tv_forgetSetupPWD).getVisibility() == View.VISIBLE);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        click(R.id.tv_forgetSetupPWD);
        Intent read = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The read request carries a 20-character T1 for the card exchange.
        assertEquals(20, read.getStringExtra("T1").length());
        // The NFC activity is built from the same intent and given the card's tag. It must finish
        // by itself, and its result code and intent are then handed back to the main activity by
        // hand.
        ActivityController<ActivityNFCVerify> verify = Robolectric.buildActivity(ActivityNFCVerify.class, read).setup();
        shadowOf(NfcAdapter.getDefaultAdapter(verify.get())).dispatchTagDiscovered(ActivationCard.tagFor(lock));
        assertTrue(verify.get().isFinishing());
        shadowOf(activity).receiveResult(read, shadowOf(verify.get()).getResultCode(), shadowOf(verify.get()).getResultIntent());
        waitFor(() -> screen() instanceof FragmentBLEDeviceChangeSetuppwdInput);
        setupPassword("1212343456567878");
        click(R.id.BTNnext);
        waitFor(() -> screen() instanceof FragmentHomePage);
        // The new password reaches both the lock and the database, and the lock's card counter
        // rises to 1.
        assertEquals("1212343456567878", lock.master);
        assertEquals("1212343456567878", activity.getdb().GetBleData("MasterPW", ADDRESS));
        assertEquals(1, lock.cardCounter);
    }

    @Test
    public void theSetupPasswordChangesOnlyWithTheRightOldOne() {
        Lock lock = lock("COE12345678", ADDRESS);
        keyFor(lock, "01", "Front door");
        setting(lock, "Front door", "30");
        waitFor(() -> screen() instanceof FragmentBLEDeviceChangeSetupPwdOldPwdInput);
        // The wrong old password must only be sent once the connection is up, or no refusal would
        // come back.
        waitFor(() -> activity.findDeviceInfo(lock.device).getConnState());
        setupPassword("9999999999999999");
        click(R.id.BTNnext);
        // A wrong old password is refused with AlertDialogMessage0213 filled with "1", and the
        // screen stays on old-password input.
        waitFor(() -> alert().startsWith(String.format(activity.getString(R.string.AlertDialogMessage0213), "1")));
        setupPassword(lock.master);
        click(R.id.BTNnext);
        waitFor(() -> screen() instanceof FragmentBLEDeviceChangeSetuppwdInput);
        setupPassword("4444333322221111");
        click(R.id.BTNnext);
        waitFor(() -> screen() instanceof FragmentHomePage);
        assertEquals("4444333322221111", lock.master);
        assertEquals("4444333322221111", activity.getdb().GetBleData("MasterPW", ADDRESS));
    }

    @Test
    public void theKeysInALockAreListedRenamedAndDeleted() {
        Lock lock = lock("COE12345678", ADDRESS);
        keyFor(lock, "01", "Front door");
        // Six more keys give seven in all. The IMEI ends in the index twice, so i = 5 gives
        // "0000000000000055".
        for (int i = 0; i < 6; i++) {
            Lock.Key other = new Lock.Key();
            other.imei = "00000000000000" + i + i;
            other.name = new Userstar().StringToHex("guest" + i) + "202020202020202020";
            lock.addKey(other);
        }
        setting(lock, "Front door", "31", FragmentBLEKeyManage.class);
        ListView list = view(R.id.listViewkey);
        // Keys come in pages: five first, then the remaining two after next. The second row of the
        // second page is named "guest5".
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        click(R.id.bt_next);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("guest5", ((java.util.List<?>) list.getAdapter().getItem(1)).get(0));

        // Renaming that row sends "Cleaner" (7 bytes) padded with five spaces to 12 bytes, stored
        // under the lock key id "000007".
        list.getAdapter().getView(1, null, list).findViewById(R.id.ImageViewedit).performClick();
        View rename = dialog("EditKeyNameDialog");
        ((TextView) rename.findViewById(R.id.keyname)).setText("Cleaner");
        rename.findViewById(R.id.bt_ok).performClick();
        waitFor(() -> alert().equals(activity.getString(R.string.setfinal)));
        assertEquals(new Userstar().StringToHex("Cleaner") + "2020202020", lock.keys.get("000007").name);

        // Deleting the first row of the second page removes key "000006", leaving six of the
        // seven.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ImageViewdelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !lock.keys.containsKey("000006"));
        assertEquals(6, lock.keys.size());
    }

    @Test
    public void aSetupPasswordChangedElsewhereIsAskedForAndSaved() {
        Lock lock = lock("COE12345678", ADDRESS);
        keyFor(lock, "01", "Front door");
        setting(lock, "Front door", "31", FragmentBLEKeyManage.class);
        ListView list = view(R.id.listViewkey);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The lock's master is changed behind the phone's back, so the delete is refused and the
        // app asks for the password.
        lock.master = "0000000000001111";
        list.getAdapter().getView(0, null, list).findViewById(R.id.ImageViewdelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View ask = dialog("EditMasterPWDialog");
        ((TextView) ask.findViewById(R.id.etSetupPWD4)).setText("1111");   // the leading zeros left out
        ((android.widget.CheckBox) ask.findViewById(R.id.cbmember)).setChecked(false);
        ShadowDialog.reset();
        ask.findViewById(R.id.btok).performClick();
        // Three seconds of waiting lets the retried delete go through. An empty alert means no
        // refusal came back.
        later(3);
        assertEquals("", alert());   // the lock took the padded password
        assertEquals("1234567812345678", activity.getdb().GetBleData("MasterPW", ADDRESS));   // not to be remembered
        ListView reread = view(R.id.listViewkey);

        // This time the checkbox is left as the dialog opened it, and the password typed in all
        // four fields is written to the database.
        lock.master = "1111111111111111";
        reread.getAdapter().getView(0, null, reread).findViewById(R.id.ImageViewdelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View again = dialog("EditMasterPWDialog");
        for (int i = 0; i < 4; i++) ((TextView) again.findViewById(new int[]{R.id.etSetupPWD1, R.id.etSetupPWD2, R.id.etSetupPWD3, R.id.etSetupPWD4}[i])).setText("1111");
        again.findViewById(R.id.btok).performClick();
        assertEquals("1111111111111111", activity.getdb().GetBleData("MasterPW", ADDRESS));
    }

    @Test
    public void theHistoryLogShowsTheLocksRecordsByPage() {
        Lock lock = lock("COE12345678", ADDRESS);
        keyFor(lock, "01", "Front door");
        // Seven records with rising timestamps (900000000 plus the index, as 8 hex digits) and
        // names padded with spaces to 12 bytes.
        for (int i = 0; i < 7; i++) lock.log.add(new Lock.Entry("03", "01", String.format("%08X", 900000000 + i), new Userstar().StringToHex("user" + i) + "2020202020202020"));
        setting(lock, "Front door", "32", FragmentBLEDeviceHistoryLog.class);
        ListView list = view(R.id.listViewlog);
        // The log shows five records per page, newest first, so "user6" leads. The next page holds
        // the other two and enables the previous button.
        waitFor(() -> list.getAdapter().getCount() == 5);
        TextView newest = list.getAdapter().getView(0, null, list).findViewById(R.id.tvname);
        assertEquals("user6", newest.getText().toString());
        click(R.id.btnext);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(view(R.id.btprevious).isEnabled());
    }

    @Test
    public void theLockClockTakesThePhonesTime() {
        Lock lock = lock("COE12345678", ADDRESS);
        keyFor(lock, "01", "Front door");
        // A clock a day behind makes the time job ask first (time01). Confirming brings the lock
        // within 5 seconds and raises no further alert.
        lock.clockOffset = -86400;
        setting(lock, "Front door", "33");
        waitFor(() -> alert().equals(activity.getString(R.string.time01)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDialog.reset();
        waitFor(() -> Math.abs(lock.clockOffset) < 5);
        assertEquals("", alert());
    }

    @Test
    public void theFirmwareVersionIsTheLocks() {
        Lock lock = lock("COE12345678", ADDRESS);
        lock.firmware = "27";
        keyFor(lock, "01", "Front door");
        setting(lock, "Front door", "34", FragmentBLESettingFirmwareVersion.class);
        // The lock's firmware "27" is shown with a "1." prefix.
        waitFor(() -> text(R.id.tv_oldver).equals("1.27"));
    }
}
