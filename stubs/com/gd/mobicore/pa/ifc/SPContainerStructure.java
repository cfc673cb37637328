/*
 * Stand-in for the RootPA's interface library: an SP container's state and its trustlet
 * containers, filled by getSPContainerStructure.
 */
package com.gd.mobicore.pa.ifc;

import java.util.ArrayList;
import java.util.List;

public class SPContainerStructure {
    private SPContainerState mState;
    private final List<TrustletContainer> mTcList = new ArrayList<TrustletContainer>();

    public SPContainerState state() {
        return mState;
    }

    public void setState(SPContainerState state) {
        mState = state;
    }

    public List<TrustletContainer> tcList() {
        return mTcList;
    }
}
