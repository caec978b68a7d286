package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Equipment;
import unnamed.GameCanvas;
import unnamed.Hero;
import unnamed.Sprite;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    /**
     * Jobs 3 and 4: continue without a save starts a new game; the village chief's 接下委托 ends in
     * 是否保存?, confirming writes one record; 游戏读档 and 继续游戏 bring that game back.
     */
    @Test
    public void a_savePromptWritesTheRecordAndLoadAndContinueResumeIt() {
        start();
        press(DOWN);
        press(FIRE); // 继续游戏 with no save
        waitState(10);
        assertEquals(500, GameCanvas.gold);
        assertEquals(1, GameCanvas.party.size());

        press(UP, 4); // next to the village chief
        for (int i = 0; i < 80 && !GameCanvas.savePromptVisible; i++) {
            press(FIRE);
            sleep(200);
        }
        assertTrue("是否保存? did not open", GameCanvas.savePromptVisible);
        assertEquals(-1, records());
        press(FIRE);
        assertFalse(GameCanvas.savePromptVisible);
        assertEquals(1, records());
        waitFor(() -> !GameCanvas.scriptBusy, 10000);
        int gold = GameCanvas.gold, x = Sprite.party[0].offsetX, y = Sprite.party[0].offsetY;
        assertEquals(2, GameCanvas.party.size());
        int[] thresholds = thresholds();

        press(RIGHT, 2);
        GameCanvas.gold = 1;
        assertNotEquals(x, Sprite.party[0].offsetX);
        // 游戏读档: game menu entry 5 (system menu), entry 0
        systemMenu();
        press(FIRE);
        waitState(10);
        assertEquals(gold, GameCanvas.gold);
        assertEquals(x, Sprite.party[0].offsetX);
        assertEquals(y, Sprite.party[0].offsetY);
        assertEquals(2, GameCanvas.party.size());
        assertEquals(2, ((Hero) GameCanvas.party.elementAt(1)).id);
        assertNotNull(Sprite.party[2]);
        // each hero keeps the experience its next level needs, and the status screen draws
        assertArrayEquals(thresholds, thresholds());
        press(LEFT_SOFT);
        waitState(15);
        press(FIRE);
        waitState(16);
        gc.paint(Image.createImage(240, 320).getGraphics());
        press(RIGHT_SOFT);
        waitState(15);
        press(RIGHT_SOFT);
        waitState(10);

        // back to the title (回主菜单, confirm), then 继续游戏
        GameCanvas.gold = 1;
        backToTitle();
        select(1);
        waitState(10);
        assertEquals(gold, GameCanvas.gold);
        assertEquals(x, Sprite.party[0].offsetX);
        assertEquals(2, GameCanvas.party.size());
        assertEquals(1, records());
    }

    /**
     * saveGame and loadGame write and read the same values in the same order: a changed state
     * (gold, position, second hero, equipped item, bag, quest, flag, grid) comes back field for
     * field, and saving the loaded game gives the same record; a second save replaces the first.
     */
    @Test
    public void b_saveAndLoadRoundTripEveryField() throws Exception {
        world();
        gc.paused = true;
        sleep(200);
        Hero hero = GameCanvas.heroes[0];
        Equipment sword = new Equipment();
        sword.id = 1;
        sword.level = 77;
        GameCanvas.allItems.addElement(sword);
        call("equipItem", new Class[] {int.class, Equipment.class, Equipment.class}, 0, sword, null);
        hero.level = 5;
        hero.exp = 33;
        hero.hp = 123;
        hero.mp = 7;
        hero.strength += 3;
        hero.spirit = 9;
        hero.technique = 21;
        hero.starLevels[1] = 2;
        Equipment carried = new Equipment();
        carried.id = 4;
        carried.level = 78;
        hero.items.addElement(carried);
        GameCanvas.gold = 4321;
        GameCanvas.bag.add(1);
        GameCanvas.bag.findById(1).count = 2;
        GameCanvas.bag.findById(0).count = 4;
        GameCanvas.tasks[1].active = true;
        GameCanvas.tasks[1].progress = 1;
        GameCanvas.activeQuest = 1;
        GameCanvas.flagTable[42] = 7;
        GameCanvas.tileBlocked[0][5] = true;
        Sprite.party[0].offsetX = 208;
        Sprite.party[0].layer = 312;
        int partySize = GameCanvas.party.size();
        String bag = bag();
        int[] stats = stats(hero);

        call("saveGame", NONE);
        call("saveGame", NONE);
        assertEquals(1, records());
        byte[] first = record();

        GameCanvas.gold = 0;
        GameCanvas.flagTable[42] = 0;
        GameCanvas.tileBlocked[0][5] = false;
        GameCanvas.tasks[1].active = false;
        GameCanvas.activeQuest = -1;
        GameCanvas.bag.clear();
        GameCanvas.loadingSave = true; // as setupLevel has it
        call("loadGame", NONE);
        GameCanvas.loadingSave = false;

        Hero back = GameCanvas.heroes[0];
        assertEquals(4321, GameCanvas.gold);
        assertEquals(208, GameCanvas.entryX);
        assertEquals(312, GameCanvas.entryY);
        assertEquals(partySize, GameCanvas.party.size());
        assertEquals(7, GameCanvas.flagTable[42]);
        assertTrue(GameCanvas.tileBlocked[0][5]);
        assertTrue(GameCanvas.tasks[1].active);
        assertEquals(1, GameCanvas.tasks[1].progress);
        assertEquals(1, GameCanvas.activeQuest);
        assertEquals(bag, bag());
        assertEquals(Arrays.toString(stats), Arrays.toString(stats(back)));
        assertEquals(2, back.starLevels[1]);
        assertEquals(77, back.gear[0].level);
        assertEquals("the worn 铁剑's attack", 4 * back.strength + 20, back.attack);
        assertEquals(78, ((Equipment) back.items.lastElement()).level);
        call("saveGame", NONE);
        assertArrayEquals(first, record());
        assertEquals(1, records());
        gc.paused = false;
    }

    private static int[] thresholds() {
        return new int[] {((Hero) GameCanvas.party.elementAt(0)).expNext, ((Hero) GameCanvas.party.elementAt(1)).expNext};
    }

    /** The values a hero keeps across a save: level, exp, hp/mp, the six base stats, defence and the next level's exp. */
    private static int[] stats(Hero h) {
        return new int[] {h.level, h.exp, h.hp, h.maxHp, h.mp, h.maxMp, h.strength, h.technique, h.speed,
            h.intellect, h.spirit, h.luck, h.defense, h.magicAttack, h.resist, h.expNext};
    }

    private static String bag() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < GameCanvas.bag.count; i++) {
            b.append(GameCanvas.bag.items[i].itemId).append('x').append(GameCanvas.bag.items[i].count).append(' ');
        }
        return b.toString();
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("DSFXL", false);
        return store.getRecord(store.getNextRecordID() - 1);
    }
}
