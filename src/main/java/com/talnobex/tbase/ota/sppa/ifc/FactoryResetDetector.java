/*
 * Checks whether the root container reported by root_pa_svc still exists. If it is gone, it treats
 * the device as factory reset and tells the server at se_url_prefix to drop its records for this
 * SUID. detectFactoryReset asks detectRootContainer through a single CMP command, and only when
 * the container is missing does it call the inform hooks and cleanSEContainers. cleanSEContainers
 * sends a DELETE for the SUID, follows the Link header in the reply and POSTs a fixed error
 * response there. Both requests go through connect, which trusts only the embedded CA certificate
 * and retries within a time budget.
 */
package com.talnobex.tbase.ota.sppa.ifc;

import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.gd.mobicore.pa.ifc.CmpCommand;
import com.gd.mobicore.pa.ifc.CmpResponse;
import com.gd.mobicore.pa.ifc.CommandResult;
import com.gd.mobicore.pa.ifc.RootPAServiceIfc;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class FactoryResetDetector {
    private static final String TAG = "TbSpPa";

    /*
     * SE's CA Cert
     */
    protected final String SE_CA_CERT =
    "-----BEGIN CERTIFICATE-----\n" +
    "MIIDcjCCAlqgAwIBAgIEEjRWADANBgkqhkiG9w0BAQsFADA/MQswCQYDVQQGEwJV" +
    "SzEaMBgGA1UECgwRVHJ1c3RvbmljIExpbWl0ZWQxFDASBgNVBAMMC1RMUyBSb290" +
    "IENBMB4XDTEzMDIyNzE2MzY1MVoXDTM4MDIyMTE2MzY1MVowPzELMAkGA1UEBhMC" +
    "VUsxGjAYBgNVBAoMEVRydXN0b25pYyBMaW1pdGVkMRQwEgYDVQQDDAtUTFMgUm9v" +
    "dCBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMaJYI6y7hxdxBoI" +
    "nTkiYhL2qhBtD0Kcmfx+NTiUUkO+9u9qSyzbsN7kfgpsLO8Eq3AGg72zEjayXDfz" +
    "mlHW1CnO/0nWDiM4b4hDhpJRspE2BCnKvAHAvcQeGpzX5hhZLYh51Zrn/pOLCvoR" +
    "9XV1inlw6M0+M9A5n11l6tEEWGbgWRnna+LJFX+bSGnihP1Be2nHsVnqcIDMo/hz" +
    "Cj2ZX2G95e+UVPIc9JK/SVqFzYHltNjUyOFG7jGOncDhdG9vgHUoiikr6ZF7NHao" +
    "vqxhIOiiK2tDVos//3/PgjrVwPkAJlVenMLpfEdxCtwyHO2frQpmkHc1eWFD5NGd" +
    "8vzh2qECAwEAAaN2MHQwHQYDVR0OBBYEFE9Csq2lSvztAMSjVdll4sxTPwvbMB8G" +
    "A1UdIwQYMBaAFE9Csq2lSvztAMSjVdll4sxTPwvbMA8GA1UdEwEB/wQFMAMBAf8w" +
    "DgYDVR0PAQH/BAQDAgIEMBEGCWCGSAGG+EIBAQQEAwICBDANBgkqhkiG9w0BAQsF" +
    "AAOCAQEAQrnIh4jpJtNf6hqnCpmwmQFD4456gFh0B3cmQnVvkfDCApJ+9G3xSsaL" +
    "8LJRvK6c/pAV9p+0pvh3ftV4MFSw9AytZrihsrVykxlI1UGRHJmDO1hRh5QlfbMV" +
    "fstHI0W8ec2Al41g3C9pM+FgBBKIoG6ewpDlaUbMXk8033jf/OIyF5HTeQYqr788" +
    "/ykFY32Mz0lpC2GdIeRThlK4ka63WuffdtKAayyPcitMeZtajJpa7s02MZF9Dd5s" +
    "hISypnUvXAN/BZXIwQXSAOqajTGEv3X/wLyasm3nkEX29IgDvknLBoqnTS9rD2LQ" +
    "4BnqNQubr5XROBOlwdkrHTveN4Y9pA==\n" + 
    "-----END CERTIFICATE-----";
    /**
     * Appended to se_url_prefix to form the resource that cleanSEContainers deletes.
     */
    protected final String suid;
    protected final RootPAServiceIfc root_pa_svc;
    protected final String se_url_prefix;
    /**
     * Chosen once in the constructor; while it stays null, connect opens connections with the
     * default routing.
     */
    protected Proxy proxy = null;

    /**
     * Retry cap for connect. The loop also stops once CONNECTION_TIMEOUT ms have passed since the
     * first attempt, so whichever limit is hit first ends it.
     */
    protected static final int CONNECTION_MAX_ATTEMPTS = 30;
    /**
     * In milliseconds, and used three ways: as the connect timeout, as the read timeout and as the
     * overall retry budget in connect.
     */
    protected static final int CONNECTION_TIMEOUT = 58000;


    public FactoryResetDetector(String se_url_prefix, String suid, RootPAServiceIfc root_pa_svc) throws URISyntaxException {
        if (se_url_prefix == null)
            throw new IllegalArgumentException("SE URL must be specified");
        if (suid == null)
            throw new IllegalArgumentException("SUID must be specified");
        if (root_pa_svc == null)
            throw new IllegalArgumentException("Root.PA service interface must be specified");
        /*
         * Normalise URL so it always end in a slash.
         */
        if (se_url_prefix.endsWith("/") == false) {
            se_url_prefix += "/";
        }

        this.se_url_prefix = se_url_prefix;
        this.suid  = suid;
        this.root_pa_svc = root_pa_svc;

        final ProxySelector def_proxy_selector = ProxySelector.getDefault();
        if (null != def_proxy_selector) {
            // The selector is asked with the normalised prefix, and only the first proxy it
            // returns is kept. An entry of Proxy.NO_PROXY is passed on to openConnection, which
            // then connects directly.
            final List<Proxy> proxies = def_proxy_selector.select(new URI(se_url_prefix));
            if (proxies.size() > 0) {
                proxy = proxies.get(0);
                Log.d(TAG, "Using proxy " + proxy);
            }
        }

        // Sets a process-wide system property, so on the affected platforms it changes keep-alive
        // for every HTTP connection in the app, not just this class's.
        disableConnectionReuseIfNecessary();
    }

    private void disableConnectionReuseIfNecessary() {

        // Turn off HTTP keep-alive on platforms older than API level 8.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
    
    protected HttpsURLConnection connect(String cert, String http_method, URL url, byte[] content) throws IOException {
        // Content must be given exactly when the method is POST. For example, a DELETE with a body
        // or a POST without one fails before any network activity.
        if (!http_method.equals("POST") && (null != content)) {
            throw new IllegalArgumentException("Can't send content to a non-POST resource");
        }
        if (http_method.equals("POST") && (null == content)) {
            throw new IllegalArgumentException("Must supply content for a POST resource");
        }

        Log.d(TAG, "Making URL connection for " + http_method + " to " + url.toString());

        Certificate ca = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The PEM text is parsed again on every call; a malformed certificate surfaces as a
            // RuntimeException rather than an IOException, so the retry loop never sees it.
            ca = cf.generateCertificate(new ByteArrayInputStream(cert.getBytes()));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to load CA certificate", e);
        }

        // Create an KeyStore containing our trusted CA
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null arguments creates an empty in-memory store, which must happen
            // before setCertificateEntry or the KeyStore rejects the entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
        } catch (GeneralSecurityException e){
            throw new RuntimeException("Failed to initialize in-memory keystore", e);
        } catch (IOException e){
            throw new RuntimeException("Failed to initialize in-memory keystore", e);
        }

        // Create a TrustManager initialised with our KeyStore
        TrustManagerFactory tmf = null;
        try {
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The trust manager holds only the one CA. A server whose chain does not lead to it
            // fails the TLS handshake, which shows up as an IOException inside the retry loop.
            tmf.init(keyStore);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to initialize trust manager", e);
        }

        // Create an SSLContext that uses our TrustManager
        SSLContext context = null;

        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to initialize TLS context", e);
        }

        IOException last_error = null;
        int attempt;
        final long begintime = System.currentTimeMillis();

        // Each attempt builds a fresh connection; a successful attempt returns from inside the
        // loop, so only failures reach the code after it.
        for (attempt=1; attempt <= CONNECTION_MAX_ATTEMPTS; attempt++) {

            Log.v(TAG, "Making URL connection: attempt "+attempt+" of "+CONNECTION_MAX_ATTEMPTS);

            HttpsURLConnection urlConnection = null;
            try {
                if (null == proxy) {
                    urlConnection = (HttpsURLConnection)url.openConnection();
                }
                else {
                    urlConnection = (HttpsURLConnection)url.openConnection(proxy);
                }
                // The custom factory is set per connection, so other HTTPS traffic in the process
                // keeps the platform's default trust.
                urlConnection.setSSLSocketFactory(context.getSocketFactory());

                if (http_method.equals("POST")) {
                    urlConnection.setDoOutput(true);
                }
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                urlConnection.setReadTimeout(CONNECTION_TIMEOUT);

                urlConnection.setRequestProperty("Content-Type", "application/vnd.mcorecm+xml;v=1.0");
                urlConnection.setRequestProperty("Accept", "application/vnd.mcorecm+xml;v=1.0");
                urlConnection.setRequestProperty("User-Agent", "rpa/1.0");
                urlConnection.setRequestMethod(http_method);

                urlConnection.connect();

                if (http_method.equals("POST")) {
                    Log.d(TAG, "Writing Container not found request");
                    OutputStream out = new BufferedOutputStream(
                            urlConnection.getOutputStream());
                    out.write(content);
                    out.flush();
                }

                // force connection to complete
                urlConnection.getResponseCode();

                return urlConnection;

            } catch (IOException ex) {
                last_error = ex;
                if (null != urlConnection) {
                    // A failed connection is released before the next attempt so sockets do not
                    // pile up across as many as 30 tries.
                    urlConnection.disconnect();
                }

                Log.w(TAG, "Failure to connect (attempt "+attempt+"): "+ex.getMessage());

                // The budget is checked only after a failure. For example, if the first attempt
                // hangs until its 58000 ms connect timeout, this check breaks out after a single
                // attempt.
                if ((System.currentTimeMillis()-begintime) >= CONNECTION_TIMEOUT) {
                    Log.w(TAG, "Exceeded maximum connection timeout ("+CONNECTION_TIMEOUT+"ms) after "+
                            (System.currentTimeMillis()-begintime)+"ms");
                    break;
                }
            }
        }
        /* unsuccessful connection after multiple retries so informing up */
        Log.e(TAG, "Failed to connect after "+attempt+" attempt(s)");

        if (null != last_error) {
            // The caller sees the IOException from the final failed attempt; earlier failures are
            // only logged.
            throw last_error;
        } else {
            throw new InternalError("Unknown error");
        }
    }

    /**
     * The finally block makes informSEDisconnected run even if informSEConnected or
     * cleanSEContainers throws. The exception still propagates to the caller after that.
     */
    public void detectFactoryReset() throws IOException, IllegalStateException, RemoteException {
        Log.d(TAG, "Detecting Factory Reset...");

        final boolean hasRootCont = detectRootContainer();
        if (!hasRootCont) {
            try {
                informFRDetected();
                informSEConnected();
                cleanSEContainers();
            }
            finally {
                informSEDisconnected();
            }
        } else {
            Log.d(TAG, "Factory Reset not detected");
        }

        Log.d(TAG, "Factory Reset detection completed");
    }

    protected boolean detectRootContainer() throws IllegalStateException, RemoteException {
        final byte[] beginRootAuthCmd = {0x01,0x00,0x00,0x00,0x0C,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

        List<CmpCommand> cmpCmd = new ArrayList<CmpCommand>();
        cmpCmd.add(new CmpCommand(beginRootAuthCmd));
        // Errors are not ignored for this command, so its failure is reported through the
        // CommandResult checked below.
        cmpCmd.get(0).setIgnoreError(false);
        List<CmpResponse> cmpRsp = new ArrayList<CmpResponse>();

        Log.d(TAG, "Sending CMP command");

        // The outcome is judged only from the returned CommandResult.
        final CommandResult ret = root_pa_svc.executeCmpCommands(0, cmpCmd, cmpRsp);
        Log.d(TAG, "CMP command complete");
        // There are three outcomes: success means the container exists, result 11 means it is
        // missing, and any other result throws.
        if (ret.isOk() == true) { //root container present, no Factory Reset
            Log.d(TAG, "RootCont present");
            return true;
        } else if (ret.result() == 11) { //root container missing, Factory Reset detected
            Log.d(TAG, "RootCont not present");
            return false;
        } else { //unexpected error occurred
            // Throwing here makes detectFactoryReset stop before any contact with the server, so
            // an unexplained result never leads to deleting server-side records.
            throw new IllegalStateException("Unexpected error ("+ret.result()+") returned from CMP BeginRootAuth inquiry");
        }
    }

    protected void cleanSEContainers() throws IOException, RuntimeException, RemoteException {
        Log.d(TAG, "Connecting enrollment URL");
        HttpsURLConnection urlConnection = connect(SE_CA_CERT, "DELETE", new URL(se_url_prefix+suid), null);
        // A 404 means the server has nothing for this device, so there is nothing to clean and the
        // method returns normally.
        if (404 == urlConnection.getResponseCode()) {
            // the device isn't known to the SE
            Log.w(TAG, "Device not found by SE - ignoring");
            urlConnection.disconnect();
            return;
        }

        // Any status other than 404 or 204 is an error; 204 is the only reply that moves on to the
        // Link step.
        if (urlConnection.getResponseCode() != 204) {
            final int return_code = urlConnection.getResponseCode();
            urlConnection.disconnect();
            throw new IOException("Return code (" + return_code + ") from enrollment not expected");
        }

        String link = urlConnection.getHeaderField("Link");
        if (null == link) {
            // With no Link header the DELETE is the whole exchange and no POST follows.
            Log.d(TAG, "No Link header in response - presuming the device is brand new");
            urlConnection.disconnect();
            return;
        }

        final int start_idx = link.indexOf("<");
        final int end_idx = link.indexOf(">");
        final String link_url = link.substring(start_idx+1, end_idx);

        Log.d(TAG, "Disconnecting URL");
        // The DELETE connection is closed before the second connect, so only one connection is
        // open at a time.
        urlConnection.disconnect();

        // A fixed XML body that reports command id 4 as failed with errorCode
        // REGISTRY_OBJECT_NOT_AVAILABLE, sent to the linked URL as the device's answer.
        final String missing_rest_container_response =
                "<ContentManagementResponse xmlns=\"http://www.mcore.gi-de.com/2012/04/schema/EnrollmentService\">\n" +
                        "                <commandResultList>\n" +
                        "                                <commandResult id=\"4\">\n" +
                        "                                                <resultError errorCode=\"REGISTRY_OBJECT_NOT_AVAILABLE\" errorDetail=\"-536870832\">\n" +
                        "                                                </resultError>\n" +
                        "                                </commandResult>\n" +
                        "                </commandResultList>\n" +
                        "</ContentManagementResponse>";

        Log.d(TAG, "Connecting linked URL");
        // getBytes uses the platform default charset, which is harmless here because the body is
        // plain ASCII.
        urlConnection = connect(SE_CA_CERT, "POST", new URL(link_url), missing_rest_container_response.getBytes());

        final int response_code = urlConnection.getResponseCode();
        // Only 204 counts as success for the POST; any other status closes the connection and
        // raises an IOException carrying the code.
        if (204 != response_code) {
            urlConnection.disconnect();
            throw new IOException("Unexpected HTTP response code ("+response_code+") from missing Container POST");
        }

        Log.d(TAG, "Disconnecting URL");
        urlConnection.disconnect();
    }

    /**
     * These hooks only log. They are protected, so a subclass can override them to react at each
     * stage of the detection sequence.
     */
    protected void informFRDetected() {
        Log.i(TAG, "Factory Reset detected.");
    }

    protected void informSEConnected() {
        Log.i(TAG, "Connecting to SE for purpose of informing Factory Reset.");
    }
    protected void informSEDisconnected() {
        Log.i(TAG, "Disconnected from SE for purpose of informing Factory Reset.");
    }

}
