/*
 * Stand-in for the RootPA's interface library: a CMP message. CMP messages are little-endian and
 * start with their 4-byte id; a response's id is its command's id with the top bit set.
 */
package com.gd.mobicore.pa.ifc;

import java.util.Arrays;

public class CmpMsg {
    public static final int RSP_ID_MASK = 0x80000000;

    private final byte[] mData;

    protected CmpMsg(byte[] data) {
        mData = data.clone();
    }

    public static int responseIdToCommandId(int responseId) {
        return responseId & ~RSP_ID_MASK;
    }

    public int size() {
        return mData.length;
    }

    public byte[] getByteArray(int offset, int length) {
        return Arrays.copyOfRange(mData, offset, offset + length);
    }

    protected int msgId() {
        return (mData[0] & 0xff) | (mData[1] & 0xff) << 8 | (mData[2] & 0xff) << 16 | (mData[3] & 0xff) << 24;
    }
}
