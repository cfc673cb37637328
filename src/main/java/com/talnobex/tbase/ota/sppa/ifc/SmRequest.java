package com.talnobex.tbase.ota.sppa.ifc;

/**
 * The codes a request to the SM carries: SUCCESS for a step done, or the error that stopped it.
 */
public class SmRequest {
    public enum RequestCode {SUCCESS}

    public enum ErrorCode {ROOT_ERROR, ACQUIRE_LOCK_FAILED, CMP_FAILED}
}
