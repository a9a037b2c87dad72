/*
 * Immutable pair of an app id and the SDK that made it. The tests show one instance per id.
 */
package com.dx.mobile.risk.core;

public class RiskApp {
    public final String appId;
    public final RiskSdkImpl sdk;

    public RiskApp(String appId, RiskSdkImpl sdk) {
        this.appId = appId;
        this.sdk = sdk;
    }
}
