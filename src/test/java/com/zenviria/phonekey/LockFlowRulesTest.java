/*
 * Feeds hex notification strings straight into the activity's UserstarLockFlow and checks the
 * reply string FlowData returns, the callback it fires and the message it raises. flow() launches
 * the activity and installs a callback that records each call in seen, so the size of seen counts
 * the notifications that got through. message() clears earlier dialogs, feeds one notification,
 * lets posted work run and reads the alert text. The refusal tests need a connected lock and a
 * chosen device and key kind before any notification is fed. The retry test needs open type,
 * password and key settings made before the first FlowData call.
 */
package com.zenviria.phonekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Lock;

/** The rules of UserstarLockFlow that every lock job rests on. */
public class LockFlowRulesTest extends Host {
    /**
     * Each callback call adds its two arguments joined by a colon. JUnit makes a new test instance
     * per method, so every test starts with an empty list.
     */
    private final List<String> seen = new ArrayList<>();

    private UserstarLockFlow flow() {
        launch();
        UserstarLockFlow flow = activity.getUserstarLockFlow();
        // The callback has to be installed before any FlowData call, or accepted notifications
        // leave no trace in seen and the counting tests read zero.
        flow.setReturnCallBack((MyCallBack.UseCallBack6) (i, a) -> seen.add(i + ":" + a));
        return flow;
    }

    private String message(String notification) {
        // The reset keeps an older dialog from being read, so alert() returns only what this
        // notification raised.
        ShadowDialog.reset();
        activity.getUserstarLockFlow().FlowData(notification);
        // Dialogs are shown through posted work, so the looper has to run before the alert can be
        // read.
        idle();
        return alert();
    }

    @Test
    public void aRepeatedNotificationIsDroppedUnlessItMayRepeat() {
        UserstarLockFlow flow = flow();
        // Sent twice, "010001" adds one entry (total 1), while "039912002201" and "067401" each
        // add two (totals 3 and 5). The flow drops a notification identical to the one before it,
        // except for those allowed to repeat.
        flow.FlowData("010001");
        flow.FlowData("010001");
        assertEquals(1, seen.size());
        flow.FlowData("039912002201");
        flow.FlowData("039912002201");
        assertEquals(3, seen.size());
        flow.FlowData("067401");
        flow.FlowData("067401");
        assertEquals(5, seen.size());
    }

    @Test
    public void aShortOrMalformedNotificationEndsTheFlow() {
        UserstarLockFlow flow = flow();
        // Too-short input ("01", "0102") and the malformed "0906AB" all return "end", and so does
        // "0104" once the use count is the non-numeric "99x". None of these reaches the callback.
        assertEquals("end", flow.FlowData("01"));
        assertEquals("end", flow.FlowData("0102"));
        assertEquals("end", flow.FlowData("0906AB"));
        flow.setUseTimes("99x");
        assertEquals("end", flow.FlowData("0104"));
        assertTrue(seen.isEmpty());
    }

    @Test
    public void aKeyBOfTheWrongLengthIsRefusedAndAGoodOneAccepted() {
        UserstarLockFlow flow = flow();
        // After the "0106" prefix, four hex characters are refused with "010700" and twenty are
        // accepted with "010701".
        assertEquals("010700", flow.FlowData("0106ABCD"));
        assertEquals("010701", flow.FlowData("01061234567890ABCDEF1234"));
    }

    @Test
    public void eachRefusalOfTheLockReachesItsMessage() {
        // The refusal messages need a real connection: the lock is put in range, the scan must
        // list exactly one device, then the test connects and waits for the connected state.
        Lock lock = lock("COE12345678", "A0:B1:C2:D3:E4:01");
        keyFor(lock, "01", "Front door");
        lock.inRange();
        flow();
        waitFor(() -> activity.getDeviceInfoList().size() == 1);
        activity.connect(lock.device);
        waitFor(() -> activity.findDeviceInfo(lock.device).getConnState());
        // Each pair is a notification and the text its alert must start with. Some texts are
        // format strings filled with the numbers expected for that code. The shown alert must also
        // contain the notification's first six characters.
        String[][] cases = {
                {"020200", activity.getString(R.string.openblelock01)},
                {"02020100015180", activity.getString(R.string.openblelock02)},
                {"020202", activity.getString(R.string.openblelock03)},
                {"020204", activity.getString(R.string.openblelock11)},
                {"020251", activity.getString(R.string.openblelock05)},
                {"020402", activity.getString(R.string.openblelock06)},
                {"020403", activity.getString(R.string.openblelock03)},
                {"010201", String.format(activity.getString(R.string.setkey01), "2", "5")},
                {"010202", String.format(activity.getString(R.string.setkey01), "1", "5")},
                {"010203", String.format(activity.getString(R.string.setkey02), "5")},
                {"010211", activity.getString(R.string.setkey03)},
                {"010224", String.format(activity.getString(R.string.setkey02), "4")},
                {"050411", String.format(activity.getString(R.string.Actrivation01), "1")},
                {"050412", String.format(activity.getString(R.string.Actrivation01), "2")},
                {"050413", activity.getString(R.string.Actrivation02)},
                {"050421", String.format(activity.getString(R.string.AlertDialogMessage0213), "1")},
                {"050422", String.format(activity.getString(R.string.AlertDialogMessage0213), "2")},
                {"050423", activity.getString(R.string.AlertDialogMessage0214)},
                {"050435", String.format(activity.getString(R.string.setkey02), "5")},
                {"061400", activity.getString(R.string.Actrivation12) + activity.getString(R.string.error)},
                {"063200", activity.getString(R.string.Actrivation12) + activity.getString(R.string.error)},
                {"064202", activity.getString(R.string.key29)},
                {"065202", activity.getString(R.string.setkey18)},
                {"072600", activity.getString(R.string.sharekey07)},
                {"072602", activity.getString(R.string.sharekey20)},
                {"010A00", activity.getString(R.string.AlertDialogMessage9999)},
        };
        // Device and key kind are set once before the loop, so every case runs in the same
        // context.
        activity.getUserstarLockFlow().setDevice(lock.device);
        activity.getUserstarLockFlow().setKeyKind("02");
        for (String[] c : cases) {
            String shown = message(c[0]);
            assertTrue(c[0] + " showed " + shown, shown.startsWith(c[1]) && shown.contains(c[0].substring(0, 6)));
        }
        // This notification's alert also carries the clock-correction text, checked apart from the
        // loop's prefix test.
        assertTrue(message("02020100015180").contains(activity.getString(R.string.CorrectionTime02)));
    }

    @Test
    public void aWrongSetupPasswordAtTheLogOrKeysOpensItsDialog() {
        flow();
        // The tag decides how the flow reacts. With the key-management screen current, each of
        // these three refusals opens the setup-password dialog.
        activity.CurrentFragmentTag = "FragmentBLEKeyManage";
        for (String refusal : new String[]{"062200", "064200", "065200"}) {
            activity.getUserstarLockFlow().FlowData(refusal);
            idle();
            // The dialog is dismissed and the looper run before the next refusal. Otherwise
            // findFragmentByTag could find the leftover dialog and the next check would pass
            // without a new one.
            assertTrue(activity.getFragmentManager().findFragmentByTag("EditMasterPWDialog") != null);
            ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("EditMasterPWDialog")).dismiss();
            idle();
        }
    }

    @Test
    public void theOpenRetryLadderUsesTheLocksKeyBThenGivesUp() {
        UserstarLockFlow flow = flow();
        Lock lock = lock("COE12345678", "A0:B1:C2:D3:E4:01");
        Lock.Key key = keyFor(lock, "01", "Front door");
        flow.setDevice(lock.inRange().device);
        // Open type, password, auto-close seconds and the net-key flag are all set before the
        // first notification, because the reply below is built from the key and password held by
        // the flow.
        flow.setOpenType("03");
        flow.setPWD(key.pwd);
        flow.setAutoCloseSec(10);
        flow.isNetkey(false);
        String t1 = "0123456789ABCDEF0123";
        // The first reply is "0203", then triv over keyA, keyB split into 12 and 8 characters, and
        // the first 12 characters of t1 followed by the password, then "0a".
        String first = flow.FlowData("020203" + t1);
        assertEquals("0203" + new triv().get_triv(key.keyA, key.keyB.substring(0, 12), key.keyB.substring(12, 20), t1.substring(0, 12) + key.pwd) + "0a", first);
        String lockKeyB = "FEDCBA9876543210FEDC";
        // When the lock refuses with its own key B appended, the second try swaps in that key B,
        // split 12 and 8 the same way.
        assertEquals("0203" + new triv().get_triv(key.keyA, lockKeyB.substring(0, 12), lockKeyB.substring(12), t1.substring(0, 12) + key.pwd) + "0a",
                flow.FlowData("020400" + lockKeyB));
        // A bare refusal makes a third try with all-zero key parts. The test expects this reply to
        // end in uppercase "0A".
        assertEquals("0203" + new triv().get_triv(key.keyA, "000000000000", "00000000", t1.substring(0, 12) + key.pwd) + "0A",
                flow.FlowData("020400"));
        // A fourth refusal ends the flow, and the toast posted after idle() starts with the
        // give-up message.
        assertEquals("end", flow.FlowData("020400"));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.openblelock07)));
    }
}
