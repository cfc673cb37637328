package com.talnobex.tbase.ota.sppa.ifc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.List;

public class Utils {
    /**
     * NAME is the plain hex that names the device to the SM and the SE; SUID is spaced for logs.
     */
    public enum StringType {NAME, SUID}

    public static String bytesToString(byte[] bytes, StringType type) {
        return byteArrayToDisplayableString(bytes, type == StringType.SUID);
    }

    /**
     * Lower-case two-digit hex of each byte, separated by a space when asked.
     */
    public static String byteArrayToDisplayableString(byte[] bytes, boolean separated) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes) {
            if(separated && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }

    /**
     * Services must be bound with an explicit intent: resolves the implicit one to the single
     * service that serves it, or gives null when none or several do.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);

        if(resolveInfo == null || resolveInfo.size() != 1) {
            Log.e("TbSpPa", "Error: no single service for " + implicitIntent.getAction() + ".");

            return null;
        }

        ServiceInfo serviceInfo = resolveInfo.get(0).serviceInfo;
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));

        return explicitIntent;
    }

    public static byte[] reverse(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for(int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }

        return reversed;
    }

    /**
     * Reads 4 bytes, most significant first, as an unsigned value.
     */
    public static long unsignedIntToLong(byte[] bytes) {
        long value = 0;
        for(int i = 0; i < 4; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }

        return value;
    }

    public static int safeLongToInt(long value) {
        if(value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(value + " does not fit in an int");
        }

        return (int) value;
    }
}
