/*
 * Gathers identifying and version data for the device and a service-provider container into
 * strings once, at construction, and hands them out through read-only getters. The first
 * constructor turns the SUID bytes into text and the SP id into decimal. It reads each integer
 * version from the Bundle that version.version() returns, and takes the IMEI and network operator
 * name from TelephonyManager. Container state and the trustlet list are not copied; they are read
 * from the stored SPContainerStructure each time they are asked for.
 */
package com.talnobex.tbase.ota.sppa.ifc;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.gd.mobicore.pa.ifc.SPContainerStructure;
import com.gd.mobicore.pa.ifc.SUID;
import com.gd.mobicore.pa.ifc.TrustletContainer;
import com.gd.mobicore.pa.ifc.Version;

import java.util.List;

public class DeviceInformation {
    private String mProductid;
    private String mSuid;
    private String mSpid;
    private String mSpAppName;
    private String mVersionMci;
    private String mVersionSo;
    private String mVersionMclf;
    private String mVersionContainer;
    private String mVersionMcConfig;
    private String mVersionTlApi;
    private String mVersionDrApi;
    private String mVersionCmp;
    private String mImei;
    private String mMno;
    /**
     * Kept by reference rather than turned into strings, so spContState and taConts show whatever
     * this object returns at call time. If it is null, both of those getters throw
     * NullPointerException.
     */
    private SPContainerStructure mContainerInfo;

    public DeviceInformation(Context ctx, Version version, SUID suid, int spId,
            String appName, SPContainerStructure spContInfo) {
        // Uses the NAME form of Utils.bytesToString, so suid() returns text rather than the raw
        // identifier bytes.
        mSuid = Utils.bytesToString(suid.suid(), Utils.StringType.NAME);
        mSpid = String.valueOf(spId);
        mSpAppName = appName;
        mProductid = version.productId();
        mContainerInfo = spContInfo;
        Bundle versions = version.version();

        // Bundle.getInt returns 0 for a missing key, so a version absent from the bundle shows up
        // as "0" instead of failing.
        mVersionMci = String.valueOf(versions.getInt("MCI"));
        mVersionSo = String.valueOf(versions.getInt("SO"));
        mVersionMclf = String.valueOf(versions.getInt("MCLF"));
        mVersionContainer = String.valueOf(versions.getInt("CONT"));
        mVersionMcConfig = String.valueOf(versions.getInt("MCCONF"));
        mVersionTlApi = String.valueOf(versions.getInt("TLAPI"));
        mVersionDrApi = String.valueOf(versions.getInt("DRAPI"));
        mVersionCmp = String.valueOf(versions.getInt("CMP"));

        // Both telephony values are captured only here, so later changes to the network operator
        // are not seen by this object.
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        mImei = tm.getDeviceId();
        mMno = tm.getNetworkOperatorName();
    }

    public DeviceInformation(Context ctx, Version version, SPContainerStructure spContInfo, String registrationId) {
    }

    public String productid() {
        return mProductid;
    }

    public String suid() {
        return mSuid;
    }

    public String spid() {
        return mSpid;
    }

    public String spAppName() {
        return mSpAppName;
    }

    public String spContState() {
        // The state is turned into decimal text on every call, in the same form as the version
        // fields.
        return String.valueOf(mContainerInfo.state());
    }

    public List<TrustletContainer> taConts() {
        return mContainerInfo.tcList();
    }

    public String versionMci() {
        return mVersionMci;
    }

    public String versionSo() {
        return mVersionSo;
    }

    public String versionMclf() {
        return mVersionMclf;
    }

    public String versionContainer() {
        return mVersionContainer;
    }

    public String versionMcConfig() {
        return mVersionMcConfig;
    }

    public String versionTlApi() {
        return mVersionTlApi;
    }

    public String versionDrApi() {
        return mVersionDrApi;
    }

    public String versionCmp() {
        return mVersionCmp;
    }

    public String imei() {
        return mImei;
    }

    public String mno() {
        return mMno;
    }
}
