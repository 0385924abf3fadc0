/* Stand-in for Acrodea's runtime (outside code that can't be had): reads <files dir>/<appid>/appinfo.properties. */
package com.acrodea.vividruntime.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AppInfoLoader {
    private AppInfoLoader() {
    }

    public static AppInfo getAppInfo(final Context context, final String appid) throws IOException {
        final Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), appid + "/appinfo.properties"))) {
            props.load(in);
        }
        final AppInfo info = new AppInfo();
        info.versionCode = props.getProperty("versionCode");
        return info;
    }
}
