import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Highscore and Status against the high-score server stand-in in stubs/, reached as the JVM's HTTP proxy.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighscoreIT {

    static Process server;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 yields a free port, which is released again for the server process to
        // take.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs the single source file directly; its output is discarded.
        server = new ProcessBuilder(java, "stubs/HighscoreServer.java", "" + port).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 30000;
        // Polls with a connect every 200 ms for up to 30 s until the server accepts.
        while (true) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (java.io.IOException notYet) {
                assertTrue("the stand-in did not start", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
        // Set before the emulator starts, so the game's connections go through this host and port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        Emulator.start();
        Emulator.toMenu(Emulator.RIGHT_SOFT);
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    private static void open(int item) throws Exception {
        // Moves right until the menu cursor is on the item; the tests use 3 for the high-score
        // list and 5 for the status.
        while (Emulator.getInt("game.menuCursor") != item)
            Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
    }

    private static String update() throws Exception {
        // The right soft key starts an update; the box counts as open once networkBusy is true.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("game.networkBusy", Boolean.TRUE);
        long end = System.currentTimeMillis() + 20000;
        // Waits until the network state is 40 or an error code is set, for up to 20 s.
        while (Emulator.getInt("game.network.state") != 40 && Emulator.getInt("game.network.errorCode") == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        String status = (String) Emulator.call("game.network", "statusText", new Object[0]);
        // FIRE closes the result box, which must clear networkBusy.
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.FALSE, Emulator.get("game.networkBusy"));
        return status;
    }

    // A server in this JVM, in the stand-in's place until it is stopped, answering as the case needs.
    private static HttpServer answering(HttpHandler handler) throws Exception {
        HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        own.createContext("/", handler);
        // A cached pool, so a handler that blocks does not hold up the next request.
        own.setExecutor(Executors.newCachedThreadPool());
        own.start();
        // Only the port changes; the proxy host stays on the loopback address.
        System.setProperty("http.proxyPort", "" + own.getAddress().getPort());
        return own;
    }

    private static void stop(HttpServer own) {
        own.stop(0);
        System.setProperty("http.proxyPort", "" + port);
    }

    private static void send(HttpExchange exchange, byte[] body, long length) throws java.io.IOException {
        // A length of 0 makes HttpServer send the body chunked, without a Content-Length.
        exchange.sendResponseHeaders(200, length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] topTen(String first, int padding) {
        // Ten "rank,name,score;" entries: the given name with 900, then P2..P10 with scores 98
        // down to 90.
        StringBuffer list = new StringBuffer("1," + first + ",900;");
        for (int i = 2; i <= 10; i++)
            list.append(i + ",P" + i + "," + (100 - i) + ";");
        for (int i = 0; i < padding; i++)
            list.append(' ');
        // ISO-8859-1 encodes a letter such as Ë as one byte above 127.
        return list.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void highscoreUpdateTakesLettersPast127AndAnswersPastItsBufferWithOrWithoutALength() throws Exception {
        // One-element arrays, so the handler lambda sees the values the test changes between
        // updates.
        final String[] first = { "ZOË" };
        final int[] padding = { 0 };
        final boolean[] chunked = { false };
        HttpServer own = answering(exchange -> {
            byte[] body = topTen(first[0], padding[0]);
            send(exchange, body, chunked[0] ? 0 : body.length);
        });
        try {
            open(3);
            assertEquals("Done, the server has answered.", update());
            assertEquals("ZOË", Emulator.stored("getString", "hs-name0"));
            // 1100 spaces of padding make the body much longer.
            padding[0] = 1100;
            first[0] = "LONG";
            assertEquals("Done, the server has answered.", update());
            assertEquals("LONG", Emulator.stored("getString", "hs-name0"));
            first[0] = "CHUNKED";
            // From here the answer comes chunked, with no length given.
            chunked[0] = true;
            assertEquals("Done, the server has answered.", update());
            assertEquals("CHUNKED", Emulator.stored("getString", "hs-name0"));
            assertEquals("P10", Emulator.stored("getString", "hs-name9"));
            Emulator.press(Emulator.LEFT_SOFT);
        } finally {
            stop(own);
        }
    }

    @Test
    public void highscoreUpdateStoresTheServersTopTen() throws Exception {
        open(3);
        // "Girl" is the stored default, seen only because this test runs first by name.
        assertEquals("Girl", Emulator.stored("getString", "hs-name0"));
        assertEquals("Done, the server has answered.", update());
        assertEquals("ROSE", Emulator.stored("getString", "hs-name0"));
        assertEquals("12500", Emulator.stored("getString", "hs-score0"));
        assertEquals("BEA", Emulator.stored("getString", "hs-name9"));
        Emulator.press(Emulator.LEFT_SOFT);
    }

    @Test
    public void statusUpdateStoresTheRankTheNewIdAndTheDateThenSendsThatId() throws Exception {
        open(5);
        assertEquals("Done, the server has answered.", update());
        // The server hands out id 13 and rank 13; the second update keeps that id.
        assertEquals(Integer.valueOf(13), Emulator.stored("getInt", "id"));
        assertEquals(Integer.valueOf(13), Emulator.stored("getInt", "lastrank"));
        Calendar today = Calendar.getInstance();
        // The date is stored as day-month-year, without leading zeros.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.YEAR), Emulator.stored("getString", "lastupdate"));
        assertEquals("Done, the server has answered.", update());
        assertEquals(Integer.valueOf(13), Emulator.stored("getInt", "id"));
        Emulator.press(Emulator.LEFT_SOFT);
    }

    @Test
    public void statusUpdateTimesOutAndItsDroppedRequestLeavesTheNextUpdateAlone() throws Exception {
        // Holds the first request until a second one arrives, then closes it without an answer.
        final CountDownLatch next = new CountDownLatch(1);
        final int[] requests = { 0 };
        HttpServer own = answering(exchange -> {
            boolean first;
            synchronized (requests) {
                first = requests[0]++ == 0;
            }
            try {
                if (first) {
                    next.await();
                    exchange.close();
                    return;
                }
                next.countDown();
                // The second request is answered after 500 ms, once the first has been released.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            byte[] body = topTen("NEW", 0);
            send(exchange, body, body.length);
        });
        try {
            open(5);
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.waitFor("game.networkBusy", Boolean.TRUE);
            // Shortened while the request is already waiting, so it ends with error code 1.
            Emulator.set("game.network.timeoutMs", Long.valueOf(300));
            Emulator.waitFor("game.network.errorCode", Integer.valueOf(1));
            // Restored before the next update, so that one has time to be answered.
            Emulator.set("game.network.timeoutMs", Long.valueOf(20000));
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.LEFT_SOFT);
            open(3);
            // The closed first request must not change the update that follows, which stores NEW.
            assertEquals("Done, the server has answered.", update());
            assertEquals("NEW", Emulator.stored("getString", "hs-name0"));
            Emulator.press(Emulator.LEFT_SOFT);
        } finally {
            stop(own);
        }
    }

    @Test
    public void withTheServerGoneTheBoxShowsTheConnectionError() throws Exception {
        server.destroy();
        // Waits for the process to end, so its port no longer answers.
        server.waitFor();
        open(5);
        assertEquals("Connection error, no answer.", update());
        // After the box closes the game is in state 11.
        assertEquals(11, Emulator.getInt("game.screenState"));
    }
}
