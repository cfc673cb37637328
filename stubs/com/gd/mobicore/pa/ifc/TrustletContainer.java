/*
 * Stand-in for the RootPA's interface library: a trustlet container of an SP container.
 */
package com.gd.mobicore.pa.ifc;

public class TrustletContainer {
    private final byte[] mUuid;

    public TrustletContainer(byte[] uuid) {
        mUuid = uuid.clone();
    }

    public byte[] uuid() {
        return mUuid;
    }
}
