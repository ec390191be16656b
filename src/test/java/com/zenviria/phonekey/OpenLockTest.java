/*
 * Tests that build a Lock from a name such as COE12345678 and a Bluetooth address, give the phone
 * a key through the Host helpers, and bring the lock in range. Each then opens the lock's screen
 * from the home list, presses the open button, and checks the lock's state and log, the status
 * texts and the DatabaseHelper rows. Time moves only through later, so the relock countdown and
 * the connect timeout are checked on both sides of their deadline. openScreenOf needs the lock in
 * range before it runs.
 */
package com.zenviria.phonekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Lock;

/** Opening a lock with the phone's own key, against the stand-in lock. */
public class OpenLockTest extends Host {
    /**
     * Only rows that exist as child views are searched, so a name scrolled out of the list is
     * never clicked and the final wait is not met. Every matching row is clicked, not just the
     * first.
     */
    private void openScreenOf(Lock lock, String rowName) {
        launch();
        ListView list = view(R.id.listViewlock);
        waitFor(() -> activity.getDeviceInfoList().size() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_lockname);
            if (tv != null && tv.getText().toString().equals(rowName)) list.getChildAt(i).performClick();
        }
        // The connection is checked on both sides: the lock's link and the connect04 label on the
        // screen.
        waitFor(() -> lock.isConnected() && text(R.id.tv_connect).equals(activity.getString(R.string.connect04)));
    }

    @Test
    public void anAutoLockingLockOpensCountsTheUseAndLocksAgain() {
        Lock lock = lock("COE12345678", "A0:B1:C2:D3:E4:01");
        lock.battery = "01";
        // The last argument is the key's use count; the one open below takes it from 5 to the
        // asserted 4.
        Lock.Key key = keyFor(lock, "01", "Front door", 5);
        lock.inRange();
        openScreenOf(lock, "Front door");
        waitFor(() -> text(R.id.tv_battery).equals(activity.getString(R.string.power06)));
        // Kept to show that the open replaces keyB: the phone stores the new value as KeyB and
        // keeps the old one as KeyB_2.
        String oldKeyB = key.keyB;

        click(R.id.iv_autoopen_lock);
        waitFor(() -> lock.unlocked && text(R.id.tv_locktype).equals(activity.getString(R.string.status02)));
        assertEquals(4, key.uses);
        assertTrue(!key.keyB.equals(oldKeyB));
        DatabaseHelper db = activity.getdb();
        assertEquals(key.keyB, db.GetBleData("KeyB", lock.address));
        assertEquals(oldKeyB, db.GetBleData("KeyB_2", lock.address));
        assertEquals("1", db.GetBleData("UseTimes", lock.address));
        // The battery value reaches the server under 12345678, the digits of the lock's name.
        assertEquals("01", web.battery.get("12345678")[0]);
        assertEquals(1, lock.log.size());

        later(3);
        // Fed straight to the flow handler three seconds into the open state, as if the lock had
        // reported the open again.
        activity.getUserstarLockFlow().FlowData("020401" + "0123456789ABCDEF0123");   // the open reported again: 10 s anew
        later(6);
        // Six seconds after the repeat the screen still shows open, and eleven seconds after it
        // shows locked, which brackets a ten-second countdown started from the repeat.
        assertEquals(activity.getString(R.string.status02), text(R.id.tv_locktype));   // one countdown, not two
        later(5);
        assertFalse(lock.unlocked);
        assertEquals(activity.getString(R.string.status01), text(R.id.tv_locktype));
    }

    @Test
    public void aLockThatDoesNotAnswerTimesOutOnceAfterTenSecondsWhenAskedTwice() {
        launch();
        // No Lock is built for this address, so nothing answers the connect.
        android.bluetooth.BluetoothDevice silent = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A0:B1:C2:D3:E4:09");
        activity.connect(silent);
        later(1);
        activity.connect(silent);   // asked again while the first wait runs
        later(6);
        // Seven seconds after the first ask no lock06 toast has appeared; at twelve it has, which
        // is past ten seconds from either ask.
        assertFalse(activity.getString(R.string.lock06).equals(ShadowToast.getTextOfLatestToast()));
        later(5);
        assertEquals(activity.getString(R.string.lock06), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aManualLockOpensAndThenLocksAgain() {
        Lock lock = lock("SCO12345678", "A0:B1:C2:D3:E4:01");
        keyFor(lock, "02", "Back door");
        lock.inRange();
        openScreenOf(lock, "Back door");
        click(R.id.iv_autoopen_lock);
        waitFor(() -> lock.unlocked);
        later(2);
        assertEquals(activity.getString(R.string.status02), text(R.id.tv_locktype));
        later(10);
        // Checked twelve seconds after the open, which is past the point where the auto-locking
        // lock closed again.
        assertTrue(lock.unlocked);   // a manual lock stays open
        click(R.id.iv_autoopen_lock);
        waitFor(() -> !lock.unlocked);
        later(2);
        assertEquals(activity.getString(R.string.status01), text(R.id.tv_locktype));
        // Entry 1 is the second press; entry 0 is the open.
        assertEquals("07", lock.log.get(1).action);

        // Dropping the link must show the ll_note bar and the status00 text, and reconnecting is
        // then done from that bar.
        lock.linkLost();
        waitFor(() -> view(R.id.ll_note).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.status00), text(R.id.tv_locktype));
        click(R.id.textreconnect);
        waitFor(() -> lock.isConnected() && text(R.id.tv_connect).equals(activity.getString(R.string.connect04)));
        click(R.id.iv_autoopen_lock);
        // Nothing is asserted after leaving; the test passes if the pending reply and timers run
        // for two seconds on the closed screen without error.
        click(R.id.left_ico);   // left before the button comes back
        later(2);
    }

    @Test
    public void anOpenOnlyLockOpensAndShowsItselfLocked() {
        Lock lock = lock("EBK12345678", "A0:B1:C2:D3:E4:01");
        keyFor(lock, "02", "Gate");
        lock.inRange();
        openScreenOf(lock, "Gate");
        click(R.id.iv_autoopen_lock);
        // An open-only lock writes one log entry, but the screen ends on status01, not status02.
        waitFor(() -> lock.log.size() == 1);
        later(2);
        assertEquals("03", lock.log.get(0).action);
        assertEquals(activity.getString(R.string.status01), text(R.id.tv_locktype));
        click(R.id.iv_autoopen_lock);
        click(R.id.left_ico);   // left before the button comes back
        later(2);
    }

    @Test
    public void aGarageDoorGoesUpStopsAndGoesDown() {
        Lock lock = lock("GRG12345678", "A0:B1:C2:D3:E4:01");
        keyFor(lock, "01", "Garage");
        lock.inRange();
        openScreenOf(lock, "Garage");
        assertTrue(screen() instanceof FragmentOperatorGRG);
        for (int id : new int[]{R.id.iv_up, R.id.iv_stop, R.id.iv_down}) {
            int before = lock.log.size();
            // Each button is pressed only once it is enabled, and each press must add exactly one
            // log entry, so the three actions land in press order.
            waitFor(() -> view(id).isEnabled());
            click(id);
            waitFor(() -> lock.log.size() == before + 1);
        }
        assertEquals("03", lock.log.get(0).action);
        assertEquals("08", lock.log.get(1).action);
        assertEquals("07", lock.log.get(2).action);
    }

    @Test
    public void theLockRefusesAnExpiredOrUsedUpKeyWithItsMessage() {
        Lock lock = lock("COE12345678", "A0:B1:C2:D3:E4:01");
        Lock.Key key = keyFor(lock, "02", "Front door", 5);
        // An end one hour before the lock's own clock makes the key expired.
        key.end = lock.now() - 3600;
        lock.inRange();
        openScreenOf(lock, "Front door");
        click(R.id.iv_autoopen_lock);
        waitFor(() -> alert().startsWith(activity.getString(R.string.openblelock02)));
        assertTrue(alert().contains(activity.getString(R.string.CorrectionTime02)));
        // Clearing the end and using up the key changes the refusal reason, so the second press
        // meets openblelock03 instead.
        key.end = -1;
        key.uses = 0;
        later(7);
        click(R.id.iv_autoopen_lock);
        waitFor(() -> alert().startsWith(activity.getString(R.string.openblelock03)));
        assertFalse(lock.unlocked);
        // A refused open leaves the stored use count at 0.
        assertEquals("0", activity.getdb().GetBleData("UseTimes", lock.address));
    }
}
