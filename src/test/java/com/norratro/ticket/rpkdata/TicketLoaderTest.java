/*
 * Robolectric tests drive the whole update check: launch builds TicketLoader with extras naming
 * the app and its preference keys, then runs the service it started against a local HttpServer.
 * Each test then inspects what the server received in posted, what was stored in the game_data
 * preferences, the content view and the next started activity. The status and answer fields choose
 * the server's reply; they start at 200 and UPDATED in every test because JUnit makes a new
 * instance for each test method.
 */
package com.norratro.ticket.rpkdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TicketLoaderTest {
    /**
     * Reply reporting both an APK update with its download URL and a game data (application)
     * update.
     */
    private static final String UPDATED = "{'stat':'ok','apk':{'updated':'true','updateUrl':'http://localhost/new.apk'},"
            + "'application':{'updated':'true'}}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same file name as the data_key extra that launch passes, so it reads the values the test
     * expects the service to store.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("game_data", Context.MODE_PRIVATE);
    private HttpServer server;
    /**
     * Body of the last request, still null if none arrived; each request overwrites it.
     */
    private String posted;
    private int status = 200;
    private String answer = UPDATED;

    @Before
    public void startServer() throws Exception {
        // Binds localhost:18762; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 18762), 0);
        server.createContext("/update_check", exchange -> {
            // Reads the whole request body before replying; this handler runs on the server's own
            // thread, not the test thread.
            posted = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            final byte[] body = answer.getBytes("UTF-8");
            // The exact byte count is sent as the length, so the client can read the body to its
            // end even with a 500 status.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the port at once so the next test can bind 18762 again.
        server.stop(0);
    }

    /** Launches TicketLoader, runs the service it started to its end and delivers the broadcast. */
    private TicketLoader launch() throws Exception {
        final Intent intent = new Intent(app, TicketLoader.class).putExtra("appid", "game1").putExtra("data_key", "game_data")
                .putExtra("key_update_flg", "rpk_flg").putExtra("key_apk_update_url", "apk_url")
                .putExtra("key_update_date", "update_date");
        final TicketLoader loader = Robolectric.buildActivity(TicketLoader.class, intent).setup().get();
        final GameDataRPKUpdateCheckService service = Robolectric.buildService(GameDataRPKUpdateCheckService.class,
                shadowOf(loader).getNextStartedService()).create().startCommand(0, 1).get();
        // Waits for the service to stop itself, for at most 400 × 25 ms = 10 s; if it never does,
        // the asserts below still run and show how far it got.
        for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
        }
        // Robolectric's main looper runs queued work only when idled, so without this step queued
        // main-thread work would not run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Every launch, the error cases too, must store today's date in yyyy/MM/dd form under
        // update_date.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), prefs.getString("update_date", null));
        // Whatever the outcome, no receiver may remain registered for this action once the check
        // ends.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("android.intent.action.ggee.ticketloader.update.1762")).isEmpty());
        return loader;
    }

    private void writeAppInfo() throws Exception {
        // Creates <files dir>/game1/appinfo.properties holding versionCode=3; without it the check
        // is expected to send no request.
        Files.write(Files.createDirectories(app.getFilesDir().toPath().resolve("game1")).resolve("appinfo.properties"),
                "versionCode=3\n".getBytes("UTF-8"));
    }

    private void assertLoadingScreen(final TicketLoader loader) {
        // The loading layout's root must be a ProgressBar, no activity may have been started, and
        // neither the flag nor the URL may be stored.
        assertTrue(shadowOf(loader).getContentView() instanceof ProgressBar);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(prefs.getString("rpk_flg", null));
        assertNull(prefs.getString("apk_url", null));
    }

    @Test
    public void updateFoundOpensUpdateScreen() throws Exception {
        writeAppInfo();
        // The shadow TelephonyManager supplies the IMEI that must appear in the form.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("350000");
        launch();
        // The form is compared as a whole, so field order and encoding matter: app id, version
        // from appinfo, IMEI and apkCheck=1.
        assertEquals("applicationId=game1&versionCode=3&imei=350000&apkCheck=1", posted);
        assertEquals("true", prefs.getString("rpk_flg", null));
        assertEquals("http://localhost/new.apk", prefs.getString("apk_url", null));
        final Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateRpkDataActivity.class.getName(), opened.getComponent().getClassName());
        final int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking with both flags keeps any other flags on the intent from failing the check.
        assertEquals(flags, opened.getFlags() & flags);
        assertEquals("game1", opened.getStringExtra("appid"));
    }

    @Test
    public void noUpdateShowsLoadingScreen() throws Exception {
        writeAppInfo();
        // Both updated fields are false, so no flag or URL may be stored and the loading screen
        // must show.
        answer = "{'stat':'ok','apk':{'updated':'false','updateUrl':''},'application':{'updated':'false'}}";
        assertLoadingScreen(launch());
        // No device ID is set on the shadow here, so the imei field is expected to be posted
        // empty.
        assertEquals("applicationId=game1&versionCode=3&imei=&apkCheck=1", posted);
    }

    /** A missing app info, a server error, a stat other than ok, a body that isn't JSON, a restart with no intent. */
    @Test
    public void errorsStoreNoFlagAndShowLoadingScreen() throws Exception {
        // This launch runs before writeAppInfo, so the missing app info must end the check before
        // any request is sent.
        assertLoadingScreen(launch());
        assertNull(posted);
        writeAppInfo();
        // Each pair holds a status code and a body: 500, stat ng and a body that is not JSON.
        final String[][] cases = {{"500", UPDATED}, {"200", UPDATED.replace("'ok'", "'ng'")}, {"200", "<html>"}};
        for (String[] c : cases) {
            // The server handler reads status and answer when the next request arrives.
            status = Integer.parseInt(c[0]);
            answer = c[1];
            assertLoadingScreen(launch());
        }
        // Android passes a null intent when it restarts a sticky service; even then the service
        // must stop itself.
        final GameDataRPKUpdateCheckService restarted = Robolectric.buildService(GameDataRPKUpdateCheckService.class).create().get();
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
