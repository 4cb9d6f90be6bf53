/*
 * Computes MD5 hex strings with one shared digest and builder; both methods are synchronized on
 * the class, so calls never interleave on that state.
 */
package com.velvalix.frame.diandu.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    private static MessageDigest digest;
    private static StringBuilder hexBuilder;

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // impossible
        }
        hexBuilder = new StringBuilder();
    }

    public synchronized static String md5(String s) {
        try {
            // Uses the platform default charset; any exception, including a null string, yields an
            // empty string.
            return md5Bytes(s.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public synchronized static String md5Bytes(byte[] bytes) {
        digest.reset();
        digest.update(bytes);
        byte[] array = digest.digest();
        hexBuilder.setLength(0);
        for (byte item : array) {
            int b = item & 0xff;
            // Each byte gives two lowercase hex digits: byte -1 becomes 255, "ff"; byte 10 is
            // padded to "0a".
            if (b < 0x10) {
                hexBuilder.append('0');
            }
            hexBuilder.append(Integer.toHexString(b));
        }
        return hexBuilder.toString();
    }

}
