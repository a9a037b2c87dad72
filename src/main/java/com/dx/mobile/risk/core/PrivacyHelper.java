/*
 * enable reads the LocationManager's private mService field by reflection and stores in its place
 * a dynamic proxy of the field's declared interface. The proxy's Handler forwards every call to
 * the previous service object. A normal return passes straight through. A call whose target throws
 * is handed, with the proxy, the real service, the method and the args, to the SDK, and whatever
 * the SDK returns becomes the call's result. Reflection errors from the field lookup or access
 * leave enable to its caller.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.location.LocationManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Puts a proxy in front of the location service that the app's LocationManager calls, so that
 * every failing location call passes RiskSdkImpl.filterInvocationException.
 */
public class PrivacyHelper {
    public static void enable(RiskSdkImpl sdk) throws Exception {
        LocationManager manager = (LocationManager) sdk.context.getSystemService(Context.LOCATION_SERVICE);
        Field field = LocationManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        Object service = field.get(manager);
        // This check sees a proxy that already carries our Handler and stops, so calling enable
        // again does not stack a second layer that would filter each failure twice. A proxy with
        // some other handler is wrapped like any other service.
        if (Proxy.isProxyClass(service.getClass()) && Proxy.getInvocationHandler(service) instanceof Handler) {
            return;
        }
        // The proxy must implement the field's declared type so that field.set accepts it, and it
        // is defined in that type's own class loader.
        Class<?> type = field.getType();
        field.set(manager, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Handler(sdk, service)));
    }

    static final class Handler implements InvocationHandler {
        private final RiskSdkImpl sdk;
        private final Object service;

        Handler(RiskSdkImpl sdk, Object service) {
            this.sdk = sdk;
            this.service = service;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Method.invoke wraps whatever the real service throws in
                // InvocationTargetException. Other reflection errors are not caught here.
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                // The SDK's result is returned as the call's value, so a suppressed failure yields
                // null. A null returned by a proxy for a primitive-returning method raises
                // NullPointerException.
                return filter(e, proxy, method, args);
            }
        }

        // filterInvocationException drops its own frame and this one, so invoke is the frame
        // above them.
        private Object filter(InvocationTargetException e, Object proxy, Method method, Object[] args) throws Throwable {
            return sdk.filterInvocationException(e, proxy, service, method, args);
        }
    }
}
