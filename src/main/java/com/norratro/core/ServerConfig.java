/*
 * Singleton that reads the update-check URL and the APK-check switch from app resources on every
 * call through ServiceEnvironment's context, so ServiceEnvironment.init must run first or these
 * calls throw NullPointerException.
 */
package com.norratro.core;

import com.norratro.ticket.R;
import com.norratro.utils.service.ServiceEnvironment;

/**
 * サーバ設定 (res/values)
 */
public final class ServerConfig {
    private static final ServerConfig instance = new ServerConfig();

    private ServerConfig() {
    }

    public static ServerConfig getInstance() {
        return instance;
    }

    public final String getUpdateCheckUrl() {
        return ServiceEnvironment.getContext().getString(R.string.update_check_url);
    }

    public final boolean isApkCheckEnabled() {
        return ServiceEnvironment.getContext().getResources().getBoolean(R.bool.apk_check_enabled);
    }
}
