/*
 * Reads the device ID from the system TelephonyManager on each call, with no caching.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 端末情報
 */
public final class DeviceUtil {
    /** IMEI (取得できない端末ではnull) */
    public static String getImei(final Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
}
