package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/**
 * Title entry 6 (退出游戏): the quit prompt (98) goes back on the right soft key and on to the
 * more-games screen (97) on the left one; there the right soft key ends the MIDlet without
 * opening the URL. (Ending the MIDlet can happen once a JVM; MoreGamesTest has entry 2.)
 */
public class ExitTest {
    @Test
    public void quitPromptThenMoreGamesEndsTheMidletWithoutTheUrl() {
        start();
        List<String> urls = urlRequests();
        select(6);
        waitState(98);
        press(RIGHT_SOFT); // 否
        waitState(4);
        select(6);
        waitState(98);
        press(LEFT_SOFT); // 是
        waitState(97);
        assertFalse(destroyed(Main.instance));
        // 退出. The game thread is left behind in serviceRepaints once the MIDlet has ended, so
        // the key is not waited on.
        gc.keyPressed(RIGHT_SOFT);
        waitFor(() -> destroyed(Main.instance), 20000);
        gc.keyReleased(RIGHT_SOFT);
        assertNull(Main.gameCanvas);
        assertFalse(Main.openUrlOnExit);
        sleep(1000);
        assertTrue(urls.isEmpty());
    }
}
