/*
 * Implements the RiskSdk entry points as one process-wide instance that loads two native
 * libraries, starts native setup, and then passes event reports, privacy flags, header maps and
 * installed-package lists to NativeBridge calls. getInstance must succeed first, because it runs
 * init and initSdk and stores the context. Messages, keys and package names are all taken from
 * StringDecoder.decode over the packed encodedStrings field. The package list goes both ways:
 * updateAppList writes a sorted joined list under one key, and getMatchingPackages reads the
 * native value under that same key and intersects it with caller input. filterInvocationException
 * handles errors from reflective proxy calls: it trims the thrown exception's trace and may
 * suppress the exception.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationListener;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.ProxyExceptionFilter;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.core.protect.com.security.shell._sre_.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class RiskSdkImpl extends RiskSdk {
    /**
     * Tilde-separated entries, each read by passing a selector of 22 (the length of the path
     * literal) XORed with a constant, so 22 ^ 758 gives 736 and 22 ^ 663 gives 641; repeating a
     * constant reuses the same entry, as the separator and the package-list key do.
     */
    private static final String encodedStrings = "ZmFpbCB0byBsb2FkIERYUmlza0NvbW0tdjdfNl84cl8yNmEyYzZiNw==~amF2YS5sYW5nLnJlZmxlY3QuUHJveHk=~djdfNl84cl8yNmEyYzZiNw==~U0RLIHZlcnNpb24gbXVzdCBiaWdnZXIgdGhlIDE0~Umlzaw==~ZmFpbCB0byBsb2FkIG5hdGl2ZSBsaWJyYXJ5~aW52b2tl~RFhSaXNr~Y29tLnRzbmcuaGlkZW15YXBwbGlzdA==~dGhpcyBpcyA=~Y29tLnRvcGpvaG53dS5tYWdpc2sgaW5zdGFsbGVk~TmF0aXZlIEV4Y2VwdGlvbg==~amF2YS5sYW5nLnJlZmxlY3QuTWV0aG9k~Y29tLnRzbmcuaGlkZW15YXBwbGlzdCBpbnN0YWxsZWQ=~IA==~YXBwSWQgaXMgbnVsbC4=~RFhSaXNrLXY3XzZfOHJfMjZhMmM2Yjc=~RFhSaXNrQ29tbS12N182XzhyXzI2YTJjNmI3~Y2xpZW50Umlza0FwcExpc3Q=~S0VZX0RFTEFZX01TX1RJTUU=~ZmFpbCB0byBsb2FkIERYUmlzay12N182XzhyXzI2YTJjNmI3LCB0aGUgc2RrIG5vdCBwcm90ZWN0ZWQgPw==~LA==~VmFsdWUgb2YgS0VZX0RFTEFZX01TX1RJTUUgbXVzdCBiZSBpbnQgdmFsdWU=~Y29tLnRvcGpvaG53dS5tYWdpc2s=~UGFyYW1ldGVycyBjb250ZXh0IGNhbiBub3QgYmUgbnVsbCBmcm9tIHNldHVwIG1ldGhvZC4=~";
    /**
     * Created eagerly; getInstance returns this same object on every successful call.
     */
    public static RiskSdkImpl instance = new RiskSdkImpl();
    /**
     * Marks that both native libraries loaded; written only inside the synchronized init.
     */
    public static volatile boolean loaded = false;
    public Context context;
    public static boolean initialized = false;


    /**
     * First argument to the native key-value calls and to event reporting; nothing in this class
     * assigns it.
     */
    public long nativeHandle = 0L;
    /**
     * Optional hook used by filterInvocationException; when null the target exception is used
     * unchanged.
     */
    public ProxyExceptionFilter exceptionFilter;
    public static PackageInfo packageInfo;
    /**
     * Static, so one header map is shared by every user of the class; setExtraHeaders replaces it
     * as a whole.
     */
    public static Map<String, String> extraHeaders;
    /**
     * Copy of the last non-empty collection given to updateAppList.
     */
    public List<PackageInfo> appList;
    /**
     * One RiskApp per appId, read and written only inside the synchronized getRiskApp.
     */
    public Map<String, RiskApp> riskApps = new HashMap();

    /**
     * initialized is set once setup has succeeded, so a call that throws leaves the next call free
     * to set up again.
     */
    public static synchronized RiskSdk getInstance(Context context) {
        if (!initialized) {
            if (context == null) {
                // A null context is rejected before any library load is attempted.
                throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 758).toString());
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 101).toString());
            } else {
                try {
                    init(context);
                } catch (LinkageError e) {
                    // Converts any LinkageError that escapes init; init already wraps a failed
                    // second load itself.
                    throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 179).toString(), e);
                }

                // Set only after the libraries load, so a failed load leaves the stored context as
                // it was.
                instance.context = context;
                initSdk(context);
                initialized = true;
            }
        }
        return instance;
    }

    /**
     * loaded is set once the loads have succeeded, so a failed load is tried again on the next
     * call. A failure in the first library load is only logged, but a failure in the second is
     * rethrown.
     */
    public static synchronized void init(Context context) throws LinkageError {
        if (!loaded) {
            String message = StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 235).toString() + StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 197).toString() + StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 396).toString() + StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 76).toString();
            Log.i(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 138).toString(), message);

            try {
                LibraryLoader.load(context, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 418).toString());
            } catch (LinkageError e) {
                // Both catch branches log the same warning and go on to the second load.
                Log.w(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 138).toString(), StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 570).toString());
            } catch (Exception e) {
                Log.w(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 138).toString(), StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 570).toString());
            }

            try {
                LibraryLoader.load(context, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 451).toString());
            } catch (LinkageError e) {
                throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 22).toString(), e);
            }
            loaded = true;
        }
    }

    /**
     * Passes the context to native setup with the constant 90; getInstance calls it after the
     * libraries load and before setting initialized.
     */
    public static void initSdk(Context context) {
        NativeInit.v(90, context);
    }

    /**
     * Splits both strings on the same separator that updateAppList joins with and returns their
     * intersection; with a separator written as S, stored aSbSc and given bSd yield {b}. If either
     * string is null or empty the result is the immutable empty set, otherwise a new mutable
     * HashSet.
     */
    public final Set<String> getMatchingPackages(String packages) {
        String key = StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 492).toString();
        String stored = NativeBridge.ef13fa9(this.nativeHandle, key);
        if (!StringUtils.isEmpty(stored) && !StringUtils.isEmpty(packages)) {
            Set storedSet = new HashSet(Arrays.asList(stored.split(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 663).toString())));
            Set givenSet = new HashSet(Arrays.asList(packages.split(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 663).toString())));
            storedSet.retainAll(givenSet);
            return storedSet;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Receives the InvocationTargetException from a reflective call made for a proxy; rethrows the
     * underlying exception after trimming proxy frames from its trace, or returns null when the
     * error is suppressed or the filter returns null.
     */
    public Object filterInvocationException(InvocationTargetException invocationException, Object proxy, Object receiver, Method method, Object[] args) throws Throwable {
        Throwable targetException = invocationException.getTargetException();
        try {
            StackTraceElement[] currentTrace = new Throwable().getStackTrace();
            // Drops the frames of this method and of its direct caller, leaving the frames the
            // target's trace is expected to share at its end.
            StackTraceElement[] callerTrace = Arrays.copyOfRange(currentTrace, 2, currentTrace.length);
            StackTraceElement[] targetTrace = targetException.getStackTrace();
            boolean sameCaller = false;

            // The target's trace must end with the caller's frames
            try {
                // Runs only when the target trace is strictly longer and the caller part has more
                // than 3 frames; the arrays are aligned at their ends, so callerTrace[i] is
                // compared with targetTrace[targetTrace.length - callerLength + i].
                if (targetTrace.length > callerTrace.length && callerTrace.length > 3) {
                    sameCaller = true;
                    int callerLength = callerTrace.length;

                    for(int index = callerLength - 1; index >= 0; --index) {
                        StackTraceElement callerElement = callerTrace[callerTrace.length - callerLength + index];
                        StackTraceElement targetElement = targetTrace[targetTrace.length - callerLength + index];
                        // The innermost shared frame is compared by class, file and method only,
                        // so a different line number there still counts as a match.
                        if (index == 0) {
                            if (!callerElement.getClassName().equals(targetElement.getClassName()) || !callerElement.getFileName().equals(targetElement.getFileName()) || !callerElement.getMethodName().equals(targetElement.getMethodName())) {
                                sameCaller = false;
                                break;
                            }
                        } else if (!callerElement.equals(targetElement)) {
                            sameCaller = false;
                            break;
                        }
                    }
                }
            } catch (NullPointerException e) {
            } catch (ArrayIndexOutOfBoundsException e) {
            }

            if (sameCaller) {
                try {
                    // With 10 target frames and 5 caller frames, offset is 5, the index of the
                    // first shared frame; the three frames checked are at 4, 5 and 6.
                    int offset = targetTrace.length - callerTrace.length;
                    // offset >= 1 keeps offset - 1 in range, and offset + 2 < length ensures the
                    // fourth dropped frame exists.
                    if (offset + 2 < targetTrace.length && offset >= 1) {
                        if (StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 220).toString().equals(targetTrace[offset - 1].getMethodName()) && StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 346).toString().equals(targetTrace[offset - 1].getClassName()) && StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 220).toString().equals(targetTrace[offset].getMethodName()) && StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 220).toString().equals(targetTrace[offset + 1].getMethodName()) && StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 47).toString().equals(targetTrace[offset + 1].getClassName())) {
                            // Drop the four frames added by the proxy invocation
                            StackTraceElement[] trimmedTrace = new StackTraceElement[targetTrace.length - 4];
                            // In the 10/5 example, frames 0 to 3 are kept, 4 to 7 are dropped, and
                            // 8 to 9 move to positions 4 to 5, giving 6 frames.
                            System.arraycopy(targetTrace, 0, trimmedTrace, 0, offset - 1);
                            System.arraycopy(targetTrace, offset + 3, trimmedTrace, offset - 1, trimmedTrace.length - (offset - 1));
                            targetException.setStackTrace(trimmedTrace);
                        }
                    }
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
        }

        // An AbstractMethodError raised for a LocationListener method is suppressed; the flag is
        // decided before the filter runs, so the filter cannot undo it.
        boolean ignoreError = false;
        if (targetException instanceof AbstractMethodError) {
            Class declaringClass = method.getDeclaringClass();
            if (LocationListener.class.equals(declaringClass)) {
                ignoreError = true;
            }
        }

        if (this.exceptionFilter != null) {
            try {
                // The filter may replace the exception or return null to swallow it; if the filter
                // itself throws, the earlier exception is kept.
                targetException = this.exceptionFilter.filter(targetException, proxy, receiver, method, args);
            } catch (Throwable e) {
            }
        }

        if (!ignoreError && targetException != null) {
            throw targetException;
        } else {
            return null;
        }
    }

    /**
     * Rejects an empty event name and a non-integer delay value before anything reaches native
     * code; params go over as alternating key/value strings, and any Throwable from the native
     * call is wrapped in DXRiskErrorException.
     */
    public void reportEvent(String event, Map<String, String> params, long time) throws DXRiskErrorException {
        checkNotEmpty(event);
        validateDelay(params);

        try {
            NativeBridge.e5ba099(this.nativeHandle, event, flattenMap(params), time);
        } catch (Throwable e) {
            throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 293).toString(), e);
        }
    }

    @Override
    public synchronized RiskApp getRiskApp(String appId) {
        checkNotEmpty(appId);
        // Repeated calls with the same appId return the same RiskApp; the method lock makes the
        // check and the put one step.
        RiskApp riskApp = this.riskApps.get(appId);
        if (riskApp == null) {
            riskApp = new RiskApp(appId, this);
            this.riskApps.put(appId, riskApp);
        }

        return riskApp;
    }

    /**
     * Flags go to native code first, and a LinkageError there is ignored. Bit 2048 also enables
     * PrivacyHelper on API 18 and above, with any failure ignored; flags 2049 has that bit set,
     * flags 1024 does not.
     */
    @Override
    public void setAllowPrivacyList(long flags) throws DXRiskErrorException {
        try {
            NativeBridge.e63ee40(flags);
        } catch (LinkageError e) {
        }

        if ((flags & 2048L) != 0L) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    PrivacyHelper.enable(instance);
                }
            } catch (Throwable e) {
            }
        }

    }

    /**
     * A null or empty collection changes nothing. Names are gathered in a TreeSet, so the joined
     * string is sorted and has no duplicates whatever the input order, and it is stored under the
     * key getMatchingPackages reads.
     */
    @Override
    public void updateAppList(Collection<PackageInfo> apps) throws DXRiskErrorException {
        if (apps != null && !apps.isEmpty()) {
            TreeSet<String> packageNames = new TreeSet<>();
            this.appList = new ArrayList(apps);

            for (PackageInfo info : apps) {
                packageNames.add(info.packageName);
            }

            String joined = StringUtils.joinIterable(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 663).toString(), packageNames);
            // Two package names are checked in order; if either is present it is reported to
            // native code with codes 8 and 32 or 8 and 33, and no upload thread starts; only when
            // neither is present is AppListUploader run on a new thread.
            if (packageNames.contains(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 725).toString())) {
                NativeBridge.e513ceb(8, 32, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 284).toString());
            } else if (packageNames.contains(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 202).toString())) {
                NativeBridge.e513ceb(8, 33, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 379).toString());
            } else {
                new Thread(new AppListUploader(this.appList)).start();
            }

            String key = StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 492).toString();
            // Runs in every non-empty case, whichever branch ran above.
            NativeBridge.eda9fef(this.nativeHandle, key, joined);
        }
    }

    /**
     * Stores a copy, so later changes to the caller's map are not seen; null clears the headers.
     */
    @Override
    public void setExtraHeaders(Map<String, String> headers) {
        if (headers != null) {
            extraHeaders = new HashMap(headers);
        } else {
            extraHeaders = null;
        }

    }

    /**
     * Turns n entries into an array of 2n alternating keys and values in the map's iteration
     * order, so {a=1, b=2} may give [a, 1, b, 2]; a null map gives null and an empty map an empty
     * array.
     */
    public static String[] flattenMap(Map<String, String> map) {
        if (map == null) {
            return null;
        } else {
            String[] result = new String[map.size() * 2];
            int index = 0;

            for (Map.Entry<String, String> entry : map.entrySet()) {
                result[index++] = entry.getKey();
                result[index++] = entry.getValue();
            }

            return result;
        }
    }

    /**
     * Only checks that the value under the delay key parses as an int and leaves the string
     * unchanged; a missing key passes, while a null or non-numeric value such as 5s raises
     * DXRiskErrorException.
     */
    public static void validateDelay(Map<String, String> params) {
        if (params != null && params.containsKey(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 517).toString())) {
            try {
                Integer.parseInt(params.get(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 517).toString()));
            } catch (Exception e) {
                throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 656).toString(), e);
            }
        }

    }

    /**
     * Null and empty strings fail; a string of spaces passes.
     */
    public static void checkNotEmpty(String value) {
        if (TextUtils.isEmpty(value)) {
            throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 393).toString());
        }
    }
}
