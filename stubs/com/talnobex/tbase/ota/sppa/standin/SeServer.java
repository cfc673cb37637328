/*
 * Stand-in for the service enabler (SE), a server these machines lack: an HTTPS server on loopback
 * with a key pair and a certificate for 127.0.0.1 of its own, made by the JDK's keytool at start.
 * It knows the SUIDs given to addDevice. DELETE <url>/<suid> of a known device forgets it and
 * answers 204, with a Link to <url>/<suid>/containers when the device had containers; POST there
 * answers 204. An unknown device is 404, a DELETE without SUID 400, anything else 405. Every
 * request it received stays readable through received().
 */
package com.talnobex.tbase.ota.sppa.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SeServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpsServer mServer;
    private final String mCertificate;
    private final Map<String, Boolean> mDevices = new HashMap<String, Boolean>();
    private final Set<String> mMissing = new HashSet<String>();
    private final List<String> mReceived = new ArrayList<String>();

    public SeServer() throws Exception {
        File keyStoreFile = new File(Files.createTempDirectory("se").toFile(), "se.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "se", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", new String(PASSWORD)).inheritIO().start();
        if(keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try(InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        mCertificate = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(keyStore.getCertificate("se").getEncoded())
                + "\n-----END CERTIFICATE-----";
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(context));
        mServer.createContext("/se/", this::handle);
        mServer.start();
    }

    public String url() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort() + "/se";
    }

    /**
     * The PEM of the certificate it serves with.
     */
    public String certificate() {
        return mCertificate;
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized void addDevice(String suid, boolean hasContainers) {
        mDevices.put(suid, hasContainers);
    }

    public synchronized List<String> received() {
        return new ArrayList<String>(mReceived);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring("/se/".length()).split("/", -1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        mReceived.add(method + " " + exchange.getRequestURI().getPath() + (body.isEmpty() ? "" : "\n" + body));
        int status = 405;

        if(method.equals("DELETE") && path.length == 1) {
            Boolean hasContainers = mDevices.remove(path[0]);
            status = path[0].isEmpty() ? 400 : hasContainers == null ? 404 : 204;
            if(Boolean.TRUE.equals(hasContainers)) {
                mMissing.add(path[0]);
                exchange.getResponseHeaders().add("Link", "<" + url() + "/" + path[0] + "/containers>; rel=\"containers\"");
            }
        } else if(method.equals("POST") && path.length == 2 && path[1].equals("containers")) {
            status = mMissing.remove(path[0]) ? 204 : 404;
        }

        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
