/*
 * Drives the running game with key presses and timed waits to check events run by the script
 * interpreter: talking to the chief (declining, then accepting with gifts and a companion), a warp
 * shown with visual effects, and an exit that leads back to state 4. It also calls the
 * interpreter's compareValues and calcValue directly by reflection. The a_, b_ and c_ prefixes,
 * with name ordering, fix the order of the map-event tests. The watch helper samples static
 * boolean fields on a background thread so that effects switched on only briefly are still
 * recorded.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Equipment;
import unnamed.GameCanvas;
import unnamed.Sprite;

/** Job 9: events and dialogs, run through the script interpreter. The map-event tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptEventTest {
    /** Confirms through the script's dialogs until it ends. */
    private static void confirmUntilScriptEnds() {
        // At most 40 presses 200 ms apart, about eight seconds, so a script that never ends fails
        // the assertion below instead of hanging the run.
        for (int i = 0; i < 40 && busy(); i++) {
            press(FIRE);
            sleep(200);
        }
        assertFalse("the script ended", busy());
    }

    /** Runs in the background and notes which flags were seen on. */
    private static Set<String> watch(String... names) {
        Set<String> seen = new HashSet<>();
        // The loop never exits; the daemon flag set below keeps it from holding the JVM open once
        // the tests finish.
        Thread t = new Thread(() -> {
            while (true) {
                for (String n : names) {
                    // Reads each named static field of GameCanvas through a null target; the cast
                    // means every name passed in must be a boolean field.
                    if ((Boolean) field(GameCanvas.class, null, n)) {
                        // HashSet is not thread-safe, so writes here and the read in the warp test
                        // both lock on the set itself.
                        synchronized (seen) {
                            seen.add(n);
                        }
                    }
                }
                sleep(5);
            }
        });
        t.setDaemon(true);
        t.start();
        return seen;
    }

    @Test
    public void a_talkingToTheChiefShowsDialogsOptionsAndGifts() {
        Sprite hero = world();
        talkToChief();
        // the speech went through, title and portrait shown; now the options: a wrong choice first
        press(DOWN);
        // DOWN moves the choice to option 1, the wrong answer, which confirming sends into more
        // speech instead of the gifts.
        assertEquals(1, gc.dialogSelected);
        press(FIRE);
        waitFor(() -> GameCanvas.dialogTitle != null, 5000);
        assertEquals("村长", GameCanvas.dialogTitle);
        assertNotNull(GameCanvas.portraitImage);
        int x = hero.offsetX;
        press(LEFT);
        assertEquals("the world stands still during a speech", x, hero.offsetX);
        confirmUntilScriptEnds();
        sleep(500);
        assertEquals("back on the map, no options again", 10, GameCanvas.screenState);
        // flagTable[20] is 0 after a refusal and 1 after accepting, which tells the two paths
        // apart.
        assertEquals(0, GameCanvas.flagTable[20]);

        // now accept: gifts of goods, equipment, gold, experience, honour and a companion
        int gold = GameCanvas.gold;
        talkToChief();
        // Stops pressing as soon as the save prompt appears, so the gift checks below run while
        // the script still waits at that prompt.
        for (int i = 0; i < 30 && !GameCanvas.savePromptVisible; i++) {
            press(FIRE); // through the notices up to the save prompt
            sleep(200);
        }
        assertTrue("the save prompt", GameCanvas.savePromptVisible);
        assertNotNull(GameCanvas.bag.findById(0));
        assertNotNull(GameCanvas.bag.findById(2));
        assertEquals(2, GameCanvas.allItems.size());
        assertEquals(1, ((Equipment) GameCanvas.allItems.elementAt(0)).id);
        assertEquals(3, ((Equipment) GameCanvas.allItems.elementAt(1)).id);
        // The accepted quest adds exactly 200 gold, 10 honour, 50 experience to the first hero and
        // a second party member.
        assertEquals(gold + 200, GameCanvas.gold);
        assertEquals(10, GameCanvas.honor);
        assertEquals(50, GameCanvas.heroes[0].exp);
        assertEquals(2, GameCanvas.party.size());
        assertNotNull(Sprite.party[2]);
        confirmUntilScriptEnds();
        assertEquals(1, GameCanvas.flagTable[20]);

        // the companion follows the hero
        Sprite follower = Sprite.party[2];
        int start = follower.layer;
        press(DOWN, 4);
        sleep(500);
        assertEquals(hero.offsetX, follower.offsetX);
        // The companion must have moved down from where it started yet stay above the hero, so it
        // trails behind rather than standing still.
        assertTrue("follower at " + follower.layer + ", hero at " + hero.layer, follower.layer > start && follower.layer < hero.layer);

        // after the script the menu key works again
        press(LEFT_SOFT);
        waitState(15);
        press(RIGHT_SOFT);
        waitState(10);
    }

    @Test
    public void b_theWarpShowsScrollingTextWipeShakeFadeAndChangesTheMap() {
        Sprite hero = world();
        // Watching starts before the warp because the flash, shake and fade may each be on only
        // briefly.
        Set<String> seen = watch("flashVisible", "screenShaking", "fadeActive");
        place(hero, 360, 300);
        sleep(100);
        // Steps right at most six times, stopping once a script has taken over.
        for (int i = 0; i < 6 && !busy(); i++) {
            press(RIGHT);
        }
        waitFor(() -> GameCanvas.textListVisible, 5000);
        for (int i = 0; i < 4 && GameCanvas.textListVisible; i++) {
            press(FIRE);
        }
        // Waits for the map change to begin and then for state 10; the hero lands at (400, 400) on
        // the new map.
        waitFor(() -> gc.inTransition, 10000);
        waitState(10);
        assertEquals(400, hero.offsetX);
        assertEquals(400, hero.layer);
        synchronized (seen) {
            assertTrue(seen.toString(), seen.contains("flashVisible") && seen.contains("screenShaking") && seen.contains("fadeActive"));
        }
    }

    @Test
    public void c_theExitShowsAHintThenToBeContinuedAndTheTitle() {
        Sprite hero = world();
        place(hero, 240, 590);
        sleep(100);
        press(DOWN, 2);
        // Two steps down reach the exit; state 14 shows the hint, and two confirms lead to state
        // 4.
        waitState(14);
        assertTrue(GameCanvas.hintShown);
        press(FIRE);
        press(FIRE);
        waitState(4);
    }

    /**
     * Parameter types shared by the reflective calls to compareValues and calcValue.
     */
    private static final Class<?>[] INT3 = {int.class, int.class, int.class};

    @Test
    public void comparisonsFollowTheirOperatorCodes() throws Throwable {
        // 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=; unknown codes are false
        boolean[][] expected = {
            // 3 vs 5, 5 vs 5, 7 vs 5
            {true, false, false}, {true, true, false}, {false, false, true},
            {false, true, true}, {false, true, false}, {true, false, true}, {false, false, false}};
        // Each left value is compared with 5; for op 1 (<=) that gives 3<=5 true, 5<=5 true, 7<=5
        // false, and op 6, an unknown code, gives false every time.
        int[] left = {3, 5, 7};
        for (int op = 0; op < expected.length; op++) {
            for (int i = 0; i < left.length; i++) {
                assertEquals("op " + op + " with " + left[i], expected[op][i], (Boolean) call("compareValues", INT3, left[i], op, 5));
            }
        }
    }

    /**
     * calcValue returns a Short, so results live in the 16-bit range.
     */
    private static int calc(int a, int op, int b) throws Throwable {
        return (Short) call("calcValue", INT3, a, op, b);
    }

    @Test
    public void arithmeticFollowsItsOperatorCodesAndOverflowThrows() throws Throwable {
        // 0 =, 1 +, 2 -, 3 *, 4 /, 5 %, 6 +, 7 abs, 8 &, 9 |, 10 ^, 11 ~, 12 <<, 13 >>; unknown keeps the value
        int[] expected = {5, 17, 7, 60, 2, 2, 17, 5, 4, 13, 9, ~5, 384, 0, 12};
        // Every op is applied to 12 and 5, for example op 12 gives 12<<5 = 384, op 13 gives 12>>5
        // = 0; op 14 is unknown and leaves 12.
        for (int op = 0; op < expected.length; op++) {
            assertEquals("op " + op, expected[op], calc(12, op, 5));
        }
        // Op 7 takes the absolute value of the right operand: -7 gives 7.
        assertEquals(7, calc(12, 7, -7));
        // 32766 + 1 = 32767 is the largest short and is accepted.
        assertEquals(32767, calc(32766, 1, 1));
        // -20000 - 20000 = -40000 falls below the short range and wraps to -40000 + 65536 = 25536
        // instead of throwing.
        assertEquals("below -32768 wraps", 25536, calc(-20000, 2, 20000));
        // 32767 + 1 overflows upward, which unlike the downward case throws NumberFormatException
        // with the message 数据溢出.
        try {
            call("calcValue", INT3, 32767, 1, 1);
            fail("32768 must throw");
        } catch (NumberFormatException expectedOverflow) {
            assertEquals("数据溢出", expectedOverflow.getMessage());
        }
        try {
            call("calcValue", INT3, 1, 4, 0);
            fail("division by zero throws");
        } catch (ArithmeticException expectedDivision) {
        }
    }
}
