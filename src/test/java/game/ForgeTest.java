package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Equipment;
import unnamed.ForgeInfo;
import unnamed.GameCanvas;

/** Job 13: the forge (32), reached from the bag's recipe tab (17, tab 2). */
public class ForgeTest {
    @BeforeClass
    public static void newGame() {
        world();
    }

    @Test
    public void forgeTwoRecipesFromTheBag() {
        // 铁剑 and 布衣 in hand (recipes 精钢剑 = 铁矿石x2 + 兽皮x1, 铁甲 = 铁矿石x1 + 兽皮x2), materials to spare
        own(1);
        own(3);
        setCount(2, 4);
        setCount(3, 4);
        openRecipeTab();
        int recipes = GameCanvas.recipeList.size();
        int owned = GameCanvas.allItems.size();
        forgeRecipe(2); // 精钢剑
        waitState(17);
        assertEquals(2, count(2));
        assertEquals(3, count(3));
        assertEquals(2, equipment(owned).id);
        assertEquals(recipes - 1, GameCanvas.recipeList.size());
        forgeRecipe(8); // 铁甲
        waitState(17);
        assertEquals(1, count(2));
        assertEquals(1, count(3));
        assertEquals(8, equipment(owned + 1).id);
        assertEquals(recipes - 2, GameCanvas.recipeList.size());
        press(RIGHT_SOFT);
        waitState(15);
        press(RIGHT_SOFT);
        waitState(10);
    }

    @Test
    public void materialsAreCheckedThenUsedUp() {
        own(1); // 精钢剑 needs 铁矿石x2 and 兽皮x1
        while (GameCanvas.bag.findById(3) != null) {
            GameCanvas.bag.remove(GameCanvas.bag.findById(3));
        }
        setCount(2, 2);
        openRecipeTab();
        int owned = GameCanvas.allItems.size();
        forgeRecipe(2); // 兽皮 not in the bag at all: refused
        assertRefused(owned, 2, 2, 3, 0);
        setCount(3, 1);
        setCount(2, 1); // one 铁矿石 short: refused
        press(FIRE);
        assertRefused(owned, 2, 1, 3, 1);
        setCount(2, 2); // exactly enough: both are used up, the result is granted
        press(FIRE);
        waitState(17);
        assertEquals(0, count(2));
        assertEquals(0, count(3));
        assertEquals(owned + 1, GameCanvas.allItems.size());
        assertEquals(2, equipment(owned).id);
        press(RIGHT_SOFT);
        waitState(15);
        press(RIGHT_SOFT);
        waitState(10);
    }

    private static void assertRefused(int owned, int id1, int count1, int id2, int count2) {
        assertTrue("材料不足 shown", GameCanvas.tipActive);
        assertFalse(gc.crafting);
        assertEquals(32, GameCanvas.screenState);
        assertEquals(owned, GameCanvas.allItems.size());
        assertEquals(count1, count(id1));
        assertEquals(count2, count(id2));
        waitFor(() -> !GameCanvas.tipActive, 5000);
    }

    /** Left soft key, menu entry 2 (the bag), then the recipe tab. */
    private static void openRecipeTab() {
        press(LEFT_SOFT);
        waitState(15);
        press(LEFT, 5);
        press(RIGHT, 2);
        press(FIRE);
        waitState(17);
        press(RIGHT, 2);
        assertEquals(2, gc.bagTab);
    }

    /** Moves to the recipe that makes the given equipment, opens the forge and confirms. */
    private static void forgeRecipe(int resultId) {
        while (((ForgeInfo) GameCanvas.recipeList.elementAt(gc.recipeIndex)).resultId != resultId) {
            press(DOWN);
        }
        press(FIRE);
        waitState(32);
        press(FIRE);
    }

    private static void own(int group) {
        Equipment e = new Equipment();
        e.id = (short) group;
        e.level = GameCanvas.allItems.size();
        GameCanvas.allItems.addElement(e);
    }

    private static void setCount(int itemId, int value) {
        GameCanvas.bag.add(itemId);
        GameCanvas.bag.findById(itemId).count = (short) value;
    }
}
