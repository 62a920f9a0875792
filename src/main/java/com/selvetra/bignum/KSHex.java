/*
 * Converts byte arrays to hexadecimal text and back: encodeHex writes two digit characters per
 * byte, in lower or upper case and optionally space-separated, and the four wrappers fix those
 * options; decode turns each character pair back into one byte.
 */
package com.selvetra.bignum;

import com.selvetra.ks.KSUtil;

/**
 * HEX 문자열 encoding, decoding 클래스
 *
 */
public class KSHex {

    /**
     * Mode 0 means lower case, anything else upper; space 1 puts a space after every byte but the
     * last, so 3 bytes give two spaces. Rows of 16 are joined with no separator.
     */
    public static String encodeHex(byte[] input, int mode, int space) {
        int cnt = input.length;
        int x = cnt / 16;

        StringBuffer sb = new StringBuffer(256);

        for (int i = 0; i <= x; i++) {
            StringBuffer stringbuffer = new StringBuffer(83);
            // A length that is a multiple of 16 makes the last pass empty, since j1 is then 0.
            int j1 = Math.min(16, cnt - i * 16);

            for (int k1 = 0; k1 < j1; k1++) {
                // The mask undoes sign extension: byte 0xFF is -1, shifting keeps it -1, and
                // masking gives 15.
                char c = KSUtil.digitChar((input[i * 16 + k1] >> 4) & 0xf, 16);
                char c1 = KSUtil.digitChar(input[i * 16 + k1] & 0xf, 16);

                if (mode == 0) {
                    stringbuffer.append(Character.toLowerCase(c));
                    stringbuffer.append(Character.toLowerCase(c1));
                } else {
                    stringbuffer.append(Character.toUpperCase(c));
                    stringbuffer.append(Character.toUpperCase(c1));
                }
                if ((space == 1) && (i * 16 + k1 != cnt - 1))
                        stringbuffer.append(" ");
            }
            sb.append(stringbuffer.toString());
        }

        return sb.toString();
    }

    public static String encodeUpper(byte[] input) {
        return encodeHex(input, 1, 0);
    }

    public static String encodeLower(byte[] input) {
        return encodeHex(input, 0, 0);
    }

    public static String encodeUpperSpace(byte[] input) {
        return encodeHex(input, 1, 1);
    }

    public static String encodeLowerSpace(byte[] input) {
        return encodeHex(input, 0, 1);
    }

    /**
     * An odd length returns null; empty input yields an empty array.
     */
    public static byte[] decode(byte[] input) {
        if ((input.length % 2) == 1)
                return null;

        byte[] output = new byte[input.length / 2];

        for (int i = 0; i < input.length; i += 2) {
            int hi = 0, lo = 0;

            // For "3F", hi = 3 << 4 = 48 and lo = 'F' - 'A' + 10 = 15, so the byte is 63.
            hi = (((input[i] >= 'a') ?
                    ((int) (input[i] - 'a') + 10) :
                        ((input[i] >= 'A') ?
                        ((int) (input[i] - 'A') + 10) :
                            ((int) (input[i] - '0'))))) << 4;

            lo = (((input[i + 1] >= 'a') ?
                    ((int) (input[i + 1] - 'a') + 10) :
                    ((input[i + 1] >= 'A') ?
                    ((int) (input[i + 1] - 'A') + 10) :
                            ((int) (input[i + 1] - '0')))));

            output[i / 2] = (byte) (hi + lo);
        }

        return output;
    }

    public static byte[] decode(String input) {
        // Characters become bytes in the platform default charset.
        return decode(input.getBytes());
    }
}
