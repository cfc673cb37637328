/*
 * Stand-in for the RootPA's interface library: the device's system unique id, filled by
 * getDeviceId.
 */
package com.gd.mobicore.pa.ifc;

public class SUID {
    private byte[] mSuid;

    public byte[] suid() {
        return mSuid;
    }

    public void setSuid(byte[] suid) {
        mSuid = suid.clone();
    }
}
