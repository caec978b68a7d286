package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static Font smallFont = Font.getFont(0, 0, 8);

    public static Font font;

    public static final int CHAR_WIDTH;

    public static final int LINE_HEIGHT;

    public Main game;

    public boolean paused;

    public boolean ready;

    public static boolean debugMode;

    public static boolean dialogOpen2;

    public boolean active;

    public static boolean battleActive;

    public static boolean dirty;

    public static Figure[] monsterTypes;

    public static PartyMember[] heroes;

    public static Vector party;

    public static int gold;

    public static int cursorY;

    public static Image backBuffer;

    public Graphics backBuffer2;

    public static Image backBuffer3;

    public Graphics backGraphics;

    public static int fadeAlpha;

    public static boolean battleReady;

    public static String[] optionLabels;

    public static short panelHeight;

    public int heroIndex;

    public int pickSlot;

    public int mergeIndex;

    public static String[] noticeLines;

    public static boolean noticeVisible;

    public static String noticeTitle;

    public int heroSelect;

    public int skillSelect;

    public boolean confirmingUpgrade;

    public int scrollOffset2;

    public int animPhase;

    public int animTick;

    public static int menuIndex;

    public int menuCount2;

    public static long frameStartMillis;

    public static byte screenState;

    public boolean busy;

    public static int animFrame2;

    public static int loadingStage;

    public static int frameHeight;

    public static int frameCount;

    public static int currentFrame;

    public static Vector mergeCandidates;

    public static RoleInfo[] itemTypes;

    public static int currentSoundId;

    private void moveHeroSelection() {

        if (isKeyPressed(64)) {

            enterScene((byte) 16, 2);

        } else {

            if (isKeyPressed(513)) {

                if (--heroIndex < 0) {

                    heroIndex = party.size() - 1;
                }

                // With a single member nothing visibly changes, so the slot and animation are left
                // as they were.
                if (party.size() != 1) {

                    pickSlot = 0;

                    animFrame2 = 80;

                }

            } else if (isKeyPressed(1026)) {

                // Wrapping forward uses modulo, so an empty party would divide by zero here; the
                // party is expected to hold at least one member.
                heroIndex = (byte) ((heroIndex + 1) % party.size());

                if (party.size() != 1) {

                    pickSlot = 0;

                    animFrame2 = 80;

                }

            } else if (isKeyPressed(260)) {

                PartyMember partyMember = (PartyMember) party.elementAt(heroIndex);

                if (--pickSlot < 0) {

                    // Wrapping back goes to the last slot of the selected hero; a hero with no
                    // slots would leave pickSlot at -1.
                    pickSlot = heroes[partyMember.id].slots.size() - 1;
                }

                animFrame2 = 80;

            } else if (isKeyPressed(2056)) {

                PartyMember partyMember = (PartyMember) party.elementAt(heroIndex);

                // Uses the same hero's slot count as the wrap above, so both directions stay in
                // range for that hero.
                pickSlot = (byte) ((pickSlot + 1) % heroes[partyMember.id].slots.size());

                animFrame2 = 80;
            }

        }

    }

    private void moveMergeSelection() {

        if (isKeyPressed(64)) {

            enterScene((byte) 15, 2);

        } else {

            if (isKeyPressed(260)) {

                // With no candidates, stepping back gives -1 and stepping forward divides by zero;
                // only the confirm key checks for an empty list.
                if (--mergeIndex < 0) {

                    mergeIndex = mergeCandidates.size() - 1;
                }

            } else if (isKeyPressed(2056)) {

                mergeIndex = (byte) ((mergeIndex + 1) % mergeCandidates.size());

            } else {

                // Confirm is ignored when there is nothing to pick, so showNotice is never given
                // an element from an empty list.
                if (isKeyPressed(176) && !mergeCandidates.isEmpty()) {

                    showNotice((Task) mergeCandidates.elementAt(mergeIndex));
                }

            }

        }

    }

    private void drawMergeMenu(Graphics graphics, int panelW, int panelH) {

        int panelWidth = panelW;

        int panelHeight = panelH;

        int left = (240 - panelWidth) / 2;

        int top = (320 - panelHeight) / 2;

        drawFramedBox(graphics, getImage(64), left, 40, panelWidth, 205, 7160099,
                16711552);

        drawFramedBox(graphics, getImage(65), left + 5, 45, panelWidth - 10, 26,
                16768926, -1);

        drawFramedBox(graphics, getImage(65), left + 5, 75, panelWidth - 10, 165,
                16768926, -1);

        drawTileFrame(graphics, 2, getImage(67), (240 - getImage(67).getWidth()) / 2,
                top - 5, 0, 0, 63, 15);

        drawTileFrame(graphics, 0, getImage(82), left + 10, 76, 0, 0, 39, 11);

        // The two calls differ only in the last argument: -1 for an empty list and 3 otherwise.
        if (mergeCandidates.isEmpty()) {

            drawItemList(graphics, left + 10, 90, 150, 6 * LINE_HEIGHT, 7160099,
                    16513520, mergeIndex, mergeCandidates, mergeCandidates.size(),
                    -1);

        } else {

            drawItemList(graphics, left + 10, 90, 150, 6 * LINE_HEIGHT, 7160099,
                    16513520, mergeIndex, mergeCandidates, mergeCandidates.size(),
                    3);
        }

    }

    private void showNotice(Task task) {

        noticeVisible = true;

        // Description text is wrapped to 166 pixels, with '^' passed as the line break marker.
        noticeLines = wrapText(task.description, font, 166, '^');

        noticeTitle = task.title;

        enterScene((byte) 23, 4);

    }

    private static void hideNotice() {

        noticeVisible = false;

    }

    /**
     * Only the back key closes the notice; it clears the visible flag before returning to scene
     * 22.
     */
    private void closeNotice() {

        if (isKeyPressed(64)) {

            hideNotice();

            enterScene((byte) 22, 4);
        }

    }

    private static void drawNoticePanel(Graphics graphics, int panelHeight) {

        int top = (320 - panelHeight) / 2;

        drawFramedBox(graphics, getImage(64), 35, 40, 175, 205, 7160099,
                16711552);

        drawFramedBox(graphics, getImage(65), 40, 45, 165, 26, 16768926,
                -1);

        drawFramedBox(graphics, getImage(65), 40, 75, 165, 165, 16768926,
                -1);

        drawOutlinedString(graphics, noticeTitle, (240 - font.stringWidth(noticeTitle))
                        / 2, top - 5, 0, 0xffffff);

        // Each wrapped line goes one font height below the previous, starting 20 pixels under the
        // title.
        for (int i = 0; i < noticeLines.length; i++) {

            drawOutlinedString(graphics, noticeLines[i], 42,
                    top + 20 + i * font.getHeight(), 0, 0xffffff);
        }

    }

    private void drawSkillDetail(Graphics graphics, int panelWidth,
                                 int panelHeight, Vector partySnapshot) {

        int panelLeft = (240 - panelWidth) / 2;

        int top = (320 - panelHeight) / 2;

        drawFramedBox(graphics, getImage(64), 35, 40, 175, 205, 7160099,
                16711552);

        drawFramedBox(graphics, getImage(65), 40, 45, 165, 26, 16768926,
                -1);

        drawFramedBox(graphics, getImage(65), 40, 75, 165, 165, 16768926,
                -1);

        drawFramedBox(graphics, getImage(66), panelLeft + 15 + heroSelect * 50,
                top - 8, 50, 20, 7160099, 16768926);

        for (int i = 0; i < partySnapshot.size(); i++) {

            drawTileFrame(graphics, ((PartyMember) partySnapshot.elementAt(i)).id,
                    getImage(73), panelLeft + 22 + i * 50, top - 5, 0, 0, 33, 13);
        }

        if (partySnapshot.size() > 1) {

            // animTick % 4 / 3 is 1 only on every fourth tick, so the arrows twitch one pixel
            // outward once per four frames.
            drawTileFrame(graphics, 0, getImage(76), panelLeft + 5 - animTick % 4
                    / 3, top - 3, 0, 0, 10, 9);

            drawTileFrame(graphics, 0, getImage(76), panelLeft + panelWidth - 10
                    + animTick % 4 / 3, top - 3, 2, 0, 10, 9);
        }

        monsterTypes[heroes[((PartyMember) party.elementAt(heroSelect)).id].id]
                .draw(graphics, panelLeft + 93, 127, false, false, false);

        graphics.setColor(12752762);

        // Clipped to one text line so the scrolling text cannot draw outside its strip; the clip
        // is reset to the full 240x320 screen afterwards.
        graphics.setClip(panelLeft + 8, 201, panelWidth - 11, LINE_HEIGHT);

        graphics.fillRect(panelLeft + 8, 201, panelWidth - 11, LINE_HEIGHT);

        graphics.setColor(255, 255, 255);

        String body = null;

        // A threshold of -1 means the skill has no learnable ability at this slot; then only the
        // upgrade cost is shown, without the trailing full stop.
        if (getSkillThreshold(heroes[((PartyMember) party.elementAt(heroSelect)).id].id, skillSelect) != -1) {

            String trigger = (new StringBuffer())
                    .append(getSkillThreshold(heroes[((PartyMember) party.elementAt(heroSelect)).id].id, skillSelect))
                    .append("段时领悟技能").append(findSkill(heroes[((PartyMember) party.elementAt(heroSelect)).id].id, skillSelect).name)
                    .append("。").toString();

            String upgradeInfo = null;

            // The cost shown, 100 + 300 * level, matches what handleSkillInput charges when the
            // upgrade is confirmed.
            if ((heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect]) < itemTypes[heroes[((PartyMember) party.elementAt(heroSelect)).id].id].maxLevel) {

                upgradeInfo = new StringBuffer()
                        .append("升到")
                        .append((heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect]) + 1)
                        .append("段时需要消耗修为点")
                        .append(100 + heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect]
                                * 300).append("。").toString();

            } else {

                upgradeInfo = "此宿已到达最大段位。";

            }

            body = (new StringBuffer()).append(upgradeInfo).append(trigger)
                    .toString();

        } else {

            String upgradeInfo = null;

            if ((heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect]) < itemTypes[heroes[((PartyMember) party.elementAt(heroSelect)).id].id].maxLevel) {

                upgradeInfo = new StringBuffer()
                        .append("升到")
                        .append((heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect]) + 1)
                        .append("段时需要消耗修为点")
                        .append(100 + heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect]
                                * 300).toString();

            } else {

                upgradeInfo = "此宿已到达最大段位。";
            }

            body = upgradeInfo;
        }

        // When the text has scrolled fully off the left edge, the offset restarts at 80; otherwise
        // it moves 4 pixels each frame.
        if (panelLeft + panelWidth + font.stringWidth(body) - scrollOffset2 < 0) {

            scrollOffset2 = 80;

        } else {

            scrollOffset2 += 4;
        }

        drawScrollingText(graphics, body, panelLeft + 10, 204, GameCanvas.panelHeight, 176);

        graphics.setClip(0, 0, 240, 320);

        graphics.drawImage(getImage(124), 46, 180, 0);

        animTick++;

        // animPhase advances once every four frames, driving the two-step bob of the up and down
        // arrows below.
        if (animTick % 4 == 0) {

            animPhase++;
        }

        drawTileFrame(graphics, 0, getImage(118), 60, 174 - animPhase % 2, 0, 0, 7, 6);

        drawTileFrame(graphics, 1, getImage(118), 60, 195 + animPhase % 2, 0, 0, 7, 6);

        graphics.drawImage(getImage(117), 108, 180, 0);

        drawTileFrame(graphics, skillSelect, getImage(119), 142, 181, 0, 0, 27, 13);

        graphics.drawImage(getImage(123), 125, 181, 0);

        // The per-skill factor differs by role and is multiplied by the current level, so a skill
        // at level 0 always shows 0. For example role 0, skill 3 at level 2 shows 960.
        switch (heroes[((PartyMember) party.elementAt(heroSelect)).id].id) {

            case 0:

                drawTileFrame(graphics, 0, getImage(120), panelLeft + 12, 80, 0, 0,
                        29, 15);

                drawTileFrame(graphics, skillSelect, getImage(116), 50, 181, 0, 0,
                        13, 13);

                graphics.drawImage(getImage(122), 63, 181, 0);

                drawNumberText(graphics, getImage(78),
                        String.valueOf(heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect]),
                        "0123456789/[", 115, 183, 6, 9, 0, 1, String.valueOf(heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect])
                                .length());

                int threshold = 0;

                switch (skillSelect) {

                    case 0:

                        threshold = 16 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 1:

                        threshold = 24 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 2:

                        threshold = 16 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 3:

                        threshold = 480 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 4:

                        threshold = 8 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 5:

                        threshold = 8 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 6:

                        threshold = 16 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 7:

                        threshold = 120 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    default:

                        break;

                }

                drawNumberText(graphics, getImage(78), String.valueOf(threshold),
                        "0123456789/[", 170, 183, 6, 9, 0, 1, String.valueOf(threshold).length());

                break;

            case 1:

                drawTileFrame(graphics, 2, getImage(120), panelLeft + 12, 80, 0, 0,
                        29, 15);

                drawTileFrame(graphics, skillSelect + 16, getImage(116), 50, 181, 0,
                        0, 13, 13);

                graphics.drawImage(getImage(122), 63, 181, 0);

                drawNumberText(graphics, getImage(78),
                        String.valueOf(heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect]),
                        "0123456789/[", 115, 183, 6, 9, 0, 1, String.valueOf(heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect])
                                .length());

                int threshold2 = 0;

                switch (skillSelect) {

                    case 0:

                        threshold2 = 32 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 1:

                        threshold2 = 24 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 2:

                        threshold2 = 8 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 3:

                        threshold2 = 560 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 4:

                        threshold2 = 8 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 5:

                        threshold2 = 8 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 6:

                        threshold2 = 8 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 7:

                        threshold2 = 80 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    default:

                        break;

                }

                drawNumberText(graphics, getImage(78), String.valueOf(threshold2),
                        "0123456789/[", 170, 183, 6, 9, 0, 1, String.valueOf(threshold2).length());

                break;

            case 2:

                drawTileFrame(graphics, 1, getImage(120), panelLeft + 12, 80, 0, 0,
                        29, 15);

                drawTileFrame(graphics, skillSelect + 8, getImage(116), 50, 181, 0,
                        0, 13, 13);

                graphics.drawImage(getImage(122), 63, 181, 0);

                drawNumberText(graphics, getImage(78),
                        String.valueOf(heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect]),
                        "0123456789/[", 115, 183, 6, 9, 0, 1, String.valueOf(heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect])
                                .length());

                int threshold3 = 0;

                switch (skillSelect) {

                    case 0:

                        threshold3 = 8 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 1:

                        threshold3 = 16 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 2:

                        threshold3 = 24 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 3:

                        threshold3 = 400 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 4:

                        threshold3 = 16 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 5:

                        threshold3 = 16 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 6:

                        threshold3 = 8 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 7:

                        threshold3 = 160 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    default:

                        break;

                }

                drawNumberText(graphics, getImage(78), String.valueOf(threshold3),
                        "0123456789/[", 170, 183, 6, 9, 0, 1, String.valueOf(threshold3).length());

                break;

            case 3:

                drawTileFrame(graphics, 3, getImage(120), panelLeft + 12, 80, 0, 0,
                        29, 15);

                drawTileFrame(graphics, skillSelect + 24, getImage(116), 50, 181, 0,
                        0, 13, 13);

                graphics.drawImage(getImage(122), 63, 181, 0);

                drawNumberText(graphics, getImage(78),
                        String.valueOf(heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect]),
                        "0123456789/[", 115, 183, 6, 9, 0, 1, String.valueOf(heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect])
                                .length());

                int threshold4 = 0;

                switch (skillSelect) {

                    case 0:

                        threshold4 = 8 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 1:

                        threshold4 = 8 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 2:

                        threshold4 = 8 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 3:

                        threshold4 = 360 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 4:

                        threshold4 = 24 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 5:

                        threshold4 = 24 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 6:

                        threshold4 = 16 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    case 7:

                        threshold4 = 240 * heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect];

                        break;

                    default:

                        break;

                }

                drawNumberText(graphics, getImage(78), String.valueOf(threshold4),
                        "0123456789/[", 170, 183, 6, 9, 0, 1, String.valueOf(threshold4).length());

                break;

            default:

                break;

        }

        graphics.drawImage(getImage(84), panelLeft + panelWidth - 55 - 49, top + 23, 0);

        // cursorY is drawn as the point balance, the same value spent on upgrades.
        drawNumberText(graphics, getImage(78), String.valueOf(cursorY),
                "0123456789/[", panelLeft + panelWidth - 50, top + 25, 6, 9, 0, 1,
                String.valueOf(cursorY).length());

        graphics.drawImage(getImage(103), panelLeft + 17, top + panelHeight - 39, 0);

        graphics.drawImage(getImage(104), panelLeft + 82, top + panelHeight - 39, 0);

        graphics.drawImage(getImage(106), panelLeft + 108, top + panelHeight - 39,
                0);

        graphics.drawImage(getImage(107), panelLeft + 132, top + panelHeight - 39,
                0);

    }

    private void handleSkillInput() {

        if (confirmingUpgrade) {

            if (isKeyPressed(64)) {

                confirmingUpgrade = false;

                resetFlags();

            } else if (isKeyPressed(176)) {

                // The cost is read from the level before the increment: going from level L to L+1
                // costs 100 + 300*L points, for example 100 for level 0 and 1000 for level 3.
                // Swapping these two steps would charge the next level's price.
                cursorY -= 100 + (heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect])
                        * 300;

                (heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect])++;

                // The new level is applied with the updated value, so the increment above must
                // come first.
                applySkillLevel((PartyMember) party.elementAt(heroSelect), skillSelect,
                        (heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect]),
                        true, true);

                updateRoleState(heroes[((PartyMember) party.elementAt(heroSelect)).id].id, 0, true);

                confirmingUpgrade = false;

                resetFlags();
            }

        } else if (isKeyPressed(64)) {

            enterScene((byte) 15, 2);

            resetFlags();

        } else if (isKeyPressed(176)) {

            // Upgrades stop at the role's maxLevel from itemTypes, indexed by the hero's id; the
            // points check and the confirm step happen only below this cap.
            if ((heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect]) >= itemTypes[heroes[((PartyMember) party.elementAt(heroSelect)).id].id].maxLevel) {

                showScrollText("\u6b64\u5bbf\u5df2\u5230\u8fbe\u6700\u5927\u6bb5\u4f4d..");

            } else if (cursorY >= 100 + (heroes[((PartyMember) party.elementAt(heroSelect)).id].levels[skillSelect])
                    * 300) {

                // The first confirm press only arms confirmingUpgrade; points are spent on the
                // second press, and the back key cancels it.
                confirmingUpgrade = true;

                resetFlags();

            } else {

                showScrollText("\u4fee\u4e3a\u70b9\u6570\u4e0d\u591f.");
            }

        } else if (isKeyPressed(513)) {

            // Changing hero resets the skill to 0, so skillSelect never points past the new hero's
            // slots.
            if (--heroSelect < 0) {

                heroSelect = party.size() - 1;
            }

            skillSelect = 0;

            monsterTypes[heroes[((PartyMember) party.elementAt(heroSelect)).id].id].setAnimation(skillSelect,
                    true);

        } else if (isKeyPressed(1026)) {

            // The byte cast is harmless here as long as the party has fewer than 128 members; the
            // modulo wraps past the last member back to 0.
            heroSelect = (byte) ((heroSelect + 1) % party.size());

            skillSelect = 0;

            monsterTypes[heroes[((PartyMember) party.elementAt(heroSelect)).id].id].setAnimation(skillSelect,
                    true);

        } else if (isKeyPressed(260)) {

            if (--skillSelect < 0) {

                // There are always eight skill slots per hero, so selection wraps between 0 and 7
                // either way.
                skillSelect = 7;
            }

            monsterTypes[heroes[((PartyMember) party.elementAt(heroSelect)).id].id].setAnimation(skillSelect,
                    true);

        } else if (isKeyPressed(2056)) {

            skillSelect = (byte) ((skillSelect + 1) % 8);

            monsterTypes[heroes[((PartyMember) party.elementAt(heroSelect)).id].id].setAnimation(skillSelect,
                    true);
        }

    }

    private static void drawUpgradePanel(Graphics graphics, int panelWidth,
                                         int panelHeight) {

        int left = (240 - panelWidth) / 2;

        int top = (320 - panelHeight) / 2;

        drawFramedBox(graphics, getImage(64), 35, 40, 175, 205, 7160099,
                16711552);

        drawFramedBox(graphics, getImage(65), 40, 45, 165, 26, 16768926,
                -1);

        drawFramedBox(graphics, getImage(65), 40, 75, 165, 165, 16768926,
                -1);

        drawTileFrame(graphics, 4, getImage(67), left + 55, top - 5, 0, 0, 63, 15);

        graphics.setColor(7160099);

        graphics.fillRect(48, 103, 150, 90);

        graphics.setColor(16513520);

        // The highlight bar moves 20 pixels per menu item, matching the 20-pixel spacing of the
        // four labels below.
        graphics.fillRect(48, 110 + menuIndex * 20, 150, 20);

        for (int i = 0; i < 4; i++) {

            // (i * 75) / 5 equals 15 * i, so label i is taken from source row 15 + 15 * i of the
            // strip.
            drawImageClipped(graphics, getImage(83), left + 60, top + 55 + i * 20, 0,
                    15 + (i * 75) / 5, 63, 15);
        }

    }

    private static void drawImageClipped(Graphics graphics, Image image, int dstX,
                                         int dstY, int dstOffsetX, int dstOffsetY, int width, int height) {

        // The clip is reset to the whole 240x320 screen afterwards, not to the caller's previous
        // clip.
        graphics.setClip(dstX, dstY, width, height);

        graphics.drawImage(image, dstX - dstOffsetX, dstY - dstOffsetY, 0);

        graphics.setClip(0, 0, 240, 320);

    }

    // Bubble sort of the vector's skills by their sort key, in place.
    private static Vector sortBySortKey(Vector vector) {

        // An empty vector is returned unchanged.
        if (!vector.isEmpty()) {

            Skill[] skills = new Skill[vector.size()];

            for (int i = 0; i < skills.length; i++) {

                skills[i] = (Skill) vector.elementAt(i);
            }

            vector.removeAllElements();

            // After pass i the largest i + 1 keys are already at the end, so the inner loop
            // shrinks by one each pass. Equal keys are never swapped, so their order is kept.
            for (int i = 0, last = skills.length - 1; i < skills.length - 1; i++) {

                for (int j = 0; j < last - i; j++) {

                    if (skills[j].sortKey > skills[j + 1].sortKey) {

                        Skill sk = skills[j];

                        skills[j] = skills[j + 1];

                        skills[j + 1] = sk;
                    }

                }

            }

            for (int i = 0; i < skills.length; i++) {

                vector.addElement(skills[i]);
            }

        }

        return vector;

    }

    private void handleMenuInput() {

        if (isKeyPressed(260)) {

            if (--menuIndex < 0) {

                menuIndex = menuCount2 - 1;
            }

        } else if (isKeyPressed(2056)) {

            // menuCount2 must be above zero or this modulo divides by zero.
            menuIndex = (byte) ((menuIndex + 1) % menuCount2);

        } else if (isKeyPressed(176)) {

            switch (menuIndex) {

                case 0:

                    // Starting a new game clears all heroes, battle flags and the party before
                    // entering scene 10.
                    for (int i = 0; i < heroes.length; i++) {

                        heroes[i] = null;
                    }

                    battleActive = false;

                    dirty = false;

                    battleReady = false;

                    party.removeAllElements();

                    // Which flag gets set depends on whether save data exists; both paths then
                    // enter the same scene.
                    if (hasSaveData()) {

                        debugMode = true;

                    } else {

                        dialogOpen2 = true;
                    }

                    enterScene((byte) 10, 7);

                    break;

                case 1:

                    enterScene((byte) 7, 4);

                    break;

                case 2:

                    enterScene((byte) 6, 4);

                    break;

                case 3:

                    enterScene((byte) 9, 4);

                    break;

                default:

                    break;

            }

        } else if (isKeyPressed(64)) {

            enterScene((byte) 15, 4);
        }

    }

    public final void run() {

        while (!ready) {

            try {

                // Keys are read only when loadingStage is -1; during a loading reveal, presses are
                // neither polled nor acted on.
                if (loadingStage == -1) {

                    updateKeyState();

                    updateInput();
                }

                frameStartMillis = System.currentTimeMillis();

                if (busy) {

                    updateFade();

                } else {

                    repaint();

                    serviceRepaints();

                    // After this line frameStartMillis holds the time taken to paint the frame,
                    // not a timestamp; it is measured but the sleep below does not subtract it.
                    frameStartMillis = System.currentTimeMillis() - frameStartMillis;

                    if (screenState == 10) {

                        // Screen state 10 runs at a 40 ms frame (about 25 fps); every other screen
                        // runs at 50 ms (20 fps). While busy, no sleep happens and updateFade runs
                        // as fast as the loop spins.
                        sleepFrame(40);

                    } else {

                        sleepFrame(50);
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

        }

        // Reached only once ready turns true; the current sound is stopped before the game is shut
        // down.
        stopSound(currentSoundId, true);

        game.shutdown();
    }

    /**
     * Busy-waits with Thread.yield until the time has passed rather than calling Thread.sleep, so
     * the thread keeps the CPU but is never interrupted.
     */
    private static void sleepFrame(int timeoutMillis) {

        long startMillis = System.currentTimeMillis();

        do {

            Thread.yield();

        } while (System.currentTimeMillis() - startMillis < timeoutMillis);

    }

    // Reveals the image strip by strip, one more line per call; once done, draws it whole.
    private static void drawScrollingImage(Graphics graphics, Image image, int x, int y) {

        if (currentFrame < frameCount) {

            currentFrame++;

            // The loop starts at frameHeight - 2, so the last strip is never drawn while
            // revealing; it only appears once the whole image is drawn in the else branch. Strips
            // are frameCount pixels tall and each call grows the visible height of every strip by
            // one pixel.
            for (int row = frameHeight - 1; --row >= 0; ) {

                drawImageClipped(graphics, image, x, y + row * frameCount, 0,
                        row * frameCount, image.getWidth(), currentFrame);
            }

        } else {

            // Setting loadingStage to -1 is what lets run() start polling keys again, so input
            // stays ignored until the reveal has finished.
            loadingStage = -1;

            graphics.drawImage(image, x, y, 0);
        }

    }

}
