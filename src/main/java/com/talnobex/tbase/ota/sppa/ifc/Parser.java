/*
 * Turns requests to the SM into JSON bytes and turns SM answers back into SmResponse. One send
 * overload builds the DEVICE_INFORMATION request, and the other builds the CMP_RESPONSE request
 * for each step. Both return null on any serialization error, and receive returns false on any
 * read or parse error, so callers test the result instead of catching. receive reads the whole
 * stream before parsing, then writes straight into SmResponse's package-private fields.
 */
package com.talnobex.tbase.ota.sppa.ifc;

import android.util.Base64;
import android.util.Log;

import com.gd.mobicore.pa.ifc.CmpCommand;
import com.gd.mobicore.pa.ifc.CmpResponse;
import com.gd.mobicore.pa.ifc.TrustletContainer;
import com.talnobex.tbase.ota.sppa.ifc.SmResponse.ResponseType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The SM's wire format: one JSON object in UTF-8 a message, byte arrays in Base64. Requests name
 * their "type" DEVICE_INFORMATION or CMP_RESPONSE; responses carry "responseCode", "jobid",
 * "type" (a ResponseType) and "last".
 */
public class Parser {
    /**
     * install tells the SM which kind of session this is; SmSessionTest sees true from installTa
     * and false from uninstallTa.
     */
    public byte[] send(DeviceInformation info, boolean install, String pkgName) {
        try {
            JSONObject req = new JSONObject();
            req.put("type", "DEVICE_INFORMATION");
            req.put("install", install);
            req.put("pkgName", pkgName);
            req.put("productid", info.productid());
            req.put("suid", info.suid());
            req.put("spid", info.spid());
            req.put("spAppName", info.spAppName());
            req.put("spContState", info.spContState());
            JSONArray taConts = new JSONArray();
            // Only each container's UUID is sent, as lower-case hex with no spaces.
            for(TrustletContainer tc : info.taConts()) {
                taConts.put(Utils.byteArrayToDisplayableString(tc.uuid(), false));
            }
            req.put("taConts", taConts);
            req.put("versionMci", info.versionMci());
            req.put("versionSo", info.versionSo());
            req.put("versionMclf", info.versionMclf());
            req.put("versionContainer", info.versionContainer());
            req.put("versionMcConfig", info.versionMcConfig());
            req.put("versionTlApi", info.versionTlApi());
            req.put("versionDrApi", info.versionDrApi());
            req.put("versionCmp", info.versionCmp());
            req.put("imei", info.imei());
            req.put("mno", info.mno());

            // UTF-8 is given explicitly, so the bytes do not depend on the platform charset.
            return req.toString().getBytes("UTF-8");
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: failed to serialize device information, " + e);

            return null;
        }
    }

    public byte[] send(SmRequestCmp smReq) {
        try {
            JSONObject req = new JSONObject();
            req.put("type", "CMP_RESPONSE");
            req.put("jobid", smReq.jobid());
            // NAME gives unspaced hex, the same form as the suid in the device information
            // request.
            req.put("suid", Utils.bytesToString(smReq.suid().suid(), Utils.StringType.NAME));
            req.put("spid", smReq.spid());
            req.put("spAppName", smReq.spAppName());
            // With org.json, put with a null value removes the key, so requestCode, errorCode and
            // errorDetail appear only when they are set.
            req.put("requestCode", smReq.requestCode());
            req.put("errorCode", smReq.errorCode());
            req.put("errorDetail", smReq.errorDetail());
            CmpResponse cmp = smReq.cmp();
            // A step with no CMP response leaves out the cmp key altogether.
            if(cmp != null) {
                // NO_WRAP keeps the Base64 on one line, with no newline inside the JSON string.
                req.put("cmp", Base64.encodeToString(cmp.getByteArray(0, cmp.size()), Base64.NO_WRAP));
            }

            return req.toString().getBytes("UTF-8");
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: failed to serialize request, " + e);

            return null;
        }
    }

    /**
     * Fills smRsp from one SM response. A type that is not a ResponseType leaves type() null.
     */
    public boolean receive(InputStream in, SmResponse smRsp) {
        // Reads until end of stream, so the SM answer must end there. The 4096-byte chunk is only
        // the read size, not a limit.
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            in.close();

            // The body must be one JSON object. A missing responseCode throws, so receive returns
            // false, while every other key is optional.
            JSONObject rsp = new JSONObject(buffer.toString("UTF-8"));
            smRsp.mResponseCode = rsp.getString("responseCode");
            smRsp.mErrorCode = rsp.optString("errorCode", null);
            smRsp.mJobid = rsp.optString("jobid", null);
            // The names are compared exactly, so case matters, and with no match mType keeps its
            // earlier value.
            for(ResponseType type : ResponseType.values()) {
                if(type.name().equals(rsp.optString("type"))) {
                    smRsp.mType = type;
                }
            }
            // An answer without "last" reads as not final.
            smRsp.mLast = rsp.optBoolean("last", false);
            smRsp.mTaUuid = bytes(rsp, "taUuid");
            smRsp.mTa = bytes(rsp, "ta");
            smRsp.mDataContUuid = bytes(rsp, "dataContUuid");
            // A missing PID reads as 0.
            smRsp.mDataContPid = rsp.optInt("dataContPid", 0);
            smRsp.mDataCont = bytes(rsp, "dataCont");
            // cmp stays null when the key is absent, so bytes is never called with a missing name
            // here.
            if(rsp.has("cmp")) {
                smRsp.mCmp = new CmpCommand(bytes(rsp, "cmp"));
            }
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: failed to parse SM response, " + e);

            return false;
        }

        return true;
    }

    private static byte[] bytes(JSONObject json, String name) {
        if(!json.has(name)) {
            return null;
        }

        // DEFAULT decoding accepts line breaks, so both wrapped and unwrapped Base64 decode.
        // Invalid Base64 throws IllegalArgumentException, which receive reports as a parse
        // failure.
        return Base64.decode(json.optString(name), Base64.DEFAULT);
    }
}
