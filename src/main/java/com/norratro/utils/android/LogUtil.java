/*
 * Thin wrappers over android.util.Log that write every debug and error message under the one tag
 * norratro, with an optional Throwable.
 */
package com.norratro.utils.android;

import android.util.Log;

/**
 * ログ出力
 */
public final class LogUtil {
    private static final String TAG = "norratro";

    public static void debug(final String msg) {
        Log.d(TAG, msg);
    }

    public static void error(final String msg) {
        Log.e(TAG, msg);
    }

    public static void error(final String msg, final Throwable e) {
        Log.e(TAG, msg, e);
    }
}
