/*
 * Stand-in for the RootPA's interface library: a service provider id.
 */
package com.gd.mobicore.pa.ifc;

public class SPID {
    private final int mSpid;

    public SPID(int spid) {
        mSpid = spid;
    }

    public int spid() {
        return mSpid;
    }
}
