/*
 * Tests that drive a lock's password-and-card setting screen, FragmentPwCardSet, whose two child
 * fragments hold the keypad-password tab and the card tab. After each add, rename and delete they
 * check the Lock's codes and cards maps. Names reach the lock hex-encoded, so the name helper
 * turns a stored field back into text with Userstar.HexToString before comparing. A third test
 * reaches the card-number screen through the menu and the about page, and reads the number the
 * lock reports for the card at its reader.
 */
package com.zenviria.phonekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.Lock;

/** Keypad passwords, access cards and the card number, against the stand-in lock. */
public class PwCardTest extends Host {
    /**
     * Set by passwordsAndCards or by the card-number test, and read by every check on codes and
     * cards.
     */
    private Lock lock;

    /**
     * Builds the lock and a key, then opens setting 35, expecting a FragmentPwCardSet. The tests
     * wait for its two child fragments before they call tab.
     */
    private void passwordsAndCards() {
        lock = lock("COE12345678", "A0:B1:C2:D3:E4:01");
        keyFor(lock, "01", "Front door");
        setting(lock, "Front door", "35", FragmentPwCardSet.class);
    }

    /** The tab's own screen: 0 keypad passwords, 1 cards. */
    private View tab(int index) {
        ((TabLayout) view(R.id.tab_layout)).getTabAt(index).select();
        idle();
        for (Fragment f : screen().getChildFragmentManager().getFragments()) {
            // Index 0 returns the keypad fragment's view. Any other index returns the first child
            // that is not the keypad fragment, which is the card tab.
            if ((index == 0) == (f instanceof FragmentPwCardSetViewpagerPw)) return f.getView();
        }
        // Reached when no matching child fragment is attached yet, which is why the tests wait for
        // two child fragments before calling tab.
        throw new AssertionError("no tab " + index);
    }

    private void press(View tab, int id) {
        tab.findViewById(id).performClick();
        idle();
    }

    private String name(String hex24) {
        // Decodes a hex name as the lock stores it and drops the surrounding spaces.
        return new Userstar().HexToString(hex24).trim();
    }

    @Test
    public void keypadPasswordsAreAddedListedRenamedAndDeleted() {
        passwordsAndCards();
        waitFor(() -> screen().getChildFragmentManager().getFragments().size() == 2);
        View pw = tab(0);
        press(pw, R.id.new_data);
        waitFor(() -> pw.findViewById(R.id.ll_lockpw).getVisibility() == View.VISIBLE);
        ((TextView) pw.findViewById(R.id.pw)).setText("12345");
        press(pw, R.id.bt_ok);
        // A five-digit password is refused on the field itself, with AlertDialogMessage0207 filled
        // in with 6.
        assertEquals(String.format(activity.getString(R.string.AlertDialogMessage0207), "6"), ((TextView) pw.findViewById(R.id.pw)).getError().toString());
        ((TextView) pw.findViewById(R.id.pw)).setText("246810");
        ((TextView) pw.findViewById(R.id.username)).setText("Alice");
        press(pw, R.id.bt_ok);
        waitFor(() -> lock.codes.size() == 1);
        // Each codes value holds the password at index 0 and the hex name at index 1.
        String[] code = lock.codes.values().iterator().next();
        assertEquals("246810", code[0]);
        assertEquals("Alice", name(code[1]));

        later(2);
        press(pw, R.id.new_data);
        ((TextView) pw.findViewById(R.id.pw)).setText("135790");
        ((TextView) pw.findViewById(R.id.username)).setText("Bob");
        press(pw, R.id.bt_ok);
        waitFor(() -> lock.codes.size() == 2);

        later(2);
        press(pw, R.id.del_data);
        ListView list = pw.findViewById(R.id.listViewkey);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Adapter items are lists with the password at index 2; row 0 holds the first password
        // added.
        assertEquals("246810", ((List<?>) list.getAdapter().getItem(0)).get(2));
        list.getAdapter().getView(1, null, list).findViewById(R.id.ImageViewedit).performClick();
        ((TextView) pw.findViewById(R.id.username)).setText("Robert");
        press(pw, R.id.bt_ok);
        // Row 1 is checked against the second key in the codes map's order, so the rename must
        // land on Bob's entry.
        waitFor(() -> name(lock.codes.get(new java.util.ArrayList<>(lock.codes.keySet()).get(1))[1]).equals("Robert"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.ImageViewdelete).performClick();
        ok();
        waitFor(() -> lock.codes.size() == 1);

        later(2);
        // Leaves the list first, then deletes everything once the prompt is confirmed.
        press(pw, R.id.bt_cancel2);
        press(pw, R.id.del_alldata);
        ok();
        waitFor(() -> lock.codes.isEmpty());
    }

    @Test
    public void cardsAreEnrolledListedRenamedDeletedAndTheModeClosed() {
        passwordsAndCards();
        waitFor(() -> screen().getChildFragmentManager().getFragments().size() == 2);
        later(1);
        View card = tab(1);
        press(card, R.id.new_data);
        waitFor(() -> card.findViewById(R.id.ll_lockpw).getVisibility() == View.VISIBLE);
        ((TextView) card.findViewById(R.id.username)).setText("Blue card");
        // Saving the name makes the lock wait for a card; the card presented next is stored under
        // that name.
        press(card, R.id.bt_ok);
        lock.presentCard("04A1B2C3D4E5F601");
        waitFor(() -> lock.cards.size() == 1);
        assertEquals("Blue card", name(lock.cards.values().iterator().next()));

        later(2);
        press(card, R.id.del_data);
        ListView list = card.findViewById(R.id.listViewkey);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ImageViewedit).performClick();
        ((TextView) card.findViewById(R.id.username)).setText("Red card");
        press(card, R.id.bt_ok);
        waitFor(() -> name(lock.cards.values().iterator().next()).equals("Red card"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.ImageViewdelete).performClick();
        ok();
        waitFor(() -> lock.cards.isEmpty());

        later(2);
        press(card, R.id.bt_cancel2);
        press(card, R.id.new_data);
        ((TextView) card.findViewById(R.id.username)).setText("Green card");
        press(card, R.id.bt_ok);
        lock.presentCard("04A1B2C3D4E5F602");
        waitFor(() -> lock.cards.size() == 1);
        later(2);
        press(card, R.id.del_alldata);
        ok();
        waitFor(() -> lock.cards.isEmpty());

        later(2);
        // Saving with no name puts the lock in card mode. iv_returnf, once confirmed, takes it out
        // again, so the card presented afterwards is not stored.
        press(card, R.id.new_data);
        press(card, R.id.bt_ok);
        later(2);
        press(card, R.id.iv_returnf);
        ok();
        later(1);
        lock.presentCard("04A1B2C3D4E5F603");   // the lock has left card mode
        later(1);
        assertTrue(lock.cards.isEmpty());
    }

    @Test
    public void theCardNumberIsShownAndNoCardIsSaidSo() {
        lock = lock("COE12345678", "A0:B1:C2:D3:E4:01");
        // The number the lock reports for the card at its reader.
        lock.cardAtReader = "04A1B2C3D4E5F601";
        lock.inRange();
        launch();
        // From the menu, item 0 and then about item 2 lead to the device list; its first device
        // opens FragmentCardNumber.
        click(R.id.left_ico);
        ((ListView) view(R.id.listViewmenu)).performItemClick(null, 0, 0);
        idle();
        ((FragmentAbout) screen()).onItemClick(2);
        idle();
        ListView devices = view(R.id.listViewdevice);
        waitFor(() -> devices.getAdapter().getCount() > 0);
        devices.performItemClick(null, 0, 0);
        waitFor(() -> screen() instanceof FragmentCardNumber && text(R.id.textViewcard).equals("04A1B2C3D4E5F601"));

        // The all-F value must show the Actrivation03 text instead of a number.
        lock.cardAtReader = "FFFFFFFFFFFFFFFF";
        // Going back lands on FragmentCheckCardNumber, whose device list is read again as a new
        // view.
        activity.getFragmentManager().popBackStack();
        waitFor(() -> screen() instanceof FragmentCheckCardNumber);
        ListView again = view(R.id.listViewdevice);
        waitFor(() -> again.getAdapter().getCount() > 0);
        again.performItemClick(null, 0, 0);
        waitFor(() -> screen() instanceof FragmentCardNumber && text(R.id.textViewcard).equals(activity.getString(R.string.Actrivation03)));
    }
}
