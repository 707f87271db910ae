/*
 * Stand-in for the station's stream server, which can't be had here. On 127.0.0.1 it answers
 * GET /stream with an endless 440 Hz tone as 16-bit big-endian PCM, sent at the pace it plays, logs each
 * listener's User-Agent, and answers 404 to other paths; while off the air it answers 503 to all.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StationServer implements HttpHandler {
    private static final int RATE = 8000;
    /** The User-Agent of each request for /stream, in order. */
    public final List<String> listeners = new CopyOnWriteArrayList<String>();
    public volatile boolean offAir;
    private final byte[] tenthOfASecond = new byte[RATE / 10 * 2];

    public StationServer(int port) throws IOException {
        for (int i = 0; i < tenthOfASecond.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
            tenthOfASecond[2 * i] = (byte) (sample >> 8);
            tenthOfASecond[2 * i + 1] = (byte) sample;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (offAir || !exchange.getRequestURI().getPath().equals("/stream")) {
            exchange.sendResponseHeaders(offAir ? 503 : 404, -1);
            exchange.close();
            return;
        }
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        System.out.println("station: listener " + userAgent);
        listeners.add(userAgent);
        exchange.getResponseHeaders().set("Content-Type", "audio/L16;rate=" + RATE + ";channels=1");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(tenthOfASecond);
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
