/*
 * Stand-in for the RootPA's interface library: the result of a RootPA call, 0 when OK.
 */
package com.gd.mobicore.pa.ifc;

public class CommandResult {
    private final int mResult;

    public CommandResult(int result) {
        mResult = result;
    }

    public int result() {
        return mResult;
    }

    public boolean isOk() {
        return mResult == 0;
    }

    @Override
    public String toString() {
        return "CommandResult(" + mResult + ")";
    }
}
