package com.talnobex.tbase.ota.sppa.ifc;

/**
 * What SpPa reports to the SP app while an operation runs.
 */
public class SpPaService {
    public enum ProgressState {
        CONNECTED_ROOTPA, DISCONNECTED_ROOTPA, ERROR_ROOTPA, FINISHED_PROVISIONING, CONNECTING_SM, EXECUTE_SM
    }

    public interface ProgressCb {
        void progress(ProgressState state);
    }
}
