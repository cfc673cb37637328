/*
 * Receives TA binaries and personalization data through the SpAppCbService callbacks and keeps
 * each one as a file in the app's private files directory. Each file is named from the UUID in
 * lower-case hex with no separators. The SpPa built in onCreate is reached through spPa(). taFile
 * and dataFile are public, so callers can check the same paths the callbacks write. A save
 * overwrites an existing file, and deleting a file that is absent throws IOException.
 */
package com.talnobex.tbase.ota.sppa.example;

import android.app.Activity;
import android.os.Bundle;

import com.talnobex.tbase.ota.sppa.ifc.SpAppCbService;
import com.talnobex.tbase.ota.sppa.ifc.SpPa;
import com.talnobex.tbase.ota.sppa.ifc.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An SP app: creates SpPa with the SE and SM URLs it is started with, and keeps the TAs and
 * personalization data that the SM sends in files of its own.
 */
public class ExampleActivity extends Activity implements SpAppCbService {
    public static final String EXTRA_SE_URL = "SE_URL";
    public static final String EXTRA_SM_URL = "SM_URL";

    /**
     * Null until onCreate runs, so spPa() returns null before then.
     */
    private SpPa mSpPa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An extra that was not put in the intent comes back from getStringExtra as null and is
        // passed on as that URL.
        mSpPa = new SpPa(this, getIntent().getStringExtra(EXTRA_SE_URL), getIntent().getStringExtra(EXTRA_SM_URL));
    }

    public SpPa spPa() {
        return mSpPa;
    }

    public File taFile(byte[] uuid) {
        // A 16-byte UUID of all 0x7a gives "7a" sixteen times followed by ".ta".
        return new File(getFilesDir(), Utils.byteArrayToDisplayableString(uuid, false) + ".ta");
    }

    public File dataFile(byte[] uuid, int pid) {
        // The decimal PID keeps the entries of one UUID apart: PID 5 gives the UUID hex followed
        // by "-5.data".
        return new File(getFilesDir(), Utils.byteArrayToDisplayableString(uuid, false) + "-" + pid + ".data");
    }

    @Override
    public void saveTrustedApplicationBinary(byte[] uuid, byte[] ta) throws IOException {
        write(taFile(uuid), ta);
    }

    @Override
    public void deleteTrustedApplicationBinary(byte[] uuid) throws IOException {
        delete(taFile(uuid));
    }

    @Override
    public void savePersonalizationData(byte[] uuid, int pid, byte[] data) throws IOException {
        write(dataFile(uuid, pid), data);
    }

    @Override
    public void deletePersonalizationData(byte[] uuid, int pid) throws IOException {
        delete(dataFile(uuid, pid));
    }

    private static void write(File file, byte[] data) throws IOException {
        // FileOutputStream truncates an existing file, so a second save replaces the first, and
        // try-with-resources closes the stream even when write throws.
        try(FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static void delete(File file) throws IOException {
        // File.delete only returns false, so the failure becomes the IOException that the callback
        // methods declare.
        if(!file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }
}
