/*
 * Checks the home screen list of saved keys: which rows appear and which locks are marked in
 * range, receivers across the activity lifecycle, and the no-key, no-location and Bluetooth-off
 * hints. It also covers the per-lock switches on the row and in settings, a net key refusing those
 * switches, drag reordering, renaming, removing, and back twice to leave. row() and rowNames()
 * read the list's laid-out children by their lock-name view, so they see only rows currently on
 * screen. openSettings() clicks a row's settings area. settingSwitch() finds a settings TableRow
 * by tag and returns its second child as the switch image. State is checked in the database
 * through DatabaseHelper.GetBleData by column and address.
 */
package com.zenviria.phonekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Lock;
import standin.WebService;

/** The jobs on the phone's own lock list (home screen). */
public class LockListTest extends Host {
    private DatabaseHelper db() {
        return activity.getdb();
    }

    private View row(String name) {
        ListView list = view(R.id.listViewlock);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_lockname);
            // Only children that have a lock-name view and match the text exactly count, so a name
            // must equal the row's shown text.
            if (tv != null && tv.getText().toString().equals(name)) return list.getChildAt(i);
        }
        // A missing row fails the test with the name asked for, not with a null view later on.
        throw new AssertionError("no row " + name);
    }

    private String rowNames() {
        ListView list = view(R.id.listViewlock);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tv_lockname);
            // Children without a lock-name view are skipped. Each name is followed by ";", so two
            // rows read "A;B;".
            if (tv != null) names.append(tv.getText()).append(';');
        }
        return names.toString();
    }

    private void openSettings(String name) {
        row(name).findViewById(R.id.ll_set).performClick();
        idle();
    }

    private ImageView settingSwitch(String tag) {
        TableLayout table = view(R.id.tl_setting_01);
        // The switch is taken to be the row's second child. A row laid out otherwise makes the
        // cast fail.
        return (ImageView) ((TableRow) table.findViewWithTag(tag)).getChildAt(1);
    }

    @Test
    public void listsEverySavedKeyAndMarksTheLocksInRange() {
        Lock front = lock("COE12345678", "A0:B1:C2:D3:E4:01");
        // Two saved keys, but only the front lock is in range. The wait for exactly one scanned
        // device makes the marks below settled.
        keyFor(front, "01", "Front door");
        keyFor(lock("SCO87654321", "A0:B1:C2:D3:E4:02"), "02", "Back door");
        front.inRange();
        launch();
        waitFor(() -> activity.getDeviceInfoList().size() == 1);
        assertEquals("Front door;Back door;", rowNames());
        assertEquals(View.VISIBLE, row("Front door").findViewById(R.id.ImageViewConnect).getVisibility());
        // The connect mark is INVISIBLE, not GONE, on the out-of-range row, and both hints stay
        // hidden while keys exist.
        assertEquals(View.INVISIBLE, row("Back door").findViewById(R.id.ImageViewConnect).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.textViewnodivice).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_nolocation).getVisibility());
        ListView list = view(R.id.listViewlock);
        // The position counts back from the footers to the last lock row. The long click has no
        // assertion and only has to run without throwing.
        list.getOnItemLongClickListener().onItemLongClick(list, row("Back door"), list.getCount() - list.getFooterViewsCount() - 1, 0);
    }

    @Test
    public void theAppListensForTheLocksOnceAfterComingBack() {
        launch();
        int listening = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        // A full stop and restart must leave the receiver count unchanged, so coming back does not
        // register the receivers twice.
        controller.pause().stop().restart().resume();
        idle();
        assertEquals(listening, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        controller.pause().stop();
        activity.CurrentFragmentTag = "FragmentBLEDeviceActivationCodeInput";   // that screen keeps no receiver
        controller.restart().resume();
        activity.CurrentFragmentTag = "FragmentHomePage";
        controller.pause().stop();
        // After a resume under the activation tag and a stop under the home tag, one fewer
        // receiver is registered than at the start.
        assertEquals(listening - 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }


    @Test
    public void hintsShowWithoutKeysAndWithoutLocationOrBluetooth() {
        launch();
        // With no keys, after six seconds the no-device hint shows and the location hint stays
        // hidden.
        later(6);
        assertEquals(View.VISIBLE, view(R.id.textViewnodivice).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_nolocation).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // Denied location and, with it granted, Bluetooth off each show the location hint at
        // launch.
        assertEquals(View.VISIBLE, view(R.id.ll_nolocation).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        assertEquals(View.VISIBLE, view(R.id.ll_nolocation).getVisibility());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Turning Bluetooth back on hides the hint within two seconds without a relaunch.
        later(2);
        assertEquals(View.GONE, view(R.id.ll_nolocation).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void switchesChangeFromTheRowAndFromSettings() {
        keyFor(lock("COE12345678", "A0:B1:C2:D3:E4:01"), "01", "Front door");
        launch();
        row("Front door").findViewById(R.id.touch_open).performClick();
        assertEquals("1", db().GetBleData("touch_open", "A0:B1:C2:D3:E4:01"));
        row("Front door").findViewById(R.id.auto_connect).performClick();
        assertEquals("1", db().GetBleData("default_openview", "A0:B1:C2:D3:E4:01"));
        for (int on : new int[]{R.id.ll_touch, R.id.ll_autocconnect}) {   // the white label stands on the button's colour
            android.graphics.Bitmap art = ((android.graphics.drawable.BitmapDrawable) row("Front door").findViewById(on).getBackground()).getBitmap();
            // A top-left alpha of 0xFF means the button background is fully opaque behind the
            // label.
            assertEquals(0xFF, android.graphics.Color.alpha(art.getPixel(0, 0)));
        }

        openSettings("Front door");
        // Tags "14", "15" and "13" are the vibrate, sound and touch-open switches, as the stored
        // columns show. Each click flips the value: vibrate goes 0 then back to 1, and touch-open,
        // set to 1 from the row, goes to 0.
        ImageView vibrate = settingSwitch("14");
        vibrate.performClick();
        assertEquals("0", db().GetBleData("default_vibrate", "A0:B1:C2:D3:E4:01"));
        settingSwitch("15").performClick();
        assertEquals("0", db().GetBleData("default_sound", "A0:B1:C2:D3:E4:01"));
        settingSwitch("13").performClick();
        assertEquals("0", db().GetBleData("touch_open", "A0:B1:C2:D3:E4:01"));
        vibrate.performClick();
        assertEquals("1", db().GetBleData("default_vibrate", "A0:B1:C2:D3:E4:01"));
    }

    @Test
    public void aNetKeyRowRefusesItsSwitches() {
        WebService.Account owner = account("owner@example.com", "secret1", "Owner");
        WebService.NetLock net = new WebService.NetLock();
        net.lid = "87654321";
        net.owner = owner.id;
        net.n = "Office";
        net.type = "COE";
        net.enabled = true;
        // A net lock owned by the account, with a grant of competence "0", appears once logged in
        // as a row named with a leading "@".
        web.netLocks.put(net.lid, net);
        WebService.Grant grant = new WebService.Grant();
        grant.lid = net.lid;
        grant.acc = owner.id;
        grant.competence = "0";
        web.grants.add(grant);
        loggedIn(owner);
        launch();
        waitFor(() -> rowNames().equals("@Office;"));
        row("@Office").findViewById(R.id.touch_open).performClick();
        // The touch switch on a net-key row is refused with netkey33, and the touch-open counter
        // stays at 0.
        assertEquals(activity.getString(R.string.netkey33), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().GetCounterTouchOpen());
    }

    @Test
    public void draggingALockSavesTheOrderAndTheListFollows() {
        keyFor(lock("COE12345678", "A0:B1:C2:D3:E4:01"), "01", "Front door");
        keyFor(lock("SCO87654321", "A0:B1:C2:D3:E4:02"), "01", "Back door");
        launch();
        click(R.id.right_menu_1);
        DragSortListView list = view(R.id.dslvList);
        // Moving the first item below the second and leaving the sort screen saves the front
        // lock's order_sort as "1", and the home list then shows the back door first.
        list.moveItem(0, 1);
        click(R.id.left_ico);
        assertEquals("1", db().GetBleData("order_sort", "A0:B1:C2:D3:E4:01"));
        assertEquals("Back door;Front door;", rowNames());
    }

    @Test
    public void renamingSavesTheNameAndRefusesAnEmptyOne() {
        keyFor(lock("COE12345678", "A0:B1:C2:D3:E4:01"), "02", "Front door");
        launch();
        openSettings("Front door");
        ((TableRow) ((TableLayout) view(R.id.tl_setting_01)).findViewWithTag("10")).performClick();
        idle();
        MenuItem save = ((Toolbar) view(R.id.tb_toolbar)).getMenu().findItem(R.id.menu1);
        // A name of two spaces is refused with a toast, and the saved name stays as it was.
        type(R.id.et_lockName, "  ");
        ((Toolbar) view(R.id.tb_toolbar)).getMenu().performIdentifierAction(R.id.menu1, 0);
        assertEquals(activity.getString(R.string.Input) + activity.getString(R.string.setkey25), ShadowToast.getTextOfLatestToast());
        assertEquals("Front door", db().GetBleData("LockName", "A0:B1:C2:D3:E4:01"));
        type(R.id.et_lockName, "Garden gate");
        ((Toolbar) view(R.id.tb_toolbar)).getMenu().performIdentifierAction(save.getItemId(), 0);
        idle();
        assertEquals("Garden gate", db().GetBleData("LockName", "A0:B1:C2:D3:E4:01"));
        activity.getFragmentManager().popBackStack();
        idle();
        assertTrue(rowNames().contains("Garden gate;"));
    }

    @Test
    public void removingAKeyAsksFirstThenDropsItFromTheList() {
        keyFor(lock("COE12345678", "A0:B1:C2:D3:E4:01"), "01", "Front door");
        keyFor(lock("SCO87654321", "A0:B1:C2:D3:E4:02"), "02", "Back door");
        launch();
        openSettings("Front door");
        ((TableRow) ((TableLayout) view(R.id.tl_setting_01)).findViewWithTag("11")).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirm dialog must name the deletion before anything is removed. Two keys are still
        // saved at that point.
        assertTrue(shadowOf(confirm).getMessage().toString().contains(activity.getString(R.string.delkey)));
        assertEquals(2, db().GetBleKeyCounter().intValue());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Once confirmed, the lock's row is gone from the database, so GetBleData returns null,
        // and only the back door remains listed.
        assertEquals(null, db().GetBleData("LockName", "A0:B1:C2:D3:E4:01"));
        assertEquals("Back door;", rowNames());
    }

    @Test
    public void backTwiceOnTheHomeScreenEndsTheApp() {
        launch();
        // The first back shows the exit toast and keeps the activity. A second back right after it
        // finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
