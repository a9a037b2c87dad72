/*
 * Hook that the app sets on the SDK. The tests show two uses: a throwable it returns is thrown in
 * place of the failure, and null makes the proxied call return null.
 */
package com.dx.mobile.risk;

import java.lang.reflect.Method;

/**
 * The app's filter for exceptions thrown through the SDK's proxies. It returns the exception to
 * throw, or null to suppress it.
 */
public interface ProxyExceptionFilter {
    Throwable filter(Throwable exception, Object proxy, Object receiver, Method method, Object[] args);
}
