/*
 * Checks quests in two ways: through the running game, by talking to the 村长 and opening a chest
 * while collecting the tip texts shown, and by calling the quest methods of GameCanvas by
 * reflection on a swapped-in task table and bag. The first test relies on world() putting the hero
 * on the map and on talkToChief() reaching the option dialog (26). The second pauses the canvas
 * and restores the tables in a finally block, so later tests see the real game state.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.Material;
import unnamed.Notice;
import unnamed.Sprite;
import unnamed.Stage;

/** Job 14: quests accepted and completed by scripts, and moved on by collecting items. */
public class QuestTest {
    /** Talks to the 村长 and picks an option, then confirms through the script, noting each notice. */
    private static String talk(int option) {
        talkToChief();
        // The option count is the number of DOWN presses in the option dialog before the
        // confirming FIRE.
        press(DOWN, option);
        return confirmThrough();
    }

    private static String confirmThrough() {
        StringBuilder notices = new StringBuilder();
        press(FIRE);
        // Takes at most 40 presses. A tip text is recorded only if indexOf finds no match in the
        // notices so far, so each distinct notice appears once, followed by '|'.
        for (int i = 0; i < 40 && busy(); i++) {
            if (GameCanvas.tipText != null && notices.indexOf(GameCanvas.tipText) < 0) {
                notices.append(GameCanvas.tipText).append('|');
            }
            press(FIRE);
            sleep(150);
        }
        return notices.toString();
    }

    @Test
    public void questsAreAcceptedByScriptMovedOnByCollectingAndCompleted() {
        Sprite hero = world();
        Notice errand = GameCanvas.tasks[0], ore = GameCanvas.tasks[1];
        String notices = talk(0);
        assertTrue(notices, notices.contains("接受村长的委托任务") && notices.contains("接受收集铁矿任务"));
        assertTrue(errand.active && ore.active);
        assertFalse(errand.done);
        assertEquals(1, ore.type); // an item quest
        assertEquals(2, ore.targetId); // for 铁矿石
        // the chief's gift of 铁矿石 x2 is what the collecting quest needs
        assertTrue(notices, ore.done && notices.contains("完成收集铁矿任务"));
        assertEquals(2, ore.progress);

        // the chest gives 兽皮 x2 and one more 铁矿石
        place(hero, 64, 580);
        press(UP, 2);
        press(FIRE);
        // 兽皮 reaching 2 and 铁矿石 reaching 3 (the chief's 2 plus one) shows that the chest was
        // opened.
        waitFor(() -> count(3) == 2 && count(2) == 3, 10000);
        press(FIRE);
        // Up to ten more presses read the chest's messages until no script runs.
        for (int i = 0; i < 10 && busy(); i++) {
            press(FIRE);
        }

        // the 村长 takes the errand back
        int gold = GameCanvas.gold;
        notices = talk(1);
        assertTrue(notices, notices.contains("完成村长的委托任务"));
        assertTrue(errand.done);
        // The reward for the errand must be exactly 100 gold over the amount held before the talk.
        assertEquals(gold + 100, GameCanvas.gold);

        // # opens the quest list with both, once the notices are read
        for (int i = 0; i < 10 && (GameCanvas.messageActive || GameCanvas.tipActive || !GameCanvas.messageQueue.isEmpty()); i++) {
            press(FIRE);
            sleep(200);
        }
        press(POUND);
        waitState(22);
        // Both accepted quests are listed, and the finished ones are counted too.
        assertEquals(2, GameCanvas.questList.size());
        press(RIGHT_SOFT);
        waitState(15);
        press(RIGHT_SOFT);
        waitState(10);
    }

    private static final Class<?>[] INT = {int.class}, INT3 = {int.class, int.class, int.class};

    @Test
    public void progressFollowsTheBagOrTheKillsAndCompletesAtTheRequiredAmount() throws Exception {
        world();
        Notice[] saved = GameCanvas.tasks;
        Stage savedBag = GameCanvas.bag;
        gc.paused = true; // the world stops updating while the tables are swapped
        sleep(200);
        try {
            // Three hand-built quests with goals 2, 2 and 1, each with an id equal to its array
            // index.
            Notice items = new Notice(), kills = new Notice(), idle = new Notice();
            items.name = "a";
            items.goal = 2;
            items.id = 0;
            kills.name = "b";
            kills.goal = 2;
            kills.id = 1;
            idle.name = "c";
            idle.goal = 1;
            idle.id = 2;
            GameCanvas.tasks = new Notice[] {items, kills, idle};
            GameCanvas.bag = new Stage();
            Material ore = new Material();
            ore.itemId = 2;
            ore.count = 1;
            GameCanvas.bag.add(ore);

            call("acceptQuest", INT3, 0, 1, 2); // collect item 2
            call("acceptQuest", INT3, 1, 2, 7); // defeat enemy 7
            call("acceptQuest", INT3, 2, 0, 0); // completed by script only
            // Accepting an item quest reads the bag at once, so the single 铁矿石 gives progress 1
            // before any refresh.
            assertEquals(1, items.progress);
            // Progress 1 of goal 2 leaves the quest open.
            call("finishReadyTasks", NONE);
            assertFalse(items.done);
            ore.count = 2;
            call("refreshTaskProgress", NONE);
            assertEquals(2, items.progress);
            call("finishReadyTasks", NONE);
            assertTrue(items.done);

            GameCanvas.onItemCollected(6);
            GameCanvas.onItemCollected(7);
            // Id 6 is not the target 7, so only the second call counts.
            assertEquals(1, kills.progress);
            call("finishReadyTasks", NONE);
            assertFalse(kills.done);
            GameCanvas.onItemCollected(7);
            call("finishReadyTasks", NONE);
            assertTrue(kills.done);
            GameCanvas.onItemCollected(7);
            assertEquals("no progress once done", 2, kills.progress);

            // Progress 5 is over goal 1, yet a quest accepted with type 0 stays open.
            idle.progress = 5;
            call("finishReadyTasks", NONE);
            assertFalse("a script quest is not completed by progress", idle.done);
            call("completeQuest", INT, 2);
            assertTrue(idle.done);

            // accepting again changes nothing; completing an unaccepted quest does nothing
            call("acceptQuest", INT3, 1, 1, 3);
            // The type stays 2 from the first acceptance, not the 1 passed again.
            assertEquals(2, kills.type);
            Notice fresh = new Notice();
            fresh.name = "d";
            GameCanvas.tasks = new Notice[] {fresh};
            call("completeQuest", INT, 0);
            assertFalse(fresh.done);
        } finally {
            // Runs even when an assertion fails, so the real tables are restored and the canvas
            // resumes.
            GameCanvas.tasks = saved;
            GameCanvas.bag = savedBag;
            GameCanvas.tipActive = false;
            gc.paused = false;
        }
    }
}
