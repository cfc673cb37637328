/*
 * Stand-in for the RootPA's interface library: the RootPA's answer to one CMP command.
 */
package com.gd.mobicore.pa.ifc;

public class CmpResponse extends CmpMsg {
    public CmpResponse(byte[] data) {
        super(data);
    }

    public int responseId() {
        return msgId();
    }
}
