/*
 * Tests for jobs that touch both a Lock and the WebService model: opening and naming share slots,
 * and giving a slot's key to an account or by code and cancelling it. Others cover receiving a
 * shared key on a new phone, switching the net key, and managing and using net-key grants. people
 * builds the two accounts and the lock. sharedSlot and netKeyGranted write lock and server state
 * directly, so a test can start where an owner's job would have left things. The assertions
 * compare the lock's fields with the server records the app wrote and with the phone's
 * DatabaseHelper rows.
 */
package com.zenviria.phonekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Lock;
import standin.WebService;

/** Sharing keys and net keys: the jobs that need both the stand-in lock and the web service. */
public class ShareNetKeyTest extends Host {
    /**
     * The one Bluetooth address used for the lock and for every DatabaseHelper lookup.
     */
    private static final String ADDRESS = "A0:B1:C2:D3:E4:01";
    private Lock lock;
    /**
     * Built by people. owner holds the lock and guest is the account that keys are given to.
     */
    private WebService.Account owner, guest;

    private void people() {
        owner = account("owner@example.com", "se#ret1", "Owner");   // '#' and '&' must reach the server as typed
        guest = account("guest@example.com", "se#ret2", "Guest");
        // Every test starts from this lock, except the open-only test, which replaces it.
        lock = lock("COE12345678", ADDRESS);
    }

    /** The owner has opened share slot A00001 and shared it, as the owner's jobs leave it. */
    private WebService.Share sharedSlot(String select, String acc) {
        // select and acc come from the caller: the tests pass A with an account id, or P with an
        // eight-digit code. use starts at 1 and ti at 3, and the receiving test later finds those
        // 3 uses on the lock key.
        Lock.Slot slot = lock.slots.get("A00001");
        slot.open = true;
        slot.keyA = "0123456789ABCDEF0123";
        slot.data = "FEDCBA9876543210FEDC";
        WebService.Share share = new WebService.Share();
        share.pk = 7;
        share.lid = "12345678";
        share.ra = "A00001";
        share.order = "1";
        share.owner = owner.id;
        // The share copies the slot's keyA and data so that lock and server agree, as the slot
        // test also checks after a real open.
        share.a = slot.keyA;
        share.e = slot.data;
        share.type = "COE";
        share.name = "Front door";
        share.use = "1";
        share.select = select;
        share.acc = acc;
        share.start = "20200101000000";
        share.end = "20991231235959";
        share.ti = "3";
        web.shares.add(share);
        return share;
    }

    /** The owner has turned the net key on and granted it, as those jobs leave lock and server. */
    private void netKeyGranted(WebService.Account to) {
        // Writes the lock's net state and a NetLock named Office, then one grant for the owner
        // (shareid 101, competence 0) and one for to (shareid 102, competence 2). Passing the
        // owner as to adds two owner grants, which is why the grant test removes index 1.
        lock.netOn = true;
        lock.netKeyA = "00112233445566778899";
        lock.netKeyB = "99887766554433221100";
        WebService.NetLock net = new WebService.NetLock();
        net.lid = "12345678";
        net.owner = owner.id;
        net.keyA = lock.netKeyA;
        net.keyB = lock.netKeyB;
        net.n = "Office";
        net.type = "COE";
        net.enabled = true;
        web.netLocks.put(net.lid, net);
        for (WebService.Account a : new WebService.Account[]{owner, to}) {
            WebService.Grant g = new WebService.Grant();
            g.shareid = a == owner ? 101 : 102;
            g.lid = net.lid;
            g.acc = a.id;
            g.competence = a == owner ? "0" : "2";
            web.grants.add(g);
        }
    }

    /**
     * Setting 21 shows three slot rows. The first switch opens A00001 and must post one share that
     * matches the slot.
     */
    @Test
    public void shareSlotsOpenCloseAndTakeANameInLockAndServer() {
        people();
        keyFor(lock, "01", "Front door");
        loggedIn(owner);
        setting(lock, "Front door", "21");
        waitFor(() -> screen() instanceof FragmentSharekeyStartclose);
        ListView slots = view(R.id.listkey);
        waitFor(() -> slots.getAdapter().getCount() == 3);
        ((Switch) slots.getAdapter().getView(0, null, slots).findViewById(R.id.switchopen)).setChecked(true);
        waitFor(() -> web.shares.size() == 1);
        assertTrue(lock.slots.get("A00001").open);
        assertEquals(lock.slots.get("A00001").data, web.shares.get(0).e);
        assertEquals(lock.slots.get("A00001").keyA, web.shares.get(0).a);

        slots.getAdapter().getView(1, null, slots).findViewById(R.id.texttitle).performClick();
        // Tapping row 1's title opens the rename dialog for slot A00002.
        View rename = dialog("EditKeyNameDialog");
        ((TextView) rename.findViewById(R.id.keyname)).setText("Cleaner");
        rename.findViewById(R.id.bt_ok).performClick();
        // The name is stored as hex and can be longer than the encoded text, so only its start is
        // compared.
        waitFor(() -> lock.slots.get("A00002").name.startsWith(new Userstar().StringToHex("Cleaner")));

        ((Switch) slots.getAdapter().getView(0, null, slots).findViewById(R.id.switchopen)).setChecked(false);
        // Switching off both deletes the server share and closes the slot.
        waitFor(() -> web.shares.isEmpty());
        assertFalse(lock.slots.get("A00001").open);
    }

    @Test
    public void shareSlotsSendALoggedOutUserToLogIn() {
        people();
        keyFor(lock, "01", "Front door");
        setting(lock, "Front door", "21");
        // Without loggedIn, the same setting sends the user to the login screen.
        waitFor(() -> screen() instanceof FragmentLogin);
    }

    @Test
    public void aKeyIsSharedToAnAccountOrByCodeAndTheShareCancelled() {
        people();
        loggedIn(owner);
        WebService.Share share = sharedSlot("A", "");
        // use starts at 0 here. Giving the key sets it to 1 and cancelling sets it back to 0, as
        // the waits below check.
        share.use = "0";
        launch();
        click(R.id.left_ico);
        ((ListView) view(R.id.listViewmenu)).performItemClick(null, 0, 0);
        idle();
        ListView shares = view(R.id.lv_keylist);
        waitFor(() -> shares.getAdapter().getCount() == 1);
        shares.performItemClick(null, 0, 0);
        waitFor(() -> screen() instanceof FragmentSharekeyDetail && !text(R.id.et_startdate).isEmpty());
        // An empty account is refused on the field with sharekey29. An unknown account brings up
        // the sharekey25 alert.
        click(R.id.bt_ok);
        assertEquals(activity.getString(R.string.sharekey29), ((TextView) view(R.id.et_account)).getError().toString());
        type(R.id.et_account, "nobody@example.com");
        click(R.id.bt_ok);
        waitForAlert(R.string.sharekey25);
        type(R.id.et_account, guest.id);
        type(R.id.et_times, "3");
        click(R.id.bt_ok);
        // Giving the key to the guest with 3 uses sets use, acc and ti on the share.
        waitFor(() -> share.use.equals("1"));
        assertEquals(guest.id, share.acc);
        assertEquals("3", share.ti);

        click(R.id.bt_cancel);
        waitFor(() -> share.use.equals("0"));
        ((RadioButton) view(R.id.rb_noaccount)).setChecked(true);
        // Sharing without an account fills the account field with an eight-character code and
        // requires a name. It asks for confirmation before saving the share as P with that code.
        String code = text(R.id.et_account);
        assertEquals(8, code.length());
        type(R.id.et_name, "");
        click(R.id.bt_ok);
        assertNotNull(((TextView) view(R.id.et_name)).getError());
        type(R.id.et_name, "Plumber");
        click(R.id.bt_ok);
        ok();
        waitFor(() -> share.use.equals("1") && share.select.equals("P"));
        assertEquals(code, share.acc);
        assertEquals("Plumber", share.toName);

        activity.getFragmentManager().popBackStack();
        idle();
        ListView again = view(R.id.lv_keylist);
        waitFor(() -> again.getAdapter().getCount() == 1);
        settle();
        // With the share gone from the server, cancel on the detail screen must return to the list
        // at once, since the assertion follows the click with no wait.
        web.shares.clear();   // withdrawn elsewhere meanwhile
        again.performItemClick(null, 0, 0);
        waitFor(() -> screen() instanceof FragmentSharekeyDetail);
        settle();
        click(R.id.bt_cancel);
        assertTrue(screen() instanceof FragmentNetShareKeyListAll);
    }

    @Test
    public void theInvitedAccountReceivesTheKeyAndOpensTheLockWithIt() {
        people();
        WebService.Share share = sharedSlot("A", guest.id);
        loggedIn(guest);
        // The key is received on a new phone with the guest logged in; use becomes 2 once the name
        // screen shows.
        newDevice(lock);
        click(R.id.tv_getshartkey);
        waitFor(() -> screen() instanceof FragmentSharekeySetLockName);
        assertEquals("2", share.use);
        type(R.id.editTextElockName, "Holiday flat");
        click(R.id.btok);
        waitFor(() -> screen() instanceof FragmentHomePage);
        DatabaseHelper db = activity.getdb();
        // The received key is stored as type 03 in slot A00001, with the keyB the lock issued.
        assertEquals("03", db.GetBleData("KeyType", ADDRESS));
        assertEquals("A00001", db.GetBleData("mem_address", ADDRESS));
        assertEquals(lock.keys.get("A00001").keyB, db.GetBleData("KeyB", ADDRESS));
        assertEquals(3, lock.keys.get("A00001").uses);

        ListView list = view(R.id.listViewlock);
        waitFor(() -> list.getChildCount() > 1 && activity.getDeviceInfoList().size() > 0);
        // Row 1 is the received lock; opening it costs one use, 3 to 2.
        list.getChildAt(1).performClick();
        waitFor(() -> lock.isConnected() && text(R.id.tv_connect).equals(activity.getString(R.string.connect04)));
        click(R.id.iv_autoopen_lock);
        waitFor(() -> lock.unlocked);
        assertEquals(2, lock.keys.get("A00001").uses);
    }

    @Test
    public void aKeySharedByCodeNeedsTheRightCode() {
        people();
        WebService.Share share = sharedSlot("P", "01654321");
        newDevice(lock);
        click(R.id.tv_getshartkey);
        View ask = dialog("EditDownloadPWDialog");
        ((TextView) ask.findViewById(R.id.pw)).setText("01000000");
        // A wrong code brings up the sharekey07 alert and leaves use at 1. The dialog then appears
        // again, and the right code downloads the key.
        ask.findViewById(R.id.bt_ok).performClick();
        waitForAlert(R.string.sharekey07);
        assertEquals("1", share.use);
        View again = dialog("EditDownloadPWDialog");
        ((TextView) again.findViewById(R.id.pw)).setText("01654321");
        again.findViewById(R.id.bt_ok).performClick();
        waitFor(() -> screen() instanceof FragmentSharekeySetLockName);
        assertEquals("2", share.use);
        assertTrue(lock.keys.containsKey("A00001"));
    }

    @Test
    public void theNetKeyIsTurnedOnAndOffInLockAndServer() {
        people();
        keyFor(lock, "01", "Front door");
        loggedIn(owner);
        setting(lock, "Front door", "22");
        waitFor(() -> screen() instanceof FragmentNetkeyStartclose && view(R.id.bt_openclose).isEnabled());
        // While the net key is off the label reads BTNclose. Pressing asks for confirmation with
        // netkey03 and then for a lock name, which may not be empty.
        assertEquals(activity.getString(R.string.BTNclose), text(R.id.tv_netkeysctype));
        click(R.id.bt_openclose);
        waitFor(() -> alert().startsWith(activity.getString(R.string.netkey03)));
        ok();
        waitFor(() -> screen() instanceof FragmentNetkeySetlockname);
        type(R.id.editTextElockName, "");
        click(R.id.btok);
        assertNotNull(((TextView) view(R.id.editTextElockName)).getError());
        // The '&' must reach the server as typed, and the saved NetLock must carry the lock's two
        // net keys and this name.
        type(R.id.editTextElockName, "Office & Co");
        click(R.id.btok);
        waitFor(() -> screen() instanceof FragmentHomePage && web.netLocks.containsKey("12345678"));
        WebService.NetLock net = web.netLocks.get("12345678");
        assertTrue(lock.netOn && net.enabled);
        assertEquals(lock.netKeyA, net.keyA);
        assertEquals(lock.netKeyB, net.keyB);
        assertEquals("Office & Co", net.n);

        setting(lock, "Front door", "22");
        waitFor(() -> screen() instanceof FragmentNetkeyStartclose && view(R.id.bt_openclose).isEnabled());
        // Once the net key is on, the label reads BTNopen, and pressing turns the key off on both
        // sides without asking for a name.
        assertEquals(activity.getString(R.string.BTNopen), text(R.id.tv_netkeysctype));
        click(R.id.bt_openclose);
        waitFor(() -> screen() instanceof FragmentHomePage && !net.enabled);
        assertFalse(lock.netOn);
    }

    /**
     * Opens the key list from menu item 0 and switches to the net tab at once.
     */
    private void openLockList() {
        launch();
        click(R.id.left_ico);
        ((ListView) view(R.id.listViewmenu)).performItemClick(null, 0, 0);
        idle();
        ((RadioButton) view(R.id.rb_netkey)).setChecked(true);   // while the share list still loads
        idle();
    }

    /**
     * Waits for the combined list, settles pending work, picks the net tab, and waits for its two
     * grant rows.
     */
    private ListView netTab() {
        waitFor(() -> screen() instanceof FragmentNetShareKeyListAll);
        settle();
        ((RadioButton) view(R.id.rb_netkey)).setChecked(true);
        ListView grants = view(R.id.lv_keylist);
        waitFor(() -> grants.getAdapter().getCount() == 2);
        return grants;
    }

    @Test
    public void aNetKeyIsGivenChangedAndRevoked() {
        people();
        netKeyGranted(owner);
        // netKeyGranted(owner) adds two owner grants; dropping index 1 leaves only the owner's own
        // grant.
        web.grants.remove(1);
        loggedIn(owner);
        openLockList();
        ((Toolbar) view(R.id.tb_toolbar)).getMenu().performIdentifierAction(R.id.menu1, 0);
        idle();
        // The toolbar's menu1 leads to the list of net locks this owner can grant, here one.
        ListView locks = view(R.id.listViewlock);
        waitFor(() -> locks.getAdapter().getCount() == 1);
        locks.performItemClick(null, 0, 0);
        idle();
        click(R.id.bt_ok);
        assertNotNull(((TextView) view(R.id.editTextacc)).getError());
        type(R.id.editTextacc, guest.id);
        // Timed mode makes the start field open pickers. The last dialog shown is the date picker,
        // and the one before it is cancelled.
        click(R.id.LinearLayouthastime);
        click(R.id.editTextstarttime);
        java.util.List<android.app.Dialog> pickers = ShadowDialog.getShownDialogs();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) pickers.get(pickers.size() - 1);
        date.updateDate(2030, 0, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pickers.get(pickers.size() - 2).cancel();   // no time picked
        ((Switch) view(R.id.switchweek)).setChecked(true);
        ((android.widget.ToggleButton) view(R.id.tb_6)).setChecked(true);
        ((android.widget.ToggleButton) view(R.id.tb_7)).setChecked(true);
        type(R.id.editTextstartcyc, "08:00");
        type(R.id.editTextendcyc, "18:00");
        click(R.id.bt_ok);
        waitFor(() -> web.grants.size() == 2);
        // The weekly switch with toggles 6 and 7 gives kind 1 and week 67, and 08:00 becomes
        // 080000. The start holds the picked date with the picker's month 0 stored as 01, followed
        // by 0000 because no time was picked.
        WebService.Grant grant = web.grants.get(1);
        assertEquals(guest.id, grant.acc);
        assertEquals("2", grant.competence);
        assertEquals("1", grant.kind);
        assertEquals("67", grant.week);
        assertEquals("080000", grant.wstart);
        assertEquals("203001020000", grant.start.substring(0, 12));

        waitFor(() -> screen() instanceof FragmentNetkeyLocklist);
        click(R.id.menu_left);
        ListView grants = netTab();
        grants.performItemClick(null, 1, 0);
        waitFor(() -> screen() instanceof FragmentNetkeyDetail && text(R.id.editTextacc).equals(guest.id));
        ((RadioButton) view(R.id.rb_master)).setChecked(true);
        click(R.id.bt_ok);   // the weekly hours are kept as they came
        waitFor(() -> grant.competence.equals("1"));
        assertEquals("1", grant.kind);
        assertEquals("67", grant.week);
        waitFor(() -> screen() instanceof FragmentNetShareKeyListAll);
        netTab().performItemClick(null, 1, 0);
        waitFor(() -> screen() instanceof FragmentNetkeyDetail && text(R.id.editTextacc).equals(guest.id));
        // Switching to no time keeps competence 1 and sets kind 0.
        click(R.id.LinearLayoutnotime);
        click(R.id.bt_ok);
        waitFor(() -> grant.competence.equals("1") && grant.kind.equals("0"));

        netTab().performItemClick(null, 0, 0);
        waitFor(() -> screen() instanceof FragmentNetkeyDetail && text(R.id.editTextacc).equals(owner.id));
        // Deleting the owner's own grant is refused with the netkey20 toast, and saving it keeps
        // competence 0.
        click(R.id.bt_del);
        assertEquals(activity.getString(R.string.netkey20), ShadowToast.getTextOfLatestToast());
        click(R.id.bt_ok);
        waitFor(() -> !(screen() instanceof FragmentNetkeyDetail));
        assertEquals("0", web.grants.get(0).competence);

        ListView again = netTab();
        again.performItemClick(null, 1, 0);
        waitFor(() -> screen() instanceof FragmentNetkeyDetail && text(R.id.editTextacc).equals(guest.id));
        // Deleting the guest's grant after confirmation leaves one grant on the server.
        click(R.id.bt_del);
        ok();
        waitFor(() -> web.grants.size() == 1);
    }

    @Test
    public void everyoneGivenAKeyIsListedOnBothTabs() {
        // Web answers are held until runAll releases them, and each wait runs it before checking.
        // Its count is never below 0, so that part of the condition only releases the answers.
        org.robolectric.android.util.concurrent.PausedExecutorService held = holdWebAnswers();
        people();
        loggedIn(owner);
        sharedSlot("A", guest.id);
        netKeyGranted(guest);
        keyFor(lock, "01", "Front door");
        openLockList();
        ListView list = view(R.id.lv_keylist);
        waitFor(() -> held.runAll() >= 0 && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        // The net tab lists the owner's and the guest's grants, and row 1 names the guest in
        // tv_note.
        assertEquals(guest.id, ((TextView) row.findViewById(R.id.tv_note)).getText().toString());
        ((RadioButton) view(R.id.rb_shatekey)).setChecked(true);
        // The share tab holds the one share and names the guest in tv_subtitle.
        waitFor(() -> held.runAll() >= 0 && list.getAdapter().getCount() == 1);
        assertEquals(guest.id, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_subtitle)).getText().toString());

        // Setting 20 shows the same two tabs for this lock alone, with the same counts.
        setting(lock, "Front door", "20");
        waitFor(() -> screen() instanceof FragmentNetShareKeyList);
        ListView one = view(R.id.lv_keylist);
        ((RadioButton) view(R.id.rb_netkey)).setChecked(true);   // while the share list still loads
        waitFor(() -> held.runAll() >= 0 && one.getAdapter().getCount() == 2);
        ((RadioButton) view(R.id.rb_shatekey)).setChecked(true);
        waitFor(() -> held.runAll() >= 0 && one.getAdapter().getCount() == 1);
    }

    @Test
    public void aNetKeyOpensAnOpenOnlyLockAgainAfterItsReply() {
        people();
        lock = lock("EBK12345678", ADDRESS);
        netKeyGranted(guest);
        // The NetLock type is set to match the open-only lock.
        web.netLocks.get("12345678").type = "EBK";
        lock.inRange();
        loggedIn(guest);
        launch();
        ListView list = view(R.id.listViewlock);
        waitFor(() -> list.getChildCount() > 1 && activity.getDeviceInfoList().size() > 0);
        list.getChildAt(1).performClick();
        waitFor(() -> lock.isConnected() && text(R.id.tv_connect).equals(activity.getString(R.string.connect04)));
        click(R.id.iv_autoopen_lock);
        // Once the first open is confirmed on the server, a second press must open the lock again.
        waitFor(() -> lock.log.size() == 1 && web.netLog.size() == 1 && web.netLog.get(0).state.equals("confirmed"));
        click(R.id.iv_autoopen_lock);
        waitFor(() -> lock.log.size() == 2);
    }

    @Test
    public void theGrantedAccountOpensWithTheNetKeyAndTheUseIsLogged() {
        people();
        netKeyGranted(guest);
        lock.battery = "02";
        lock.inRange();
        loggedIn(guest);
        launch();
        ListView list = view(R.id.listViewlock);
        waitFor(() -> list.getChildCount() > 1 && activity.getDeviceInfoList().size() > 0);
        // Net keys show on the home list as @ followed by the NetLock name.
        assertEquals("@Office", ((TextView) list.getChildAt(1).findViewById(R.id.tv_lockname)).getText().toString());
        list.getChildAt(1).performClick();
        waitFor(() -> lock.isConnected() && text(R.id.tv_connect).equals(activity.getString(R.string.connect04)));
        String oldKeyB = lock.netKeyB;
        click(R.id.iv_autoopen_lock);
        // Opening with the net key gives the lock a new netKeyB. The app writes it back to the
        // server, along with the confirmed open and the battery value.
        waitFor(() -> lock.unlocked && !web.netLocks.get("12345678").keyB.equals(oldKeyB));
        assertEquals(lock.netKeyB, web.netLocks.get("12345678").keyB);
        assertEquals("confirmed", web.netLog.get(0).state);
        assertEquals("02", web.battery.get("12345678")[0]);

        // The owner, logged in on the same phone with a key, sees the guest's open in the log of
        // setting 23.
        activity.logout();
        loggedIn(owner);
        keyFor(lock, "01", "Front door");
        setting(lock, "Front door", "23");
        waitFor(() -> screen() instanceof FragmentNetkeyLog);
        ListView log = view(R.id.listViewlog);
        waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() == 1);
        assertTrue(((TextView) log.getAdapter().getView(0, null, log).findViewById(android.R.id.text2)).getText().toString().contains(guest.id));
    }
}
