/*
 * Plain JUnit checks, without Robolectric, of the StringUtils helpers. They cover what isEmpty
 * counts as empty, the shape of toHex output, where the joins put separators, and how the joins
 * treat null input.
 */
package com.dx.mobile.risk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {
    @Test
    public void isEmptyTakesNullAndZeroLength() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        // Whitespace does not count as empty.
        assertFalse(StringUtils.isEmpty(" "));
    }

    @Test
    public void toHexFormatsEachDigestByteOrFallsBack() {
        // The stand-in StringDecoder hands on the format entry as it stands, once per MD5 byte.
        String entry = "JTAyeA==";
        // Three input bytes yield sixteen entries, so toHex formats a fixed-length digest of the
        // input, not the bytes themselves.
        assertEquals(String.join("", java.util.Collections.nCopies(16, entry)), StringUtils.toHex(new byte[]{1, 2, 3}));
        // Null gives an empty string rather than an exception.
        assertEquals("", StringUtils.toHex(null));
    }

    @Test
    public void joinPutsTheSeparatorOnlyBetweenParts() {
        assertEquals("a,b,c", StringUtils.joinArray(",", "a", "b", "c"));
        // A null array joins to an empty string, but a null Iterable below throws
        // NullPointerException, so the two joins differ on null.
        assertEquals("", StringUtils.joinArray(",", (CharSequence[]) null));
        assertEquals("a,b", StringUtils.joinIterable(",", Arrays.asList("a", "b")));
        assertThrows(NullPointerException.class, () -> StringUtils.joinIterable(",", null));
    }
}
