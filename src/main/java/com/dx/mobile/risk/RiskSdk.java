/*
 * Public surface of the SDK, implemented by RiskSdkImpl. Through it an app gets a RiskApp per app
 * id, sets privacy flags and extra request headers, and hands over its installed-package list.
 */
package com.dx.mobile.risk;

import android.content.pm.PackageInfo;

import com.dx.mobile.risk.core.RiskApp;

import java.util.Collection;
import java.util.Map;

public abstract class RiskSdk {
    public abstract RiskApp getRiskApp(String appId);

    public abstract void setAllowPrivacyList(long flags) throws DXRiskErrorException;

    public abstract void updateAppList(Collection<PackageInfo> apps) throws DXRiskErrorException;

    public abstract void setExtraHeaders(Map<String, String> headers);
}
