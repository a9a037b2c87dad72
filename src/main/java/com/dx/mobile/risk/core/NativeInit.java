/*
 * Declares one native method taking a version number and a Context.
 */
package com.dx.mobile.risk.core;

import android.content.Context;

/** Starts the native side. */
public class NativeInit {
    public static native void v(int version, Context context);
}
