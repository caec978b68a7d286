/*
 * Checks that UP from the first title entry wraps to the last and DOWN wraps back, and that the
 * entry four steps down opens state 6, which the right soft key leaves for state 4.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameCanvas;

public class TitleMenuTest {
    @Test
    public void upAndDownWrapAndConfirmRunsTheEntry() {
        start();
        int first = gc.menuSelection;
        press(UP);
        assertEquals(gc.menuCount - 1, gc.menuSelection);
        press(DOWN);
        assertEquals(first, gc.menuSelection);
        press(DOWN, 4);
        press(FIRE);
        waitState(6);
        press(RIGHT_SOFT);
        waitState(4);
        assertEquals(4, GameCanvas.screenState);
    }
}
