package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import unnamed.GameCanvas;

/**
 * Title entries 4 (帮助, state 6) and 5 (关于, state 5): the two texts of /help.txt scroll and
 * loop, and the right soft key goes back. A title entry runs only after the closing animation.
 * (游戏帮助 from the system menu is in SoundSettingsTest, which has a game running.)
 */
public class HelpTest {
    /** Holds the key until a frame has read it (or a state change cleared it), then lets it go. */
    private static void tap(int key) {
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

    private static void select(int entry) {
        while (gc.menuSelection != entry) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    @Test
    public void helpAndAboutShowTheTwoTextsAndGoBack() {
        start();
        select(4);
        waitState(6);
        assertEquals("【操作说明】", GameCanvas.textLines[0]);
        assertEquals("#键：查看任务", GameCanvas.textLines[GameCanvas.textLines.length - 1]);
        int y = GameCanvas.textY;
        waitFor(() -> GameCanvas.textY < y, 5000);
        tap(RIGHT_SOFT);
        waitState(4);
        assertNull(GameCanvas.textLines);
        select(5);
        waitState(5);
        assertEquals("【关于游戏】", GameCanvas.textLines[0]);
        assertEquals("未完待续……", GameCanvas.textLines[GameCanvas.textLines.length - 1]);
        tap(RIGHT_SOFT);
        waitState(4);
    }

    @Test
    public void theEntryRunsAfterTheClosingAnimationAndTheTextLoops() {
        start();
        // MainMenu has handed the display to the canvas that draws the title menu.
        assertSame(gc, Display.getDisplay(Main.instance).getCurrent());
        while (gc.menuSelection != 4) {
            tap(DOWN);
        }
        gc.keyPressed(FIRE);
        waitFor(() -> gc.scrollOffset > 0, 20000);
        gc.keyReleased(FIRE);
        // During the animation the menu takes no keys and the state stays 4.
        tap(DOWN);
        assertEquals(4, gc.menuSelection);
        assertEquals(4, GameCanvas.screenState);
        waitState(6);
        assertEquals(0, gc.scrollOffset);
        // Once the text has left the top, it starts again from the bottom (y 320).
        GameCanvas.textY = -GameCanvas.textHeight + 1;
        waitFor(() -> GameCanvas.textY > 300, 5000);
        tap(RIGHT_SOFT);
        waitState(4);
    }
}
