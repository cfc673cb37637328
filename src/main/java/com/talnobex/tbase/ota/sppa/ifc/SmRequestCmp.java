/*
 * A mutable holder for one request from the device to the SM during a session. The caller fills it
 * through the setters, and Parser.send reads it back to build the CMP_RESPONSE JSON. Unset object
 * fields stay null and spid stays 0. Parser leaves out cmp when it is null but reads suid().suid()
 * unconditionally, so suid must be set before sending.
 */
package com.talnobex.tbase.ota.sppa.ifc;

import com.gd.mobicore.pa.ifc.CmpResponse;
import com.gd.mobicore.pa.ifc.SUID;

/**
 * The device's answer to one SM response of a session: a CMP response or a done step, or an
 * error report.
 */
public class SmRequestCmp extends SmRequest {
    /**
     * The job id being answered. SmSessionTest expects the session's own id here even when the
     * SM's answer named another.
     */
    private String mJobid;
    private SUID mSuid;
    private int mSpid;
    private String mSpAppName;
    private RequestCode mRequestCode;
    private ErrorCode mErrorCode;
    private String mErrorDetail;
    private CmpResponse mCmp;

    public String jobid() {
        return mJobid;
    }

    public void setJobid(String jobid) {
        mJobid = jobid;
    }

    public SUID suid() {
        return mSuid;
    }

    public void setSuid(SUID suid) {
        mSuid = suid;
    }

    public int spid() {
        return mSpid;
    }

    public void setSpid(int spid) {
        mSpid = spid;
    }

    public String spAppName() {
        return mSpAppName;
    }

    public void setSpAppName(String spAppName) {
        mSpAppName = spAppName;
    }

    public RequestCode requestCode() {
        return mRequestCode;
    }

    public void setRequestCode(RequestCode requestCode) {
        mRequestCode = requestCode;
    }

    public ErrorCode errorCode() {
        return mErrorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        mErrorCode = errorCode;
    }

    public String errorDetail() {
        return mErrorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        mErrorDetail = errorDetail;
    }

    public CmpResponse cmp() {
        return mCmp;
    }

    public void setCmp(CmpResponse cmp) {
        mCmp = cmp;
    }
}
