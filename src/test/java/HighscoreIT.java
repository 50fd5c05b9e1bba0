import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Highscore and Status against the high-score server stand-in in stubs/, reached as the JVM's HTTP proxy.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighscoreIT {

    static Process server;

    @BeforeClass
    public static void start() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/HighscoreServer.java", "" + port).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (java.io.IOException notYet) {
                assertTrue("the stand-in did not start", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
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
        while (Emulator.getInt("game.menuCursor") != item)
            Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
    }

    private static String update() throws Exception {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("game.networkBusy", Boolean.TRUE);
        long end = System.currentTimeMillis() + 20000;
        while (Emulator.getInt("game.network.state") != 40 && Emulator.getInt("game.network.errorCode") == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        String status = (String) Emulator.call("game.network", "statusText", new Object[0]);
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.FALSE, Emulator.get("game.networkBusy"));
        return status;
    }

    @Test
    public void highscoreUpdateStoresTheServersTopTen() throws Exception {
        open(3);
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
        assertEquals(Integer.valueOf(13), Emulator.stored("getInt", "id"));
        assertEquals(Integer.valueOf(13), Emulator.stored("getInt", "lastrank"));
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.YEAR), Emulator.stored("getString", "lastupdate"));
        assertEquals("Done, the server has answered.", update());
        assertEquals(Integer.valueOf(13), Emulator.stored("getInt", "id"));
        Emulator.press(Emulator.LEFT_SOFT);
    }

    @Test
    public void withTheServerGoneTheBoxShowsTheConnectionError() throws Exception {
        server.destroy();
        server.waitFor();
        open(5);
        assertEquals("Connection error, no answer.", update());
        assertEquals(11, Emulator.getInt("game.screenState"));
    }
}
