package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.Sprite;

/** Job 8: walking the world map. */
public class WorldTest {
    @Test
    public void theHeroWalksTheCameraFollowsNpcsWanderAndTheKeysWork() {
        Sprite hero = world();
        place(hero, 240, 200);
        sleep(200);
        int camera = GameCanvas.cameraX;
        press(RIGHT, 3);
        assertTrue("hero walks right", hero.offsetX > 240);
        sleep(300);
        assertTrue("camera follows", GameCanvas.cameraX > camera);
        press(DOWN, 2);
        assertTrue("hero walks down", hero.layer > 200);

        // the 村长 wanders within his limits
        Sprite chief = GameCanvas.allSprites[1];
        int cx = chief.offsetX, cy = chief.layer;
        waitFor(() -> chief.offsetX != cx || chief.layer != cy, 10000);

        // 0: flying costs 100 gold; this map has no mount, so it says so and takes nothing
        int gold = GameCanvas.gold;
        press(KEY0);
        assertEquals(gold, GameCanvas.gold);
        assertEquals("该地图无法实施飞行.", GameCanvas.tipText);
        press(FIRE);
        // *: this map has no 天眼 target, so nothing turns on (a notice says so)
        press(STAR);
        assertFalse(GameCanvas.pointerOn);
        press(FIRE);

        // the right soft key pauses (暂停): the hero stands still until it is pressed again
        press(RIGHT_SOFT);
        assertTrue(gc.paused);
        int x = hero.offsetX;
        press(LEFT, 2);
        assertEquals(x, hero.offsetX);
        press(RIGHT_SOFT);
        assertFalse(gc.paused);
        press(LEFT, 2);
        assertTrue(hero.offsetX < x);
    }

    @Test
    public void blockedTilesStopTheHeroWalkableTilesDoNot() {
        Sprite hero = world();
        // collision layer: the border wall and the fence (row 20) are blocked, grass is not
        assertTrue(GameCanvas.tileAt(8, 200, 3, false, false) > 0);
        assertTrue(GameCanvas.tileAt(100, 328, 3, false, false) > 0);
        assertEquals(0, GameCanvas.tileAt(240, 200, 3, false, false));

        place(hero, 40, 200);
        press(LEFT, 5);
        assertTrue("the west wall stops the hero, at " + hero.offsetX, hero.offsetX >= 16 && hero.offsetX < 40);
        int stopped = hero.offsetX;
        press(LEFT, 2);
        assertEquals(stopped, hero.offsetX);

        place(hero, 100, 296);
        press(DOWN, 5);
        assertTrue("the fence stops the hero, at " + hero.layer, hero.layer < 320);

        place(hero, 240, 296);
        press(DOWN, 5);
        assertTrue("the gate lets the hero through, at " + hero.layer, hero.layer > 336);
    }
}
