/*
 * Converts between bytes and two-digit upper-case hex, which is the form the module uses for
 * custom data.
 */
package com.pelrevex.plugin.espblufi.utils;

import java.util.Locale;

/**
 * 字节数组与十六进制字符串互转。
 */
public class ByteTool {

    public static String Bytes2Hex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask turns the signed byte into 0–255, so -1 prints as "FF" rather than a
            // negative number.
            hex.append(String.format(Locale.ENGLISH, "%02X", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * @return 转换后的字节；长度为奇数或含非十六进制字符时返回null
     */
    public static byte[] Hex2Bytes(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // For example, "4a" gives high 4 and low 10, which is the byte 0x4A. An empty string
            // passes both checks and yields an empty array.
            data[i] = (byte) (high << 4 | low);
        }
        return data;
    }
}
