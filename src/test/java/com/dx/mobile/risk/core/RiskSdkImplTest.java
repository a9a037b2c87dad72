/*
 * Robolectric tests of RiskSdkImpl that drive the setup, app registry, event, app-list, header and
 * location-proxy paths against the native bridge. Each test resets the static initialized flag so
 * getInstance runs setup again with that test's application. Results are read back through
 * NativeBridge.ef13fa9 under the handle sdk.nativeHandle. The app-list upload runs asynchronously,
 * so its test polls. The filter tests pass plain Method objects to filterInvocationException and
 * check which exception comes out.
 */
package com.dx.mobile.risk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.RiskSdk;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RiskSdkImplTest {
    // Hidden entries as the stand-in StringDecoder hands them on.
    private static final String SEPARATOR = "LA==";
    private static final String DELAY_KEY = "S0VZX0RFTEFZX01TX1RJTUU=";

    private Context context;
    private RiskSdkImpl sdk;

    @Before
    public void setUp() {
        // Each test has its own application: set up again with it.
        context = RuntimeEnvironment.getApplication();
        // initialized is static and outlives a test. Clearing it makes getInstance set up again
        // with the new context instead of keeping the last one.
        RiskSdkImpl.initialized = false;
        sdk = (RiskSdkImpl) RiskSdkImpl.getInstance(context);
        // A filter left by an earlier test would change what the proxy tests see.
        sdk.exceptionFilter = null;
    }

    @Test
    public void setupFailsOnNullContextAndLeavesTheNextCallFreeToSetUp() {
        RiskSdkImpl.initialized = false;
        // Nulling the old context means the assertSame below can only pass if a fresh setup stored
        // the new context.
        RiskSdkImpl.instance.context = null;
        // A failed setup must leave initialized false, so the following call with a real context
        // still sets up.
        assertThrows(DXRiskErrorException.class, () -> RiskSdkImpl.getInstance(null));
        RiskSdk again = RiskSdkImpl.getInstance(context);
        assertSame(RiskSdkImpl.instance, again);
        assertSame(context, RiskSdkImpl.instance.context);
        assertTrue(RiskSdkImpl.initialized);
    }

    @Test
    public void riskAppIsOnePerAppIdAndAnEmptyAppIdIsRefused() {
        RiskApp app = sdk.getRiskApp("app-1");
        assertSame(app, sdk.getRiskApp("app-1"));
        assertNotSame(app, sdk.getRiskApp("app-2"));
        assertEquals("app-1", app.appId);
        // An empty app id is refused, while distinct ids give distinct RiskApp objects.
        assertThrows(DXRiskErrorException.class, () -> sdk.getRiskApp(""));
    }

    @Test
    public void eventReachesNativeSideAfterItsChecks() {
        Map<String, String> params = new HashMap<>();
        params.put("user", "u1");
        params.put(DELAY_KEY, "250");
        sdk.reportEvent("login", params, 5L);
        String stored = NativeBridge.ef13fa9(sdk.nativeHandle, "login");
        // Params arrive flattened as key=value pairs joined by commas. They are compared as a set
        // because HashMap order is unspecified.
        assertEquals(new HashSet<>(Arrays.asList("user=u1", DELAY_KEY + "=250")), new HashSet<>(Arrays.asList(stored.split(","))));

        // An empty event name is refused even with null params.
        assertThrows(DXRiskErrorException.class, () -> sdk.reportEvent("", null, 1L));
        params.put(DELAY_KEY, "soon");
        // The same event is refused once the entry under DELAY_KEY holds "soon" instead of a
        // number like "250".
        assertThrows(DXRiskErrorException.class, () -> sdk.reportEvent("login", params, 1L));
    }

    @Test
    public void appListIsStoredMatchedAndUploaded() throws Exception {
        // The list is deliberately unordered (b before a), so neither matching nor upload may
        // depend on input order.
        sdk.updateAppList(Arrays.asList(app("com.example.b", "2.0"), app("com.example.a", "1.0")));

        assertEquals(new HashSet<>(Arrays.asList("com.example.a", "com.example.b")),
                sdk.getMatchingPackages("com.example.b" + SEPARATOR + "com.example.c" + SEPARATOR + "com.example.a"));
        // An empty query gives an empty set rather than an error.
        assertEquals(Collections.emptySet(), sdk.getMatchingPackages(""));

        String uploaded = null;
        // Polls every 50 ms up to 100 times, about five seconds. It waits for this list's own
        // entry rather than any stored value, so an older appList value does not end the wait
        // early.
        for (int i = 0; i < 100 && (uploaded == null || !uploaded.contains("com.example.a=1.0")); i++) {
            Thread.sleep(50);
            uploaded = NativeBridge.ef13fa9(sdk.nativeHandle, AppListUploader.EVENT);
        }
        assertTrue(uploaded, uploaded.contains("com.example.a=1.0") && uploaded.contains("com.example.b=2.0"));
    }

    @Test
    public void extraHeadersAreCopiedOrCleared() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Trace", "1");
        sdk.setExtraHeaders(headers);
        // The change after the call must not show, so setExtraHeaders keeps a copy in the static
        // extraHeaders, not the caller's map.
        headers.put("X-Other", "2");
        assertEquals(Collections.singletonMap("X-Trace", "1"), RiskSdkImpl.extraHeaders);
        sdk.setExtraHeaders(null);
        // Passing null clears the headers rather than keeping the old ones.
        assertNull(RiskSdkImpl.extraHeaders);
    }

    @Test
    public void privacyListPutsTheAppsFilterInFrontOfTheLocationService() throws Exception {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Field field = LocationManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        Class<?> type = field.getType();
        // A fake service that always throws SecurityException guarantees every location call fails
        // and so reaches the filter.
        field.set(manager, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            throw new SecurityException("denied");
        }));
        IllegalStateException replacement = new IllegalStateException("filtered");
        // A distinct replacement object lets assertSame prove the filter's result, not the
        // original, was thrown.
        sdk.exceptionFilter = (exception, proxy, receiver, method, args) ->
                exception instanceof SecurityException ? replacement : exception;

        // The test expects this call to wrap the location service with PrivacyHelper's proxy.
        sdk.setAllowPrivacyList(2048L);

        Method getAllProviders = type.getMethod("getAllProviders");
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                () -> getAllProviders.invoke(field.get(manager)));
        assertSame(replacement, thrown.getTargetException());
        sdk.exceptionFilter = (exception, proxy, receiver, method, args) -> null;
        // A filter returning null suppresses the failure and the call returns null.
        assertNull(getAllProviders.invoke(field.get(manager)));
    }

    @Test
    public void proxyExceptionsAreFilteredSwallowedOrRethrown() throws Throwable {
        Method run = Runnable.class.getMethod("run");
        RuntimeException original = new RuntimeException("original");
        // With no filter set, the wrapped cause is rethrown unwrapped, not the
        // InvocationTargetException.
        assertSame(original, assertThrows(RuntimeException.class,
                () -> sdk.filterInvocationException(new InvocationTargetException(original), null, null, run, null)));

        Method onLocationChanged = LocationListener.class.getMethod("onLocationChanged", Location.class);
        // AbstractMethodError from LocationListener.onLocationChanged(Location) is swallowed as
        // null. The same error from Runnable.run is rethrown, so the swallowing depends on which
        // method failed.
        assertNull(sdk.filterInvocationException(new InvocationTargetException(new AbstractMethodError()), null, null, onLocationChanged, null));
        assertThrows(AbstractMethodError.class,
                () -> sdk.filterInvocationException(new InvocationTargetException(new AbstractMethodError()), null, null, run, null));

        // A filter that itself throws is disregarded, and the original exception is still
        // rethrown.
        sdk.exceptionFilter = (exception, proxy, receiver, method, args) -> {
            throw new IllegalStateException("broken filter");
        };
        assertSame(original, assertThrows(RuntimeException.class,
                () -> sdk.filterInvocationException(new InvocationTargetException(original), null, null, run, null)));
    }

    /**
     * Fills only the two fields AppListUploader reads.
     */
    private static PackageInfo app(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        return info;
    }
}
