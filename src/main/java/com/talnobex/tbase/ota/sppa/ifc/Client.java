package com.talnobex.tbase.ota.sppa.ifc;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The connection to the SM: each request is one HTTP POST to the SM URL, and receive() reads its
 * answer. SpPa opens a new connection for every request.
 */
public class Client {
    private static final int TIMEOUT = 30000;

    private final String mUrl;
    private HttpURLConnection mConnection = null;

    public Client(String url) {
        mUrl = url;
    }

    public boolean connect() {
        try {
            mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
            mConnection.setRequestMethod("POST");
            mConnection.setDoOutput(true);
            mConnection.setConnectTimeout(TIMEOUT);
            mConnection.setReadTimeout(TIMEOUT);
            mConnection.setRequestProperty("Content-Type", "application/json");
            mConnection.connect();
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: connecting SM " + mUrl + " failed, " + e);

            mConnection = null;
            return false;
        }

        return true;
    }

    public boolean send(byte[] req) {
        try {
            OutputStream out = mConnection.getOutputStream();
            out.write(req);
            out.close();
            // The request goes out, and the answer's status is read, here.
            mConnection.getResponseCode();
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: sending to SM failed, " + e);

            return false;
        }

        return true;
    }

    /**
     * The SM's answer to the request sent, or null when there is none.
     */
    public InputStream receive() {
        try {
            int code = mConnection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK) {
                Log.e("TbSpPa", "Error: SM answered HTTP " + code + ".");

                return null;
            }

            return mConnection.getInputStream();
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: receiving from SM failed, " + e);

            return null;
        }
    }

    public void disconnect() {
        if(mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }
}
