package com.dx.mobile.risk.core;

/** The native side's calls. */
public class NativeBridge {
    /** Stores a value under a key. */
    public static native void eda9fef(long handle, String key, String value);

    /** Returns the value stored under a key, or null. */
    public static native String ef13fa9(long handle, String key);

    /** Takes an event with its flattened params. */
    public static native void e5ba099(long handle, String event, String[] params, long time);

    /** Takes the privacy flags. */
    public static native void e63ee40(long flags);

    /** Takes a risk code. */
    public static native void e513ceb(int type, int code, String message);
}
