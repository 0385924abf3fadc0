/*
 * Asks a configured server whether an app's package or its data has a newer version, saves the
 * answer in preferences and broadcasts that the check has finished. onStartCommand reads the app
 * id and the preference key names from the start intent, stores the application context in the
 * shared field, then runs isUpdateCheck on a new thread. isUpdateCheck posts the app id, version
 * code, device id and an optional check flag, then parses the JSON reply into an UpdateResult. The
 * worker thread writes the results and today's date under the caller's keys, sends the update
 * broadcast with or without an rpk_update extra, and stops the service.
 */
package com.norratro.ticket.rpkdata;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.acrodea.vividruntime.launcher.AppInfo;
import com.acrodea.vividruntime.launcher.AppInfoLoader;
import com.acrodea.vividruntime.launcher.extension.MyHttp;
import com.norratro.core.ServerConfig;
import com.norratro.utils.android.LogUtil;
import com.norratro.utils.android.PreferenceUtil;
import com.norratro.utils.service.DeviceUtil;
import com.norratro.utils.service.ServiceEnvironment;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * APKが更新されたかのチェックサービス
 */
public class GameDataRPKUpdateCheckService extends Service {

    /**
     * Set in onStartCommand before the worker thread starts; isUpdateCheck and the thread both
     * read it, so isUpdateCheck must not run before onStartCommand has set it.
     */
    Context context = null;

    /**
     * Any exception, from the connection or from malformed JSON, is logged and the result is
     * returned as constructed, so failure reads the same as no update.
     */
    final UpdateResult isUpdateCheck(final String appid) {
        final UpdateResult result = new UpdateResult();
        try {
            final int USER_PTR_DEFAULT = -1;
            final String serverHost = ServerConfig.getInstance().getUpdateCheckUrl();

            final AppInfo appInfo = AppInfoLoader.getAppInfo(context, appid);
            final MyHttp http = new MyHttp(0);
            http.setUserPtr(USER_PTR_DEFAULT);
            http.setContext(context);
            http.init(serverHost, 0, 2, 0);
            // Post fields are built as alternating key and value calls, so each SetPostKey must be
            // followed by its SetPostValue.
            http.SetPostKey("applicationId");
            http.SetPostValue(appid);
            http.SetPostKey("versionCode");
            http.SetPostValue(appInfo.versionCode);
            http.SetPostKey("imei");
            http.SetPostValue(DeviceUtil.getImei(context));
            if (ServerConfig.getInstance().isApkCheckEnabled()) {
                http.SetPostKey("apkCheck");
                http.SetPostValue("1");
            }
            http.connectRun();
            // Integer division groups status codes by class: 200 and 204 give 2 and are read,
            // while 304 gives 3 and 404 gives 4, so the reply is skipped.
            if ((http.getResponseCode() / 100) == 2) {
                final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // The body arrives in chunks; each pass appends the current chunk, and reading
                // ends on an empty chunk or when getNextBody returns non-zero.
                while (http.getBodyDataSize() > 0) {
                    buf.write(http.getBodyLocal());
                    if (http.getNextBody() != 0) {
                        break;
                    }
                }
                final String jsondata = new String(buf.toByteArray(), "UTF-8");

                LogUtil.debug("jsondata:" + jsondata);

                JSONObject jsonobj = new JSONObject(jsondata);
                final String stat = jsonobj.getString("stat");
                LogUtil.debug("stat:" + stat);
                // Any stat other than "ok" leaves both flags unset.
                if (stat.equals("ok")) {
                    // Parsed in its own try so that a missing "apk" object or field does not stop
                    // the application check below.
                    try {
                        final String apk_available = jsonobj.getJSONObject("apk").getString("updated");
                        final String apk_url = jsonobj.getJSONObject("apk").getString("updateUrl");
                        LogUtil.debug("apk_updated:" + apk_available);
                        LogUtil.debug("apk_url:" + apk_url);
                        // apkUrl is copied only when updated is the string "true"; otherwise the
                        // URL is ignored.
                        if (apk_available.equals("true")) {
                            result.apkUpdated = true;
                            result.apkUrl = apk_url;
                        }
                    } catch (Exception e) {
                    }
                    try {
                        final String rpk_available = jsonobj.getJSONObject("application").getString("updated");
                        LogUtil.debug("available:" + rpk_available);
                        if (rpk_available.equals("true")) {
                            result.rpkUpdated = true;
                        }
                    } catch (Exception e) {
                        // (application)が無い場合はなにもしない。
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("isUpdate e:" + e.toString());
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.debug("TicketLoaderUpdateCheckService onBind");
        return null;
    }

    @Override
    public void onCreate() {
        LogUtil.debug("TicketLoaderUpdateCheckService onCreate");
    }

    @Override
    public void onDestroy() {
        LogUtil.debug("TicketLoaderUpdateCheckService onDestroy");
    }

    /**
     * Returns at once; the network check and all preference writes happen on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        try {
            LogUtil.debug("TicketLoaderUpdateCheckService onStartCommand flags:" + flags + " startId:" + startId);
            ServiceEnvironment.init(getApplicationContext());
            context = getApplicationContext();

            // intent取得
            final String appid = intent.getStringExtra("appid");
            final String dataKey = intent.getStringExtra("data_key");
            final String rpkUpdateKey = intent.getStringExtra("key_update_flg");
            final String apkUpdateKey = intent.getStringExtra("key_apk_update_url");
            final String updateDateKey = intent.getStringExtra("key_update_date");

            // The server call runs off the main thread so the service's start callback is not
            // blocked by network I/O.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                    	LogUtil.debug("TicketLoaderUpdateCheckService isUpdateCheck");
                        final UpdateResult updateResult = isUpdateCheck(appid);
                        if (updateResult.apkUpdated) {
                        	LogUtil.debug("TicketLoaderUpdateCheckService sendBroadcast APK Update");
                            // Preferences are written before any broadcast is sent, so a listener
                            // reacting to the broadcast can already read them.
                            PreferenceUtil.putString(context,
                                    apkUpdateKey,
                                    updateResult.apkUrl,
                                    dataKey);
                        }
                        if (updateResult.rpkUpdated) {
                            LogUtil.debug("TicketLoaderUpdateCheckService sendBroadcast RPK Update");
                            PreferenceUtil.putString(context,
                                    rpkUpdateKey,
                                    "true",
                                    dataKey);
                            
                            // Only this path adds rpk_update, and the receiver tests only whether
                            // that extra is present, so every other broadcast means no data
                            // update.
                            Intent broadcast = new Intent("android.intent.action.ggee.ticketloader.update.1762");
                            broadcast.putExtra("rpk_update", true);
                            sendBroadcast(broadcast);
                        } else {
                            // A broadcast goes out on every outcome, including the failure path
                            // below, so a waiting listener always hears that the check has ended.
                            sendBroadcast(new Intent("android.intent.action.ggee.ticketloader.update.1762"));
                        }
                    } catch (Exception e) {
                        sendBroadcast(new Intent("android.intent.action.ggee.ticketloader.update.1762"));
                    }
                    // 現在日時の更新
                    String dateStr = "";
                    try {
                        final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                        dateStr = format.format(new Date());
                    } catch (Exception e) {
                        dateStr = "";
                    }
                    PreferenceUtil.putString(context,
                            updateDateKey,
                            dateStr,
                            dataKey);

                    LogUtil.debug("TicketLoaderUpdateCheckService stopSelf");
                    // Called only after the last preference write, so the service stops once all
                    // of its work is done.
                    stopSelf();
                }
            }).start();
        } catch (Exception e) {
            LogUtil.error("onStartCommand error", e);
            // If setup fails before the thread starts, the broadcast is still sent and the service
            // stops at once.
            sendBroadcast(new Intent("android.intent.action.ggee.ticketloader.update.1762"));
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }
}
