package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the liveops server (test side: the publisher's server can't be had). On 127.0.0.1 it
 * answers GET /liveops/settings on port 80 with the settings file stubs/liveops-settings.json and
 * its own current time, and GET /racemountain/servertime on port 8084 with the current unix time.
 * The JVM's hosts file, stubs/hosts, points the names the code gives at it.
 */
public class LiveopsServer {

    private final HttpServer mSettingsServer;
    private final HttpServer mTimeServer;

    public LiveopsServer() throws IOException {
        mSettingsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mSettingsServer.createContext("/liveops/settings", exchange -> {
            String settings = new String(Files.readAllBytes(Paths.get("stubs/liveops-settings.json")), StandardCharsets.UTF_8);
            answer(exchange, "{\"server_time\": " + now() + ", \"settings\": " + settings + "}");
        });
        mSettingsServer.start();

        mTimeServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8084), 0);
        mTimeServer.createContext("/racemountain/servertime", exchange -> answer(exchange, String.valueOf(now())));
        mTimeServer.start();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public void stop() {
        mSettingsServer.stop(0);
        mTimeServer.stop(0);
    }
}
