/*
 * Runs a turn-based fight between the party and one to three enemies, with both game logic and
 * drawing driven from the per-frame render call. start builds the hero and enemy records and one
 * Sprite per combatant. handleInput moves through command, target, ally, magic, item, shop and
 * popup modes, while render advances animations and lets handleUnitAction and handleEnemyTurn
 * apply damage, heals and status effects as each animation finishes. Turn order lives in shared
 * fields such as state, currentIndex, currentEnemy, enemyPhase, waiting and delayed. When one side
 * is wiped out, state 8 awards experience, points and gold, and updateResults then leaves the
 * battle.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All battle state sits in instance fields that the per-frame handlers read and change in a fixed
 * order inside render, so moving a call in render changes when damage, turn changes and drawing
 * happen relative to each other.
 */
public final class Battle {

  /**
   * state is the mode that handleInput and render dispatch on: 0 command ring, 1 action animation,
   * 4 enemy target, 5 ally target, 6 magic list, 7 item list, 8 results, 9 shop, 10 enemy action,
   * 11 defend pause, 12 popup. prevState keeps the mode that showPopup interrupted, and menuStep
   * sequences the magic effect drawing in render.
   */
  public int state, prevState, menuStep;

  /**
   * Position on the command ring and also the index into menuLabels and menuPositions, starting on
   * the attack command. It keeps its value through the whole action, and handleUnitAction,
   * updateTargetSelect and render branch on it: 3 attack, 2 magic, 0 paid skill, 4 item.
   */
  public int selected = 3;

  /**
   * Canvas passed to start; used later to reach the display for vibration and to call changeState
   * when the results are dismissed.
   */
  public GameCanvas engine;

  /**
   * Party sprites fill positions 0 to unitCount-1 and enemy sprites follow. start sets each
   * sprite's index field equal to its position, which is the value findSprite searches for.
   */
  public Sprite[] sprites;

  /**
   * One sprite per entry of iconIds, built in start.
   */
  public Sprite[] icons;

  /**
   * Spell animation created by applySkill. render and handleUnitAction set it back to null when it
   * finishes, and the state 1 drawing branches draw nothing while it is null.
   */
  public Sprite effect;

  /**
   * Hit marker drawn over the target while effectActive is set and the action was neither missed
   * nor blocked.
   */
  public Sprite cursor;

  /**
   * Highlight drawn behind the chosen command icon and animated by runPendingAction in state 0.
   */
  public Sprite selector;

  /**
   * Skill chosen in the magic list, or the fixed entry used by the paid command; it becomes
   * pendingSkill once a target is confirmed.
   */
  public Skill currentSkill;

  /**
   * Skill whose animation is running. calcDamage reads its damage value for skill attacks, so it
   * must be non-null whenever calcDamage is called with skillAttack true.
   */
  public Skill pendingSkill;

  /**
   * Per party member, added to that member's physical attack in calcDamage; set by support skills
   * and cleared in endTurn.
   */
  public int[] bonus;
  /**
   * Per party member, added to the member's defending value when an enemy hits it.
   */
  public int[] defenseBonus;
  /**
   * Set by the defend command for the member; calcDamage halves enemy damage to a member whose
   * flag is set, and endTurn clears every flag.
   */
  public boolean[] defending;

  /**
   * Count of completed rounds, incremented only by endTurn.
   */
  public byte turn = 0;

  /**
   * True for actions that affect one chosen target, false for actions that hit every living enemy
   * or every living ally; target choice, damage application and effect drawing all branch on it.
   */
  public boolean singleTarget;
  
  /**
   * Frames waited in the party's post-action pause in handleUnitAction; after 20 the next member
   * is chosen.
   */
  public int partyPauseFrames;
  /**
   * Same frame count for the enemy side, used by handleEnemyTurn.
   */
  public int enemyPauseFrames;

  /**
   * Set when a party action is complete; handleUnitAction then runs the 20-frame pause before
   * passing the turn.
   */
  public boolean waiting;
  /**
   * Enemy-side counterpart of waiting, set when an enemy's strike has been resolved.
   */
  public boolean delayed;

  /**
   * Sprite kinds used to build the icons array in start.
   */
  public static short[] iconIds = { 68, 69, 70, 71, 72, 73, 74, 76 };

  /**
   * Background image per stage, indexed by stage, so stage must be 0 to 3; start loads the chosen
   * image and dispose clears it.
   */
  public int[] stageImageIds = { 10, 11, 12, 13 };

  /**
   * Party positions, with the row chosen by party size: row n-1 holds n entries, so a party of two
   * stands at (206,200) and (182,148).
   */
  public int[][] slotX = { { 206 }, { 206, 182 }, { 206, 182, 173 } };
  public int[][] slotY = { { 200 }, { 200, 148 }, { 200, 148, 253 } };

  /**
   * Enemy positions, row enemyCount-1, so enemyCount must be 1 to 3. Two enemies stand at (42,148)
   * and (33,200); three add (42,253).
   */
  public int[][] enemySlotX = { { 33 }, { 42, 33 }, { 42, 33, 42 } };
  public int[][] enemySlotY = { { 200 }, { 148, 200 }, { 148, 200, 253 } };

  /**
   * Image per equipment weaponImage value. start only swaps the weapon frame when that value is
   * non-zero, so entry 0 is never loaded.
   */
  public int[] weaponImageIds = { 0, 52, 53, 48, 49, 54, 55, 50, 51 };

  public int stage;

  /**
   * False while the party chooses and acts, true while enemies act; set once the last living
   * member finishes and cleared by endTurn.
   */
  public boolean enemyPhase;

  /**
   * Index into enemies, not into sprites; sprite lookups add unitCount to it.
   */
  public int targetEnemy;

  /**
   * Party member that the acting enemy attacks, picked by pickRandomAliveUnit; calcDamage reads
   * defending and defenseBonus at this index.
   */
  public int attackedUnit;

  /**
   * Ally chosen for a support skill or an item.
   */
  public int selectedUnit;

  /**
   * Gates drawing of the hit cursor; cleared when the target dies or the attacker walks back.
   */
  public boolean effectActive;

  /**
   * Party member whose command is taken and whose stats calcDamage uses for the attack.
   */
  public int currentIndex;

  /**
   * Enemy whose action is running; its stats are the attacker's in enemy damage.
   */
  public int currentEnemy;

  /**
   * These entries are the GameCanvas.heroes objects themselves, so experience, level and hp
   * changes outlast the battle.
   */
  public Hero[] units;

  /**
   * Fresh records built in start from the layout, so nothing about enemies persists.
   */
  public Hero[] enemies;

  /**
   * Marks members who levelled in this victory, for the level-up page of drawResults.
   */
  public boolean[] justLeveled;

  public int unitCount;

  public int enemyCount;

  /**
   * Copies of the layout's type column; calcExpGain, calcPointGain and the gold reward read them
   * after the fight.
   */
  public int[] enemyTypes;
  /**
   * Copies of the layout's level column, used the same way.
   */
  public int[] enemyLevels;

  /**
   * One entry per sprite, set to -1 by resetHitIds at every advanceTurn.
   */
  public int[] hitIds;

  /**
   * The message's x position: showMessage sets it to 20 and drawBattle either pins it
   * at 4 or scrolls it. textY is the message's fixed y.
   */
  public int textX = 0;
  public int textY = 8;

  public String message;

  /**
   * 0 while fighting, 2 for victory, 3 for defeat; render picks the results heading from it.
   */
  public int phase;

  public boolean battleOver;

  /**
   * Mode 2 gives defeat a different exit: updateResults fully heals the party and returns to scene
   * 10 instead of 13.
   */
  public int battleMode;
  
  /**
   * Frame counter shared by state 0, which rechecks end conditions every 30 frames, and state 11,
   * which waits 15 frames.
   */
  public int timer;
  
  /**
   * Alpha of the full-screen flash; render moves it by 50 per frame within 0..255, upward while
   * flashDir is 0 and downward while it is 1. Both are static, so they are shared by every Battle
   * instance.
   */
  public static int flashAlpha;
  public static int flashDir;

  /**
   * Snapshot of each living target's position taken when an area action is confirmed; render draws
   * the effect at every entry.
   */
  public int[] targetXs;
  public int[] targetYs;

  /**
   * Frames left of the black and white flicker; applySkill sets 10 for skills whose job is 0.
   */
  public int flickerTimer = 0;

  /**
   * Only the floating text list is created here; everything else is built by start, which must run
   * before render or handleInput.
   */
  public Battle() {
    flickerTimer = 0;
    floatingTexts = new Vector();
  }

  /**
   * layout holds one row per enemy as {enemy type, level, sprite kind}, and the party comes from
   * GameCanvas.party. Both must have 1 to 3 entries, because the slot tables have three rows. The
   * final advanceTurn puts the first frame into the command ring.
   */
  public final void start(GameCanvas game, int stageId, int[][] layout, int mode) {
    engine = game;
    stage = stageId;
    battleMode = mode;
    turn = 0;
    enemyPhase = false;
    GameCanvas.fadeLevel = 0;
    // Preloads the images that the draw code fetches every frame. dispose clears exactly these
    // ids, so the two lists must be kept in step.
    GameCanvas.getImage(stageImageIds[stage]);
    GameCanvas.getImage(113);
    GameCanvas.getImage(114);
    GameCanvas.getImage(73);
    GameCanvas.getImage(112);
    GameCanvas.getImage(115);
    GameCanvas.getImage(0);
    GameCanvas.getImage(71);
    GameCanvas.getImage(74);
    // The party size is fixed for the whole battle; every per-member array below is sized by it.
    unitCount = GameCanvas.party.size();
    enemyCount = layout.length;
    defending = new boolean[unitCount];
    selector = new Sprite();
    selector.init(0, 96, 0);
    cursor = new Sprite();
    cursor.init(0, 78, 0);
    units = new Hero[unitCount];
    expGains = new int[unitCount];
    pointGains = new int[unitCount];
    justLeveled = new boolean[unitCount];
    for (int idx = 0; idx < justLeveled.length; idx++) {
      justLeveled[idx] = false;
    }
    bonus = new int[unitCount];
    defenseBonus = new int[unitCount];
    sprites = new Sprite[unitCount + enemyCount];
    int idx = 0;
    for (int memberIdx = 0; memberIdx < GameCanvas.party.size(); memberIdx++) {
      Hero member = (Hero) GameCanvas.party.elementAt(memberIdx);
      // Picks the shared hero record by the member's id, so the battle edits the
      // persistent hero directly.
      units[idx] = GameCanvas.heroes[member.id];
      sprites[idx] = new Sprite();
      sprites[idx].init(idx, 31 + member.id, 0);
      sprites[idx].index = idx;
      sprites[idx].offsetX = slotX[idx][idx];
      sprites[idx].offsetY = slotY[idx][idx];
      // Stores the width of the anchor box. handleUnitAction adds it to an enemy slot x so
      // an attacker stands beside the enemy rather than on top of it.
      sprites[idx].boxWidth = sprites[idx].getAnchorBox(false)[2] - sprites[idx].getAnchorBox(false)[0];
      // If the first gear slot holds equipment whose table entry has a non-zero weaponImage, sprite
      // frame 4 becomes image weaponImageIds[weaponImage]; for example, weaponImage 3 loads image 48.
      if (units[idx].gear[0] != null && GameCanvas.equipTable[units[idx].gear[0].id].weaponImage != 0) {
        sprites[idx].frames[4] = GameCanvas.getImage(weaponImageIds[GameCanvas.equipTable[units[idx].gear[0].id].weaponImage]);
      }
      idx++;
    }
    enemies = new Hero[enemyCount];
    enemyTypes = new int[enemyCount];
    enemyLevels = new int[enemyCount];
    // slot runs over sprite positions and slot - unitCount is the enemy index: with two members
    // and two enemies, slots 2 and 3 map to enemies 0 and 1.
    for (int slot = unitCount; slot < sprites.length; slot++) {
      enemyTypes[slot - unitCount] = layout[slot - unitCount][0];
      enemyLevels[slot - unitCount] = layout[slot - unitCount][1];
      sprites[slot] = new Sprite();
      sprites[slot].init(slot, layout[slot - unitCount][2], 0);
      sprites[slot].kind = layout[slot - unitCount][2];
      // Stores the hit box height, which render uses to place status icons and the target marker
      // above the sprite's head.
      sprites[slot].hitBoxHeight = sprites[slot].getHitBox(false)[3] - sprites[slot].getHitBox(false)[1];
      enemies[slot - unitCount] = new Hero();
      enemies[slot - unitCount].id = layout[slot - unitCount][0];
      enemies[slot - unitCount].level = enemyLevels[slot - unitCount];
      // The enemy's skills from its bondGroups entry are added first, then applyUnitGrowth sets
      // the stats for the sprite kinds it knows; other kinds keep the Hero defaults.
      GameCanvas.applyNewSkills(enemies[slot - unitCount]);
      enemies[slot - unitCount] = applyUnitGrowth(enemies[slot - unitCount], enemies[slot - unitCount].level, layout[slot - unitCount][2]);
      sprites[slot].index = slot;
      sprites[slot].offsetX = enemySlotX[enemyCount - 1][slot - unitCount];
      sprites[slot].offsetY = enemySlotY[enemyCount - 1][slot - unitCount];
    }
    icons = new Sprite[iconIds.length];
    for (int iconIdx = 0; iconIdx < icons.length; iconIdx++) {
      icons[iconIdx] = new Sprite();
      icons[iconIdx].init(iconIdx, iconIds[iconIdx], 0);
    }
    hitIds = new int[sprites.length];
    phase = 0;
    battleOver = false;
    // Runs the dead-enemy check and the first updateBattle, leaving state 0 unless the layout is
    // already beaten.
    advanceTurn();
  }

  /**
   * Scales enemy stats linearly with level, chosen by sprite kind. Kinds 35 to 44 use 15+5L for
   * six base stats, hp 2000+300L and mp 500+60L. Kinds 45 to 47 and 55 to 64 use smaller formulas.
   * Any other kind is returned unchanged. Current values are set equal to the maximums, so enemies
   * start at full health.
   */
  private static Hero applyUnitGrowth(Hero unit, int level, int kind) {
    switch (kind) {
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
        // Level 5 in this group gives strength, technique, speed, intellect, spirit and luck of 40, hp 3500, mp
        // 800, attack 160, magicAttack 160 and resist 40/15 = 2.
        unit.strength = 15 + level * 5;
        unit.technique = 15 + level * 5;
        unit.speed = 15 + level * 5;
        unit.intellect = 15 + level * 5;
        unit.spirit = 15 + level * 5;
        unit.luck = 15 + level * 5;
        unit.hp = 2000 + level * 300;
        unit.maxHp = 2000 + level * 300;
        unit.mp = 500 + level * 60;
        unit.maxMp = 500 + level * 60;
        // attack, magicAttack and resist are derived from values assigned just above, so these lines
        // must stay after those assignments.
        unit.attack = 4 * unit.strength;
        unit.magicAttack = 4 * unit.intellect;
        unit.resist = unit.luck / 15;
        break;
      case 45:
      case 46:
      case 47:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
        // Level 5 in this group gives strength, technique and speed of 26, intellect, spirit and luck of 16, hp
        // 500, mp 110, attack 104, magicAttack 64 and resist 16/15 = 1.
        unit.strength = 6 + level * 4;
        unit.technique = 6 + level * 4;
        unit.speed = 6 + level * 4;
        unit.intellect = 6 + level * 2;
        unit.spirit = 6 + level * 2;
        unit.luck = 6 + level * 2;
        unit.hp = 300 + level * 40;
        unit.maxHp = 300 + level * 40;
        unit.mp = 60 + level * 10;
        unit.maxMp = 60 + level * 10;
        unit.attack = 4 * unit.strength;
        unit.magicAttack = 4 * unit.intellect;
        unit.resist = unit.luck / 15;
        break;
      default:
        break;
    }
    return unit;
  }

  /**
   * Marks every sprite as having no recorded hit; advanceTurn calls it at each turn change.
   */
  private void resetHitIds() {
    for (int idx = 0; idx < hitIds.length; idx++) {
      hitIds[idx] = -1;
    }
  }

  /**
   * Drops sprite references and clears the images start loaded, then asks for garbage collection.
   * sprites is null afterwards, so render must not run again until start is called.
   */
  public final void dispose() {
    enemyTypes = null;
    sprites = null;
    icons = null;
    effect = null;
    GameCanvas.clearImage(stageImageIds[stage]);
    GameCanvas.clearImage(113);
    GameCanvas.clearImage(114);
    GameCanvas.clearImage(73);
    GameCanvas.clearImage(112);
    GameCanvas.clearImage(115);
    GameCanvas.clearImage(0);
    GameCanvas.clearImage(71);
    GameCanvas.clearImage(74);
    System.gc();
  }

  /**
   * Checks whether the fight is over and moves to results. In phase 0, no living enemies means
   * victory and no living members means defeat. Otherwise, if the battle is not yet marked over,
   * it marks it over and, for phase 2, awards experience. It returns without changing anything
   * while both sides still stand.
   */
  private void updateBattle() {
    if (phase == 0) {
      if (countLivingEnemies() == 0) {
        battleOver = true;
        phase = 2;
        if (battleOver) {
          if (phase == 2) {
            // Every member's gains are computed and stored, but only living members receive them;
            // the results page prints 0 for fallen members.
            for (int idx = 0; idx < unitCount; idx++) {
              expGains[idx] = calcExpGain(units[idx]);
              pointGains[idx] = calcPointGain(units[idx]);
              if (units[idx].hp > 0) {
                units[idx].exp += expGains[idx];
                GameCanvas.honor += pointGains[idx];
                // exp holds accumulated experience and expNext is the threshold. For example, exp
                // 90 plus a gain of 288 gives 378, which meets a threshold of 300: the level goes
                // up by one and 78 carries over. Only one level can be gained per battle, since
                // the check runs once.
                if (units[idx].exp >= units[idx].expNext) {
                  GameCanvas.heroes[units[idx].id].level++;
                  GameCanvas.heroes[units[idx].id].exp = units[idx].exp - units[idx].expNext;
                  GameCanvas.initHeroData(units[idx].id, 1, true);
                  leveledUp = true;
                  justLeveled[idx] = true;
                }
              }
            }
            // The first results page shown is the experience list.
            resultPhase = 4;
          }
          state = 8;
          return;
        }
      }
      // In mode 2 this branch sets the same fields that setDefeat sets.
      if (countLivingUnits() == 0) {
        if (battleMode == 2) {
          state = 0;
          battleOver = true;
          resultPhase = 1;
          phase = 3;
          state = 8;
          return;
        }
        setDefeat();
        return;
      }
    } else if (!battleOver) {
      battleOver = true;
      if (battleOver) {
        if (phase == 2) {
          for (int idx = 0; idx < unitCount; idx++) {
            expGains[idx] = calcExpGain(units[idx]);
            pointGains[idx] = calcPointGain(units[idx]);
            if (units[idx].hp > 0) {
              units[idx].exp += expGains[idx];
              GameCanvas.honor += pointGains[idx];
              if (units[idx].exp >= units[idx].expNext) {
                GameCanvas.heroes[units[idx].id].level++;
                GameCanvas.heroes[units[idx].id].exp = units[idx].exp - units[idx].expNext;
                GameCanvas.initHeroData(units[idx].id, 1, true);
                leveledUp = true;
              }
            }
          }
          resultPhase = 4;
        }
        state = 8;
        return;
      }
    }
  }

  /**
   * Closes the enemy phase. It clears every defend flag, counts the round, and ticks down each
   * sprite's status duration (statusTurns), clearing the status type (statusType) when it reaches 0. For
   * example, a status with statusTurns 2 survives one endTurn and is removed at the next.
   */
  private void endTurn() {
    enemyPhase = false;
    currentEnemy = 0;
    for (int idx = 0; idx < unitCount; idx++) {
      defending[idx] = false;
    }
    turn++;
    for (int idx = 0; idx < sprites.length; idx++) {
      if (sprites[idx].statusTurns > 0) {
        sprites[idx].statusTurns--;
      }
      if (sprites[idx].statusTurns == 0) {
        // This runs for any sprite whose count is 0, including sprites with no status at all, so
        // every member's bonus and defenseBonus are cleared unless every sprite has a running count.
        for (int inner = 0; inner < bonus.length; inner++) {
          bonus[inner] = 0;
          defenseBonus[inner] = 0;
        }
        sprites[idx].statusType = 0;
      }
    }
  }

  /**
   * Called when one side's actions end and once from start. Enemies with hp at or below 0 get flag
   * 64, which hides them in render and removes them from countLivingEnemies. This must happen
   * before updateBattle, because the victory check counts flags.
   */
  private void advanceTurn() {
    resetHitIds();
    // Damage numbers from the previous action are discarded so the next action starts with an
    // empty list.
    floatingTexts.removeAllElements();
    for (int idx = 0; idx < enemies.length; idx++) {
      if (enemies[idx].hp <= 0) {
        findSprite(idx + unitCount).setFlag(64, true);
      }
    }
    updateBattle();
    // State 8 set by updateBattle means results are showing and must not be overwritten.
    if (state == 8) {
      return;
    }
    // State 10 makes runPendingAction start the current enemy's action on the next frame.
    if (enemyPhase) {
      state = 10;
      return;
    }
    if (!battleOver && !enemyPhase) {
      state = 0;
    }
  }

  /**
   * Also restarts the message x position at 20, which drawBattle uses when the text needs
   * scrolling.
   */
  private void showMessage(String text) {
    message = text;
    textX = 20;
  }

  /**
   * Called every frame from render. In state 0 it animates the selector. In state 10 it starts the
   * current enemy's action, which moves state to 1 so the action is not started again. It does
   * nothing once the battle is over or phase is non-zero.
   */
  private void runPendingAction() {
    if (!battleOver) {
      if (phase == 0) {
        switch (state) {
          case 0:
            selector.update();
            return;
          case 10:
            performEnemyAction(currentEnemy);
            break;
          default:
            break;
        }
        return;
      }
      return;
    }
  }

  /**
   * Starts enemy idx's action or skips it. A dead enemy, or one whose status type (statusType) is 2 or
   * 3, loses its action. After the last index, endTurn and advanceTurn hand control back to the
   * party. Otherwise a living member is picked as the target and the approach animation starts.
   */
  private void performEnemyAction(int idx) {
    Sprite actor = findSprite(idx + unitCount);
    if (enemies[idx].hp <= 0) {
      currentEnemy++;
      if (currentEnemy > enemyCount - 1) {
        endTurn();
        advanceTurn();
      }
      return;
    }
    if (actor.statusType == 2 || actor.statusType == 3) {
      currentEnemy++;
      if (currentEnemy > enemyCount - 1) {
        endTurn();
        advanceTurn();
      }
      return;
    }
    if (enemyPhase) {
      attackedUnit = pickRandomAliveUnit();
      // Kinds in the first three groups start animation 7 in place, and handleEnemyTurn moves them
      // later. Kinds 45 to 63 move at once to 40 px left of the target's slot and start animation
      // 1.
      switch (actor.kind) {
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 48:
        case 49:
        case 50:
        case 51:
        case 64:
          actor.setState(7, true);
          break;
        case 40:
        case 41:
          actor.setState(7, true);
          break;
        case 42:
        case 43:
        case 44:
          actor.setState(7, true);
          break;
        case 45:
        case 46:
        case 47:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
          actor.offsetX = slotX[unitCount - 1][attackedUnit] - 40;
          actor.offsetY = slotY[unitCount - 1][attackedUnit];
          actor.setState(1, true);
          break;
        default:
          break;
      }
      // Leaving state 10 prevents runPendingAction from starting this enemy again while its
      // animation plays.
      state = 1;
    }
  }

  /**
   * At least one member must be alive, because draws are repeated until one lands on a member with
   * hp above 0.
   */
  private int pickRandomAliveUnit() {
    int found = 0;
    int pick = 0;
    while (found == 0) {
      pick = GameCanvas.randomInRange(0, 0, unitCount);
      if (units[pick].hp > 0) {
        found = 1;
      }
    }
    return pick;
  }

  /**
   * Called every frame from render for the acting or attacked member. It dispatches on the
   * sprite's current animation (getIndex) and applies each effect when that animation reports
   * animationDone. A fallen member, or one under status 2 or 3, is forced into animation 7, and in the
   * party phase currentIndex moves to the next member; past the last one it wraps to 0 and the
   * enemy phase starts.
   */
  private void handleUnitAction(int unitIdx, int targetIdx) {
    Sprite actor = findSprite(unitIdx);
    Sprite target = findSprite(targetIdx);
    if (units[unitIdx].hp <= 0 || actor.statusType == 2 || actor.statusType == 3) {
      updateBattle();
      actor.setState(7, true);
      if (!enemyPhase && ++currentIndex > unitCount - 1) {
        currentIndex = 0;
        enemyPhase = true;
        advanceTurn();
      }
      updateBattle();
      return;
    }
    switch (actor.getIndex()) {
      case 0:
        // The post-action pause: after 20 frames the turn passes to the next living member in
        // order, or to the enemies. For example, with three members, currentIndex 0, member 1
        // fallen and member 2 alive, currentIndex becomes 2.
        if (waiting) {
          pendingSkill = null;
          partyPauseFrames++;
          if (partyPauseFrames > 20) {
            waiting = false;
            partyPauseFrames = 0;
            switch (unitCount) {
              case 1:
                enemyPhase = true;
                break;
              case 2:
                if (currentIndex == 0) {
                  if (units[1].hp > 0) {
                    currentIndex++;
                    break;
                  }
                  currentIndex = 0;
                  enemyPhase = true;
                  break;
                }
                if (currentIndex == 1) {
                  currentIndex = 0;
                  enemyPhase = true;
                }
                break;
              case 3:
                if (currentIndex == 0) {
                  if (units[1].hp > 0) {
                    currentIndex++;
                    break;
                  }
                  if (units[2].hp > 0) {
                    currentIndex = 2;
                    break;
                  }
                  currentIndex = 0;
                  enemyPhase = true;
                  break;
                }
                if (currentIndex == 1) {
                  if (units[2].hp > 0) {
                    currentIndex++;
                    break;
                  }
                  currentIndex = 0;
                  enemyPhase = true;
                  break;
                }
                // From the last member, enemyPhase is always set, and currentIndex returns to the
                // first living member for the next round.
                if (currentIndex == 2) {
                  if (units[0].hp > 0) {
                    currentIndex = 0;
                    enemyPhase = true;
                    break;
                  }
                  if (units[1].hp > 0) {
                    currentIndex = 1;
                  }
                  enemyPhase = true;
                }
                break;
              default:
                break;
            }
            // advanceTurn sets state 10 when enemyPhase was just set, or state 0 so the next
            // member can take a command.
            advanceTurn();
            return;
          }
        }
        break;
      case 1:
      case 2:
        // Strike animations 1 and 2: when the animation ends, damage is subtracted and hp is held
        // at 0; an evaded attack (missed) deals none and shows a label instead. calcDamage uses
        // only stats, bonuses and the critical flag, not hp, so calling it again for the text
        // shows the number that was subtracted. Style 2 marks a critical hit.
        if (actor.animationDone) {
          if (missed) {
            addFloatingText("未击中", target.offsetX, target.offsetY, false, 1);
            actor.setState(9, true);
            return;
          }
          enemies[targetEnemy].hp -= calcDamage(units[currentIndex], enemies[targetEnemy], false);
          if (enemies[targetEnemy].hp <= 0) {
            enemies[targetEnemy].hp = 0;
          }
          if (critical) {
            addFloatingText(String.valueOf(calcDamage(units[currentIndex], enemies[targetEnemy], false)), target.offsetX, target.offsetY, false, 2);
          } else {
            addFloatingText(String.valueOf(calcDamage(units[currentIndex], enemies[targetEnemy], false)), target.offsetX, target.offsetY, false, 1);
          }
          if (enemies[targetEnemy].hp <= 0) {
            // A killed target no longer shows the hit cursor.
            effectActive = false;
          }
          // Animation 9 walks the attacker back; case 9 below finishes the action.
          actor.setState(9, true);
          return;
        }
        break;
      case 3:
        if (pendingSkill == null) {
          break;
        }
        // The effect sprite is created when the caster's animation reaches the skill's effect
        // frame, so the visual lines up with the cast pose.
        if (actor.getSubIndex() == pendingSkill.effectFrame) {
          applySkill(pendingSkill, currentIndex);
        }
        if (actor.animationDone) {
          // slot 0 skills are offensive: the single target when singleTarget is set, otherwise
          // every enemy sprite without flag 64. A blocked cast deals nothing.
          if (pendingSkill.slot == 0 && !blocked) {
            if (singleTarget) {
              enemies[targetEnemy].hp -= calcDamage(units[currentIndex], enemies[targetEnemy], true);
              if (pendingSkill.damage != 0) {
                if (critical) {
                  addFloatingText(String.valueOf(calcDamage(units[currentIndex], enemies[targetEnemy], true)), target.offsetX, target.offsetY, false, 2);
                } else {
                  addFloatingText(String.valueOf(calcDamage(units[currentIndex], enemies[targetEnemy], true)), target.offsetX, target.offsetY, false, 1);
                }
              }
              effectActive = true;
              target.setState(4, true);
              // statusTurns holds the status duration and statusType its type. Type 1 stores the skill damage
              // in statusDamage as a loss per turn, and type 3 stores the heal in statusHeal as a gain
              // per turn; handleEnemyTurn applies both after each enemy action.
              target.statusTurns = pendingSkill.statusTurns;
              target.statusType = pendingSkill.statusType;
              switch (pendingSkill.statusType) {
                case 1:
                  if (pendingSkill.damage != 0) {
                    target.statusDamage = pendingSkill.damage;
                  }
                  break;
                case 3:
                  if (pendingSkill.heal != 0) {
                    target.statusHeal = pendingSkill.heal;
                  }
                  break;
                default:
                  break;
              }
            } else {
              // Living enemies are found by flag rather than by hp, so an enemy killed earlier
              // this turn but not yet flagged by advanceTurn is hit again; its hp is held at 0.
              for (int enemySlot = unitCount; enemySlot < unitCount + enemyCount; enemySlot++) {
                Sprite other;
                if (!(other = findSprite(enemySlot)).hasFlag(64)) {
                  enemies[enemySlot - unitCount].hp -= calcDamage(units[currentIndex], enemies[enemySlot - unitCount], true);
                  if (pendingSkill.damage != 0) {
                    if (critical) {
                      addFloatingText(String.valueOf(calcDamage(units[currentIndex], enemies[enemySlot - unitCount], true)), other.offsetX, other.offsetY, false, 2);
                    } else {
                      addFloatingText(String.valueOf(calcDamage(units[currentIndex], enemies[enemySlot - unitCount], true)), other.offsetX, other.offsetY, false, 1);
                    }
                  }
                  if (enemies[enemySlot - unitCount].hp <= 0) {
                    enemies[enemySlot - unitCount].hp = 0;
                  }
                  effectActive = true;
                  other.setState(4, true);
                  other.statusTurns = pendingSkill.statusTurns;
                  other.statusType = pendingSkill.statusType;
                  switch (pendingSkill.statusType) {
                    case 1:
                      if (pendingSkill.damage != 0) {
                        other.statusDamage = pendingSkill.damage;
                      }
                      break;
                    case 3:
                      if (pendingSkill.heal != 0) {
                        other.statusHeal = pendingSkill.heal;
                      }
                      break;
                    default:
                      break;
                  }
                }
              }
            }
          } else if (pendingSkill.slot == 1) {
            if (singleTarget) {
              units[selectedUnit].adjustHp(pendingSkill.heal);
              addFloatingText(String.valueOf(pendingSkill.heal), findSprite(selectedUnit).offsetX, findSprite(selectedUnit).offsetY, true, 1);
              bonus[selectedUnit] = pendingSkill.attackBonus;
              defenseBonus[selectedUnit] = pendingSkill.defenseBonus;
              // The duration is stored on the caster's sprite, so endTurn counts it down on that
              // sprite.
              actor.statusTurns = pendingSkill.statusTurns;
            } else if (pendingSkill.targetMode == 0) {
              for (int idx = 0; idx < unitCount; idx++) {
                units[idx].adjustHp(pendingSkill.heal);
                if (findSprite(idx).getIndex() == 7) {
                  findSprite(idx).setState(0, true);
                }
              }
            } else {
              for (int idx = 0; idx < unitCount; idx++) {
                if (units[idx].hp > 0) {
                  units[idx].adjustHp(pendingSkill.heal);
                  addFloatingText(String.valueOf(pendingSkill.heal), findSprite(idx).offsetX, findSprite(idx).offsetY, true, 1);
                  bonus[idx] = pendingSkill.attackBonus;
                  defenseBonus[idx] = pendingSkill.defenseBonus;
                }
              }
              actor.statusTurns = pendingSkill.statusTurns;
            }
          }
          // A skill whose curedStatus equals the caster's status type clears that status.
          if (pendingSkill.curedStatus == actor.statusType) {
            actor.statusType = 0;
          }
        }
        break;
      // When the hit or dodge animation ends, every living member's sprite returns to idle
      // animation 0.
      case 4:
      case 5:
        if (actor.animationDone) {
          for (int idx = 0; idx < unitCount; idx++) {
            if (units[idx].hp > 0) {
              findSprite(idx).setState(0, true);
            }
          }
          return;
        }
        break;
      case 6:
        if (actor.animationDone) {
          if (units[unitIdx].hp <= 0) {
            actor.setState(7, true);
            return;
          } else {
            actor.setState(0, true);
            return;
          }
        }
        break;
      case 7:
        // A member revived while lying fallen returns to idle once the fallen animation ends.
        if (units[unitIdx].hp > 0) {
          if (actor.animationDone) {
            actor.setState(0, true);
            return;
          }
        }
        break;
      // Animation 8 is the step forward. For an attack the member moves to the enemy's slot x plus
      // its own width, for example 42 plus width when two enemies are present and enemy 0 is
      // targeted. A critical hit uses strike animation 2, otherwise 1.
      case 8:
        if (actor.animationDone) {
          if (selected == 3) {
            actor.offsetX = enemySlotX[enemyCount - 1][targetEnemy] + actor.boxWidth;
            actor.offsetY = enemySlotY[enemyCount - 1][targetEnemy];
            if (critical) {
              actor.setState(2, true);
            } else {
              actor.setState(1, true);
            }
            effectActive = true;
            target.setState(4, true);
            return;
          }
          if (selected == 2) {
            if (pendingSkill.returnMode == 0) {
              if (singleTarget) {
                actor.offsetX = enemySlotX[enemyCount - 1][targetEnemy] + actor.boxWidth;
                actor.offsetY = enemySlotY[enemyCount - 1][targetEnemy];
              } else if (countLivingEnemies() == 1) {
                actor.offsetX = enemySlotX[enemyCount - 1][targetEnemy] + actor.boxWidth;
                actor.offsetY = enemySlotY[enemyCount - 1][targetEnemy];
              } else {
                actor.offsetX = enemySlotX[enemyCount - 1][targetEnemy] + actor.boxWidth;
                actor.offsetY = slotY[0][0];
              }
            }
            // castFrame 0 spawns the effect now and plays frame 3. Any other value plays that
            // cast animation, and the effect spawns later when its sprite frame is reached in cases
            // 10 to 21.
            if (pendingSkill.castFrame == 0) {
              applySkill(pendingSkill, currentIndex);
              actor.setFrame(3, true, false);
              return;
            } else {
              actor.setFrame(pendingSkill.castFrame, true, false);
              return;
            }
          } else if (selected == 0) {
            if (pendingSkill.returnMode == 0) {
              actor.offsetX = enemySlotX[enemyCount - 1][targetEnemy] + actor.boxWidth;
            }
            if (pendingSkill.castFrame == 0) {
              applySkill(pendingSkill, currentIndex);
              actor.setFrame(3, true, false);
              return;
            } else {
              actor.setFrame(pendingSkill.castFrame, true, false);
              return;
            }
          }
          return;
        }
        break;
      // The walk back: per-attack flags are cleared, the member returns to its slot, and setting
      // waiting starts the pause in case 0 that hands the turn on.
      case 9:
        effectActive = false;
        if (actor.animationDone) {
          critical = false;
          missed = false;
          blocked = false;
          actor.offsetX = slotX[currentIndex][currentIndex];
          actor.offsetY = slotY[currentIndex][currentIndex];
          actor.setState(0, true);
          waiting = true;
          return;
        }
        break;
      // Cast animations 10 to 21 use the same rules as case 3. The difference is that targets play
      // hit animation 4 only when the skill deals damage; status-only skills play animation 6.
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
        if (actor.getSubIndex() == pendingSkill.effectFrame) {
          applySkill(pendingSkill, currentIndex);
        }
        if (actor.animationDone) {
          if (pendingSkill.slot == 0 && !blocked) {
            if (singleTarget) {
              enemies[targetEnemy].hp -= calcDamage(units[currentIndex], enemies[targetEnemy], true);
              if (pendingSkill.damage != 0) {
                if (critical) {
                  addFloatingText(String.valueOf(calcDamage(units[currentIndex], enemies[targetEnemy], true)), target.offsetX, target.offsetY, false, 2);
                } else {
                  addFloatingText(String.valueOf(calcDamage(units[currentIndex], enemies[targetEnemy], true)), target.offsetX, target.offsetY, false, 1);
                }
              }
              if (enemies[targetEnemy].hp <= 0) {
                enemies[targetEnemy].hp = 0;
              }
              effectActive = true;
              target.statusTurns = pendingSkill.statusTurns;
              target.statusType = pendingSkill.statusType;
              if (pendingSkill.damage != 0) {
                target.setState(4, true);
              } else {
                target.setState(6, true);
              }
              switch (pendingSkill.statusType) {
                case 1:
                  if (pendingSkill.damage != 0) {
                    target.statusDamage = pendingSkill.damage;
                  }
                  break;
                case 3:
                  if (pendingSkill.heal != 0) {
                    target.statusHeal = pendingSkill.heal;
                  }
                  break;
                default:
                  break;
              }
            } else {
              for (int enemySlot = unitCount; enemySlot < unitCount + enemyCount; enemySlot++) {
                Sprite other;
                if (!(other = findSprite(enemySlot)).hasFlag(64)) {
                  enemies[enemySlot - unitCount].hp -= calcDamage(units[currentIndex], enemies[enemySlot - unitCount], true);
                  if (pendingSkill.damage != 0) {
                    if (critical) {
                      addFloatingText(String.valueOf(calcDamage(units[currentIndex], enemies[enemySlot - unitCount], true)), other.offsetX, other.offsetY, false, 2);
                    } else {
                      addFloatingText(String.valueOf(calcDamage(units[currentIndex], enemies[enemySlot - unitCount], true)), other.offsetX, other.offsetY, false, 1);
                    }
                  }
                  if (enemies[enemySlot - unitCount].hp <= 0) {
                    enemies[enemySlot - unitCount].hp = 0;
                  }
                  effectActive = true;
                  other.statusTurns = pendingSkill.statusTurns;
                  other.statusType = pendingSkill.statusType;
                  if (pendingSkill.damage != 0) {
                    other.setState(4, true);
                  } else {
                    other.setState(6, true);
                  }
                  switch (pendingSkill.statusType) {
                    case 1:
                      if (pendingSkill.damage != 0) {
                        other.statusDamage = pendingSkill.damage;
                      }
                      break;
                    case 3:
                      if (pendingSkill.heal != 0) {
                        other.statusHeal = pendingSkill.heal;
                      }
                      break;
                    default:
                      break;
                  }
                }
              }
            }
          } else if (pendingSkill.slot == 1) {
            if (singleTarget) {
              if (pendingSkill.heal != 0) {
                units[selectedUnit].adjustHp(pendingSkill.heal);
                addFloatingText(String.valueOf(pendingSkill.heal), findSprite(selectedUnit).offsetX, findSprite(selectedUnit).offsetY, true, 1);
              }
              bonus[selectedUnit] = pendingSkill.attackBonus;
              defenseBonus[selectedUnit] = pendingSkill.defenseBonus;
              actor.statusTurns = pendingSkill.statusTurns;
            } else if (pendingSkill.targetMode == 0) {
              for (int idx = 0; idx < unitCount; idx++) {
                units[idx].adjustHp(pendingSkill.heal);
                if (findSprite(idx).getIndex() == 7) {
                  findSprite(idx).setState(0, true);
                }
              }
            } else {
              for (int idx = 0; idx < unitCount; idx++) {
                if (units[idx].hp > 0) {
                  if (pendingSkill.heal != 0) {
                    units[idx].adjustHp(pendingSkill.heal);
                    addFloatingText(String.valueOf(pendingSkill.heal), findSprite(idx).offsetX, findSprite(idx).offsetY, true, 1);
                  }
                  bonus[idx] = pendingSkill.attackBonus;
                  defenseBonus[idx] = pendingSkill.defenseBonus;
                }
              }
              actor.statusTurns = pendingSkill.statusTurns;
            }
          }
          // Starting at alpha 255 fading downward, the flash drops 50 per frame in render: 255,
          // 205, 155 and so on.
          flashDir = 1;
          flashAlpha = 255;
          // returnMode 0 walks the caster back through animation 9. returnMode 1 leaves the
          // caster in place and goes straight to the post-action pause.
          if (pendingSkill.returnMode == 0) {
            actor.setState(9, true);
          } else if (pendingSkill.returnMode == 1) {
            effectActive = false;
            critical = false;
            missed = false;
            blocked = false;
            waiting = true;
            actor.setState(0, true);
          }
          if (pendingSkill.curedStatus == actor.statusType) {
            actor.statusType = 0;
          }
          // targetMode 0 skills bring living members out of the fallen animation, so a revived
          // member is drawn standing again.
          if (pendingSkill.targetMode == 0) {
            for (int idx = 0; idx < unitCount; idx++) {
              if (units[idx].hp > 0 && findSprite(idx).getIndex() == 7) {
                findSprite(idx).setState(0, true);
              }
            }
          }
          // Clearing both ends the skill, so this branch runs only once per cast.
          pendingSkill = null;
          effect = null;
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Drives enemy animations every frame. In the party phase it inspects the sprite of enemy
   * targetedEnemy, which render passes as the targeted enemy or as each enemy in turn. In the enemy
   * phase it inspects the sprite of actingEnemy, which render passes as currentEnemy. Each case acts
   * when the animation reports animationDone.
   */
  private void handleEnemyTurn(int targetedEnemy, int actingEnemy) {
    Sprite actor;
    if (!enemyPhase) {
      actor = findSprite(targetedEnemy + unitCount);
    } else {
      actor = findSprite(actingEnemy + unitCount);
    }
    if (actor.hasFlag(64)) {
      // The selected enemy is gone: move the target to another living one
      switch (enemyCount) {
        // The retarget walks upward and wraps. For example, with three enemies, target 0 and enemy
        // 1 gone, the target becomes 2. A flagged sprite never reaches the animation cases below.
        case 1:
          break;
        case 2:
          if (targetEnemy == 0) {
            if (enemies[1].hp > 0) {
              targetEnemy = 1;
              break;
            }
            break;
          }
          if (targetEnemy == 1 && enemies[0].hp > 0) {
            targetEnemy = 0;
            break;
          }
          break;
        case 3:
          if (targetEnemy == 0) {
            if (enemies[1].hp > 0) {
              targetEnemy = 1;
              break;
            }
            if (enemies[2].hp > 0) {
              targetEnemy = 2;
              break;
            }
            break;
          }
          if (targetEnemy == 1) {
            if (enemies[2].hp > 0) {
              targetEnemy = 2;
              break;
            }
            if (enemies[0].hp > 0) {
              targetEnemy = 0;
              break;
            }
            break;
          }
          if (enemies[0].hp > 0) {
            targetEnemy = 0;
            break;
          }
          if (enemies[1].hp > 0) {
            targetEnemy = 1;
            break;
          }
          break;
        default:
          break;
      }
      return;
    }
    switch (actor.getIndex()) {
      case 0:
        // The enemy post-action pause: after 20 frames the next living enemy is chosen, or endTurn
        // closes the round. For example, with two enemies and enemy 1 alive, currentEnemy goes
        // from 0 to 1 with no endTurn.
        if (delayed) {
          enemyPauseFrames++;
          if (enemyPauseFrames > 20) {
            delayed = false;
            enemyPauseFrames = 0;
            switch (enemyCount) {
              case 1:
                currentEnemy = 0;
                endTurn();
                break;
              case 2:
                if (currentEnemy == 0) {
                  if (enemies[1].hp > 0) {
                    currentEnemy++;
                    break;
                  }
                  currentEnemy = 0;
                  endTurn();
                  break;
                }
                if (currentEnemy == 1) {
                  currentEnemy = 0;
                  endTurn();
                }
                break;
              case 3:
                if (currentEnemy == 0) {
                  if (enemies[1].hp > 0) {
                    currentEnemy++;
                    break;
                  }
                  if (enemies[2].hp > 0) {
                    currentEnemy = 2;
                    break;
                  }
                  currentEnemy = 0;
                  endTurn();
                  break;
                }
                if (currentEnemy == 1) {
                  if (enemies[2].hp > 0) {
                    currentEnemy++;
                    break;
                  }
                  currentEnemy = 0;
                  endTurn();
                  break;
                }
                // From the third enemy, endTurn always runs, and currentEnemy becomes the first
                // living enemy for the next round.
                if (currentEnemy == 2) {
                  if (enemies[0].hp > 0) {
                    currentEnemy = 0;
                    endTurn();
                    break;
                  }
                  if (enemies[1].hp > 0) {
                    currentEnemy = 1;
                  }
                  endTurn();
                }
                break;
              default:
                break;
            }
            // advanceTurn sets state 10 for the next enemy, or state 0 once endTurn has cleared
            // enemyPhase.
            advanceTurn();
            // Apply lasting status effects to everyone at the end of the enemy action
            for (int idx = 0; idx < unitCount; idx++) {
              // Only unflagged sprites with a running status are affected. statusHeal is added as
              // healing and statusDamage subtracted as damage, with the text drawn 6 px higher and
              // shown as an absolute value. For example, statusDamage 30 removes 30 hp and shows 30.
              // This block runs after every enemy's action, not once per round.
              if (!sprites[idx].hasFlag(64) && sprites[idx].statusTurns != 0) {
                if (sprites[idx].statusHeal != 0) {
                  units[idx].adjustHp(sprites[idx].statusHeal);
                  addFloatingText(String.valueOf(Math.abs(sprites[idx].statusHeal)), sprites[idx].offsetX, sprites[idx].offsetY - 6, true, 1);
                }
                if (sprites[idx].statusDamage != 0) {
                  units[idx].adjustHp(-sprites[idx].statusDamage);
                  addFloatingText(String.valueOf(Math.abs(sprites[idx].statusDamage)), sprites[idx].offsetX, sprites[idx].offsetY - 6, true, 1);
                  // Plays animation 6 on the damaged sprite; case 6 returns it to idle only after
                  // its status is cleared.
                  sprites[idx].setState(6, true);
                }
              }
            }
            for (int idx = unitCount; idx < sprites.length; idx++) {
              if (!sprites[idx].hasFlag(64) && sprites[idx].statusTurns != 0) {
                if (sprites[idx].statusHeal != 0) {
                  enemies[idx - unitCount].adjustHp(sprites[idx].statusHeal);
                  addFloatingText(String.valueOf(Math.abs(sprites[idx].statusHeal)), sprites[idx].offsetX, sprites[idx].offsetY - 6, true, 1);
                }
                if (sprites[idx].statusDamage != 0) {
                  enemies[idx - unitCount].adjustHp(-sprites[idx].statusDamage);
                  addFloatingText(String.valueOf(Math.abs(sprites[idx].statusDamage)), sprites[idx].offsetX, sprites[idx].offsetY - 6, true, 1);
                  sprites[idx].setState(6, true);
                }
              }
            }
          }
        }
        break;
      case 1:
        // Arrival animation 1: ranged kinds go on to strike animation 8, while kinds 45 to 63 jump
        // back to their slot and resolve the hit at once.
        if (actor.animationDone) {
          switch (actor.kind) {
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 48:
            case 49:
            case 50:
            case 51:
            case 64:
              actor.setState(8, true);
              return;
            case 40:
            case 41:
              actor.setState(8, true);
              return;
            case 42:
            case 43:
            case 44:
              actor.setState(8, true);
              break;
            case 45:
            case 46:
            case 47:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
              actor.offsetX = enemySlotX[enemyCount - 1][currentEnemy];
              actor.offsetY = enemySlotY[enemyCount - 1][currentEnemy];
              // The target may evade, based on its speed. On a miss a label and dodge animation
              // 5 are shown; otherwise damage is subtracted and hp is held at 0.
              if (rollEvade(units[attackedUnit])) {
                missed = true;
                addFloatingText("未击中", findSprite(attackedUnit).offsetX, findSprite(attackedUnit).offsetY, true, 1);
                findSprite(attackedUnit).setState(5, true);
              } else {
                units[attackedUnit].hp -= calcDamage(enemies[currentEnemy], units[attackedUnit], false);
                if (units[attackedUnit].hp <= 0) {
                  units[attackedUnit].hp = 0;
                  findSprite(attackedUnit).setState(7, true);
                }
                addFloatingText(String.valueOf(calcDamage(enemies[currentEnemy], units[attackedUnit], false)), findSprite(attackedUnit).offsetX, findSprite(attackedUnit).offsetY, true, 1);
                findSprite(attackedUnit).setState(4, true);
              }
              // Starts the enemy post-action pause handled in case 0.
              delayed = true;
              actor.setState(0, true);
              return;
            default:
              break;
          }
          return;
        }
        break;
      case 2:
        return;
      // The damage text is divided by the skill's hit count, and the area version draws one text
      // per hit. For example, 90 damage over 3 hits shows 30 three times.
      case 3:
        if (actor.animationDone) {
          if (pendingSkill.slot == 0) {
            if (singleTarget) {
              units[targetEnemy].hp -= calcDamage(enemies[currentIndex], units[targetEnemy], true);
              if (critical) {
                addFloatingText(String.valueOf(calcDamage(enemies[currentIndex], units[targetEnemy], true) / pendingSkill.hits), findSprite(attackedUnit).offsetX, findSprite(attackedUnit).offsetY, false, 2);
              } else {
                addFloatingText(String.valueOf(calcDamage(enemies[currentIndex], units[targetEnemy], true) / pendingSkill.hits), findSprite(attackedUnit).offsetX, findSprite(attackedUnit).offsetY, false, 1);
              }
              if (units[targetEnemy].hp <= 0) {
                units[targetEnemy].hp = 0;
                findSprite(attackedUnit).setFlag(64, true);
              }
              effectActive = true;
              findSprite(attackedUnit).setState(4, true);
              findSprite(attackedUnit).statusTurns = pendingSkill.statusTurns;
              findSprite(attackedUnit).statusType = pendingSkill.statusType;
              switch (pendingSkill.statusType) {
                case 1:
                  if (pendingSkill.damage != 0) {
                    findSprite(attackedUnit).statusDamage = pendingSkill.damage;
                  }
                  break;
                case 3:
                  if (pendingSkill.heal != 0) {
                    findSprite(attackedUnit).statusHeal = pendingSkill.heal;
                  }
                  break;
                default:
                  break;
              }
            } else {
              for (int enemySlot = unitCount; enemySlot < unitCount + enemyCount; enemySlot++) {
                Sprite other;
                if (!(other = findSprite(enemySlot)).hasFlag(64)) {
                  units[enemySlot - unitCount].hp -= calcDamage(enemies[currentIndex], units[enemySlot - unitCount], true);
                  if (critical) {
                    for (int innerIdx = 0; innerIdx < pendingSkill.hits; innerIdx++) {
                      addFloatingText(String.valueOf(calcDamage(enemies[currentIndex], units[enemySlot - unitCount], true) / pendingSkill.hits), other.offsetX, other.offsetY, false, 2);
                    }
                  } else {
                    for (int innerIdx = 0; innerIdx < pendingSkill.hits; innerIdx++) {
                      addFloatingText(String.valueOf(calcDamage(enemies[currentIndex], units[enemySlot - unitCount], true) / pendingSkill.hits), other.offsetX, other.offsetY, false, 1);
                    }
                  }
                  if (units[enemySlot - unitCount].hp <= 0) {
                    units[enemySlot - unitCount].hp = 0;
                    other.setFlag(64, true);
                  }
                  effectActive = true;
                  findSprite(enemySlot - unitCount).setState(4, true);
                  findSprite(enemySlot - unitCount).statusTurns = pendingSkill.statusTurns;
                  findSprite(enemySlot - unitCount).statusType = pendingSkill.statusType;
                  switch (pendingSkill.statusType) {
                    case 1:
                      if (pendingSkill.damage != 0) {
                        findSprite(enemySlot - unitCount).statusDamage = pendingSkill.damage;
                      }
                      break;
                    case 3:
                      if (pendingSkill.heal != 0) {
                        findSprite(enemySlot - unitCount).statusHeal = pendingSkill.heal;
                      }
                      break;
                    default:
                      break;
                  }
                }
              }
            }
          }
          switch (actor.kind) {
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 48:
            case 49:
            case 50:
            case 51:
            case 64:
              actor.setState(8, true);
              return;
            case 40:
            case 41:
              actor.setState(8, true);
              return;
            case 42:
            case 43:
            case 44:
              actor.setState(8, true);
              break;
            case 45:
            case 46:
            case 47:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
              actor.offsetX = enemySlotX[enemyCount - 1][currentEnemy];
              actor.offsetY = enemySlotY[enemyCount - 1][currentEnemy];
              if (rollEvade(units[attackedUnit])) {
                missed = true;
                addFloatingText("未击中", findSprite(attackedUnit).offsetX, findSprite(attackedUnit).offsetY, true, 1);
              } else {
                units[attackedUnit].hp -= calcDamage(enemies[currentEnemy], units[attackedUnit], false);
                if (units[attackedUnit].hp <= 0) {
                  units[attackedUnit].hp = 0;
                  findSprite(attackedUnit).setState(7, true);
                }
                addFloatingText(String.valueOf(calcDamage(enemies[currentEnemy], units[attackedUnit], false)), findSprite(attackedUnit).offsetX, findSprite(attackedUnit).offsetY, true, 1);
              }
              delayed = true;
              actor.setState(0, true);
              return;
            default:
              break;
          }
        }
        break;
      case 4:
        if (actor.animationDone) {
          actor.setState(0, true);
          return;
        }
        break;
      // Hit and dodge animations return to idle once they finish.
      case 5:
        if (actor.animationDone) {
          actor.setState(0, true);
          return;
        }
        break;
      case 6:
        // A sprite under a status stays in animation 6 until endTurn clears its status type.
        if (actor.animationDone) {
          if (actor.statusType == 0) {
            actor.setState(0, true);
            return;
          }
        }
        break;
      case 7:
        // After the wind-up, the enemy moves to 40 px left of the target's slot and starts arrival
        // animation 1.
        if (actor.animationDone) {
          if (enemies[currentEnemy].skills.size() != 0) {
            actor.offsetX = slotX[unitCount - 1][attackedUnit] - 40;
            actor.offsetY = slotY[unitCount - 1][attackedUnit];
            actor.setState(1, true);
            return;
          } else {
            actor.offsetX = slotX[unitCount - 1][attackedUnit] - 40;
            actor.offsetY = slotY[unitCount - 1][attackedUnit];
            actor.setState(1, true);
            return;
          }
        }
        break;
      case 8:
        // Resolves a ranged strike. critical is cleared first so a party critical left over cannot
        // double enemy damage. A fallen target plays animation 7, a hurt one animation 4.
        if (actor.animationDone) {
          critical = false;
          actor.offsetX = enemySlotX[enemyCount - 1][currentEnemy];
          actor.offsetY = enemySlotY[enemyCount - 1][currentEnemy];
          if (rollEvade(units[attackedUnit])) {
            missed = true;
            addFloatingText("未击中", findSprite(attackedUnit).offsetX, findSprite(attackedUnit).offsetY, true, 1);
            findSprite(attackedUnit).setState(5, true);
          } else {
            units[attackedUnit].hp -= calcDamage(enemies[currentEnemy], units[attackedUnit], false);
            if (units[attackedUnit].hp <= 0) {
              units[attackedUnit].hp = 0;
              findSprite(attackedUnit).setState(7, true);
            } else {
              findSprite(attackedUnit).setState(4, true);
            }
            addFloatingText(String.valueOf(calcDamage(enemies[currentEnemy], units[attackedUnit], false)), findSprite(attackedUnit).offsetX, findSprite(attackedUnit).offsetY, true, 1);
          }
          delayed = true;
          actor.setState(0, true);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Returns damage, never below 0. For skills: (magicAttack + skill damage - resist) / 2, or the full
   * sum on a critical. For example, 40 + 30 - 10 gives 30, or 60 on a critical. For party attacks:
   * attack + bonus - defense, doubled on a critical; for example, 60 + 10 - 20 gives 50, or 100.
   */
  private int calcDamage(Hero attacker, Hero defender, boolean skillAttack) {
    if (skillAttack) {
      if (pendingSkill.damage != 0) {
        if (critical) {
          if ((attacker.magicAttack + pendingSkill.damage - defender.resist) * 2 / 2 <= 0) {
            return 0;
          }
          return (attacker.magicAttack + pendingSkill.damage - defender.resist) * 2 / 2;
        }
        if ((attacker.magicAttack + pendingSkill.damage - defender.resist) / 2 <= 0) {
          return 0;
        }
        return (attacker.magicAttack + pendingSkill.damage - defender.resist) / 2;
      }
      // A skill with zero damage deals nothing, which lets status-only skills reuse this path.
      return pendingSkill.damage;
    }
    if (!enemyPhase) {
      if (critical) {
        if ((attacker.attack + bonus[currentIndex] - defender.defense) * 2 <= 0) {
          return 0;
        }
        return (attacker.attack + bonus[currentIndex] - defender.defense) * 2;
      }
      if (attacker.attack + bonus[currentIndex] - defender.defense <= 0) {
        return 0;
      }
      return attacker.attack + bonus[currentIndex] - defender.defense;
    }
    // Enemy hits use attacker attack minus (target defense + defenseBonus). A defending member takes
    // half: for example, 80 - (30 + 10) gives 40, or 20 while defending.
    if (defending[attackedUnit]) {
      if (critical) {
        if ((attacker.attack - (defender.defense + defenseBonus[attackedUnit])) * 2 / 2 <= 0) {
          return 0;
        }
        return (attacker.attack - (defender.defense + defenseBonus[attackedUnit])) * 2 / 2;
      }
      if ((attacker.attack - (defender.defense + defenseBonus[attackedUnit])) / 2 <= 0) {
        return 0;
      }
      return (attacker.attack - (defender.defense + defenseBonus[attackedUnit])) / 2;
    }
    if (critical) {
      if ((attacker.attack - (defender.defense + defenseBonus[attackedUnit])) * 2 <= 0) {
        return 0;
      }
      return (attacker.attack - (defender.defense + defenseBonus[attackedUnit])) * 2;
    }
    if (attacker.attack - (defender.defense + defenseBonus[attackedUnit]) <= 0) {
      return 0;
    }
    return attacker.attack - (defender.defense + defenseBonus[attackedUnit]);
  }

  /**
   * Spawns the effect sprite from skill.effectKind and skill.effectAnimation. In the party phase it
   * charges the caster skill.mpCost MP here, not when the skill is chosen. In the enemy phase it
   * sets flag 1 on the effect. It also sets up the flicker and the flash start, and places
   * single-target effects.
   */
  private void applySkill(Skill skill, int unitIdx) {
    effect = new Sprite();
    effect.init(0, skill.effectKind, 0);
    effect.setState(skill.effectAnimation, true);
    if (!enemyPhase) {
      units[unitIdx].adjustMp(-skill.mpCost);
    } else {
      effect.setFlag(1, true);
    }
    if (skill.job == 0) {
      flickerTimer = 10;
    }
    // Starts the flash at alpha 0 rising, so the screen whitens before the hit's fade-out.
    if (skill.flags == 0) {
      flashAlpha = 0;
      flashDir = 0;
    }
    if (singleTarget) {
      // Only single-target effects are positioned here; area effects are drawn at the targetXs and
      // targetYs snapshot instead.
      if (skill.slot == 0) {
        effect.offsetX = findSprite(targetEnemy + unitCount).offsetX;
        effect.offsetY = findSprite(targetEnemy + unitCount).offsetY;
        return;
      }
      if (skill.slot == 1) {
        effect.offsetX = findSprite(selectedUnit).offsetX;
        effect.offsetY = findSprite(selectedUnit).offsetY;
      }
    }
  }

  /**
   * Applies an item. targetMode 0 affects selectedUnit and 1 affects every member. Only positive
   * hpGain and mpGain values are applied. For example, hpGain 100 on a living
   * ally heals 100 and shows 100 above the sprite, and mpGain 50 restores MP with style 3 text
   * below it.
   */
  private void applyGoods(Material goods) {
    switch (goods.targetMode) {
      case 0: {
        Hero hero = units[selectedUnit];
        switch (goods.effect) {
          case 0:
            // effect 0 items affect only living targets; a fallen target shows 0 for each value
            // instead.
            if (hero.hp > 0) {
              if (goods.hpGain > 0) {
                hero.adjustHp(goods.hpGain);
                addFloatingText(String.valueOf(Math.abs(goods.hpGain)), findSprite(selectedUnit).offsetX, findSprite(selectedUnit).offsetY - 6, true, 1);
              }
              if (goods.mpGain > 0) {
                hero.adjustMp(goods.mpGain);
                addFloatingText(String.valueOf(Math.abs(goods.mpGain)), findSprite(selectedUnit).offsetX, findSprite(selectedUnit).offsetY + 6, true, 3);
                return;
              }
              return;
            }
            if (goods.hpGain > 0) {
              addFloatingText(String.valueOf(0), findSprite(selectedUnit).offsetX, findSprite(selectedUnit).offsetY - 6, true, 1);
            }
            if (goods.mpGain > 0) {
              addFloatingText(String.valueOf(0), findSprite(selectedUnit).offsetX, findSprite(selectedUnit).offsetY + 6, true, 3);
              return;
            }
            return;
          // effect 1 items apply hp even to fallen members, then return every living member's
          // sprite to idle so revived members stand up.
          case 1:
            if (goods.hpGain > 0) {
              hero.adjustHp(goods.hpGain);
              addFloatingText(String.valueOf(Math.abs(goods.hpGain)), findSprite(selectedUnit).offsetX, findSprite(selectedUnit).offsetY - 6, true, 1);
            }
            if (goods.mpGain > 0) {
              hero.adjustMp(goods.mpGain);
              addFloatingText(String.valueOf(Math.abs(goods.mpGain)), findSprite(selectedUnit).offsetX, findSprite(selectedUnit).offsetY + 6, true, 3);
            }
            for (int idx = 0; idx < units.length; idx++) {
              if (units[idx].hp > 0) {
                findSprite(idx).setState(0, true);
              }
            }
            return;
          // Types 2, 3 and 4 cure statuses 1, 2 and 3 only when the target has that exact status,
          // type 5 cures any status, and other types do nothing.
          case 2:
            if (findSprite(selectedUnit).statusType == 1) {
              break;
            }
            return;
          case 3:
            if (findSprite(selectedUnit).statusType == 2) {
              break;
            }
            return;
          case 4:
            if (findSprite(selectedUnit).statusType == 3) {
              break;
            }
            return;
          case 5:
            break;
          default:
            return;
        }
        // Cure the status effect
        findSprite(selectedUnit).statusType = 0;
        findSprite(selectedUnit).statusTurns = 0;
        return;
      }
      case 1:
        // Same rules for each member; continue skips the cure step for members that did not
        // qualify.
        for (int idx = 0; idx < unitCount; idx++) {
          Hero hero = units[idx];
          switch (goods.effect) {
            case 0:
              if (hero.hp > 0) {
                if (goods.hpGain > 0) {
                  hero.adjustHp(goods.hpGain);
                  addFloatingText(String.valueOf(Math.abs(goods.hpGain)), findSprite(idx).offsetX, findSprite(idx).offsetY - 6, true, 1);
                }
                if (goods.mpGain > 0) {
                  hero.adjustMp(goods.mpGain);
                  addFloatingText(String.valueOf(Math.abs(goods.mpGain)), findSprite(idx).offsetX, findSprite(idx).offsetY + 6, true, 3);
                }
                continue;
              }
              if (goods.hpGain > 0) {
                addFloatingText(String.valueOf(0), findSprite(idx).offsetX, findSprite(idx).offsetY - 6, true, 1);
              }
              if (goods.mpGain > 0) {
                addFloatingText(String.valueOf(0), findSprite(idx).offsetX, findSprite(idx).offsetY + 6, true, 3);
              }
              continue;
            case 1:
              if (goods.hpGain > 0) {
                hero.adjustHp(goods.hpGain);
                addFloatingText(String.valueOf(Math.abs(goods.hpGain)), findSprite(idx).offsetX, findSprite(idx).offsetY - 6, true, 1);
              }
              if (goods.mpGain > 0) {
                hero.adjustMp(goods.mpGain);
                addFloatingText(String.valueOf(Math.abs(goods.mpGain)), findSprite(idx).offsetX, findSprite(idx).offsetY + 6, true, 3);
              }
              continue;
            case 2:
              if (findSprite(idx).statusType == 1) {
                break;
              }
              continue;
            case 3:
              if (findSprite(idx).statusType == 2) {
                break;
              }
              continue;
            case 4:
              if (findSprite(idx).statusType == 3) {
                break;
              }
              continue;
            case 5:
              break;
            default:
              continue;
          }
          findSprite(idx).statusType = 0;
          findSprite(idx).statusTurns = 0;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Dispatches key presses by state. Only state 0 is handled inline, moving the selection around
   * the command ring; every other state has its own update method.
   */
  public final void handleInput() {
    switch (state) {
      case 0:
        // Navigate the battle command ring
        if (GameCanvas.isKeyPressed(176)) {
          // Confirming runs the highlighted command.
          onMenuCommand(selected);
          return;
        }
        // Each key maps each ring position to a neighbour. For example, from attack (3): key 1026
        // moves to 4, 513 to 2, 260 to 1 and 2056 to 5.
        if (GameCanvas.isKeyPressed(1026)) {
          if (selected == 0 || selected == 1 || selected == 5) {
            selected = 4;
            return;
          } else if (selected == 2) {
            selected++;
            return;
          } else if (selected == 3) {
            selected++;
            return;
          } else if (selected == 4) {
            selected = 2;
            return;
          }
        } else if (GameCanvas.isKeyPressed(513)) {
          if (selected == 0 || selected == 1 || selected == 5) {
            selected = 2;
            return;
          } else if (selected == 2) {
            selected = 4;
            return;
          } else if (selected == 3) {
            selected--;
            return;
          } else if (selected == 4) {
            selected--;
            return;
          }
        } else if (GameCanvas.isKeyPressed(260)) {
          if (selected == 0) {
            // menuLabels.length - 1 is 5, the last command, so this wraps from the first entry to
            // the last.
            selected = menuLabels.length - 1;
            return;
          } else if (selected == 1) {
            selected--;
            return;
          } else if (selected == 2) {
            selected = 1;
            return;
          } else if (selected == 3) {
            selected = 1;
            return;
          } else if (selected == 4) {
            selected = 1;
            return;
          } else if (selected == menuLabels.length - 1) {
            selected = 3;
            return;
          }
        } else if (GameCanvas.isKeyPressed(2056)) {
          if (selected == 0) {
            selected = 1;
            return;
          } else if (selected == 1) {
            selected = 3;
            return;
          } else if (selected == 2) {
            selected = menuLabels.length - 1;
            return;
          } else if (selected == 4) {
            selected = menuLabels.length - 1;
            return;
          } else if (selected == 3) {
            selected = menuLabels.length - 1;
            return;
          } else if (selected == menuLabels.length - 1) {
            selected = 0;
            return;
          }
        }
        break;
      case 4:
        updateTargetSelect();
        return;
      case 5:
        updateAllySelect();
        return;
      case 6:
        updateMagicList();
        return;
      case 7:
        updateItemList();
        return;
      case 8:
        updateResults();
        return;
      case 9:
        updateShop();
        return;
      case 12:
        updatePopup();
        break;
      default:
        break;
    }
  }

  /**
   * Sets the defeat heading (phase 3) and results page 1, whose confirm leaves the battle in
   * updateResults.
   */
  private void setDefeat() {
    state = 0;
    battleOver = true;
    resultPhase = 1;
    phase = 3;
    state = 8;
  }

  /**
   * Index matches the onMenuCommand case numbers and the menuPositions rows; the label of the
   * highlighted entry is shown in the message bar while in state 0.
   */
  public static final String[] menuLabels = { "灭:需求金钱2000", "防御", "法术", "攻击", "物品", "商城" };

  public int shopIndex;

  /**
   * Charge per shop entry, taken with addGold when a purchase succeeds.
   */
  public static final int[] prices = { 500, 500 };

  /**
   * Description shown in the message bar for each shop entry.
   */
  public static final String[] shopDescriptions = { "全员满血满魔，使用不耗回合数,需要花费金钱1000,购买后自动使用", "全员满魔，使用不耗回合数,需要花费金钱1000" };

  private void openShop() {
    shopIndex = 0;
    showMessage(shopDescriptions[shopIndex]);
    state = 9;
  }

  /**
   * A purchase needs gold at least equal to the price. Entry 0 refills hp and mp, other entries
   * only mp, and only for living members. Returning to state 0 without setting waiting leaves the
   * same member to choose again, so buying does not use the turn.
   */
  private void updateShop() {
    if (GameCanvas.isKeyPressed(176)) {
      if (GameCanvas.gold >= prices[shopIndex]) {
        GameCanvas.addMessage("购买成功");
        for (int idx = 0; idx < unitCount; idx++) {
          if (units[idx].hp > 0) {
            if (shopIndex == 0) {
              units[idx].adjustHp(units[idx].maxHp);
            }
            units[idx].adjustMp(units[idx].maxMp);
          }
        }
        GameCanvas.addGold(-prices[shopIndex], false);
        state = 0;
        return;
      } else {
        showMessage("金钱不足");
        GameCanvas.addMessage("金钱不足.5键继续");
        return;
      }
    } else if (GameCanvas.isKeyPressed(64)) {
      state = 0;
      return;
    } else if (GameCanvas.isKeyPressed(2316)) {
      shopIndex = (shopIndex + 1) % prices.length;
      showMessage(shopDescriptions[shopIndex]);
      return;
    }
  }

  public static String popupText;

  public static int popupX;
  public static int popupTop;
  public static int popupWidth;
  public static int popupHeight;

  /**
   * Subtraction binds tighter than the shift, so popupX is (240 - text width) / 2; a 100 px string
   * starts at 70. drawPopup uses popupTop as the box's second coordinate and as the text's y;
   * with a line height of 14, popupHeight is 24 and popupTop is 148.
   */
  private void showPopup(String text) {
    popupText = text;
    popupHeight = GameCanvas.lineHeight + 10;
    popupWidth = 240;
    popupX = 240 - GameCanvas.font.stringWidth(text) >> 1;
    popupTop = 160 - popupHeight / 2;
    // The interrupted mode is kept so updatePopup can return to it.
    prevState = state;
    state = 12;
  }

  private static void drawPopup(Graphics graphics) {
    GameCanvas.drawFramedBox(graphics, GameCanvas.getImage(64), 0, popupTop, popupWidth, popupHeight, 7160099, 16711552);
    GameCanvas.drawOutlinedString(graphics, popupText, popupX, popupTop + 5, 2108462, 16777215);
  }

  private void updatePopup() {
    // Confirming closes the popup and restores the mode it interrupted.
    if (GameCanvas.isKeyPressed(176)) {
      state = prevState;
    }
  }

  /**
   * Runs a ring command. The paid command needs more than 2000 gold, and the 2000 is taken when
   * the command is chosen, before any target is confirmed.
   */
  private void onMenuCommand(int command) {
    switch (command) {
      case 0:
        if (GameCanvas.gold > 2000) {
          GameCanvas.gold -= 2000;
          singleTarget = false;
          currentSkill = GameCanvas.entryDefs[34];
          openTargetSelect();
          return;
        }
        GameCanvas.addMessage("金钱不足.5键继续");
        return;
      case 1:
        // Defend sets the member's flag, which halves enemy damage until endTurn. State 11 then
        // runs a 15-frame pause in render before waiting hands the turn on.
        timer = 0;
        state = 11;
        defending[currentIndex] = true;
        break;
      case 2:
        menuStep = 0;
        openMagicList();
        return;
      case 3:
        singleTarget = true;
        openTargetSelect();
        return;
      case 4:
        openItemList();
        return;
      case 5:
        openShop();
        return;
      default:
        break;
    }
  }

  private void openTargetSelect() {
    state = 4;
  }

  private void closeTargetSelect() {
    state = 0;
  }

  /**
   * Handles enemy targeting. Key 64 backs out. Confirm starts the chosen action, and left/right
   * move between living enemies for single-target actions.
   */
  private void updateTargetSelect() {
    if (GameCanvas.isKeyPressed(64)) {
      closeTargetSelect();
      return;
    }
    if (GameCanvas.isKeyPressed(176)) {
      // An attack may be evaded, based on the enemy's speed. Otherwise a critical may be rolled
      // from the member's stats. Either way the member starts step-forward animation 8 and state 1
      // shows the action.
      if (selected == 3) {
        if (rollEvade(enemies[targetEnemy])) {
          missed = true;
        } else {
          if (rollCrit(units[currentIndex])) {
            critical = true;
          }
          cursor.setState(0, true);
        }
        findSprite(currentIndex).setState(8, true);
        state = 1;
        return;
      }
      // Magic may be blocked by the enemy, based on its luck. The cursor uses animation 0 for
      // single targets and 1 for area casts.
      if (selected == 2) {
        pendingSkill = currentSkill;
        if (rollBlock(enemies[targetEnemy])) {
          blocked = true;
        } else {
          if (rollCrit(units[currentIndex])) {
            critical = true;
          }
          if (singleTarget) {
            cursor.setState(0, true);
          } else {
            cursor.setState(1, true);
          }
        }
        findSprite(currentIndex).setState(8, true);
        if (!singleTarget) {
          // The arrays are sized by the living enemy count and filled in order from unflagged
          // sprites, so each entry is one living enemy.
          targetXs = new int[countLivingEnemies()];
          targetYs = new int[countLivingEnemies()];
          int filled = 0;
          for (int slot = unitCount; slot < sprites.length; slot++) {
            Sprite enemy = findSprite(slot);
            if (!enemy.hasFlag(64)) {
              filled++;
              targetXs[filled - 1] = enemy.offsetX;
              targetYs[filled - 1] = enemy.offsetY;
            }
          }
        }
        state = 1;
        return;
      }
      if (selected == 0) {
        pendingSkill = currentSkill;
        if (singleTarget) {
          cursor.setState(0, true);
        } else {
          cursor.setState(1, true);
        }
        findSprite(currentIndex).setState(8, true);
        if (!singleTarget) {
          targetXs = new int[countLivingEnemies()];
          targetYs = new int[countLivingEnemies()];
          int filled = 0;
          for (int slot = unitCount; slot < sprites.length; slot++) {
            Sprite enemy = findSprite(slot);
            if (!enemy.hasFlag(64)) {
              filled++;
              targetXs[filled - 1] = enemy.offsetX;
              targetYs[filled - 1] = enemy.offsetY;
            }
          }
        }
        state = 1;
        return;
      }
    } else if (GameCanvas.isKeyPressed(260)) {
      if (singleTarget) {
        switch (enemyCount) {
          case 1:
            return;
          case 2:
            if (targetEnemy == 0) {
              if (enemies[1].hp > 0) {
                targetEnemy = 1;
                return;
              }
              break;
            }
            if (targetEnemy == 1 && enemies[0].hp > 0) {
              targetEnemy = 0;
              return;
            }
            break;
          case 3:
            if (targetEnemy == 0) {
              if (enemies[2].hp > 0) {
                targetEnemy = 2;
                return;
              }
              if (enemies[1].hp > 0) {
                targetEnemy = 1;
                return;
              }
              break;
            }
            if (targetEnemy == 1) {
              if (enemies[0].hp > 0) {
                targetEnemy = 0;
                return;
              }
              if (enemies[2].hp > 0) {
                targetEnemy = 2;
                return;
              }
              break;
            }
            if (enemies[1].hp > 0) {
              targetEnemy = 1;
              return;
            }
            if (enemies[0].hp > 0) {
              targetEnemy = 0;
            }
            break;
          default:
            break;
        }
        return;
      }
    } else if (GameCanvas.isKeyPressed(2056) && singleTarget) {
      switch (enemyCount) {
        case 1:
          return;
        case 2:
          if (targetEnemy == 0) {
            if (enemies[1].hp > 0) {
              targetEnemy = 1;
              return;
            }
            break;
          }
          if (targetEnemy == 1 && enemies[0].hp > 0) {
            targetEnemy = 0;
            return;
          }
          break;
        case 3:
          if (targetEnemy == 0) {
            if (enemies[1].hp > 0) {
              targetEnemy = 1;
              return;
            }
            if (enemies[2].hp > 0) {
              targetEnemy = 2;
              return;
            }
            break;
          }
          if (targetEnemy == 1) {
            if (enemies[2].hp > 0) {
              targetEnemy = 2;
              return;
            }
            if (enemies[0].hp > 0) {
              targetEnemy = 0;
              return;
            }
            break;
          }
          if (enemies[0].hp > 0) {
            targetEnemy = 0;
            return;
          }
          if (enemies[1].hp > 0) {
            targetEnemy = 1;
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Critical when the roll from randomInRange(0, 0, 100) is at most (technique + spirit) / 25; for
   * example, technique 200 and spirit 50 give a threshold of 10.
   */
  private static boolean rollCrit(Hero hero) {
    if (GameCanvas.randomInRange(0, 0, 100) <= (hero.technique + hero.spirit) / 25) {
      return true;
    }
    return false;
  }

  /**
   * Evasion when the roll is at most speed / 12; for example, speed 120 gives a threshold of
   * 10.
   */
  private static boolean rollEvade(Hero hero) {
    if (GameCanvas.randomInRange(0, 0, 100) <= hero.speed / 12) {
      return true;
    }
    return false;
  }

  /**
   * Block when the roll is at most luck / 15; for example, luck 45 gives a threshold of 3.
   */
  private static boolean rollBlock(Hero enemy) {
    if (GameCanvas.randomInRange(0, 0, 100) <= enemy.luck / 15) {
      return true;
    }
    return false;
  }

  private void closeAllySelect() {
    state = 0;
  }

  /**
   * Handles ally targeting for support magic (selected 2) and items (selected 4). Key 64 backs
   * out. Confirm starts the cast or uses the item. Left/right move selectedUnit.
   */
  private void updateAllySelect() {
    if (GameCanvas.isKeyPressed(64)) {
      closeAllySelect();
      return;
    }
    if (GameCanvas.isKeyPressed(176)) {
      if (selected == 2) {
        pendingSkill = currentSkill;
        if (singleTarget) {
          // A single-target support skill on a fallen ally goes ahead only when its targetMode
          // is 0; otherwise the skill is dropped and a popup is shown.
          if (units[selectedUnit].hp <= 0) {
            if (pendingSkill.targetMode == 0) {
              AnimatedSprite caster = findSprite(currentIndex);
              if (pendingSkill.castFrame == 0) {
                applySkill(pendingSkill, currentIndex);
                caster.setFrame(3, true, false);
              } else {
                caster.setFrame(pendingSkill.castFrame, true, false);
              }
              state = 1;
              return;
            }
            pendingSkill = null;
            closeAllySelect();
            showPopup("无效操作");
            return;
          }
          AnimatedSprite caster = findSprite(currentIndex);
          if (pendingSkill.castFrame == 0) {
            applySkill(pendingSkill, currentIndex);
            caster.setFrame(3, true, false);
          } else {
            caster.setFrame(pendingSkill.castFrame, true, false);
          }
          state = 1;
          return;
        }
        AnimatedSprite caster = findSprite(currentIndex);
        if (pendingSkill.castFrame == 0) {
          applySkill(pendingSkill, currentIndex);
          caster.setFrame(3, true, false);
        } else {
          caster.setFrame(pendingSkill.castFrame, true, false);
        }
        // Area support snapshots the positions of party sprites without flag 64 so the effect is
        // drawn on each one.
        targetXs = new int[countLivingUnits()];
        targetYs = new int[countLivingUnits()];
        int filled = 0;
        for (int slot = 0; slot < unitCount; slot++) {
          Sprite member = findSprite(slot);
          if (!member.hasFlag(64)) {
            filled++;
            targetXs[filled - 1] = member.offsetX;
            targetYs[filled - 1] = member.offsetY;
          }
        }
        state = 1;
        return;
      }
      if (selected == 4) {
        applyGoods(GameCanvas.goodsList.current());
        // A single-target item is used up only if its target is alive after use; a party-wide item
        // is always used up. The list is then reloaded, and waiting ends the member's action.
        if (GameCanvas.goodsList.current().targetMode == 0) {
          if (units[selectedUnit].hp > 0) {
            GameCanvas.bag.remove(GameCanvas.goodsList.current());
            GameCanvas.setShopStock(GameCanvas.bag.filterByKind(new int[] { 0 }), 3, 25);
          }
        } else if (GameCanvas.goodsList.current().targetMode == 1) {
          GameCanvas.bag.remove(GameCanvas.goodsList.current());
          GameCanvas.setShopStock(GameCanvas.bag.filterByKind(new int[] { 0 }), 3, 25);
        }
        waiting = true;
        state = 1;
        return;
      }
    } else if (GameCanvas.isKeyPressed(2056)) {
      if (currentSkill != null) {
        if (selected == 4) {
          if (GameCanvas.goodsList.current().effect == 1) {
            selectedUnit = (selectedUnit + 1) % unitCount;
            return;
          }
          if (singleTarget) {
            switch (unitCount) {
              case 1:
                return;
              case 2:
                if (selectedUnit == 0) {
                  if (units[1].hp > 0) {
                    selectedUnit++;
                    return;
                  }
                  selectedUnit = 0;
                  return;
                }
                if (selectedUnit == 1 && units[0].hp > 0) {
                  selectedUnit = 0;
                  return;
                }
                break;
              case 3:
                if (selectedUnit == 0) {
                  if (units[2].hp > 0) {
                    selectedUnit = 2;
                    return;
                  }
                  if (units[1].hp > 0) {
                    selectedUnit = 1;
                    return;
                  }
                  selectedUnit = 0;
                  return;
                }
                if (selectedUnit == 1) {
                  if (units[0].hp > 0) {
                    selectedUnit = 0;
                    return;
                  }
                  if (units[2].hp > 0) {
                    selectedUnit = 2;
                    return;
                  }
                  selectedUnit = 1;
                  return;
                }
                if (selectedUnit == 2) {
                  if (units[1].hp > 0) {
                    selectedUnit = 1;
                    return;
                  }
                  if (units[0].hp > 0) {
                    selectedUnit = 0;
                  }
                }
                break;
              default:
                break;
            }
            return;
          }
        } else if (selected == 2) {
          if (currentSkill.targetMode == 0) {
            selectedUnit = (selectedUnit + 1) % unitCount;
            return;
          }
          if (singleTarget) {
            switch (unitCount) {
              case 1:
                return;
              case 2:
                if (selectedUnit == 0) {
                  if (units[1].hp > 0) {
                    selectedUnit++;
                    return;
                  }
                  selectedUnit = 0;
                  return;
                }
                if (selectedUnit == 1 && units[0].hp > 0) {
                  selectedUnit = 0;
                  return;
                }
                break;
              case 3:
                if (selectedUnit == 0) {
                  if (units[2].hp > 0) {
                    selectedUnit = 2;
                    return;
                  }
                  if (units[1].hp > 0) {
                    selectedUnit = 1;
                    return;
                  }
                  selectedUnit = 0;
                  return;
                }
                if (selectedUnit == 1) {
                  if (units[0].hp > 0) {
                    selectedUnit = 0;
                    return;
                  }
                  if (units[2].hp > 0) {
                    selectedUnit = 2;
                    return;
                  }
                  selectedUnit = 1;
                  return;
                }
                if (selectedUnit == 2) {
                  if (units[1].hp > 0) {
                    selectedUnit = 1;
                    return;
                  }
                  if (units[0].hp > 0) {
                    selectedUnit = 0;
                  }
                }
                break;
              default:
                break;
            }
            return;
          }
        }
      } else if (selected == 4) {
        if (GameCanvas.goodsList.current().effect == 1) {
          selectedUnit = (selectedUnit + 1) % unitCount;
          return;
        }
        if (singleTarget) {
          switch (unitCount) {
            case 1:
              return;
            case 2:
              if (selectedUnit == 0) {
                if (units[1].hp > 0) {
                  selectedUnit++;
                  return;
                }
                selectedUnit = 0;
                return;
              }
              if (selectedUnit == 1 && units[0].hp > 0) {
                selectedUnit = 0;
                return;
              }
              break;
            case 3:
              if (selectedUnit == 0) {
                if (units[2].hp > 0) {
                  selectedUnit = 2;
                  return;
                }
                if (units[1].hp > 0) {
                  selectedUnit = 1;
                  return;
                }
                selectedUnit = 0;
                return;
              }
              if (selectedUnit == 1) {
                if (units[0].hp > 0) {
                  selectedUnit = 0;
                  return;
                }
                if (units[2].hp > 0) {
                  selectedUnit = 2;
                  return;
                }
                selectedUnit = 1;
                return;
              }
              if (selectedUnit == 2) {
                if (units[1].hp > 0) {
                  selectedUnit = 1;
                  return;
                }
                if (units[0].hp > 0) {
                  selectedUnit = 0;
                }
              }
              break;
            default:
              break;
          }
          return;
        }
      } else if (singleTarget) {
        switch (unitCount) {
          case 1:
            return;
          case 2:
            if (selectedUnit == 0) {
              if (units[1].hp > 0) {
                selectedUnit++;
                return;
              }
              selectedUnit = 0;
              return;
            }
            if (selectedUnit == 1 && units[0].hp > 0) {
              selectedUnit = 0;
              return;
            }
            break;
          case 3:
            if (selectedUnit == 0) {
              if (units[2].hp > 0) {
                selectedUnit = 2;
                return;
              }
              if (units[1].hp > 0) {
                selectedUnit = 1;
                return;
              }
              selectedUnit = 0;
              return;
            }
            if (selectedUnit == 1) {
              if (units[0].hp > 0) {
                selectedUnit = 0;
                return;
              }
              if (units[2].hp > 0) {
                selectedUnit = 2;
                return;
              }
              selectedUnit = 1;
              return;
            }
            if (selectedUnit == 2) {
              if (units[1].hp > 0) {
                selectedUnit = 1;
                return;
              }
              if (units[0].hp > 0) {
                selectedUnit = 0;
              }
            }
            break;
          default:
            break;
        }
        return;
      }
    } else if (GameCanvas.isKeyPressed(260)) {
      // Reverse direction. Revival targets count down and wrap, so 0 goes to unitCount-1; other
      // targets step upward through living members: from 0 to 1, then to 2.
      if (currentSkill != null) {
        if (selected == 4) {
          if (GameCanvas.goodsList.current().effect == 1) {
            if (--selectedUnit < 0) {
              selectedUnit = unitCount - 1;
              return;
            }
          } else if (singleTarget) {
            switch (unitCount) {
              case 1:
                return;
              case 2:
                if (selectedUnit == 0) {
                  if (units[1].hp > 0) {
                    selectedUnit++;
                    return;
                  }
                  selectedUnit = 0;
                  return;
                }
                if (selectedUnit == 1) {
                  selectedUnit = 0;
                  return;
                }
                break;
              case 3:
                if (selectedUnit == 0) {
                  if (units[1].hp > 0) {
                    selectedUnit++;
                    return;
                  }
                  if (units[2].hp > 0) {
                    selectedUnit = 2;
                    return;
                  }
                  selectedUnit = 0;
                  return;
                }
                if (selectedUnit == 1) {
                  if (units[2].hp > 0) {
                    selectedUnit++;
                    return;
                  }
                  selectedUnit = 0;
                  return;
                }
                if (selectedUnit == 2) {
                  if (units[0].hp > 0) {
                    selectedUnit = 0;
                    return;
                  }
                  if (units[1].hp > 0) {
                    selectedUnit = 1;
                  }
                }
                break;
              default:
                break;
            }
            return;
          }
        } else if (selected == 2) {
          if (currentSkill.targetMode == 0) {
            if (--selectedUnit < 0) {
              selectedUnit = unitCount - 1;
              return;
            }
          } else if (singleTarget) {
            switch (unitCount) {
              case 1:
                return;
              case 2:
                if (selectedUnit == 0) {
                  if (units[1].hp > 0) {
                    selectedUnit++;
                    return;
                  }
                  selectedUnit = 0;
                  return;
                }
                if (selectedUnit == 1) {
                  selectedUnit = 0;
                  return;
                }
                break;
              case 3:
                if (selectedUnit == 0) {
                  if (units[1].hp > 0) {
                    selectedUnit++;
                    return;
                  }
                  if (units[2].hp > 0) {
                    selectedUnit = 2;
                    return;
                  }
                  selectedUnit = 0;
                  return;
                }
                if (selectedUnit == 1) {
                  if (units[2].hp > 0) {
                    selectedUnit++;
                    return;
                  }
                  selectedUnit = 0;
                  return;
                }
                if (selectedUnit == 2) {
                  if (units[0].hp > 0) {
                    selectedUnit = 0;
                    return;
                  }
                  if (units[1].hp > 0) {
                    selectedUnit = 1;
                  }
                }
                break;
              default:
                break;
            }
            return;
          }
        }
      } else if (selected == 4) {
        if (GameCanvas.goodsList.current().effect == 1) {
          if (--selectedUnit < 0) {
            selectedUnit = unitCount - 1;
            return;
          }
        } else if (singleTarget) {
          switch (unitCount) {
            case 1:
              return;
            case 2:
              if (selectedUnit == 0) {
                if (units[1].hp > 0) {
                  selectedUnit++;
                  return;
                }
                selectedUnit = 0;
                return;
              }
              if (selectedUnit == 1) {
                selectedUnit = 0;
                return;
              }
              break;
            case 3:
              if (selectedUnit == 0) {
                if (units[1].hp > 0) {
                  selectedUnit++;
                  return;
                }
                if (units[2].hp > 0) {
                  selectedUnit = 2;
                  return;
                }
                selectedUnit = 0;
                return;
              }
              if (selectedUnit == 1) {
                if (units[2].hp > 0) {
                  selectedUnit++;
                  return;
                }
                selectedUnit = 0;
                return;
              }
              if (selectedUnit == 2) {
                if (units[0].hp > 0) {
                  selectedUnit = 0;
                  return;
                }
                if (units[1].hp > 0) {
                  selectedUnit = 1;
                }
              }
              break;
            default:
              break;
          }
          return;
        }
      } else if (singleTarget) {
        switch (unitCount) {
          case 1:
            return;
          case 2:
            if (selectedUnit == 0) {
              if (units[1].hp > 0) {
                selectedUnit++;
                return;
              }
              selectedUnit = 0;
              return;
            }
            if (selectedUnit == 1) {
              selectedUnit = 0;
              return;
            }
            break;
          case 3:
            if (selectedUnit == 0) {
              if (units[1].hp > 0) {
                selectedUnit++;
                return;
              }
              if (units[2].hp > 0) {
                selectedUnit = 2;
                return;
              }
              selectedUnit = 0;
              return;
            }
            if (selectedUnit == 1) {
              if (units[2].hp > 0) {
                selectedUnit++;
                return;
              }
              selectedUnit = 0;
              return;
            }
            if (selectedUnit == 2) {
              if (units[0].hp > 0) {
                selectedUnit = 0;
                return;
              }
              if (units[1].hp > 0) {
                selectedUnit = 1;
              }
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Opens the acting member's skill list with the cursor at the top.
   */
  private void openMagicList() {
    showingMagic = true;
    skillCursor = 0;
    state = 6;
  }

  private void closeMagicList() {
    showingMagic = false;
    state = 0;
  }

  /**
   * Draws the panel frames and the acting member's skills list, which holds that member's
   * Skill entries, with skillCursor highlighted.
   */
  private void drawMagicPanel(Graphics graphics, Image outerImage, Image innerImage) {
    if (outerImage != null) {
      GameCanvas.drawFramedBox(graphics, outerImage, 35, 40, 175, 205, 7160099, 16711552);
    }
    if (innerImage != null) {
      GameCanvas.drawFramedBox(graphics, innerImage, 40, 45, 165, 26, 16768926, -1);
      GameCanvas.drawFramedBox(graphics, innerImage, 40, 75, 165, 165, 16768926, -1);
    }
    GameCanvas.drawTileFrame(graphics, 0, GameCanvas.getImage(82), 50, 53, 0, 0, 39, 11);
    GameCanvas.drawTileFrame(graphics, 2, GameCanvas.getImage(82), 147, 53, 0, 0, 39, 11);
    GameCanvas.drawItemList(graphics, 45, 90, 150, 5 * GameCanvas.lineHeight, 7160099, 16513520, skillCursor, units[currentIndex].skills, units[currentIndex].skills.size(), units[currentIndex].skills.isEmpty() ? -1 : 0);
  }

  /**
   * Confirm picks a skill if the member has at least skill.mpCost MP; the MP is only checked here
   * and is charged in applySkill. area 0 makes it single-target and 1 area. slot 0 skills go to
   * enemy targeting (state 4), slot 1 to ally targeting (state 5).
   */
  private void updateMagicList() {
    if (GameCanvas.isKeyPressed(64)) {
      closeMagicList();
      GameCanvas.resetFlags();
      return;
    }
    if (GameCanvas.isKeyPressed(176)) {
      if (!units[currentIndex].skills.isEmpty()) {
        Skill skill;
        if ((skill = (Skill) units[currentIndex].skills.elementAt(skillCursor)).slot == 0) {
          if (units[currentIndex].mp >= skill.mpCost) {
            if (skill.area == 0) {
              singleTarget = true;
            } else if (skill.area == 1) {
              singleTarget = false;
            }
            currentSkill = skill;
            showingMagic = false;
            state = 4;
          } else {
            showPopup("没有足够的法力");
          }
        } else if (skill.slot == 1) {
          if (units[currentIndex].mp >= skill.mpCost) {
            if (skill.area == 0) {
              singleTarget = true;
            } else if (skill.area == 1) {
              singleTarget = false;
            }
            currentSkill = skill;
            showingMagic = false;
            // Moves selectedUnit to a living ally before ally targeting opens, using the same
            // order as key 2056, so the marker starts on a valid member.
            switch (unitCount) {
              case 2:
                if (selectedUnit == 0) {
                  if (units[1].hp > 0) {
                    selectedUnit++;
                    break;
                  }
                  selectedUnit = 0;
                  break;
                }
                if (selectedUnit == 1 && units[0].hp > 0) {
                  selectedUnit = 0;
                }
                break;
              case 3:
                if (selectedUnit == 0) {
                  if (units[2].hp > 0) {
                    selectedUnit = 2;
                    break;
                  }
                  if (units[1].hp > 0) {
                    selectedUnit = 1;
                    break;
                  }
                  selectedUnit = 0;
                  break;
                }
                if (selectedUnit == 1) {
                  if (units[0].hp > 0) {
                    selectedUnit = 0;
                    break;
                  }
                  if (units[2].hp > 0) {
                    selectedUnit = 2;
                    break;
                  }
                  selectedUnit = 1;
                  break;
                }
                if (selectedUnit == 2) {
                  if (units[1].hp > 0) {
                    selectedUnit = 1;
                    break;
                  }
                  if (units[0].hp > 0) {
                    selectedUnit = 0;
                  }
                }
                break;
              default:
                break;
            }
            state = 5;
          } else {
            showPopup("没有足够的法力");
          }
        }
        flashAlpha = 0;
        flashDir = 0;
        return;
      }
    } else if (GameCanvas.isKeyPressed(260)) {
      // The cursor wraps both ways: with four skills, moving up from 0 goes to 3, and moving down
      // from 3 gives (3+1)%4 = 0.
      if (--skillCursor < 0) {
        skillCursor = units[currentIndex].skills.size() - 1;
        return;
      }
    } else if (GameCanvas.isKeyPressed(2056) && !units[currentIndex].skills.isEmpty()) {
      skillCursor = (byte) ((skillCursor + 1) % units[currentIndex].skills.size());
    }
  }

  /**
   * Loads the category-0 items from the bag into goodsList, then shows a prompt or an empty
   * notice depending on whether the list has items.
   */
  private void openItemList() {
    showingItems = true;
    GameCanvas.setShopStock(GameCanvas.bag.filterByKind(new int[] { 0 }), 3, 25);
    if (!GameCanvas.goodsList.isEmpty()) {
      showMessage("选择物品");
    } else {
      showMessage("无物品");
    }
    state = 7;
  }

  private void closeItemList() {
    showingItems = false;
    state = 0;
  }

  /**
   * The last drawListPanel argument is -1 for an empty list and 1 otherwise.
   */
  private static void drawItemPanel(Graphics graphics, Image outerImage, Image innerImage) {
    if (outerImage != null) {
      GameCanvas.drawFramedBox(graphics, outerImage, 35, 40, 175, 205, 7160099, 16711552);
    }
    if (innerImage != null) {
      GameCanvas.drawFramedBox(graphics, innerImage, 40, 45, 165, 26, 16768926, -1);
      GameCanvas.drawFramedBox(graphics, innerImage, 40, 75, 165, 165, 16768926, -1);
    }
    GameCanvas.drawTileFrame(graphics, 0, GameCanvas.getImage(82), 50, 53, 0, 0, 39, 11);
    GameCanvas.drawTileFrame(graphics, 1, GameCanvas.getImage(82), 147, 53, 0, 0, 39, 11);
    if (GameCanvas.goodsList.isEmpty()) {
      GameCanvas.drawListPanel(graphics, 45, 90, 150, 6 * GameCanvas.lineHeight, 7160099, 16513520, GameCanvas.goodsList.cursor, GameCanvas.goodsList.items, GameCanvas.goodsList.count, -1);
      return;
    }
    GameCanvas.drawListPanel(graphics, 45, 90, 150, 6 * GameCanvas.lineHeight, 7160099, 16513520, GameCanvas.goodsList.cursor, GameCanvas.goodsList.items, GameCanvas.goodsList.count, 1);
  }

  /**
   * Confirming an item goes to ally targeting. targetMode 0 items take one ally (singleTarget true)
   * and all others affect the whole party. Keys other than 64 and confirm go to the list's own
   * handleInput to move its cursor.
   */
  private void updateItemList() {
    if (GameCanvas.isKeyPressed(64)) {
      closeItemList();
      return;
    }
    if (GameCanvas.isKeyPressed(176)) {
      if (!GameCanvas.goodsList.isEmpty()) {
        if (GameCanvas.goodsList.current().targetMode == 0) {
          showingItems = false;
          singleTarget = true;
          state = 5;
          return;
        } else {
          showingItems = false;
          singleTarget = false;
          state = 5;
          return;
        }
      }
    } else {
      GameCanvas.goodsList.handleInput();
    }
  }

  // Looks a sprite up by its battle slot rather than its array position
  private Sprite findSprite(int slot) {
    // Returns null when no sprite has that index, and callers use the result directly, so only 0
    // to sprites.length-1 are valid arguments.
    for (int pos = 0; pos < sprites.length; pos++) {
      if (sprites[pos].index == slot) {
        return sprites[pos];
      }
    }
    return null;
  }

  /**
   * Counts by flag 64 rather than by hp, so an enemy whose hp has just reached 0 still counts as
   * living until advanceTurn flags it.
   */
  private int countLivingEnemies() {
    int count = 0;
    for (int idx = unitCount; idx < unitCount + enemyCount; idx++) {
      if (!findSprite(idx).hasFlag(64)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Counts by hp, because party sprites are not flagged at turn changes the way enemy sprites are.
   */
  private int countLivingUnits() {
    int count = 0;
    for (int idx = 0; idx < unitCount; idx++) {
      if (units[idx].hp > 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * Draws the static part of the frame: a black fill, the stage image, the top and bottom bars,
   * the message, and, in states 1, 6 and 7, a status panel for each member.
   */
  private void drawBattle(Graphics graphics) {
    GameCanvas.fillScreen(graphics, 0);
    graphics.drawImage(GameCanvas.getImage(stageImageIds[stage]), 0, 20, 20);
    drawBackground(graphics);
    if (message != null) {
      // Scroll messages that do not fit the top bar
      if (GameCanvas.font.stringWidth(message) > 232) {
        // Long text moves 3 px left per frame. For example, a 300 px message jumps back to x 240
        // once textX + 300 < 4, that is once textX is below -296. Short text stays pinned
        // at x 4.
        if (textX + GameCanvas.font.stringWidth(message) < 4) {
          textX = 240;
        }
        textX -= 3;
      } else {
        textX = 4;
      }
      // The clip keeps scrolling text inside x 4 to 236 and is then restored to the full 240x320
      // screen.
      graphics.setClip(4, 0, 232, 320);
      GameCanvas.drawOutlinedString(graphics, message, textX, textY, 2108462, 16777215);
      graphics.setClip(0, 0, 240, 320);
    }
    if (state == 1 || state == 7 || state == 6) {
      // Panels sit 80 px apart. Bars scale to 42 px, so hp 150 of 300 fills 21 px; maxHp and maxMp
      // must be above 0 for the division.
      for (int idx = 0; idx < unitCount; idx++) {
        GameCanvas.drawTileFrame(graphics, units[idx].id, GameCanvas.getImage(73), 8 + idx * 80, 273, 0, 20, 33, 13);
        graphics.drawImage(GameCanvas.getImage(71), 8 + idx * 80 + 33, 279, 20);
        GameCanvas.drawNumber(graphics, GameCanvas.getImage(78), String.valueOf(units[idx].level), "0123456789/[", 8 + idx * 80 + 33 + 13, 279, 6, 9, 0, 1, String.valueOf(units[idx].level).length());
        graphics.drawImage(GameCanvas.getImage(94), 8 + idx * 80, 293, 20);
        graphics.setColor(10380860);
        graphics.fillRect(26 + idx * 80, 294, 42, 8);
        graphics.fillRect(26 + idx * 80, 308, 42, 8);
        graphics.setColor(16267305);
        graphics.fillRect(26 + idx * 80, 294, units[idx].hp * 42 / units[idx].maxHp, 8);
        graphics.setColor(2596602);
        graphics.fillRect(26 + idx * 80, 308, units[idx].mp * 42 / units[idx].maxMp, 8);
        GameCanvas.drawNumber(graphics, GameCanvas.getImage(78), new StringBuffer().append(units[idx].hp).append("/").append(units[idx].maxHp).toString(), "0123456789/[", 23 + idx * 80, 290, 6, 9, 0, -1, new StringBuffer().append(units[idx].hp).append("/").append(units[idx].maxHp).toString().length());
        GameCanvas.drawNumber(graphics, GameCanvas.getImage(78), new StringBuffer().append(units[idx].mp).append("/").append(units[idx].maxMp).toString(), "0123456789/[", 23 + idx * 80, 304, 6, 9, 0, -1, new StringBuffer().append(units[idx].mp).append("/").append(units[idx].maxMp).toString().length());
      }
    }
  }

  /**
   * Runs one frame. It advances sprite animations, starts pending actions, resolves party and then
   * enemy animations, and draws the background or flash, the flicker, the sprites, status icons,
   * the state overlay, the member panel and the state 1 effects. Battle progress without input
   * depends on render being called every frame.
   */
  public final void render(Graphics graphics) {
    graphics.setFont(GameCanvas.font);
    for (int idx = 0; idx < sprites.length; idx++) {
      if (sprites[idx] != null) {
        // Catching here means a failing sprite update is printed but does not stop the remaining
        // sprites or the rest of the frame.
        try {
          sprites[idx].act();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    runPendingAction();
    // In the enemy phase the party handler runs for the member under attack, so its hit, dodge and
    // fallen animations progress.
    if (!enemyPhase) {
      handleUnitAction(currentIndex, targetEnemy + unitCount);
    } else {
      handleUnitAction(attackedUnit, targetEnemy + unitCount);
    }
    // For single-target actions only the targeted enemy's sprite is handled in the party phase;
    // for area actions every enemy is. In the enemy phase handleEnemyTurn works on currentEnemy
    // either way.
    if (singleTarget) {
      handleEnemyTurn(targetEnemy, currentEnemy);
    } else {
      for (int idx = 0; idx < enemyCount; idx++) {
        handleEnemyTurn(idx, currentEnemy);
      }
    }
    // A critical frame shakes the screen, vibrates for 200 ms when GameCanvas.loadingSave is set, and
    // replaces the background with a black fill.
    if (critical) {
      if (effect != null) {
        GameCanvas.getInstance().setShake(2, 2, true);
        if (GameCanvas.loadingSave) {
          Display.getDisplay(engine.game).vibrate(200);
        }
      }
      GameCanvas.fillScreen(graphics, 0);
    } else {
      if (pendingSkill != null) {
        // A flashColor of "0" means no flash, so the normal battle background is drawn.
        if (!pendingSkill.flashColor.equals("0")) {
          if (effect != null) {
            if (pendingSkill.flags == 0) {
              // The flash is a white overlay with flashAlpha in the top byte; for example, alpha
              // 205 gives 0xCDFFFFFF. drawBattle is not called while the overlay is shown.
              GameCanvas.fillColorRect(graphics, 0, 0, 240, 320, 0xffffff & 0xffffff | flashAlpha << 24);
              if (flashDir == 0) {
                flashAlpha = Math.min(255, flashAlpha + 50);
              } else if (flashDir == 1) {
                flashAlpha = Math.max(0, flashAlpha - 50);
              }
            } else {
              // ANDing with 0 clears the colour bits, so this overlay is black with flashAlpha
              // opacity.
              GameCanvas.fillColorRect(graphics, 0, 0, 240, 320, 0 & Integer.parseInt(pendingSkill.flashColor, 16) | flashAlpha << 24);
              if (flashDir == 0) {
                flashAlpha = Math.min(255, flashAlpha + 50);
              } else if (flashDir == 1) {
                flashAlpha = Math.max(0, flashAlpha - 50);
              }
            }
          } else {
            // A value ANDed with itself is unchanged, so this overlay uses the skill's own
            // flashColor.
            GameCanvas.fillColorRect(graphics, 0, 0, 240, 320, Integer.parseInt(pendingSkill.flashColor, 16) & Integer.parseInt(pendingSkill.flashColor, 16) | flashAlpha << 24);
            if (flashDir == 0) {
              flashAlpha = Math.min(255, flashAlpha + 50);
            } else if (flashDir == 1) {
              flashAlpha = Math.max(0, flashAlpha - 50);
            }
          }
        } else {
          drawBattle(graphics);
        }
      } else {
        drawBattle(graphics);
      }
    }
    // Alternates black and white full-screen fills on each frame until the count runs out; a count
    // of 10 gives ten frames.
    if (flickerTimer > 0) {
      if (--flickerTimer % 2 == 0) {
        graphics.setColor(0);
      } else {
        graphics.setColor(16777215);
      }
      graphics.fillRect(0, 0, 240, 320);
    }
    // Enemies are drawn first and the party second, so party sprites overlap enemies.
    for (int idx = unitCount; idx < sprites.length; idx++) {
      if (sprites[idx] != null) {
        if (!sprites[idx].hasFlag(64)) {
          sprites[idx].draw(graphics);
        }
      }
    }
    for (int idx = 0; idx < unitCount; idx++) {
      if (sprites[idx] != null) {
        if (!sprites[idx].hasFlag(64)) {
          sprites[idx].draw(graphics);
        }
      }
    }
    // Status types 1 to 3 select frames 0 to 2 of image 111, drawn 17 px above the sprite's head
    // (offsetY - hitBoxHeight - 17). Flagged sprites and sprites in the fallen animation get no icon.
    for (int idx = sprites.length - 1; idx > -1; idx--) {
      if (sprites[idx] != null) {
        if (!sprites[idx].hasFlag(64) && sprites[idx].getIndex() != 7) {
          switch (sprites[idx].statusType) {
            case 1:
              GameCanvas.drawTileFrame(graphics, 0, GameCanvas.getImage(111), sprites[idx].offsetX, sprites[idx].offsetY - sprites[idx].hitBoxHeight - 17, 0, 0, 33, 17);
              break;
            case 2:
              GameCanvas.drawTileFrame(graphics, 1, GameCanvas.getImage(111), sprites[idx].offsetX, sprites[idx].offsetY - sprites[idx].hitBoxHeight - 17, 0, 0, 33, 17);
              break;
            case 3:
              GameCanvas.drawTileFrame(graphics, 2, GameCanvas.getImage(111), sprites[idx].offsetX, sprites[idx].offsetY - sprites[idx].hitBoxHeight - 17, 0, 0, 33, 17);
              break;
            default:
              break;
          }
        }
      }
    }
    switch (state) {
      case 0:
        // The command ring and its label appear only while both sides have someone standing.
        if (countLivingEnemies() != 0 && countLivingUnits() != 0) {
          drawMenuIcons(graphics);
          showMessage(menuLabels[selected]);
        }
        // Because state 0 otherwise waits for input, end conditions are rechecked here every 30
        // frames.
        timer++;
        if (timer > 30) {
          updateBattle();
          timer = 0;
        }
        for (int idx = 0; idx < floatingTexts.size(); idx++) {
          ((StatusMarker) floatingTexts.elementAt(idx)).draw(graphics);
        }
        break;
      case 4:
        // Single-target mode marks the chosen enemy at x + 20, half its height up, and shows its
        // current HP; area mode marks every living enemy.
        if (singleTarget) {
          graphics.drawImage(GameCanvas.getImage(0), findSprite(targetEnemy + unitCount).offsetX + 20, findSprite(targetEnemy + unitCount).offsetY - findSprite(targetEnemy + unitCount).hitBoxHeight / 2, 20);
          showMessage(new StringBuffer().append("当前HP：").append(String.valueOf(enemies[targetEnemy].hp)).toString());
          break;
        }
        for (int idx = 0; idx < enemyCount; idx++) {
          if (enemies[idx].hp > 0) {
            graphics.drawImage(GameCanvas.getImage(0), findSprite(idx + unitCount).offsetX + 20, findSprite(idx + unitCount).offsetY - findSprite(idx + unitCount).hitBoxHeight / 2, 20);
          }
        }
        break;
      case 5:
        // Single-target mode marks selectedUnit; area mode marks every member.
        if (singleTarget) {
          GameCanvas.drawRotatedImage(graphics, GameCanvas.getImage(0), findSprite(selectedUnit).offsetX - 30 - 15, findSprite(selectedUnit).offsetY - 43, 2);
          break;
        }
        for (int idx = 0; idx < unitCount; idx++) {
          GameCanvas.drawRotatedImage(graphics, GameCanvas.getImage(0), findSprite(idx).offsetX - 30 - 15, findSprite(idx).offsetY - 43, 2);
        }
        break;
      case 6:
        if (showingMagic) {
          drawMagicPanel(graphics, GameCanvas.getImage(64), GameCanvas.getImage(65));
        }
        break;
      case 7:
        if (showingItems) {
          drawItemPanel(graphics, GameCanvas.getImage(64), GameCanvas.getImage(65));
        }
        break;
      case 8:
        // The message is blanked so the bar behind the results box stays empty. The heading
        // follows phase, and drawResults draws the page chosen by resultPhase.
        showMessage(" ");
        GameCanvas.drawFramedBox(graphics, GameCanvas.getImage(64), 0, 40, 237, 205, 7160099, 16711552);
        if (phase == 3) {
          GameCanvas.drawOutlinedString(graphics, "战斗失败", 90, 50, 2108462, 16777215);
          drawResults(graphics, 30, 50);
        } else if (phase == 2) {
          GameCanvas.drawOutlinedString(graphics, "战斗胜利", 90, 50, 2108462, 16777215);
          drawResults(graphics, 30, 50);
        }
        break;
      case 9:
        graphics.setColor(16711680);
        graphics.drawString("十全大补丹", 120 - (GameCanvas.font.stringWidth("十全大补丹") >> 1), 160, 0);
        GameCanvas.drawIconType1(graphics, 0, 320);
        GameCanvas.drawIconType4(graphics, 240, 320);
        break;
      case 11:
        // After 15 frames of the defend notice, waiting lets handleUnitAction pass the turn on.
        showMessage("防御加成!!!");
        timer++;
        if (timer > 15) {
          waiting = true;
          timer = 0;
        }
        break;
      case 12:
        drawPopup(graphics);
        break;
      default:
        break;
    }
    // The member panel is hidden during critical frames and once either side is wiped out.
    if (!critical) {
      if (countLivingEnemies() != 0 && countLivingUnits() != 0) {
        drawUnitInfo(graphics, currentIndex);
      }
    }
    // Only state 1 draws effect animations and floating texts on top of everything else.
    switch (state) {
      case 1:
        // Damage numbers stay on screen during either side's post-action pause.
        if (waiting) {
          for (int idx = 0; idx < floatingTexts.size(); idx++) {
            ((StatusMarker) floatingTexts.elementAt(idx)).draw(graphics);
          }
        } else if (delayed) {
          for (int idx = 0; idx < floatingTexts.size(); idx++) {
            ((StatusMarker) floatingTexts.elementAt(idx)).draw(graphics);
          }
        }
        // Drawing follows the command in use: 0 paid skill, 2 magic, 3 attack.
        switch (selected) {
          case 0:
            if (effect == null || pendingSkill == null) {
              return;
            }
            if (singleTarget) {
              effect.draw(graphics);
              if (effectActive && !missed && !blocked) {
                cursor.draw(graphics, effect.offsetX, effect.offsetY, false, false, false);
                cursor.update();
              }
            } else {
              // Area effects are drawn at each snapshot position; entries with a 0 coordinate are
              // skipped.
              for (int idx = 0; idx < targetXs.length; idx++) {
                if (targetXs[idx] != 0 && targetYs[idx] != 0) {
                  effect.draw(graphics, targetXs[idx], targetYs[idx], false, false, false);
                  if (effectActive && !missed && !blocked) {
                    cursor.draw(graphics, targetXs[idx], targetYs[idx], false, false, false);
                    cursor.update();
                  }
                }
              }
            }
            effect.act();
            // When the effect finishes it is dropped and, for flags 0, the fade-out starts. If the
            // caster is still in animation 3, its action ends according to returnMode.
            if (effect.animationDone) {
              effect = null;
              if (pendingSkill.flags == 0) {
                flashAlpha = 255;
                flashDir = 1;
              }
              if (findSprite(currentIndex).getIndex() == 3) {
                if (pendingSkill.returnMode == 0) {
                  findSprite(currentIndex).setState(9, true);
                  return;
                } else if (pendingSkill.returnMode == 1) {
                  effectActive = false;
                  critical = false;
                  missed = false;
                  blocked = false;
                  waiting = true;
                  findSprite(currentIndex).setState(0, true);
                  return;
                }
                return;
              }
              return;
            }
            return;
          case 2:
            // The first frame of a magic command only moves menuStep from 0 to 1. When retreating
            // is set, a finished effect moves to step 2 instead of ending the caster's action
            // here.
            switch (menuStep) {
              case 0:
                menuStep = 1;
                return;
              case 1:
                if (effect == null || pendingSkill == null) {
                  return;
                }
                if (singleTarget) {
                  effect.draw(graphics);
                  if (effectActive && !missed && !blocked) {
                    cursor.draw(graphics, effect.offsetX, effect.offsetY, false, false, false);
                    cursor.update();
                  }
                } else {
                  for (int idx = 0; idx < targetXs.length; idx++) {
                    if (targetXs[idx] != 0 && targetYs[idx] != 0) {
                      effect.draw(graphics, targetXs[idx], targetYs[idx], false, false, false);
                      if (effectActive && !missed && !blocked) {
                        cursor.draw(graphics, targetXs[idx], targetYs[idx], false, false, false);
                        cursor.update();
                      }
                    }
                  }
                }
                effect.act();
                if (effect.animationDone) {
                  effect = null;
                  if (retreating) {
                    menuStep = 2;
                    return;
                  }
                  if (findSprite(currentIndex).getIndex() == 3) {
                    if (pendingSkill.returnMode == 0) {
                      findSprite(currentIndex).setState(9, true);
                    } else if (pendingSkill.returnMode == 1) {
                      effectActive = false;
                      critical = false;
                      missed = false;
                      blocked = false;
                      waiting = true;
                      findSprite(currentIndex).setState(0, true);
                    }
                  }
                  if (pendingSkill.flags == 0) {
                    flashAlpha = 255;
                    flashDir = 1;
                    return;
                  }
                  return;
                }
                return;
              case 2:
                if (effect == null || pendingSkill == null) {
                  return;
                }
                if (singleTarget) {
                  effect.draw(graphics);
                  if (effectActive && !missed && !blocked) {
                    cursor.draw(graphics, effect.offsetX, effect.offsetY, false, false, false);
                    cursor.update();
                  }
                } else {
                  for (int idx = 0; idx < targetXs.length; idx++) {
                    if (targetXs[idx] != 0 && targetYs[idx] != 0) {
                      effect.draw(graphics, targetXs[idx], targetYs[idx], false, false, false);
                      if (effectActive && !missed && !blocked) {
                        cursor.draw(graphics, targetXs[idx], targetYs[idx], false, false, false);
                        cursor.update();
                      }
                    }
                  }
                }
                effect.act();
                if (effect.animationDone) {
                  effect = null;
                  if (pendingSkill.flags == 0) {
                    flashAlpha = 255;
                    flashDir = 1;
                  }
                  if (findSprite(currentIndex).getIndex() == 3) {
                    if (pendingSkill.returnMode == 0) {
                      findSprite(currentIndex).setState(9, true);
                    } else if (pendingSkill.returnMode == 1) {
                      effectActive = false;
                      critical = false;
                      missed = false;
                      blocked = false;
                      waiting = true;
                      findSprite(currentIndex).setState(0, true);
                    }
                  }
                  retreating = false;
                  return;
                }
                return;
              default:
                return;
            }
          case 3:
            // For attacks, only the hit cursor is drawn over the target, placed at half its
            // height.
            if (effectActive && !missed && !blocked) {
              cursor.draw(graphics, findSprite(targetEnemy + unitCount).offsetX, findSprite(targetEnemy + unitCount).offsetY - findSprite(targetEnemy + unitCount).hitBoxHeight / 2, false, false, false);
              cursor.update();
              return;
            }
            return;
          default:
            return;
        }
      case 4:
        return;
      case 5:
        return;
      default:
        break;
    }
  }

  /**
   * The selector is centred on the chosen 36 px icon by offsetting it 19 px. The chosen command is
   * drawn from image 114 and the others from image 113.
   */
  private void drawMenuIcons(Graphics graphics) {
    selector.draw(graphics, menuPositions[selected][0] + 19, menuPositions[selected][1] + 19, false, false, false);
    for (int idx = 0; idx < menuLabels.length; idx++) {
      if (selected == idx) {
        GameCanvas.drawTileFrame(graphics, idx, GameCanvas.getImage(114), menuPositions[selected][0], menuPositions[selected][1], 0, 20, 36, 36);
      } else {
        GameCanvas.drawTileFrame(graphics, idx, GameCanvas.getImage(113), menuPositions[idx][0], menuPositions[idx][1], 0, 20, 36, 36);
      }
    }
  }

  /**
   * Top-left of each command icon, with rows matching menuLabels and the onMenuCommand case
   * numbers.
   */
  public static final int[][] menuPositions = { { 108, 67 }, { 107, 107 }, { 69, 146 }, { 104, 148 }, { 145, 145 }, { 109, 182 } };

  /**
   * Doubles damage in calcDamage. Set by rollCrit during targeting and cleared when the attacker
   * walks back or an enemy strike resolves.
   */
  public boolean critical;

  /**
   * Set when a roll makes the strike miss; suppresses the hit cursor.
   */
  public boolean missed;

  /**
   * Set when rollBlock blocks magic; suppresses the hit cursor.
   */
  public boolean blocked;

  /**
   * When set, a finished magic effect moves menuStep to 2; step 2 clears it.
   */
  public boolean retreating;

  /**
   * Set while the magic panel is open, so render draws it only in that case.
   */
  public boolean showingMagic;

  /**
   * Selected row in the skill list, kept within the list size by updateMagicList.
   */
  public int skillCursor;

  /**
   * Set while the item panel is open, so render draws it only in that case.
   */
  public boolean showingItems;

  /**
   * Draws the bottom panel image at y 251 and the top bar image at y 0.
   */
  private static void drawBackground(Graphics graphics) {
    graphics.drawImage(GameCanvas.getImage(112), 0, 251, 20);
    graphics.drawImage(GameCanvas.getImage(115), 0, 0, 20);
  }

  /**
   * Draws the acting member's portrait, level and 60 px hp/mp bars, only in state 0; for example,
   * hp 150 of 300 fills 30 px.
   */
  private void drawUnitInfo(Graphics graphics, int idx) {
    if (state == 0) {
      GameCanvas.drawTileFrame(graphics, 0, GameCanvas.getImage(GameCanvas.imageIds[units[idx].id]), -20, 320 - GameCanvas.getImage(GameCanvas.imageIds[units[idx].id]).getHeight() + 5, 2, 0, GameCanvas.getImage(GameCanvas.imageIds[units[idx].id]).getWidth(), GameCanvas.getImage(GameCanvas.imageIds[units[idx].id]).getHeight());
      GameCanvas.drawTileFrame(graphics, units[idx].id, GameCanvas.getImage(74), 63, 273, 0, 20, 17, 51);
      graphics.drawImage(GameCanvas.getImage(71), 80, 313, 20);
      GameCanvas.drawNumber(graphics, GameCanvas.getImage(78), String.valueOf(units[idx].level), "0123456789/[", 95, 310, 6, 9, 0, 1, String.valueOf(units[idx].level).length());
      GameCanvas.drawTileFrame(graphics, 0, GameCanvas.getImage(99), 124, 283, 0, 20, 28, 14);
      GameCanvas.drawTileFrame(graphics, 1, GameCanvas.getImage(99), 124, 300, 0, 20, 28, 14);
      graphics.setColor(10380860);
      graphics.fillRect(160, 287, 60, 8);
      graphics.fillRect(160, 302, 60, 8);
      graphics.setColor(16267305);
      graphics.fillRect(160, 287, units[idx].hp * 60 / units[idx].maxHp, 8);
      graphics.setColor(2596602);
      graphics.fillRect(160, 302, units[idx].mp * 60 / units[idx].maxMp, 8);
      GameCanvas.drawNumber(graphics, GameCanvas.getImage(78), new StringBuffer().append(units[idx].hp).append("/").append(units[idx].maxHp).toString(), "0123456789/[", 158, 282, 6, 9, 0, 1, new StringBuffer().append(units[idx].hp).append("/").append(units[idx].maxHp).toString().length());
      GameCanvas.drawNumber(graphics, GameCanvas.getImage(78), new StringBuffer().append(units[idx].mp).append("/").append(units[idx].maxMp).toString(), "0123456789/[", 158, 298, 6, 9, 0, 1, new StringBuffer().append(units[idx].mp).append("/").append(units[idx].maxMp).toString().length());
    }
  }

  /**
   * Pending damage and heal numbers; advanceTurn clears the list at every turn change.
   */
  public Vector floatingTexts;

  /**
   * Shifts the text 5 px left and 45 px up so it starts above the sprite. In this class, style 1
   * is used for normal numbers, 2 for critical hits and 3 for MP. StatusMarker takes extra frames of
   * life where flag stands: a true flag keeps the text one frame longer before it shakes.
   */
  private void addFloatingText(String text, int x, int y, boolean flag, int style) {
    floatingTexts.addElement(new StatusMarker(this, text, x - 5, y - 45, flag ? 1 : 0, style));
  }

  /**
   * Indexed by a hero's id on the results pages.
   */
  public static String[] unitNames = { "吕洋", "杜浒", "赵灿", "段月儿" };

  /**
   * Results page: 0 computes gains, 4 lists experience, 2 lists rewards and gold, 3 lists
   * level-ups, 1 is defeat.
   */
  public int resultPhase;
  /**
   * Experience per member, stored for every member even when a fallen one receives nothing.
   */
  public int[] expGains;
  /**
   * Points per member; the results page totals them for living members only.
   */
  public int[] pointGains;
  /**
   * Accumulated by updateResults from enemy levels plus a random amount.
   */
  public int goldReward;
  public Material[] rewards;
  /**
   * Set when any member levelled; the level-up page is shown only when it is set.
   */
  public boolean leveledUp;

  /**
   * Draws the results page chosen by resultPhase, with lines anchored at x and y.
   */
  private void drawResults(Graphics graphics, int x, int y) {
    graphics.setColor(3355443);
    switch (resultPhase) {
      // Reward lines skip null entries, and the gold line goes on the row after the last reward.
      case 2: {
        int px = x + 40;
        int py = y + 25;
        int lh = GameCanvas.lineHeight + 4;
        int row = 0;
        for (int idx = 0; idx < rewards.length; idx++) {
          if (rewards[idx] != null) {
            GameCanvas.drawOutlinedString(graphics, "获得", px, py + row * lh, 2108462, 16777215);
            GameCanvas.drawOutlinedString(graphics, rewards[idx].name, px + 40, py + row * lh, 2108462, 16777215);
            row++;
          }
        }
        GameCanvas.drawOutlinedString(graphics, "金钱", px, py + row * lh, 2108462, 16777215);
        GameCanvas.drawOutlinedString(graphics, new StringBuffer().append("").append(goldReward).toString(), px + 2 + GameCanvas.font.stringWidth("金钱"), py + row * lh, 2108462, 16777215);
        return;
      }
      case 3: {
        int px = x + 20;
        int py = y + 25;
        int lh = GameCanvas.lineHeight + 4;

        for (int idx = 0; idx < units.length; idx++) {
          if (units[idx].hp > 0) {
            if (justLeveled[idx]) {
              // Move the line up past fallen party members
              int row = idx;
              // Moves the line up when an earlier member is fallen; for example, with member 0
              // fallen, member 1's level-up line is drawn on row 0.
              if (idx == 1) {
                if (units[idx - 1].hp <= 0) {
                  row--;
                }
              } else if (idx == 2) {
                if (units[idx - 1].hp <= 0) {
                  row--;
                }
                if (units[idx - 2].hp <= 0) {
                  row--;
                }
              }
              GameCanvas.drawOutlinedString(graphics, new StringBuffer().append(unitNames[units[idx].id]).append("升级到").append(GameCanvas.heroes[units[idx].id].level).toString(), px, py + lh * row, 2108462, 16777215);
            }
          }
        }
        break;
      }
      // Lines sit 30 px apart, fallen members show 0, and the total counts only living members'
      // points.
      case 4: {
        int px = x;
        int py = y + 20;
        int gainTotal = 0;
        int pointTotal = 0;
        for (int idx = 0; idx < units.length; idx++) {
          if (units[idx].hp > 0) {
            GameCanvas.drawOutlinedString(graphics, new StringBuffer().append(unitNames[units[idx].id]).append("获得：").append(expGains[idx]).append("经验").toString(), px, py + 30 * idx, 2108462, 16777215);
            pointTotal += pointGains[idx];
          } else {
            GameCanvas.drawOutlinedString(graphics, new StringBuffer().append(unitNames[units[idx].id]).append("获得：").append(0).append("经验").toString(), px, py + 30 * idx, 2108462, 16777215);
          }
        }
        GameCanvas.drawOutlinedString(graphics, new StringBuffer().append("获得：").append(pointTotal).append("修为点数").toString(), px, py + 30 * units.length, 2108462, 16777215);
        return;
      }
      default:
        break;
    }
  }

  /**
   * For each enemy, a rate of 45, 245 or 1000 is chosen by tier, and the level gap is enemy level
   * + 10 - member level, floored at 0. The sum of (rate + 5 * level) * gap / 10 is multiplied by
   * 4. For example, a tier-0 level-5 enemy and a level-3 member give 60 * 12 / 10 = 72, so 288.
   */
  private int calcExpGain(Hero unit) {
    int rate = 0;
    int bonusValue = 0;
    for (int idx = 0; idx < enemyTypes.length; idx++) {
      // rate is not reset for each enemy, so an unlisted tier keeps the previous enemy's rate, or
      // 0 for the first.
      if (GameCanvas.bondGroups[enemyTypes[idx]].tier == 0) {
        rate = 45;
      } else if (GameCanvas.bondGroups[enemyTypes[idx]].tier == 1) {
        rate = 245;
      } else if (GameCanvas.bondGroups[enemyTypes[idx]].tier == 2) {
        rate = 1000;
      }
      int gap;
      if ((gap = enemyLevels[idx] + 10 - unit.level) < 0) {
        gap = 0;
      }
      bonusValue += (rate + 5 * unit.level) * gap / 10;
    }
    return bonusValue * 4;
  }

  /**
   * Same shape as calcExpGain with rates 20, 100 and 1000, a gap of enemy level + 8 - member
   * level, and no final multiplier. For example, a tier-0 level-5 enemy and a level-3 member give
   * (20 + 2) * 10 / 10 = 22.
   */
  private int calcPointGain(Hero unit) {
    int rate = 0;
    int bonusValue = 0;
    for (int idx = 0; idx < enemyTypes.length; idx++) {
      if (GameCanvas.bondGroups[enemyTypes[idx]].tier == 0) {
        rate = 20;
      } else if (GameCanvas.bondGroups[enemyTypes[idx]].tier == 1) {
        rate = 100;
      } else if (GameCanvas.bondGroups[enemyTypes[idx]].tier == 2) {
        rate = 1000;
      }
      int gap;
      if ((gap = enemyLevels[idx] + 10 - unit.level - 2) < 0) {
        gap = 0;
      }
      bonusValue += (rate + 2 * (unit.level - 2)) * gap / 10;
    }
    return bonusValue;
  }

  private static Material newReward() {
    return null;
  }

  /**
   * Each confirm moves to the next results page: 4 goes to 2, then to 3 if a level-up happened,
   * then the battle ends with changeState 10. The defeat page ends with scene 13, or, in mode 2,
   * heals everyone and goes to scene 10. resetFlags runs after every confirm.
   */
  private void updateResults() {
    if (GameCanvas.isKeyPressed(176)) {
      switch (resultPhase) {
        case 1:
          if (battleMode == 2) {
            for (int idx = 0; idx < units.length; idx++) {
              units[idx].adjustHp(units[idx].maxHp);
              units[idx].adjustMp(units[idx].maxMp);
            }
            GameCanvas.resetFlags();
            engine.changeState((byte) 10, 6);
            break;
          }
          GameCanvas.resetFlags();
          engine.changeState((byte) 13, 6);
          break;
        case 2:
          if (leveledUp) {
            resultPhase = 3;
            leveledUp = false;
            break;
          }
          GameCanvas.resetFlags();
          engine.changeState((byte) 10, 6);
          break;
        case 3:
          GameCanvas.resetFlags();
          engine.changeState((byte) 10, 6);
          break;
        case 0:
          // Page 0 adds experience and points to living members without checking for level-ups.
          for (int idx = 0; idx < unitCount; idx++) {
            expGains[idx] = calcExpGain(units[idx]);
            pointGains[idx] = calcPointGain(units[idx]);
            if (units[idx].hp > 0) {
              units[idx].exp += expGains[idx];
              GameCanvas.honor += pointGains[idx];
            }
          }
          resultPhase = 4;
          break;
        case 4:
          // One reward slot per enemy. Gold is the sum of enemy levels times 10 plus
          // randomInRange(0, 0, 11); for example, levels 3 and 5 give 80 plus the roll.
          rewards = new Material[enemyCount];
          for (int idx = 0; idx < enemyCount; idx++) {
            rewards[idx] = newReward();
            GameCanvas.bag.add(rewards[idx]);
          }
          for (int idx = 0; idx < enemyCount; idx++) {
            goldReward += enemyLevels[idx];
            GameCanvas.onItemCollected(enemyTypes[idx]);
          }
          goldReward *= 10;
          goldReward += GameCanvas.randomInRange(0, 0, 11);
          GameCanvas.addGold(goldReward, false);
          // Fallen members are set to 1 hp so no one leaves a victory at 0.
          for (int idx = 0; idx < units.length; idx++) {
            if (units[idx].hp <= 0) {
              units[idx].hp = 1;
            }
          }
          resultPhase = 2;
          break;
        default:
          break;
      }
      GameCanvas.resetFlags();
    }
  }
}
