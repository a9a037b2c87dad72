/*
 * Small string helpers for the SDK: an emptiness check, an MD5 digest written out one formatted
 * byte at a time, and two joiners that put a separator only between items.
 */
package com.dx.mobile.risk.core;

import com.dx.mobile.risk.core.protect.com.security.shell._sre_.StringDecoder;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Iterator;

public class StringUtils {

    /**
     * Entries read through StringDecoder.decode: selector 22 ^ 22 = 0 supplies the per-byte format
     * for toHex, and 22 ^ 31 = 9 supplies the value returned when hashing fails.
     */
    private static final String encodedFormat = "JTAyeA==~~";
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Hashes data with MD5 before formatting, so the output length does not depend on the input;
     * each byte is masked with 255, so byte -1 is formatted as 255. A null array or any failure
     * returns the fallback entry.
     */
    public static String toHex(byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(ByteBuffer.wrap(data));
            byte[] digest = messageDigest.digest();

            if (digest != null && digest.length >= 1) {
                StringBuilder builder = new StringBuilder();

                for (byte value : digest) {
                    builder.append(String.format(StringDecoder.decode(encodedFormat, "com/dx/mobile/risk/a/w".length() ^ 22).toString(), value & 255));
                }

                return builder.toString();
            } else {
                return StringDecoder.decode(encodedFormat, "com/dx/mobile/risk/a/w".length() ^ 31).toString();
            }
        } catch (Throwable e) {
            return StringDecoder.decode(encodedFormat, "com/dx/mobile/risk/a/w".length() ^ 31).toString();
        }
    }

    /**
     * Appends the separator after every part but the last, so (",", "a", "b") gives a,b; no parts
     * gives an empty string, and on an exception the trace is printed and the text built so far is
     * returned.
     */
    public static String joinArray(CharSequence separator, CharSequence... parts) {
        StringBuilder builder = new StringBuilder();

        try {
            for(int index = 0; index < parts.length; ++index) {
                if (index == parts.length - 1) {
                    builder.append(parts[index]);
                } else {
                    builder.append(parts[index]).append(separator);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * Gives the same result as joinArray for an iterable; the iterator is obtained outside the
     * try, so a null iterable throws instead of returning empty text.
     */
    public static String joinIterable(CharSequence separator, Iterable<? extends CharSequence> parts) {
        StringBuilder builder = new StringBuilder();
        Iterator<? extends CharSequence> iterator = parts.iterator();

        try {
            while(iterator.hasNext()) {
                builder.append(iterator.next());
                if (iterator.hasNext()) {
                    builder.append(separator);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return builder.toString();
    }
}
