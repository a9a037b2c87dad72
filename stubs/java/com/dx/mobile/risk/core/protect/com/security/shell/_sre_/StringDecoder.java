// Stand-in for the string runtime of the vendor's protection layer, which can't be had.
// It decodes nothing: each call gets the hidden entry as it stands.
package com.dx.mobile.risk.core.protect.com.security.shell._sre_;

public class StringDecoder {
    /** Returns the entry of table that starts at offset: the text up to the next '~'. */
    public static String decode(String table, int offset) {
        return table.substring(offset, table.indexOf('~', offset));
    }
}
