package game;

import static game.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Battle;
import unnamed.GameCanvas;
import unnamed.Hero;
import unnamed.Material;
import unnamed.Skill;
import unnamed.Sprite;

/**
 * The battle rules, on a Battle built by Battle.start from the new game's party against one
 * level-1 山贼 (the layout row startBattle() builds for script command 23); it is not shown, the map
 * keeps running.
 */
public class BattleRulesTest {
    @BeforeClass
    public static void newGame() {
        world();
    }

    private static Battle fight() {
        Battle b = new Battle();
        b.start(gc, 0, new int[][] {{0, 1, 45, 0}}, 0);
        return b;
    }

    @Test
    public void damageIsAttackMinusDefenceCritDoublesDefendHalvesAndRollsDecideEvasion() {
        Battle b = fight();
        Hero hero = b.units[0];
        Hero enemy = b.enemies[0];
        // Party attack: attack + bonus - defence, doubled on a critical, never
        // below 0.
        hero.attack = 100;
        b.bonus[0] = 10;
        enemy.defense = 30;
        assertEquals(80, damage(b, hero, enemy, false));
        b.critical = true;
        assertEquals(160, damage(b, hero, enemy, false));
        enemy.defense = 500;
        assertEquals(0, damage(b, hero, enemy, false));
        b.critical = false;
        // Enemy attack: attack - (defence + defenseBonus), halved while the member defends.
        b.enemyPhase = true;
        b.attackedUnit = 0;
        enemy.attack = 90;
        hero.defense = 20;
        b.defenseBonus[0] = 10;
        assertEquals(60, damage(b, enemy, hero, false));
        b.defending[0] = true;
        assertEquals(30, damage(b, enemy, hero, false));
        // Skill: (magic attack + skill damage - magic defence) / 2, the full sum on a critical.
        b.enemyPhase = false;
        b.pendingSkill = GameCanvas.entryDefs[1]; // 剑气, damage 40
        hero.magicAttack = 60;
        enemy.resist = 10;
        assertEquals(45, damage(b, hero, enemy, true));
        b.critical = true;
        assertEquals(90, damage(b, hero, enemy, true));
        // Evasion (speed / 12 %), critical ((technique + spirit) / 25 %), spell block (luck / 15 %).
        hero.speed = 1200;
        assertTrue(roll("rollEvade", hero));
        hero.speed = -12;
        assertFalse(roll("rollEvade", hero));
        hero.technique = 2500;
        hero.spirit = 0;
        assertTrue(roll("rollCrit", hero));
        hero.technique = -25;
        assertFalse(roll("rollCrit", hero));
        enemy.luck = 1500;
        assertTrue(roll("rollBlock", enemy));
        enemy.luck = -15;
        assertFalse(roll("rollBlock", enemy));
    }

    @Test
    public void potionsAndHealingSkillRestoreUpToTheMaximum() {
        Battle b = fight();
        Hero hero = b.units[0];
        b.selectedUnit = 0;
        hero.hp = 100;
        goods(b, 0); // 金创药: HP 150
        assertEquals(250, hero.hp);
        hero.hp = hero.maxHp - 10;
        goods(b, 0);
        assertEquals(hero.maxHp, hero.hp);
        hero.mp = 0;
        goods(b, 1); // 回气丹: MP 60
        assertEquals(Math.min(60, hero.maxMp), hero.mp);
        hero.hp = 0;
        goods(b, 0); // no effect on a fallen member
        assertEquals(0, hero.hp);
        goods(b, 4); // 还魂丹 revives with HP 100
        assertEquals(100, hero.hp);
        // 回春术 heals the chosen ally by 120 when the caster's cast animation ends.
        hero.hp = 50;
        int mp = hero.mp;
        b.singleTarget = true;
        cast(b, GameCanvas.entryDefs[2]);
        assertEquals(170, hero.hp);
        assertEquals(mp, hero.mp); // MP is charged when the effect starts (applySkill), not here
    }

    @Test
    public void statusTicksAfterEnemyActionsUntilItsRoundsRunOut() {
        Battle b = fight();
        Sprite target = b.sprites[b.unitCount];
        Hero enemy = b.enemies[0];
        b.singleTarget = true;
        b.targetEnemy = 0;
        int hp = enemy.hp;
        cast(b, GameCanvas.entryDefs[1]); // 剑气: damage, then status 1 (poison 40) for 3 rounds
        assertTrue(enemy.hp < hp);
        assertEquals(1, target.statusType);
        assertEquals(3, target.statusTurns);
        hp = enemy.hp;
        endEnemyRound(b);
        assertEquals(2, target.statusTurns);
        assertEquals(hp - 40, enemy.hp);
        endEnemyRound(b);
        assertEquals(1, target.statusTurns);
        assertEquals(hp - 80, enemy.hp);
        endEnemyRound(b);
        assertEquals(0, target.statusTurns);
        assertEquals(0, target.statusType);
        assertEquals(hp - 80, enemy.hp);

        // Status 3 gives HP back at each tick, and the enemy under it loses its action.
        Skill s = new Skill();
        s.statusType = 3;
        s.statusTurns = 3;
        s.heal = 30;
        s.flashColor = "0";
        b = fight();
        target = b.sprites[b.unitCount];
        enemy = b.enemies[0];
        b.singleTarget = true;
        enemy.hp = 100;
        cast(b, s);
        assertEquals(3, target.statusType);
        endEnemyRound(b);
        assertEquals(130, enemy.hp);
        int turn = b.turn;
        b.enemyPhase = true;
        b.currentEnemy = 0;
        call(b, "performEnemyAction", new Class<?>[] {int.class}, 0);
        assertEquals(turn + 1, b.turn);
        assertFalse(b.enemyPhase);
        assertEquals(1, target.statusTurns);
    }

    @Test
    public void levelUpAddsOneLevelOfGrowthAndRefills() {
        Hero h = GameCanvas.heroes[0];
        int maxHp = h.maxHp;
        int maxMp = h.maxMp;
        int strength = h.strength;
        h.hp = 1;
        h.mp = 0;
        h.level++;
        GameCanvas.initHeroData(0, 1, true);
        assertEquals(maxHp + 60, h.maxHp);
        assertEquals(h.maxHp, h.hp);
        assertEquals(maxMp + 15, h.maxMp);
        assertEquals(h.maxMp, h.mp);
        assertEquals(strength + 2, h.strength);
        assertEquals(4 * h.strength, h.attack);
        assertEquals((2 * h.level + 1) * (45 + 5 * h.level), h.expNext); // levels 1-5

        // A won fight gives (45 + 5L) * (enemy level + 10 - L) / 10 * 4 experience per tier-0
        // enemy; reaching expNext raises one level and keeps the rest.
        Battle b = fight();
        Hero hero = b.units[0];
        int level = hero.level;
        int next = hero.expNext;
        hero.exp = next - 1;
        b.enemies[0].hp = 0;
        call(b, "advanceTurn", NONE);
        assertEquals(8, b.state);
        assertEquals(2, b.phase);
        int gain = (45 + 5 * level) * (1 + 10 - level) / 10 * 4;
        assertEquals(gain, b.expGains[0]);
        assertEquals(level + 1, hero.level);
        assertEquals(next - 1 + gain - next, hero.exp);
        assertEquals(hero.maxHp, hero.hp);
        assertTrue(b.justLeveled[0]);
    }

    @Test
    public void annihilateNeedsMoreThan2000Gold() {
        Battle b = fight();
        GameCanvas.gold = 2000;
        call(b, "onMenuCommand", new Class<?>[] {int.class}, 0);
        assertEquals(2000, GameCanvas.gold);
        assertEquals(0, b.state);
        GameCanvas.gold = 2001;
        call(b, "onMenuCommand", new Class<?>[] {int.class}, 0);
        assertEquals(1, GameCanvas.gold);
        assertEquals(4, b.state);
        assertSame(GameCanvas.entryDefs[34], b.currentSkill); // 灭世诀, all enemies
        assertFalse(b.singleTarget);
    }

    @Test
    public void evadedAttacksAndBlockedSpellsDealNothing() {
        Battle b = fight();
        Hero enemy = b.enemies[0];
        b.units[0].attack = 100;
        enemy.defense = 0;
        int hp = enemy.hp;
        b.missed = true;
        act(b, 1); // the strike animation ends
        assertEquals(hp, enemy.hp);
        b.missed = false;
        b.blocked = true;
        b.singleTarget = true;
        cast(b, GameCanvas.entryDefs[1]); // 剑气
        assertEquals(hp, enemy.hp);
        assertEquals(0, b.sprites[b.unitCount].statusType);
    }

    @Test
    public void areaRevivalReachesEveryMemberAndAMemberWhoCannotActPassesTheTurn() {
        Sprite joining = new Sprite();
        joining.kind = 6; // 赵灿 joins, as his figure does
        call("applyFigureStats", new Class<?>[] {Sprite.class}, joining);
        Battle b;
        try {
            b = fight();
        } finally {
            GameCanvas.party.removeElementAt(1);
        }
        Hero first = b.units[0];
        Hero second = b.units[1];
        Skill revive = new Skill(); // slot 1, all members (target mode 0), 100 HP
        revive.slot = 1;
        revive.heal = 100;
        revive.flashColor = "0";
        b.singleTarget = false;
        for (int animation : new int[] {3, 10}) { // the cast ends in action 3, or in a cast animation
            first.hp = 50;
            second.hp = 0;
            b.pendingSkill = revive;
            act(b, animation);
            assertEquals(150, first.hp);
            assertEquals(100, second.hp);
        }

        // The last member is under status 2: its turn passes, and the enemies' turn starts.
        b.sprites[1].statusType = 2;
        b.currentIndex = 1;
        call(b, "handleUnitAction", new Class<?>[] {int.class, int.class}, 1, b.unitCount);
        assertEquals(0, b.currentIndex);
        assertTrue(b.enemyPhase);
        assertEquals(10, b.state);
        // Attacked in the enemies' turn, it moves nobody's turn on.
        b.attackedUnit = 1;
        call(b, "handleUnitAction", new Class<?>[] {int.class, int.class}, 1, b.unitCount);
        assertEquals(0, b.currentIndex);
    }

    @Test
    public void aMemberWithoutSkillsGetsAnEmptyMagicList() {
        Battle b = fight();
        Hero hero = b.units[0];
        Vector skills = hero.skills;
        hero.skills = new Vector();
        try {
            call(b, "drawMagicPanel", new Class<?>[] {Graphics.class, Image.class, Image.class},
                    Image.createImage(240, 320).getGraphics(), null, null);
            GameCanvas.pendingKeys = 2056; // down
            call(b, "updateMagicList", NONE);
            assertEquals(0, b.skillCursor);
        } finally {
            GameCanvas.pendingKeys = 0;
            hero.skills = skills;
        }
    }

    /** The caster (member 0) ends its cast animation 3 with the skill pending. */
    private static void cast(Battle b, Skill skill) {
        b.pendingSkill = skill;
        act(b, 3);
    }

    /** Member 0's animation ends (animationDone), against enemy 0. */
    private static void act(Battle b, int animation) {
        Sprite actor = b.sprites[0];
        actor.setFrame(animation, true, false);
        actor.animationDone = true;
        call(b, "handleUnitAction", new Class<?>[] {int.class, int.class}, 0, b.unitCount);
    }

    /** The enemy's action is over (idle) and its pause runs out: the round ends, statuses tick. */
    private static void endEnemyRound(Battle b) {
        b.sprites[b.unitCount].setState(0, true);
        b.enemyPhase = true;
        b.currentEnemy = 0;
        b.delayed = true;
        b.enemyPauseFrames = 20;
        call(b, "handleEnemyTurn", new Class<?>[] {int.class, int.class}, 0, 0);
    }

    private static void goods(Battle b, int id) {
        call(b, "applyGoods", new Class<?>[] {Material.class}, new Material(id));
    }

    private static int damage(Battle b, Hero attacker, Hero defender, boolean skill) {
        return (Integer) call(b, "calcDamage", new Class<?>[] {Hero.class, Hero.class, boolean.class},
                attacker, defender, skill);
    }

    private static boolean roll(String method, Hero hero) {
        return (Boolean) call(Battle.class, method, new Class<?>[] {Hero.class}, hero);
    }
}
