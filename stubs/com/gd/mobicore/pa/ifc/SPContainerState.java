/*
 * Stand-in for the RootPA's interface library: the states of an SP container.
 */
package com.gd.mobicore.pa.ifc;

public enum SPContainerState {
    DOES_NOT_EXIST, REGISTERED, ACTIVATED, SP_LOCKED
}
