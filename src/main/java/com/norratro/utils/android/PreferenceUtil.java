/*
 * Stores one string in the private preferences file named by dataKey; commit writes synchronously,
 * so the value is stored when putString returns.
 */
package com.norratro.utils.android;

import android.content.Context;

/**
 * SharedPreferences (ファイル名 dataKey) への保存
 */
public final class PreferenceUtil {
    public static void putString(final Context context, final String key, final String value, final String dataKey) {
        context.getSharedPreferences(dataKey, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
