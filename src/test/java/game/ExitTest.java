package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import unnamed.GameCanvas;

/**
 * Title entry 6 (退出游戏): the quit prompt (98) goes back on the right soft key and on to the
 * more-games screen (97) on the left one; there the right soft key ends the MIDlet without
 * opening the URL. (Ending the MIDlet can happen once a JVM; MoreGamesTest has entry 2.)
 */
public class ExitTest {
    /** Holds the key until a frame has read it (or a state change cleared it), then lets it go. */
    static void tap(int key) {
        int bit;
        try {
            Method m = GameCanvas.class.getDeclaredMethod("keyToBitmap", int.class);
            m.setAccessible(true);
            bit = (Integer) m.invoke(gc, key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        gc.keyPressed(key);
        waitFor(() -> (GameCanvas.keyState & bit) != 0 || (GameCanvas.keyHoldFrames & bit) == 0, 20000);
        gc.keyReleased(key);
        waitFor(() -> (GameCanvas.keyState & bit) == 0, 20000);
    }

    static void select(int entry) {
        while (gc.menuSelection != entry) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** The URLs the MIDlet hands to MicroEmulator's platformRequest (which only logs them). */
    static List<String> urlRequests() {
        List<String> urls = new Vector<>();
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            if (text != null && text.contains("handle the following URL")) {
                urls.add(text);
            }
        });
        return urls;
    }

    /** MicroEmulator marks a MIDlet destroyed once it has called notifyDestroyed. */
    static boolean destroyed(MIDlet midlet) {
        try {
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(midlet);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void quitPromptThenMoreGamesEndsTheMidletWithoutTheUrl() {
        start();
        List<String> urls = urlRequests();
        select(6);
        waitState(98);
        tap(RIGHT_SOFT); // 否
        waitState(4);
        select(6);
        waitState(98);
        tap(LEFT_SOFT); // 是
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
