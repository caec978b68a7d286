package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Equipment;
import unnamed.GameCanvas;
import unnamed.Material;
import unnamed.Sprite;

/** Job 12: the goods shop (27) and the equipment shop (31), opened by script commands 18 and 19. */
public class ShopTest {
    @BeforeClass
    public static void newGame() {
        world();
    }

    @Test
    public void buySellAndLeaveBothShopsOnTheMap() {
        Sprite hero = Sprite.party[0];
        // The goods-shop trigger stands at (96, 136): walk there and touch it.
        walkTo(96);
        hold(UP, () -> GameCanvas.screenState != 10);
        waitState(27);
        assertTrue("script 7 waits in command 18", GameCanvas.scriptBusy);
        int gold = GameCanvas.gold;
        int cures = count(0), potions = count(1);
        press(FIRE, 2); // two 金创药 at 30
        press(DOWN);
        press(FIRE); // one 回气丹 at 40
        assertEquals(gold - 100, GameCanvas.gold);
        assertEquals(cures + 2, count(0));
        assertEquals(potions + 1, count(1));
        press(RIGHT); // sell tab: the bag
        Material sold = GameCanvas.goodsList.current();
        int left = sold.count;
        press(FIRE);
        assertEquals(gold - 100 + sold.price / 4, GameCanvas.gold);
        assertEquals(left - 1, count(sold.itemId));
        press(RIGHT_SOFT);
        waitState(10);
        waitFor(() -> !GameCanvas.scriptBusy, 3000); // the script goes on to its end

        // The equipment-shop trigger stands at (384, 136).
        hold(DOWN, () -> hero.layer >= 200);
        walkTo(384);
        hold(UP, () -> GameCanvas.screenState != 10);
        waitState(31);
        gold = GameCanvas.gold;
        int owned = GameCanvas.allItems.size();
        press(FIRE); // 青铜剑 at 120
        press(DOWN, 2);
        press(FIRE); // 布衣 at 80
        assertEquals(gold - 200, GameCanvas.gold);
        assertEquals(owned + 2, GameCanvas.allItems.size());
        Equipment sword = equipment(owned), cloth = equipment(owned + 1);
        assertEquals(0, sword.id);
        assertEquals(3, cloth.id);
        press(RIGHT); // sell tab: the sword is the second last row
        press(DOWN, gc.sellItems.size() - 2);
        press(FIRE);
        assertEquals(gold - 200 + 30, GameCanvas.gold);
        assertFalse(GameCanvas.allItems.contains(sword));
        assertTrue(GameCanvas.allItems.contains(cloth));
        // a 青铜剑 bought after the sale has an id of its own: selling it leaves 布衣
        press(LEFT);
        press(FIRE);
        Equipment second = (Equipment) GameCanvas.allItems.lastElement();
        assertEquals(0, second.id);
        press(RIGHT);
        press(UP); // the last row: the sword just bought
        press(FIRE);
        assertFalse(GameCanvas.allItems.contains(second));
        assertTrue(GameCanvas.allItems.contains(cloth));
        press(RIGHT_SOFT);
        waitState(10);
        waitFor(() -> !GameCanvas.scriptBusy, 3000);
    }

    @Test
    public void pricesGoldAndRefusals() throws Exception {
        int saved = GameCanvas.gold;
        try {
            open("openShop", 27); // goods, as script command 18 {18,1,0,99}
            GameCanvas.gold = 30; // exactly one 金创药
            int cures = count(0);
            press(FIRE);
            assertEquals(0, GameCanvas.gold);
            assertEquals(cures + 1, count(0));
            press(FIRE); // too little gold: refused with a message, nothing changes
            assertTrue(GameCanvas.messageActive);
            assertEquals(0, GameCanvas.gold);
            assertEquals(cures + 1, count(0));
            dismiss();
            press(RIGHT);
            while (GameCanvas.goodsList.current().itemId != 0) {
                press(DOWN);
            }
            press(FIRE); // sells for a quarter of 30, rounded down
            assertEquals(7, GameCanvas.gold);
            assertEquals(cures, count(0));
            press(RIGHT_SOFT);
            waitState(10);

            open("openTradeWindow", 31); // equipment, as script command 19 {19,3,0,99}
            int owned = GameCanvas.allItems.size();
            GameCanvas.gold = 119; // one short of 青铜剑
            press(FIRE);
            assertTrue(GameCanvas.messageActive);
            assertEquals(119, GameCanvas.gold);
            assertEquals(owned, GameCanvas.allItems.size());
            dismiss();
            GameCanvas.gold = 120;
            press(FIRE);
            assertEquals(0, GameCanvas.gold);
            assertEquals(owned + 1, GameCanvas.allItems.size());
            press(RIGHT);
            press(UP); // the last row: the sword just bought
            press(FIRE);
            assertEquals(30, GameCanvas.gold);
            assertEquals(owned, GameCanvas.allItems.size());
            press(RIGHT_SOFT);
            waitState(10);
        } finally {
            GameCanvas.gold = saved;
        }
    }

    private static void open(String method, int state) {
        call(gc, method, new Class<?>[] {int.class, int.class, int.class}, method.equals("openShop") ? 1 : 3, 0, 99);
        waitState(state);
    }

    private static void dismiss() {
        press(FIRE);
        waitFor(() -> !GameCanvas.messageActive, 3000);
    }

    private static void walkTo(int x) {
        Sprite hero = Sprite.party[0];
        if (hero.offsetX > x) {
            hold(LEFT, () -> hero.offsetX <= x);
        } else {
            hold(RIGHT, () -> hero.offsetX >= x);
        }
    }
}
