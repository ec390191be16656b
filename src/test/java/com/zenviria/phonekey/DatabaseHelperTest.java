/*
 * Checks DatabaseHelper's key, account and notification tables on Robolectric's application, with
 * keys from addKey that differ only in address, end time and times.
 */
package com.zenviria.phonekey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * All other fields are fixed; the address is what DeleteBleKey and SetBleTimes select by.
     */
    private void addKey(String address, String end, String keyTimes) {
        db.AddBleKey("key", address, "COE", "12345678", "A", "B", "00000000", "01", "COE", "IMEI",
                "20200101000000", end, keyTimes, "", "000001", "", "");
    }

    @Test
    public void keyIsListedUntilDeleted() {
        addKey("AA:BB:CC:DD:EE:01", "FFFFFFFFFFFFFF", "999999");
        assertEquals(1, db.GetBleAllKey().length);
        assertEquals("AA:BB:CC:DD:EE:01", db.GetBleAllKey()[0][1]);
        db.DeleteBleKey("AA:BB:CC:DD:EE:01");
        assertEquals(0, db.GetBleAllKey().length);
    }

    /**
     * Key 01 ends at FFFFFFFFFFFFFF with 999999 times and stays; key 02 ended on 2021-01-01,
     * already past; key 03 had 1 time, which SetBleTimes spends. clearkey removes the last two.
     */
    @Test
    public void clearkeyDropsExpiredAndUsedUpKeys() {
        addKey("AA:BB:CC:DD:EE:01", "FFFFFFFFFFFFFF", "999999");
        addKey("AA:BB:CC:DD:EE:02", "20210101000000", "999999");
        addKey("AA:BB:CC:DD:EE:03", "FFFFFFFFFFFFFF", "1");
        db.SetBleTimes("AA:BB:CC:DD:EE:03");
        db.clearkey();
        assertEquals(1, db.GetBleKeyCounter().intValue());
        assertEquals("AA:BB:CC:DD:EE:01", db.GetBleAllKey()[0][1]);
    }

    /**
     * cleardb empties the key table but keeps the stored account and notifications; column 1 of a
     * getFCM row holds the first value given to add_fcm.
     */
    @Test
    public void notificationsAreListedAndCleardbKeepsThemAndTheAccount() {
        db.add_fcm("Opened", "Front door");
        db.member_account("me@example.com", "7077", "Me", true);
        addKey("AA:BB:CC:DD:EE:01", "FFFFFFFFFFFFFF", "999999");
        db.cleardb();
        assertEquals(0, db.GetBleAllKey().length);
        assertEquals("me@example.com", db.GetAccount()[0]);
        assertEquals(1, db.getFCM().length);
        assertEquals("Opened", db.getFCM()[0][1]);
    }

    /**
     * With remember, GetAccount returns id, password, name and 1; saving again without remember
     * blanks the three strings and gives 0.
     */
    @Test
    public void rememberedAccountComesBack() {
        db.member_account("me@example.com", "7077", "Me", true);
        assertArrayEquals(new String[]{"me@example.com", "7077", "Me", "1"}, db.GetAccount());
        db.member_account("me@example.com", "7077", "Me", false);
        assertArrayEquals(new String[]{"", "", "", "0"}, db.GetAccount());
    }
}
