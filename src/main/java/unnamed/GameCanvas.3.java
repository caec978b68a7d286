package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas
extends Canvas
implements Runnable {

    // ================================================================
    // Resources & rendering
    // ================================================================
    public static Font font = Font.getFont(0, 0, 8);
    public static Font altFont;
    public static final int charWidth;
    public Main game;
    public boolean busy2;
    public static Hud camera;
    public static Battle battle;
    public static Figure[] figures;
    public static Figure activeFigure;

    // ================================================================
    // Game state
    // ================================================================
    public static PartyMember[] heroes;               // 玩家队伍
    public static Vector party;             // 队伍列表
    public static Vector activeEffects;

    // UI 配置
    public static String[] heroNames;

    // 技能
    public static Skill[] entryDefs;                // 技能定义
    public static BondGroup[] bondGroups;
    public static RoleInfo[] itemTypes;

    /** Returns the last decimal digit of a number string of one to three characters. */
    public static int parseUnitDigit(String s) {
        int result = 0;
        // Any other length, including an empty string, returns 0. A non-numeric string of length 1
        // to 3 throws NumberFormatException.
        switch (s.length()) {
            case 1: {
                result = Integer.parseInt(s);
                break;
            }
            case 2: {
                result = Integer.parseInt(s);
                // Subtracts the tens so only the unit digit is left. Example: "58" gives 58 - 50 =
                // 8.
                result -= result / 10 * 10;
                break;
            }
            case 3: {
                result = Integer.parseInt(s);
                // Keeps only the last two digits; if they are above 9 the next line keeps the last
                // digit too. Example: "347" gives 47, then 7; "305" gives 5 directly.
                if ((result -= result / 100 * 100) > 9) {
                    result -= result / 10 * 10;
                    break;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Raises or lowers one stat of a hero by that hero's fixed step; the message
     * (if shown) reports the total of count steps.
     */
    private static void applyStatBonus(
            PartyMember member, int stat, int count, boolean announce, boolean raise) {
        // Each call moves the stat by exactly one step, whatever count is. count only scales the
        // number in the message, so a caller applying several steps calls this once per step and
        // announces on one of them.
        switch (stat) {
            case 0 -> {
                // Only hero indices 0 to 3 are handled. Any other index, or a stat outside 0 to 7,
                // leaves the member unchanged and shows no message.
                switch (member.heroIndex) {
                    case 0 -> {
                        if (raise)
                            member.strength += 16;
                        else
                            member.strength -= 16;
                        // The message always says the stat was raised, even when raise is false.
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升力量" + String.valueOf(16 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.strength += 32;
                        else
                            member.strength -= 32;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升力量" + String.valueOf(32 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.strength += 8;
                        else
                            member.strength -= 8;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升力量" + String.valueOf(8 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.strength += 8;
                        else
                            member.strength -= 8;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升力量" + String.valueOf(8 * count));
                    }
                }
            }
            case 1 -> {
                switch (member.heroIndex) {
                    case 0 -> {
                        if (raise)
                            member.skill += 24;
                        else
                            member.skill -= 24;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升技巧" + String.valueOf(24 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.skill += 24;
                        else
                            member.skill -= 24;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升技巧" + String.valueOf(24 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.skill += 16;
                        else
                            member.skill -= 16;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升技巧" + String.valueOf(16 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.skill += 8;
                        else
                            member.skill -= 8;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升技巧" + String.valueOf(8 * count));
                    }
                }
            }
            case 2 -> {
                switch (member.heroIndex) {
                    case 0 -> {
                        if (raise)
                            member.speed += 16;
                        else
                            member.speed -= 16;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升速度" + String.valueOf(16 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.speed += 8;
                        else
                            member.speed -= 8;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升速度" + String.valueOf(8 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.speed += 24;
                        else
                            member.speed -= 24;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升速度" + String.valueOf(24 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.speed += 8;
                        else
                            member.speed -= 8;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升速度" + String.valueOf(8 * count));
                    }
                }
            }
            // Maximum HP and maximum magic go through addMaxHp and addMaxMagic. The plain stats
            // are changed directly.
            case 3 -> {
                switch (member.heroIndex) {
                    case 0 -> {
                        if (raise)
                            member.addMaxHp(480);
                        else
                            member.addMaxHp(-480);
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升生命上限" + String.valueOf(480 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.addMaxHp(560);
                        else
                            member.addMaxHp(-560);
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升生命上限" + String.valueOf(560 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.addMaxHp(400);
                        else
                            member.addMaxHp(-400);
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升生命上限" + String.valueOf(400 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.addMaxHp(360);
                        else
                            member.addMaxHp(-360);
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升生命上限" + String.valueOf(360 * count));
                    }
                }
            }
            case 4 -> {
                switch (member.heroIndex) {
                    case 0 -> {
                        if (raise)
                            member.mind += 8;
                        else
                            member.mind -= 8;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升心法" + String.valueOf(8 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.mind += 8;
                        else
                            member.mind -= 8;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升心法" + String.valueOf(8 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.mind += 16;
                        else
                            member.mind -= 16;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升心法" + String.valueOf(16 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.mind += 24;
                        else
                            member.mind -= 24;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升心法" + String.valueOf(24 * count));
                    }
                }
            }
            case 5 -> {
                switch (member.heroIndex) {
                    case 0 -> {
                        if (raise)
                            member.spirit += 8;
                        else
                            member.spirit -= 8;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升精神" + String.valueOf(8 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.spirit += 8;
                        else
                            member.spirit -= 8;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升精神" + String.valueOf(8 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.spirit += 16;
                        else
                            member.spirit -= 16;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升精神" + String.valueOf(16 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.spirit += 24;
                        else
                            member.spirit -= 24;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升精神" + String.valueOf(24 * count));
                    }
                }
            }
            case 6 -> {
                switch (member.heroIndex) {
                    case 0 -> {
                        if (raise)
                            member.luck += 16;
                        else
                            member.luck -= 16;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升运气" + String.valueOf(16 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.luck += 8;
                        else
                            member.luck -= 8;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升运气" + String.valueOf(8 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.luck += 8;
                        else
                            member.luck -= 8;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升运气" + String.valueOf(8 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.luck += 16;
                        else
                            member.luck -= 16;
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升运气" + String.valueOf(16 * count));
                    }
                }
            }
            // Magic steps run the other way from HP steps: hero 3 gains most magic (240) and hero
            // 0 gains most HP (480).
            case 7 -> {
                switch (member.heroIndex) {
                    case 0 -> {
                        if (raise)
                            member.addMaxMagic(120);
                        else
                            member.addMaxMagic(-120);
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升法力上限" + String.valueOf(120 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.addMaxMagic(80);
                        else
                            member.addMaxMagic(-80);
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升法力上限" + String.valueOf(80 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.addMaxMagic(160);
                        else
                            member.addMaxMagic(-160);
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升法力上限" + String.valueOf(160 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.addMaxMagic(240);
                        else
                            member.addMaxMagic(-240);
                        if (announce)
                            addMessage(heroNames[member.heroIndex] + "共提升法力上限" + String.valueOf(240 * count));
                    }
                }
            }
        }
    }

    public static void addMessage(String message) {
        MenuItem item = new MenuItem();
        // The replacement string equals the tested one, so the text is passed on unchanged.
        if (message.equals("金钱不足.5键继续"))
            message = "金钱不足.5键继续";
        item.text = message;
        // The message is queued as a MenuItem in activeEffects, so activeEffects must be created
        // before any message is added.
        activeEffects.addElement(item);
    }

    /** Last learnable skill of the hero at the given tier, or null. */
    private static Skill findSkill(int heroSlot, int tier) {
        Skill result = null;
        // tier - 1 is compared with the argument, so tier argument 0 matches skills whose tier is
        // 1. Skills of tier 0 are never matched here.
        for (int i = 0; i < itemTypes[heroes[heroSlot].heroIndex].entries.length; i++)
            if (entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].tier - 1 == tier
                    && entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].id != 0)
                result = entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]];
        return result;
    }

    // ================================================================
    // Skill system
    // ================================================================

    /** Required value for the hero's skill at the given tier, or -1. */
    private static int getSkillThreshold(int heroSlot, int tier) {
        // With no matching entry, -1 is returned; unlike findSkill, entries with id 0 still count.
        // Column 1 of the entry holds the threshold.
        int threshold = -1;
        for (int i = 0; i < itemTypes[heroes[heroSlot].heroIndex].entries.length; i++)
            if (entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].tier - 1 == tier)
                threshold = itemTypes[heroes[heroSlot].heroIndex].entries[i][1];
        return threshold;
    }

    /**
     * A tier 0 skill is learned once the hero's level reaches the entry's threshold. A skill of
     * tier t is learned once progress[t - 1] reaches it. Skills with id 0 and skills already in
     * the list are skipped. Every learned skill is announced when announce is true.
     */
    private static void learnAvailableSkills(int heroSlot, boolean announce) {
        for (int i = 0; i < itemTypes[heroes[heroSlot].heroIndex].entries.length; i++) {
            // Entries come from itemTypes by hero index; column 0 indexes entryDefs and column 1
            // holds the required value.
            if (entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].tier == 0) {
                if (itemTypes[heroes[heroSlot].heroIndex].entries[i][1] <= heroes[heroSlot].level)
                    if (heroes[heroSlot].skills.size() == 0) {
                        if (entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].id != 0) {
                            heroes[heroSlot].skills.addElement(entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]]);
                            if (announce)
                                addMessage(heroNames[heroes[heroSlot].heroIndex] + "领悟" + entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].label);
                        }
                    } else if (containsSkill(heroes[heroSlot].skills, entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].id) == -1
                            && entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].id != 0) {
                        heroes[heroSlot].skills.addElement(entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]]);
                        if (announce)
                            addMessage(heroNames[heroes[heroSlot].heroIndex] + "领悟" + entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].label);
                    }
            } else if (itemTypes[heroes[heroSlot].heroIndex].entries[i][1] <= heroes[heroSlot].progress[entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].tier - 1])
                if (heroes[heroSlot].skills.size() == 0) {
                    if (entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].id != 0) {
                        heroes[heroSlot].skills.addElement(entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]]);
                        if (announce)
                            addMessage(heroNames[heroes[heroSlot].heroIndex] + "领悟" + entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].label);
                    }
                } else if (containsSkill(heroes[heroSlot].skills, entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].id) == -1
                        && entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].id != 0) {
                    heroes[heroSlot].skills.addElement(entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]]);
                    if (announce)
                        addMessage(heroNames[heroes[heroSlot].heroIndex] + "领悟" + entryDefs[itemTypes[heroes[heroSlot].heroIndex].entries[i][0]].label);
                }
        }
        // The list is sorted after each pass, so learning order does not decide list order.
        sortBySortKey(heroes[heroSlot].skills);
    }

    /**
     * Adds only tier 0 skills from bondGroups whose level threshold is met, with no messages and
     * no sort. Duplicates and id 0 are skipped as in learnAvailableSkills.
     */
    public static void applyNewSkills(PartyMember member) {
        for (int i = 0; i < bondGroups[member.heroIndex].entries.length; i++)
            if (entryDefs[bondGroups[member.heroIndex].entries[i][0]].tier == 0
                    && bondGroups[member.heroIndex].entries[i][1] <= member.level)
                if (member.skills.size() == 0) {
                    if (entryDefs[bondGroups[member.heroIndex].entries[i][0]].id != 0)
                        member.skills.addElement(entryDefs[bondGroups[member.heroIndex].entries[i][0]]);
                } else if (containsSkill(member.skills, entryDefs[bondGroups[member.heroIndex].entries[i][0]].id) == -1
                        && entryDefs[bondGroups[member.heroIndex].entries[i][0]].id != 0)
                    member.skills.addElement(entryDefs[bondGroups[member.heroIndex].entries[i][0]]);
    }

    /** Returns the id if a skill with it is in the list, else -1. */
    private static int containsSkill(Vector skills, int id) {
        if (skills.size() > 0) {
            int size = skills.size();
            for (int i = 0; i < size; i++) {
                int skillId;
                if ((skillId = ((Skill) skills.elementAt(i)).id) == id)
                    return skillId;
            }
        }
        return -1;
    }

    /**
     * Sets only base stats; the level, HP, magic, party place and hero index are left as they are.
     * The values match the ones in applyFigureStats for the same slot.
     */
    private static void initHeroStats(int heroSlot) {
        switch (heroSlot) {
            case 0 -> {
                if (heroes[0] == null)
                    heroes[0] = new PartyMember();
                heroes[0].strength = 12;
                heroes[0].skill = 8;
                heroes[0].speed = 6;
                heroes[0].mind = 2;
                heroes[0].spirit = 2;
                heroes[0].luck = 4;
            }
            case 1 -> {
                if (heroes[1] == null)
                    heroes[1] = new PartyMember();
                heroes[1].strength = 15;
                heroes[1].skill = 11;
                heroes[1].speed = 4;
                heroes[1].mind = 1;
                heroes[1].spirit = 1;
                heroes[1].luck = 2;
            }
            case 2 -> {
                if (heroes[2] == null)
                    heroes[2] = new PartyMember();
                heroes[2].strength = 9;
                heroes[2].skill = 8;
                heroes[2].speed = 8;
                heroes[2].mind = 2;
                heroes[2].spirit = 2;
                heroes[2].luck = 5;
            }
            case 3 -> {
                if (heroes[3] == null)
                    heroes[3] = new PartyMember();
                heroes[3].strength = 4;
                heroes[3].skill = 2;
                heroes[3].speed = 2;
                heroes[3].mind = 12;
                heroes[3].spirit = 8;
                heroes[3].luck = 6;
            }
        }
    }

    public static boolean isInParty(int heroIndex) {
        boolean found = false;
        // Keeps scanning after a match; the result is the same either way.
        for (int i = 0; i < party.size(); i++)
            if (((PartyMember) party.elementAt(i)).heroIndex == heroIndex)
                found = true;
        return found;
    }

    /** Sets up the hero that joins for the given figure kind and adds it to the party. */
    private static void applyFigureStats(Figure figure) {
        switch (figure.kind) {
            case 4 -> {
                if (heroes[0] == null) {
                    heroes[0] = new PartyMember();
                    heroes[0].slot = 0;
                    heroes[0].level = 2;
                }
                heroes[0].heroIndex = 0;
                heroes[0].strength = 12;
                heroes[0].skill = 8;
                heroes[0].speed = 6;
                heroes[0].mind = 2;
                heroes[0].spirit = 2;
                heroes[0].luck = 4;
                heroes[0].hp = 280;
                heroes[0].maxHp = 280;
                heroes[0].mp = 30;
                heroes[0].maxMp = 30;
                setHeroLevel(0, heroes[0].level, false);
                // The party is not checked first, so adding a hero already in it puts it in twice.
                // isInParty is the check for that.
                party.addElement(heroes[0]);
            }
            case 5 -> {
                if (heroes[1] == null) {
                    heroes[1] = new PartyMember();
                    heroes[1].slot = 0;
                    heroes[1].level = 15;
                }
                heroes[1].heroIndex = 1;
                heroes[1].strength = 15;
                heroes[1].skill = 11;
                heroes[1].speed = 4;
                heroes[1].mind = 1;
                heroes[1].spirit = 1;
                heroes[1].luck = 2;
                heroes[1].hp = 300;
                heroes[1].maxHp = 300;
                heroes[1].mp = 30;
                heroes[1].maxMp = 30;
                setHeroLevel(1, heroes[1].level, false);
                // Hero 1 goes into place 2, which needs at least two members; with fewer it is
                // appended. With exactly two members, place 2 is the end.
                if (party.size() > 1)
                    party.insertElementAt(heroes[1], 2);
                else
                    party.addElement(heroes[1]);
            }
            case 6 -> {
                if (heroes[2] == null) {
                    heroes[2] = new PartyMember();
                    heroes[2].slot = 0;
                    heroes[2].level = 2;
                }
                heroes[2].heroIndex = 2;
                heroes[2].strength = 9;
                heroes[2].skill = 8;
                heroes[2].speed = 8;
                heroes[2].mind = 2;
                heroes[2].spirit = 2;
                heroes[2].luck = 5;
                heroes[2].hp = 260;
                heroes[2].maxHp = 260;
                heroes[2].mp = 30;
                heroes[2].maxMp = 30;
                setHeroLevel(2, heroes[2].level, false);
                // Heroes 2 and 3 go into place 1, just after the first member, when the party has
                // two or more members.
                if (party.size() > 1)
                    party.insertElementAt(heroes[2], 1);
                else
                    party.addElement(heroes[2]);
            }
            case 7 -> {
                if (heroes[3] == null) {
                    heroes[3] = new PartyMember();
                    heroes[3].slot = 0;
                    heroes[3].level = 5;
                }
                heroes[3].heroIndex = 3;
                heroes[3].strength = 4;
                heroes[3].skill = 2;
                heroes[3].speed = 2;
                heroes[3].mind = 12;
                heroes[3].spirit = 8;
                heroes[3].luck = 6;
                heroes[3].hp = 260;
                heroes[3].maxHp = 260;
                heroes[3].mp = 30;
                heroes[3].maxMp = 30;
                setHeroLevel(3, heroes[3].level, false);
                if (party.size() > 1)
                    party.insertElementAt(heroes[3], 1);
                else
                    party.addElement(heroes[3]);
            }
        }
    }

}
