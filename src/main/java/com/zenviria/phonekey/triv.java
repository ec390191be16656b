package com.zenviria.phonekey;

// Trivium (eSTREAM): key a (80 bits), IV b + c (48 + 32 bits); the first 80 keystream bits are
// XORed onto d (80 bits). Bits are taken and given least significant bit of each byte first.
public class triv {
    public String get_triv(String a, String b, String c, String d) {
        boolean[] s = new boolean[288];
        load(s, 0, a);
        // b must be 12 hex characters and c 8, so the IV fills s[93..172]: 48 bits from b, then 32
        // from c.
        load(s, 93, b + c);
        // Every other state bit starts false; only these three start true.
        s[285] = s[286] = s[287] = true;
        // 4 * 288 = 1152 warm-up steps whose output is dropped.
        for (int i = 0; i < 4 * 288; i++) {
            round(s);
        }
        byte[] out = new byte[10];
        for (int i = 0; i < 80; i++) {
            if (round(s) ^ bit(d, i)) {
                // Output bit i goes to byte i / 8, bit i % 8, least significant first, as the
                // input bits are read.
                out[i / 8] |= (byte) (1 << (i % 8));
            }
        }
        return new Userstar().getHexString(out);
    }

    private static void load(boolean[] s, int from, String hex) {
        for (int i = 0; i < 80; i++) {
            s[from + i] = bit(hex, i);
        }
    }

    private static boolean bit(String hex, int i) {
        // The string needs at least 20 hex characters; bit i comes from characters 2 * (i / 8) and
        // the one after.
        return (Integer.parseInt(hex.substring(i / 8 * 2, i / 8 * 2 + 2), 16) >> (i % 8) & 1) == 1;
    }

    // One step of the cipher; returns the output bit. s[0] is s1 of the specification.
    private static boolean round(boolean[] s) {
        boolean t1 = s[65] ^ s[92];
        boolean t2 = s[161] ^ s[176];
        boolean t3 = s[242] ^ s[287];
        boolean z = t1 ^ t2 ^ t3;
        t1 = t1 ^ (s[90] & s[91]) ^ s[170];
        t2 = t2 ^ (s[174] & s[175]) ^ s[263];
        t3 = t3 ^ (s[285] & s[286]) ^ s[68];
        // Each register shifts by one toward higher indices; arraycopy handles the overlapping
        // ranges as if through a copy.
        System.arraycopy(s, 0, s, 1, 92);
        System.arraycopy(s, 93, s, 94, 83);
        System.arraycopy(s, 177, s, 178, 110);
        s[0] = t3;
        s[93] = t1;
        s[177] = t2;
        return z;
    }
}
