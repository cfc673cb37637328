/*
 * Stand-in for the SP's service manager (SM), a server that commands devices and is not on these
 * machines: an HTTP server on loopback speaking Parser's format. It plays the session its caller
 * queues with play(): the device information is answered with the first response under a jobid
 * that the server assigns, each later request with the next. With nothing left to play it answers
 * 404. Every request it received stays readable through received().
 */
package com.talnobex.tbase.ota.sppa.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class SmServer {
    private final HttpServer mServer;
    private final List<JSONObject> mSession = new ArrayList<JSONObject>();
    private final List<JSONObject> mReceived = new ArrayList<JSONObject>();
    private int mJobs = 0;
    private String mJobid = null;

    /**
     * Serves on loopback at port, or at a free one when port is 0.
     */
    public SmServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/sm";
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Queues responses; one without "jobid" gets the session's, one without "responseCode"
     * SUCCESS. Mark the last with put("last", true).
     */
    public synchronized void play(JSONObject... responses) {
        mSession.addAll(Arrays.asList(responses));
    }

    public synchronized List<JSONObject> received() {
        return new ArrayList<JSONObject>(mReceived);
    }

    public static JSONObject cmp(byte[] command) throws JSONException {
        return new JSONObject().put("type", "CMP_COMMAND").put("cmp", base64(command));
    }

    public static JSONObject ta(byte[] uuid, byte[] ta) throws JSONException {
        return new JSONObject().put("type", "TA").put("taUuid", base64(uuid)).put("ta", base64(ta));
    }

    public static JSONObject dataCont(byte[] uuid, int pid, byte[] data) throws JSONException {
        return new JSONObject().put("type", "DATA_CONT").put("dataContUuid", base64(uuid))
                .put("dataContPid", pid).put("dataCont", base64(data));
    }

    public static JSONObject failure(String errorCode) throws JSONException {
        return new JSONObject().put("responseCode", "FAILURE").put("errorCode", errorCode);
    }

    private static String base64(byte[] bytes) {
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            mReceived.add(request);
            if("DEVICE_INFORMATION".equals(request.optString("type"))) {
                mJobid = "job-" + (++mJobs);
            }
            if(mSession.isEmpty()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            JSONObject response = mSession.remove(0);
            if(!response.has("responseCode")) {
                response.put("responseCode", "SUCCESS");
            }
            if(!response.has("jobid")) {
                response.put("jobid", mJobid);
            }
            byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch(JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }
}
