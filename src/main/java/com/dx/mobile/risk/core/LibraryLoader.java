/*
 * Wraps System.loadLibrary, so the bare name is mapped by the platform to lib<name>.so.
 */
package com.dx.mobile.risk.core;

import android.content.Context;

public class LibraryLoader {
    /** Loads the named native library; a LinkageError reaches the caller. */
    public static void load(Context context, String name) {
        System.loadLibrary(name);
    }
}
