package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.Sprite;

public class NewGameTest {
    /** Job 2: entry 0 starts a new game; with a save present the overwrite prompt comes first. */
    @Test
    public void titleEntryZeroStartsANewGameAndAsksBeforeOverwritingASave() throws Exception {
        start();
        assertEquals(0, gc.menuSelection);
        press(FIRE);
        waitState(10);
        // new-game values: 500 gold, flags 0 and 1 set, the rest and the grids clear, no quest
        assertEquals(500, GameCanvas.gold);
        assertEquals(1, GameCanvas.flagTable[0]);
        assertEquals(1, GameCanvas.flagTable[1]);
        assertEquals(0, GameCanvas.flagTable[2]);
        assertFalse(GameCanvas.tileBlocked[0][2]);
        assertEquals(-1, GameCanvas.activeQuest);
        // the party (hero 0 only) stands on the map at the hero sprite (240,200)
        assertEquals(1, GameCanvas.party.size());
        assertNotNull(GameCanvas.heroes[0]);
        assertEquals(240, Sprite.party[0].offsetX);
        assertEquals(200, Sprite.party[0].offsetY);
        int y = Sprite.party[0].offsetY;
        press(UP);
        assertTrue(Sprite.party[0].offsetY < y);

        // the chief's 接下委托 gives gold, equipment and 赵灿 and ends in the save prompt, confirmed;
        // then back to the title: system menu (game menu entry 5), 回主菜单, confirm
        talkToChief();
        for (int i = 0; i < 60 && (busy() || records() < 1); i++) {
            press(FIRE);
        }
        assertEquals(1, records());
        assertEquals(2, GameCanvas.party.size());
        backToTitle();

        // entry 0 now shows 旧存档将会被覆盖!; the right soft key goes back to the title menu
        press(FIRE);
        waitFor(() -> gc.confirmingOverwrite, 10000);
        press(RIGHT_SOFT);
        assertFalse(gc.confirmingOverwrite);
        assertEquals(4, GameCanvas.screenState);
        assertEquals(1, records());
        // the left soft key deletes the save and starts the game
        press(FIRE);
        waitFor(() -> gc.confirmingOverwrite, 10000);
        press(LEFT_SOFT);
        waitState(10);
        assertFalse(gc.confirmingOverwrite);
        assertEquals(0, records());
        assertEquals(-1, GameCanvas.activeQuest);
        assertEquals(0, GameCanvas.flagTable[2]);
        // nothing of the old game is left: its gold, its honor points, its companion, its equipment
        assertEquals(500, GameCanvas.gold);
        assertEquals(0, GameCanvas.honor);
        assertEquals(1, GameCanvas.party.size());
        assertNull(Sprite.party[2]);
        assertTrue(GameCanvas.allItems.isEmpty());
    }

    /** Job 3: 游戏读档 with no save starts a new game as the title does, with an empty bag and no quest taken. */
    @Test
    public void loadWithoutASaveStartsACleanNewGame() {
        world();
        // the chief's 接下委托 gives goods and two quests; his 是否保存? is declined
        talkToChief();
        for (int i = 0; i < 80 && !GameCanvas.savePromptVisible; i++) {
            press(FIRE);
            sleep(200);
        }
        press(RIGHT_SOFT);
        waitFor(() -> !busy(), 10000);
        assertTrue(records() < 1);
        assertTrue(GameCanvas.bag.count > 0);
        assertTrue(GameCanvas.tasks[0].active);
        systemMenu();
        press(FIRE);
        waitState(10);
        assertEquals(0, GameCanvas.bag.count);
        for (int i = 0; i < GameCanvas.tasks.length; i++) {
            assertFalse(GameCanvas.tasks[i].active);
        }
        backToTitle(); // the other test begins on the title
    }
}
