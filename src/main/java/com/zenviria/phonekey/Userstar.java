/*
 * The only shared state is one SecureRandom. Time helpers pass 14-digit yyyyMMddHHmmss strings and
 * move between the device zone and UTC through parse and format.
 */
package com.zenviria.phonekey;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// The app's helpers: hex and text, the lock's time formats, random values and the phone's id.
public class Userstar {
    private static final SecureRandom random = new SecureRandom();

    //十六進位字串轉文字(UTF-8)
    public String HexToString(String hex) {
        // For example, "C3A9" becomes the one character é, which takes two bytes in UTF-8.
        return new String(new AES().parseHexStr2Ascii(hex).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    //文字(UTF-8)轉十六進位字串
    public String StringToHex(String text) {
        return getHexString(text.getBytes(StandardCharsets.UTF_8));
    }

    public String getHexString(byte[] value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public short buildUint16(byte hi, byte lo) {
        // hi is sign-extended before the shift, but only its low byte survives the cast. So 0x12
        // and 0xFE give 4862, while 0xFF and 0xFF give -1; mask with 0xFFFF to get the unsigned
        // value.
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    //手機識別碼: 16 位十六進位, 由 ANDROID_ID 而來
    public String getIMEI(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) id = "";
        // Pads with zeros and keeps the last 16 characters, so "abc" becomes 0000000000000ABC and
        // a longer id loses its leading characters.
        id = "0000000000000000" + id.toUpperCase(Locale.US);
        return id.substring(id.length() - 16);
    }

    public static boolean isOnline(Context ctx) {
        return NetFunction.isOnline(ctx);
    }

    public boolean isnum(String s) {
        return s.matches("[0-9]+");
    }

    //kind 1: 數字, kind 2: 十六進位
    public String random_value(int kind, int count) {
        // Any kind other than 1 gives uppercase hex. A count of 0 or less gives an empty string.
        String digits = kind == 1 ? "0123456789" : "0123456789ABCDEF";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(digits.charAt(random.nextInt(digits.length())));
        }
        return sb.toString();
    }

    public String get_nowtime() {
        return format(new Date(), "yyyyMMddHHmmss", TimeZone.getDefault());
    }

    public String get_nowdate() {
        return format(new Date(), "yyyyMMdd", TimeZone.getDefault());
    }

    //現在時間, 2000-01-01 00:00:00 UTC 起的秒數, 8 位十六進位
    public String get_nowtime_8() {
        // Goes through a local 14-digit string, so milliseconds are dropped. Long.toHexString
        // gives lowercase digits: 100 seconds gives 00000064 and 255 gives 000000ff. A negative or
        // over-long value becomes FFFFFFFF.
        String ls = Long.toHexString(getSec("20000101000000", get_GMT(get_nowtime())));
        return ls.length() > 8 ? "FFFFFFFF" : "00000000".substring(ls.length()) + ls;
    }

    public String get_GMT(String local14) {
        // For example, in a UTC+8 zone the result is eight hours earlier. change_nowtime_GMT does
        // the reverse.
        return format(parse(local14, TimeZone.getDefault()), "yyyyMMddHHmmss", TimeZone.getTimeZone("UTC"));
    }

    public String change_nowtime_GMT(String gmt14) {
        return format(parse(gmt14, TimeZone.getTimeZone("UTC")), "yyyyMMddHHmmss", TimeZone.getDefault());
    }

    /**
     * The result is negative when to14 is earlier than from14.
     */
    public long getSec(String from14, String to14) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        return (parse(to14, utc).getTime() - parse(from14, utc).getTime()) / 1000;
    }

    public String getDateAddSec(String base14, long seconds) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        return format(new Date(parse(base14, utc).getTime() + seconds * 1000), "yyyyMMddHHmmss", utc);
    }

    private static String format(Date date, String pattern, TimeZone zone) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
        fmt.setTimeZone(zone);
        return fmt.format(date);
    }

    private static Date parse(String time14, TimeZone zone) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        fmt.setTimeZone(zone);
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing. Unparseable text becomes an IllegalArgumentException.
            return fmt.parse(time14);
        } catch (ParseException e) {
            throw new IllegalArgumentException(time14, e);
        }
    }
}
