package com.talnobex.tbase.ota.sppa.ifc;

import com.gd.mobicore.pa.ifc.CmpCommand;

/**
 * One SM response of a session, filled by Parser.receive: a CMP command to run on the RootPA, a
 * TA or a data container for the SP app, or a FAILURE that ends the session.
 */
public class SmResponse {
    public enum ResponseCode {SUCCESS, FAILURE}

    public enum ResponseType {CMP_COMMAND, TA, DATA_CONT}

    String mResponseCode;
    String mErrorCode;
    String mJobid;
    ResponseType mType;
    boolean mLast;
    byte[] mTaUuid;
    byte[] mTa;
    byte[] mDataContUuid;
    int mDataContPid;
    byte[] mDataCont;
    CmpCommand mCmp;

    public String responseCode() {
        return mResponseCode;
    }

    public String errorCode() {
        return mErrorCode;
    }

    public String jobid() {
        return mJobid;
    }

    public ResponseType type() {
        return mType;
    }

    public boolean isLast() {
        return mLast;
    }

    public byte[] taUuid() {
        return mTaUuid;
    }

    public byte[] ta() {
        return mTa;
    }

    public byte[] dataContUuid() {
        return mDataContUuid;
    }

    public int dataContPid() {
        return mDataContPid;
    }

    public byte[] dataCont() {
        return mDataCont;
    }

    public CmpCommand cmp() {
        return mCmp;
    }
}
