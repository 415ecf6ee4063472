/*
 * Tests of MainActivity's device-side calls: HTTP JSON and file requests, local value storage,
 * sharing and opening links, and device queries. Before each test, a JDK HttpServer on a free
 * loopback port serves the four bodies in the bodies map and answers 404 for any other path, and
 * base holds its address. The game is launched after the server starts, and the server is stopped
 * after each test. Results are checked in the calls that reach the engine, in the downloaded files
 * and in SharedPreferences.
 */
package com.talrira.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {

    /**
     * Includes 0x89 and 0xff, which are outside ASCII, so the byte comparison below fails if a
     * download handles the body as text.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};

    /**
     * Maps a request path to its response body; any path not in the map gets a 404.
     */
    private final Map<String, byte[]> bodies = new HashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        bodies.put("/offer.json", "{\"offer\":\"coins\"}".getBytes());
        bodies.put("/challenges.json", "[{\"week\":50}]".getBytes());
        bodies.put("/challenge.json", "{\"track\":\"hills\"}".getBytes());
        bodies.put("/offer.png", IMAGE);
        // Port 0 lets the system pick a free port, which is read back into base below; a backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer that no body follows, which fits the 404 case;
            // otherwise the exact length is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // try-with-resources closes the response stream in every case, which ends the exchange
            // even when there is no body.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Launched only once the server is listening, so requests to base can succeed.
        Game.launch();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, freeing it before the next test's server starts.
        server.stop(0);
    }

    @Test
    public void jsonBodiesReachTheEngine() throws Exception {
        // Each request kind hands its body to a different engine call, passing the text through
        // unchanged.
        MainActivity.sendJsonRequestToUrl(base + "/offer.json");
        assertTrue(Game.engineReceived("returnPopupOfferJson({\"offer\":\"coins\"})"));
        MainActivity.sendChallengesJsonRequestToUrl(base + "/challenges.json");
        assertTrue(Game.engineReceived("returnWeekChallengesJson([{\"week\":50}])"));
        MainActivity.sendChallengeJsonRequestToUrl(base + "/challenge.json");
        assertTrue(Game.engineReceived("returnWeekChallengeJson({\"track\":\"hills\"})"));
    }

    @Test
    public void downloadsLandWithTheSameBytesAndTheEngineGetsTheirPath() throws Exception {
        File file = File.createTempFile("offer", ".png");
        // The bytes are written to the given path, and that same path is returned to the engine.
        MainActivity.sendFileDownloadRequestToUrl(base + "/offer.png", file.getPath());
        assertTrue(Game.engineReceived("returnFileDownloadResult(" + file.getPath() + ")"));
        assertArrayEquals(IMAGE, Files.readAllBytes(file.toPath()));

        File asset = File.createTempFile("challenge", ".png");
        MainActivity.sendAssetDownloadRequestToUrl(base + "/offer.png", asset.getPath());
        assertTrue(Game.engineReceived("returnAssetDownloadResult(" + asset.getPath() + ")"));
        assertArrayEquals(IMAGE, Files.readAllBytes(asset.toPath()));
    }

    @Test
    public void failedRequestsAndDownloadsGiveTheEngineAnEmptyResult() throws Exception {
        // No body is mapped for /missing, so each request gets a 404 and the engine gets its
        // result call with an empty argument.
        MainActivity.sendJsonRequestToUrl(base + "/missing");
        MainActivity.sendChallengesJsonRequestToUrl(base + "/missing");
        MainActivity.sendChallengeJsonRequestToUrl(base + "/missing");
        MainActivity.sendFileDownloadRequestToUrl(base + "/missing", File.createTempFile("missing", ".png").getPath());
        MainActivity.sendAssetDownloadRequestToUrl(base + "/missing", File.createTempFile("missing", ".png").getPath());
        for (String result : new String[]{"returnPopupOfferJson()", "returnWeekChallengesJson()", "returnWeekChallengeJson()",
                "returnFileDownloadResult()", "returnAssetDownloadResult()"}) {
            assertTrue(result, Game.engineReceived(result));
        }
    }

    @Test
    public void localValuesAreKeptWithTheirDefaultsWhenUnset() {
        // getInstance returns the activity launched in startServer.
        Context context = MainActivity.getInstance();
        assertTrue(MainActivity.getLocalValueBoolean(context, "sound", true));
        assertEquals(7, MainActivity.getLocalValueInt(context, "laps", 7));
        assertEquals("none", MainActivity.getLocalValueString(context, "track", "none"));

        MainActivity.setLocalValue(context, "sound", false);
        MainActivity.setLocalValue(context, "laps", 3);
        MainActivity.setLocalValue(context, "track", "hills");
        assertFalse(MainActivity.getLocalValueBoolean(context, "sound", true));
        assertEquals(3, MainActivity.getLocalValueInt(context, "laps", 7));
        // Read straight from the LOCAL_APP_SETTINGS preferences, which shows where setLocalValue
        // stores values.
        assertEquals("hills", context.getSharedPreferences("LOCAL_APP_SETTINGS", Context.MODE_PRIVATE).getString("track", null));
    }

    @Test
    public void deviceCalls() throws Exception {
        MainActivity activity = MainActivity.getInstance();
        // shareApp starts a chooser wrapped around a text/plain share intent that carries the
        // store link.
        MainActivity.shareApp();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.talrira.hillclimb", share.getStringExtra(Intent.EXTRA_TEXT));

        MainActivity.openUrl("https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());

        // Values as Robolectric's default device reports them: English, the SDK level it runs at,
        // market variation 0, and not a TV.
        assertEquals("en", MainActivity.getDeviceLanguage());
        assertEquals(Build.VERSION.SDK_INT, MainActivity.getApiLevel());
        assertEquals(0, MainActivity.getMarketVariation());
        assertFalse(MainActivity.isTv());

        // Read before and after a relaunch; equal values show the relaunch keeps the id instead of
        // making a new one.
        String userId = MainActivity.getUserId_2();
        Game.launch();
        assertEquals(userId, MainActivity.getUserId_2());
    }
}
