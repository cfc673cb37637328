/*
 * Stand-in for the RootPA's interface library: the SP container's state, filled by
 * getSPContainerState.
 */
package com.gd.mobicore.pa.ifc;

public class SPContainerStateParcel {
    private SPContainerState mState;

    public SPContainerState getEnumeratedValue() {
        return mState;
    }

    public void setEnumeratedValue(SPContainerState state) {
        mState = state;
    }
}
