/*
 * Chooses title entry 2 and checks that the MIDlet ends, its exit flags are set and the game URL
 * is requested.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/** Title entry 2 (更多游戏) opens Main.gameUrl and ends the MIDlet. */
public class MoreGamesTest {
    @Test
    public void entry2OpensTheGameUrlAndEndsTheMidlet() {
        start();
        // Registered before the selection so that the URL message is caught.
        List<String> urls = urlRequests();
        select(2);
        waitFor(() -> destroyed(Main.instance), 20000);
        assertTrue(Main.openUrlOnExit);
        assertTrue(gc.exitRequested);
        assertNull(Main.gameCanvas);
        waitFor(() -> !urls.isEmpty(), 5000);
        assertTrue(urls.get(0).endsWith(Main.gameUrl));
    }
}
