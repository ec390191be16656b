/*
 * Encrypts or decrypts one AES block in ECB mode with no padding, converting between hex text and
 * binary strings in which each char holds one byte. Encrypt2 returns hex, while Decrypt2 takes hex
 * and returns the binary string, not hex.
 */
package com.zenviria.phonekey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;

// AES-128 on one 16-byte block; data and key are binary strings (one char 0-255 a byte).
public class AES {
    public static String Encrypt2(String plain, String key) throws Exception {
        return new Userstar().getHexString(run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.ISO_8859_1), key));
    }

    /**
     * Before decrypting, each pair of hex digits becomes one char. An odd trailing digit is
     * dropped.
     */
    public static String Decrypt2(String hex, String key) throws Exception {
        return new String(run(Cipher.DECRYPT_MODE, new AES().parseHexStr2Ascii(hex).getBytes(StandardCharsets.ISO_8859_1), key), StandardCharsets.ISO_8859_1);
    }

    private static byte[] run(int mode, byte[] data, String key) throws Exception {
        // With NoPadding, the data must be a whole number of 16-byte blocks, or doFinal throws.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "AES"));
        return cipher.doFinal(data);
    }

    public String parseHexStr2Ascii(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    public String parseAscii2HexStr(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append(String.format("%02X", c & 0xFF));
        }
        return sb.toString();
    }
}
