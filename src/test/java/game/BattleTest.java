package game;

import static game.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Battle;
import unnamed.GameCanvas;
import unnamed.Hero;
import unnamed.Sprite;

/**
 * Job 10: the 山贼 roaming on map 0 starts a fight (its script runs command 23); every command of
 * the ring is used, then the fight is won and the party is back on the map. A second fight,
 * started by the same battle script, is lost: game-over screen 13, then the title.
 */
public class BattleTest {
    private static Battle b;

    @Test
    public void roamingMonsterFightIsWonAndScriptFightIsLost() {
        world();
        GameCanvas.bag.add(0); // 金创药 (HP 150)
        GameCanvas.bag.add(1); // 回气丹 (MP 60)
        walkIntoMonster();
        b = enterFight();
        Hero hero = b.units[0];
        Sprite enemySprite = b.sprites[b.unitCount];

        // 灭 with 500 gold: refused with the 金钱不足 message, nothing taken, still choosing.
        hold(UP, () -> b.selected == 1);
        hold(UP, () -> b.selected == 0);
        hold(FIRE, () -> GameCanvas.messageActive);
        assertEquals(500, GameCanvas.gold);
        assertEquals(0, b.state);
        hold(FIRE, () -> !GameCanvas.messageActive);

        // Magic with too little MP: the popup, then back out of the list.
        hero.mp = 2;
        hold(DOWN, () -> b.selected == 1);
        hold(DOWN, () -> b.selected == 3);
        hold(LEFT, () -> b.selected == 2);
        hold(FIRE, () -> b.state == 6);
        hold(FIRE, () -> b.state == 12);
        assertEquals("没有足够的法力", Battle.popupText);
        hold(FIRE, () -> b.state == 6);
        hold(RIGHT_SOFT, () -> b.state == 0);

        // Item 1: 回气丹 (second in the list) refills the MP; the turn passes to the enemy.
        hold(RIGHT, () -> b.selected == 3);
        hold(RIGHT, () -> b.selected == 4);
        hold(FIRE, () -> b.state == 7);
        hold(DOWN, () -> GameCanvas.goodsList.current().itemId == 1);
        hold(FIRE, () -> b.state == 5);
        hold(FIRE, () -> b.state == 1);
        assertEquals(Math.min(hero.maxMp, 2 + 60), hero.mp);
        assertEquals(1, GameCanvas.bag.count);
        waitChoosing();

        // Magic: 剑气 costs 5 MP, hurts the enemy and poisons it (status 1 for 3 rounds); the
        // poison takes 40 HP during the enemy's turn and the count goes down at the round's end.
        int mp = hero.mp;
        int enemyHp = b.enemies[0].hp;
        hold(LEFT, () -> b.selected == 3);
        hold(LEFT, () -> b.selected == 2);
        hold(FIRE, () -> b.state == 6);
        hold(FIRE, () -> b.state == 4);
        hold(FIRE, () -> b.state == 1);
        waitFor(() -> b.enemyPhase, 20000);
        assertEquals(mp - 5, hero.mp);
        assertTrue(b.enemies[0].hp < enemyHp);
        assertEquals(1, enemySprite.statusType);
        enemyHp = b.enemies[0].hp;
        waitChoosing();
        assertEquals(enemyHp - 40, b.enemies[0].hp);
        assertEquals(2, enemySprite.statusTurns);

        // Magic on an ally: 回春术 (8 MP) heals 120 once.
        hero.hp = 100;
        hold(FIRE, () -> b.state == 6);
        hold(DOWN, () -> b.skillCursor == 1);
        hold(FIRE, () -> b.state == 5);
        hold(FIRE, () -> b.state == 1);
        waitFor(() -> b.enemyPhase, 20000);
        assertEquals(220, hero.hp);
        waitChoosing();

        // Item 2: 金创药 heals 150 HP at most up to the maximum; the bag is empty afterwards.
        int hp = hero.hp;
        hold(RIGHT, () -> b.selected == 3);
        hold(RIGHT, () -> b.selected == 4);
        hold(FIRE, () -> b.state == 7);
        hold(FIRE, () -> b.state == 5);
        hold(FIRE, () -> b.state == 1);
        assertEquals(Math.min(hero.maxHp, hp + 150), hero.hp);
        assertEquals(0, GameCanvas.bag.count);
        waitChoosing();

        // Defend: the member's flag is set for the enemy's turn and cleared at the round's end.
        hold(UP, () -> b.selected == 1);
        hold(FIRE, () -> b.state == 11);
        assertTrue(b.defending[0]);
        waitChoosing();
        assertTrue(!b.defending[0]);

        // Shop: up and down move between its two entries. 十全大补丹 for all 500 gold refills HP
        // and MP without using the turn; a second purchase is refused (金钱不足).
        hold(DOWN, () -> b.selected == 3);
        hold(DOWN, () -> b.selected == 5);
        hold(FIRE, () -> b.state == 9);
        hold(DOWN, () -> b.shopIndex == 1);
        hold(UP, () -> b.shopIndex == 0);
        hold(FIRE, () -> b.state == 0);
        assertEquals(0, GameCanvas.gold);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(hero.maxMp, hero.mp);
        assertTrue(!b.enemyPhase);
        waitFor(() -> GameCanvas.messageActive, 5000); // 购买成功
        hold(FIRE, () -> !GameCanvas.messageActive);
        hold(FIRE, () -> b.state == 9);
        hold(FIRE, () -> GameCanvas.messageActive);
        assertEquals(0, GameCanvas.gold);
        hold(FIRE, () -> !GameCanvas.messageActive);
        hold(RIGHT_SOFT, () -> b.state == 0);

        // 灭 with more than 2000 gold: 2000 is taken and 灭世诀 hits every enemy.
        GameCanvas.gold = 2500;
        enemyHp = b.enemies[0].hp;
        hold(UP, () -> b.selected == 3);
        hold(UP, () -> b.selected == 1);
        hold(UP, () -> b.selected == 0);
        hold(FIRE, () -> b.state == 4);
        assertEquals(500, GameCanvas.gold);
        hold(FIRE, () -> b.state == 1);
        waitFor(() -> b.enemyPhase || b.state == 8, 20000);
        assertTrue(b.enemies[0].hp < enemyHp);
        waitChoosing();

        // Attack until the enemy falls. The hero is one point short of the next level.
        hero.exp = hero.expNext - 1;
        int level = hero.level;
        int maxHp = hero.maxHp;
        hold(DOWN, () -> b.selected == 1);
        hold(DOWN, () -> b.selected == 3);
        while (b.state != 8) {
            hold(FIRE, () -> b.state == 4);
            hold(FIRE, () -> b.state == 1);
            waitChoosing();
        }
        // Results: experience (page 4), gold (page 2), the level-up (page 3), then the map.
        assertEquals(2, b.phase);
        assertEquals(4, b.resultPhase);
        assertTrue(b.expGains[0] > 0);
        assertEquals(level + 1, hero.level);
        assertEquals(maxHp + 60, hero.maxHp);
        assertEquals(hero.maxHp, hero.hp);
        int gold = GameCanvas.gold;
        hold(FIRE, () -> b.resultPhase == 2);
        assertTrue(GameCanvas.gold >= gold + 10 && GameCanvas.gold <= gold + 20);
        hold(FIRE, () -> b.resultPhase == 3);
        press(FIRE);
        waitState(10);
        assertEquals(null, GameCanvas.battle);

        // The battle script (command 23) starts a second fight, which the party loses.
        // What the 山贼's touch does (Sprite.linkToPlayer): it becomes the escort, its script runs.
        Sprite.party[0].escort = GameCanvas.allSprites[10];
        call(GameCanvas.allSprites[11], "performAction", NONE);
        b = enterFight();
        b.units[0].hp = 1;
        hold(FIRE, () -> b.state == 4);
        hold(FIRE, () -> b.state == 1);
        waitFor(() -> b.state == 8, 30000);
        assertEquals(3, b.phase);
        press(FIRE);
        waitState(13);
        press(FIRE);
        waitState(4);
    }

    /** Steers the hero toward the roaming 山贼 (scene sprite 10) until the fight starts. */
    private static void walkIntoMonster() {
        for (int i = 0; i < 80 && GameCanvas.screenState == 10; i++) {
            Sprite h = Sprite.party[0];
            Sprite m = GameCanvas.allSprites[10];
            int dx = m.offsetX - h.offsetX;
            int dy = m.offsetY - h.offsetY;
            int k = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            gc.keyPressed(k);
            sleep(Math.abs(dx) + Math.abs(dy) > 60 ? 300 : 120);
            gc.keyReleased(k);
            sleep(100);
        }
    }

    private static Battle enterFight() {
        waitState(28);
        waitFor(() -> GameCanvas.battle != null && GameCanvas.battle.state == 0, 20000);
        sleep(1000);
        return GameCanvas.battle;
    }

    /** Waits until the party chooses again (or the results show). */
    private static void waitChoosing() {
        waitFor(() -> (b.state == 0 && !b.enemyPhase && !b.waiting) || b.state == 8, 30000);
        sleep(200);
    }
}
