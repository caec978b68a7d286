package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import unnamed.GameCanvas;

/**
 * Title entries 4 (帮助, state 6) and 5 (关于, state 5): the two texts of /help.txt scroll and
 * loop, and the right soft key goes back. A title entry runs only after the closing animation.
 * (游戏帮助 from the system menu is in SoundSettingsTest, which has a game running.)
 */
public class HelpTest {
    @Test
    public void helpAndAboutShowTheTwoTextsAndGoBack() {
        start();
        select(4);
        waitState(6);
        assertEquals("【操作说明】", GameCanvas.textLines[0]);
        assertEquals("#键：查看任务", GameCanvas.textLines[GameCanvas.textLines.length - 1]);
        int y = GameCanvas.textY;
        waitFor(() -> GameCanvas.textY < y, 5000);
        press(RIGHT_SOFT);
        waitState(4);
        assertNull(GameCanvas.textLines);
        select(5);
        waitState(5);
        assertEquals("【关于游戏】", GameCanvas.textLines[0]);
        assertEquals("未完待续……", GameCanvas.textLines[GameCanvas.textLines.length - 1]);
        press(RIGHT_SOFT);
        waitState(4);
    }

    @Test
    public void theEntryRunsAfterTheClosingAnimationAndTheTextLoops() {
        start();
        // MainMenu has handed the display to the canvas that draws the title menu.
        assertSame(gc, Display.getDisplay(Main.instance).getCurrent());
        while (gc.menuSelection != 4) {
            press(DOWN);
        }
        gc.keyPressed(FIRE);
        waitFor(() -> gc.scrollOffset > 0, 20000);
        gc.keyReleased(FIRE);
        // During the animation the menu takes no keys and the state stays 4.
        press(DOWN);
        assertEquals(4, gc.menuSelection);
        assertEquals(4, GameCanvas.screenState);
        waitState(6);
        assertEquals(0, gc.scrollOffset);
        // Once the text has left the top, it starts again from the bottom (y 320).
        GameCanvas.textY = -GameCanvas.textHeight + 1;
        waitFor(() -> GameCanvas.textY > 300, 5000);
        press(RIGHT_SOFT);
        waitState(4);
    }
}
