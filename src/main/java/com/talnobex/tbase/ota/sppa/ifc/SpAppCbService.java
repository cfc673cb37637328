package com.talnobex.tbase.ota.sppa.ifc;

import java.io.IOException;

/**
 * Implemented by the SP app: keeps the TA binaries and personalization data that the SM sends in
 * installTa, and deletes them in uninstallTa.
 */
public interface SpAppCbService {
    void saveTrustedApplicationBinary(byte[] uuid, byte[] ta) throws IOException;

    void deleteTrustedApplicationBinary(byte[] uuid) throws IOException;

    void savePersonalizationData(byte[] uuid, int pid, byte[] data) throws IOException;

    void deletePersonalizationData(byte[] uuid, int pid) throws IOException;
}
