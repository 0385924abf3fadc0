/*
 * Holds one process-wide Context in a static field; getContext returns null until init runs, and a
 * later init replaces the earlier value.
 */
package com.norratro.utils.service;

import android.content.Context;

/**
 * サービスの実行環境 (ApplicationContext)
 */
public final class ServiceEnvironment {
    private static Context context = null;

    public static void init(final Context applicationContext) {
        context = applicationContext;
    }

    public static Context getContext() {
        return context;
    }
}
