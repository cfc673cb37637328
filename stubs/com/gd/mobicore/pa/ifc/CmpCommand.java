/*
 * Stand-in for the RootPA's interface library: a CMP command for the RootPA to execute.
 */
package com.gd.mobicore.pa.ifc;

public class CmpCommand extends CmpMsg {
    private boolean mIgnoreError = false;

    public CmpCommand(byte[] data) {
        super(data);
    }

    public int commandId() {
        return msgId();
    }

    public void setIgnoreError(boolean ignoreError) {
        mIgnoreError = ignoreError;
    }

    public boolean ignoreError() {
        return mIgnoreError;
    }
}
