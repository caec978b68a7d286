package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Equipment;
import unnamed.GameCanvas;
import unnamed.Hero;
import unnamed.Sprite;

/**
 * Job 11: the game menu (15) and its screens. The village chief's 接下委托 gives the party 赵灿,
 * 金创药 x3, 铁矿石 x2, 铁剑 and 布衣, and a save. The screen walk ends at the title, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    private static int savedGold;

    @BeforeClass
    public static void newGameAndTheChiefsGifts() {
        start();
        enter(FIRE, 10);
        while (Sprite.party[0].layer > 140) {
            gc.keyPressed(UP);
            sleep(40);
            gc.keyReleased(UP);
            sleep(150);
        }
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.party.size() < 2 || GameCanvas.scriptBusy || GameCanvas.savePromptVisible) {
            assertTrue("the chief's script did not finish", System.currentTimeMillis() < end);
            press(FIRE); // talk, read on, 接下委托, then save
        }
        idle();
        savedGold = GameCanvas.gold;
    }

    @Test
    public void cultivationSpendsPointsAndRaisesTheLevel() {
        Hero lu = GameCanvas.heroes[0];
        openMenuEntry(4, 24);
        GameCanvas.honor = 99; // one short of the 100 that 0 -> 1 costs
        pressUntil(FIRE, () -> GameCanvas.tipActive);
        assertEquals("修为点数不够.", GameCanvas.tipText);
        assertFalse(gc.confirmingUpgrade);
        idle();
        GameCanvas.honor = 600;
        int strength = lu.strength;
        pressUntil(FIRE, () -> gc.confirmingUpgrade);
        pressUntil(RIGHT_SOFT, () -> !gc.confirmingUpgrade); // cancelled: nothing spent
        assertEquals(600, GameCanvas.honor);
        assertEquals(24, GameCanvas.screenState);
        pressUntil(FIRE, () -> gc.confirmingUpgrade);
        pressUntil(FIRE, () -> !gc.confirmingUpgrade);
        assertEquals(500, GameCanvas.honor);
        assertEquals(1, lu.starLevels[0]);
        assertEquals(strength + 16, lu.strength);
        assertEquals(4 * lu.strength, lu.attack);
        idle();
        pressUntil(FIRE, () -> gc.confirmingUpgrade);
        pressUntil(FIRE, () -> !gc.confirmingUpgrade); // 1 -> 2 costs 100 + 300
        assertEquals(100, GameCanvas.honor);
        assertEquals(2, lu.starLevels[0]);
        idle();
        lu.starLevels[0] = GameCanvas.roles[0].maxStarLevel; // at the top 段 no more is spent
        GameCanvas.honor = 5000;
        pressUntil(FIRE, () -> GameCanvas.tipActive);
        assertFalse(gc.confirmingUpgrade);
        assertEquals(5000, GameCanvas.honor);
        idle();
        backToWorld();
    }

    @Test
    public void equippingMovesTheBonusesAndChecksHeroAndLevel() throws Exception {
        Equipment cloth = owned(3);
        Equipment armour = reward(8); // 铁甲: hp 60, def 12
        Equipment sword = owned(1);
        Equipment steel = reward(2); // 精钢剑: atk 36, level 2
        Equipment staff = reward(7); // 柳木杖: 赵灿 and 段月儿 only
        Hero zhao = (Hero) GameCanvas.party.elementAt(1);
        int maxHp = zhao.maxHp, defence = zhao.defense;
        int[] expected = stats(cloth, null, zhao);
        equip(1, cloth, null);
        assertEquals(defence + 6, expected[5]);
        assertEquals(expected[5], zhao.defense);
        assertEquals(maxHp + 30, zhao.maxHp);
        assertSame(cloth, zhao.gear[1]);
        assertTrue(cloth.equipped);
        expected = stats(armour, cloth, zhao); // the swap takes 布衣's bonus off before adding 铁甲's
        equip(1, armour, cloth);
        assertEquals(defence + 12, expected[5]);
        assertEquals(expected[5], zhao.defense);
        assertEquals(maxHp + 60, zhao.maxHp);
        assertSame(armour, zhao.gear[1]);
        assertFalse(cloth.equipped);

        // the weapon slot lists only what the hero may use, and a level too low is refused
        Hero lu = (Hero) GameCanvas.party.elementAt(0);
        openMenuEntry(1, 18);
        enter(FIRE, 20); // slot 0
        assertTrue(lu.items.contains(sword) && lu.items.contains(steel));
        assertFalse(lu.items.contains(staff));
        assertTrue(zhao.items.contains(staff));
        int level = lu.level;
        lu.level = 1;
        while (lu.items.elementAt(gc.itemIndex) != steel) {
            press(DOWN);
        }
        pressUntil(FIRE, () -> GameCanvas.tipActive);
        assertEquals("无法装备,等级不够.", GameCanvas.tipText);
        assertNull(lu.gear[0]);
        assertEquals(20, GameCanvas.screenState);
        lu.level = level;
        idle();
        enter(FIRE, 18);
        assertSame(steel, lu.gear[0]);
        assertEquals(4 * lu.strength + 36, lu.attack);
        equip(0, sword, steel);
        assertEquals(4 * lu.strength + 20, lu.attack);
        equip(0, reward(4), null); // 皮盔 on the head: the sword's attack stays
        assertEquals(4 * lu.strength + 20, lu.attack);
        assertFalse(steel.equipped);
        idle();
        backToWorld();
    }

    @Test
    public void itemUseRestoresAndUsesUpTheItem() throws Exception {
        call("grantItem", new Class<?>[] {int.class, boolean.class, int.class}, 1, false, 1); // one 回气丹, MP 60
        Hero zhao = (Hero) GameCanvas.party.elementAt(1);
        zhao.mp = 0;
        int hp = zhao.hp = 100;
        openMenuEntry(2, 17);
        useOnMember(1, 1);
        assertEquals(60, zhao.mp);
        assertEquals(hp, zhao.hp);
        assertNull(GameCanvas.bag.findById(1)); // the last one is gone
        int left = GameCanvas.bag.findById(0).count;
        zhao.hp = zhao.maxHp - 5;
        useOnMember(0, 1); // 金创药, HP 150
        assertEquals(zhao.maxHp, zhao.hp); // capped at the maximum
        assertEquals(60, zhao.mp);
        assertEquals(left - 1, GameCanvas.bag.findById(0).count);
        backToWorld();
    }

    @Test
    public void menuScreensDrawAndTakeTheirKeys() {
        Hero lu = (Hero) GameCanvas.party.elementAt(0);
        enter(LEFT_SOFT, 15);
        drawn();
        enter(RIGHT_SOFT, 10);

        openMenuEntry(0, 16); // status, both heroes, and the skill list
        drawn();
        pressUntil(RIGHT, () -> gc.choice == 1);
        drawn();
        enter(FIRE, 21);
        drawn();
        enter(RIGHT_SOFT, 16);
        enter(RIGHT_SOFT, 15);

        pressUntil(RIGHT, () -> GameCanvas.gameMenuSlot == 1); // equipment: the body slot
        enter(FIRE, 18);
        drawn();
        pressUntil(DOWN, () -> GameCanvas.slotSelection == 1);
        enter(FIRE, 20);
        Equipment first = (Equipment) lu.items.elementAt(0);
        assertTrue("the selected row shows the item's name", drawn(45, 125, 30, 10) > 1);
        int maxHp = lu.maxHp;
        enter(FIRE, 18);
        assertSame(first, lu.gear[1]);
        assertEquals(maxHp + GameCanvas.equipTable[first.id].maxHpBonus, lu.maxHp);
        idle();
        enter(RIGHT_SOFT, 15);

        pressUntil(RIGHT, () -> GameCanvas.gameMenuSlot == 2); // the bag: three tabs, then 金创药 on 吕洋
        enter(FIRE, 17);
        drawn();
        for (int tab : new int[] {1, 2, 0}) {
            pressUntil(RIGHT, () -> gc.bagTab == tab);
            drawn();
        }
        lu.hp = 100;
        int left = GameCanvas.bag.findById(0).count;
        useOnMember(0, 0);
        assertEquals(250, lu.hp);
        assertEquals(left - 1, GameCanvas.bag.findById(0).count);
        enter(RIGHT_SOFT, 15);

        pressUntil(RIGHT, () -> GameCanvas.gameMenuSlot == 3); // quests and a quest's detail
        enter(FIRE, 22);
        drawn();
        assertTrue(GameCanvas.questList.contains(GameCanvas.tasks[0]));
        enter(FIRE, 23);
        drawn();
        assertEquals(GameCanvas.tasks[0].name, GameCanvas.noticeTitle);
        enter(RIGHT_SOFT, 22);
        enter(RIGHT_SOFT, 15);

        pressUntil(RIGHT, () -> GameCanvas.gameMenuSlot == 4); // cultivation and its confirm box
        enter(FIRE, 24);
        drawn();
        pressUntil(DOWN, () -> gc.skillSelect == 1); // slot 0 may be at its top after the cultivation test
        GameCanvas.honor = 100000;
        pressUntil(FIRE, () -> gc.confirmingUpgrade);
        drawn();
        pressUntil(RIGHT_SOFT, () -> !gc.confirmingUpgrade);
        enter(RIGHT_SOFT, 15);

        pressUntil(RIGHT, () -> GameCanvas.gameMenuSlot == 5); // the system menu
        enter(FIRE, 25);
        drawn();
        pressUntil(DOWN, () -> GameCanvas.menuIndex == 1);
        enter(FIRE, 7); // 游戏设置
        drawn();
        enter(RIGHT_SOFT, 25);
        pressUntil(DOWN, () -> GameCanvas.menuIndex == 2);
        enter(FIRE, 6); // 游戏帮助
        enter(RIGHT_SOFT, 25);
        pressUntil(DOWN, () -> GameCanvas.menuIndex == 3);
        enter(FIRE, 9); // 回主菜单 asks first
        drawn();
        enter(RIGHT_SOFT, 25);
        while (GameCanvas.menuIndex != 0) {
            press(UP);
        }
        GameCanvas.gold = 1;
        enter(FIRE, 10); // 游戏读档: the chief's save
        assertEquals(savedGold, GameCanvas.gold);
        assertEquals(2, GameCanvas.party.size());

        enter(POUND, 22); // # on the map opens the quests
        enter(RIGHT_SOFT, 15);
        while (GameCanvas.gameMenuSlot != 5) {
            press(RIGHT);
        }
        enter(FIRE, 25);
        pressUntil(UP, () -> GameCanvas.menuIndex == 3);
        enter(FIRE, 9);
        enter(LEFT_SOFT, 4); // confirmed: back to the title
        assertTrue(GameCanvas.party.isEmpty());
    }

    /** From the world: opens the game menu and confirms entry n, which enters state. */
    private static void openMenuEntry(int n, int state) {
        enter(LEFT_SOFT, 15);
        while (GameCanvas.gameMenuSlot != n) {
            press(GameCanvas.gameMenuSlot > n ? LEFT : RIGHT);
        }
        enter(FIRE, state);
    }

    private static void backToWorld() {
        while (GameCanvas.screenState != 15) {
            press(RIGHT_SOFT);
        }
        waitState(15);
        enter(RIGHT_SOFT, 10);
    }

    /** In the bag's first tab: uses goods id on party member i (state 19). */
    private static void useOnMember(int id, int i) {
        while (GameCanvas.goodsList.current().itemId != id) {
            press(DOWN);
        }
        enter(FIRE, 19);
        drawn();
        while (gc.cursorOffset != i) {
            press(DOWN);
        }
        enter(FIRE, 17);
        idle();
    }

    /** Presses the key until it enters the state (a press can be missed on a busy machine). */
    private static void enter(int key, int state) {
        pressUntil(key, () -> GameCanvas.screenState == state);
        waitState(state);
    }

    private static void pressUntil(int key, BooleanSupplier done) {
        for (int i = 0; i < 4 && !done.getAsBoolean(); i++) {
            press(key);
            long end = System.currentTimeMillis() + 2000;
            while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
                sleep(50);
            }
        }
        assertTrue("key " + key + " had no effect in state " + GameCanvas.screenState, done.getAsBoolean());
    }

    /** Reads any queued messages away (they wait for a key) and waits for the tip bar to close. */
    private static void idle() {
        long end = System.currentTimeMillis() + 15000;
        while (GameCanvas.tipActive || GameCanvas.messageActive || !GameCanvas.messageQueue.isEmpty()) {
            assertTrue("a message stays open", System.currentTimeMillis() < end);
            if (GameCanvas.messageActive) {
                press(FIRE);
            } else {
                sleep(100);
            }
        }
        sleep(200);
    }

    /** Paints the current screen into an image: it must draw without a fault. */
    private static void drawn() {
        drawn(0, 0, 240, 320);
    }

    /** Paints the current screen and counts the colours inside the rectangle. */
    private static int drawn(int x, int y, int width, int height) {
        Image image = Image.createImage(240, 320);
        gc.paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        return (int) java.util.Arrays.stream(pixels).distinct().count();
    }

    private static Equipment owned(int group) {
        for (Object o : GameCanvas.allItems) {
            if (((Equipment) o).id == group) {
                return (Equipment) o;
            }
        }
        throw new AssertionError("no equipment " + group);
    }

    private static Equipment reward(int group) throws Exception {
        call("addItemReward", new Class<?>[] {int.class, boolean.class}, group, false);
        return (Equipment) GameCanvas.allItems.lastElement();
    }

    private static void equip(int member, Equipment item, Equipment old) throws Exception {
        call("equipItem", new Class<?>[] {int.class, Equipment.class, Equipment.class}, member, item, old);
    }

    private static int[] stats(Equipment item, Equipment old, Hero hero) throws Exception {
        return (int[]) call("computeStats", new Class<?>[] {Equipment.class, Equipment.class, Hero.class},
                item, old, hero);
    }
}
