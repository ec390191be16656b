/*
 * Checks the converters of AES, triv and Userstar against fixed values, and Userstar's time
 * helpers under a pinned time zone.
 */
package com.zenviria.phonekey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.TimeZone;

public class CipherAndFormatTest {
    private final AES aes = new AES();

    @Test
    public void aesMatchesFips197() throws Exception {
        String plain = aes.parseHexStr2Ascii("00112233445566778899AABBCCDDEEFF");
        String key = aes.parseHexStr2Ascii("000102030405060708090A0B0C0D0E0F");
        // Encrypt2 answers in upper-case hex; Decrypt2 accepts lower-case hex.
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", AES.Encrypt2(plain, key));
        assertEquals("00112233445566778899AABBCCDDEEFF", aes.parseAscii2HexStr(AES.Decrypt2("69c4e0d86a7b0430d8cdb78070b4c55a", key)));
    }

    @Test
    public void triviumGivesTheEstreamZeroKeyStreamXoredOntoD() {
        String zero20 = "00000000000000000000";
        assertEquals("FBE0BF265859051B517A", new triv().get_triv(zero20, "000000000000", "00000000", zero20));
        // Only d's last hex digit differs (01), so only bit 72, the lowest bit of the tenth output
        // byte, flips: 7A becomes 7B.
        assertEquals("FBE0BF265859051B517B", new triv().get_triv(zero20, "000000000000", "00000000", "00000000000000000001"));
    }

    @Test
    public void hexAndTextBothWays() {
        Userstar u = new Userstar();
        assertEquals("E99680616B", u.StringToHex("門ak"));
        assertEquals("門ak", u.HexToString("e99680616b"));
        assertEquals((short) 0x1234, u.buildUint16((byte) 0x12, (byte) 0x34));
    }

    @Test
    public void lockTimesBothWays() {
        TimeZone saved = TimeZone.getDefault();
        // Taipei is UTC+8 all year, so get_GMT moves 09:30 back to 01:30 and change_nowtime_GMT
        // moves it forward; finally restores the default for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        try {
            Userstar u = new Userstar();
            assertEquals("20240305013000", u.get_GMT("20240305093000"));
            assertEquals("20240305093000", u.change_nowtime_GMT("20240305013000"));
            assertEquals(86400L, u.getSec("20000101000000", "20000102000000"));
            assertEquals("20000102000000", u.getDateAddSec("20000101000000", 86400));
            // get_nowtime_8 gives hex seconds since 2000-01-01 00:00 GMT, which adding them back
            // to that date confirms.
            long now = Long.parseLong(u.get_nowtime_8(), 16);
            assertEquals(u.get_GMT(u.get_nowtime()), u.getDateAddSec("20000101000000", now));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
