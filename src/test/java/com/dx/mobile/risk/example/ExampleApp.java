/*
 * Runnable walkthrough of the SDK's public calls in the order an app would make them, printing
 * each result rather than asserting it. It gets the instance, sets headers, installs the location
 * proxy and prints its handler class, then stores an app list and queries it. It registers a
 * RiskApp, reports an event and reads it back from the native side, and finally polls for the
 * asynchronous app-list upload.
 */
package com.dx.mobile.risk.example;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;

import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.core.AppListUploader;
import com.dx.mobile.risk.core.NativeBridge;
import com.dx.mobile.risk.core.RiskApp;
import com.dx.mobile.risk.core.RiskSdkImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's part, run under Robolectric: mvn test -Dtest=ExampleApp */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        // The application context is passed so the SDK holds no shorter-lived context.
        Context context = RuntimeEnvironment.getApplication().getApplicationContext();
        RiskSdkImpl sdk = (RiskSdkImpl) RiskSdkImpl.getInstance(context);
        System.out.println("sdk: " + sdk);

        sdk.setExtraHeaders(Collections.singletonMap("X-App", "example"));
        System.out.println("extra headers: " + RiskSdkImpl.extraHeaders);

        // Installs PrivacyHelper's proxy. The next lines read mService back to show it is now a
        // proxy.
        sdk.setAllowPrivacyList(2048L);
        Field service = LocationManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        Object locationService = service.get(context.getSystemService(Context.LOCATION_SERVICE));
        // Proxy.getInvocationHandler throws IllegalArgumentException if mService was not replaced
        // by a proxy.
        System.out.println("location service handled by: " + Proxy.getInvocationHandler(locationService).getClass().getName());

        // Stores the list and starts the upload that the final loop waits for. The matching query
        // below should print only com.example.bank, since com.example.chat is not in the list.
        sdk.updateAppList(Arrays.asList(app("com.example.mail", "3.1"), app("com.example.bank", "7.0"), app("com.example.maps", "2.4")));
        // "LA==" is the separator entry as the stand-in StringDecoder hands it on.
        System.out.println("matching: " + sdk.getMatchingPackages("com.example.bank" + "LA==" + "com.example.chat"));

        RiskApp app = sdk.getRiskApp("example-app");
        // Prints true, because the same id returns the same RiskApp object.
        System.out.println("risk app: " + app.appId + ", same again: " + (app == sdk.getRiskApp("example-app")));

        Map<String, String> params = new HashMap<>();
        params.put("user", "alice");
        sdk.reportEvent("login", params, System.currentTimeMillis());
        System.out.println("event taken by native side: " + NativeBridge.ef13fa9(sdk.nativeHandle, "login"));

        String uploaded = null;
        // Unlike the test, this loop stops at the first stored value of any kind, up to about five
        // seconds.
        for (int i = 0; i < 100 && uploaded == null; i++) {
            Thread.sleep(50);
            uploaded = NativeBridge.ef13fa9(sdk.nativeHandle, AppListUploader.EVENT);
        }
        System.out.println("uploaded app list: " + uploaded);
    }

    private static PackageInfo app(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        return info;
    }
}
