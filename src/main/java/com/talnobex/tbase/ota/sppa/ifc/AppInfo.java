package com.talnobex.tbase.ota.sppa.ifc;

/**
 * The SP app's identity: its name and SP id from the app's meta-data, and the device's SUID once
 * connected.
 */
public class AppInfo {
    private String mSpAppName = "";
    private int mSpid = 0;
    private byte[] mSuid = null;

    public String spAppName() {
        return mSpAppName;
    }

    public void setSpAppName(String spAppName) {
        mSpAppName = spAppName;
    }

    public int spid() {
        return mSpid;
    }

    public void setSpid(int spid) {
        mSpid = spid;
    }

    public byte[] suid() {
        return mSuid;
    }

    public void setSuid(byte[] suid) {
        mSuid = suid;
    }
}
