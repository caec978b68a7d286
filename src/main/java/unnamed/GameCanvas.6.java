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
    public static final int charWidth;
    public static final int lineHeight;
    public Main game;
    public boolean paused;
    public static boolean dialogOpen2;
    public boolean active;
    public static short panelHeight;
    public static Sprite[] equipmentTypes;
    public static Hero[] heroes;
    public static Vector party;
    public static Vector allItems;
    public static Vector itemList;
    public static int battleRound;
    public static int battleReward;
    public static int[] columnPositions;
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public static int[] iconIds;
    public static int[][] iconSizes;
    public int selectedIndex2;
    public static int heroSelection;
    public static byte slotSelection;
    public Sprite craftEquipment;
    public int recipeIndex;
    public boolean crafting;
    public int itemIndex;
    public int cursorOffset;
    public int heroIndex;
    public int pickSlot;
    public int animTick;
    public static int animFrame2;
    public static int gold;
    public static Equipment[] equipTable;
    public static Stage bag;
    public static Stage player;
    public static Material[] goods;
    public static ForgeInfo[] effectDefs;

    private void drawHeroPanel(Graphics g, int width, int height, Hero hero) {
        // Centres the panel on the 240x320 screen and lifts it 17 px. For example, width 200 and
        // height 250 give ox = 20 and oy = 35 - 17 = 18.
        int ox = (240 - width) / 2, oy = ((320 - height) / 2) - 17;
        drawFramedBox(g, getImage(64), ox, oy, width, height, 7160099, 16711552);
        drawFramedBox(g, getImage(65), ox + 5, oy + 5, width - 10, 183, 16768926, -1);
        drawTileFrame(g, hero.id, getImage(73), ox + 70 + 15, oy + 8, 0, 20, 33, 13);
        g.drawImage(getImage(71), ox + 70 + 25 + 33, oy + 11, 20);
        // drawNumberText maps each character to its index in "0123456789/[" within image 78, at
        // 6x9 px per glyph. The last argument is the number of characters to draw, so it must
        // match the string being drawn.
        drawNumberText(g, getImage(78), String.valueOf(hero.level), "0123456789/[", ox + 70 + 27 + 33 + 13, oy + 10, 0x06, 0x09, 0, 1, String.valueOf(hero.level).length());
        drawTileFrame(g, 0, getImage(99), ox + 70 + 15, oy + 27, 0, 20, 0x1C, 0x0E);
        drawTileFrame(g, 1, getImage(99), ox + 70 + 15, oy + 57, 0, 20, 0x1C, 0x0E);
        drawTileFrame(g, 2, getImage(99), ox + 15 + 2, oy + 95, 0, 20, 0x1C, 0x0E);
        g.setColor(0);
        g.fillRect((ox + 65 + 6) + 0x1C, (oy + 45) + 2, 0x3E, 10);
        g.fillRect((ox + 65 + 6) + 0x1C, (oy + 75) + 2, 0x3E, 10);
        g.fillRect((ox + 25 + 6) + 0x1C, (oy + 95) + 2, 0x52, 10);
        g.setColor(10380860);
        g.fillRect((ox + 65 + 7) + 0x1C, (oy + 45) + 3, 0x3C, 8);
        g.fillRect((ox + 65 + 7) + 0x1C, (oy + 75) + 3, 0x3C, 8);
        g.fillRect((ox + 25 + 7) + 0x1C, (oy + 95) + 3, 0x50, 8);
        g.setColor(16267305);
        // The bar width is 0x3C (60) * hp / maxHp. Multiplying before dividing keeps integer
        // division from collapsing to 0: hp 30 of maxHp 120 gives 60*30/120 = 15 px. The black
        // 0x3E x 10 rect and the 0x3C x 8 background drawn before this give the bar its 1 px
        // border and empty track.
        g.fillRect((ox + 65 + 7) + 0x1C, (oy + 45) + 3, 0x3C * hero.hp / hero.maxHp, 8);
        g.setColor(2596602);
        g.fillRect((ox + 65 + 7) + 0x1C, (oy + 75) + 3, 0x3C * hero.mp / hero.maxMp, 8);
        g.setColor(2620092);
        // Experience uses a wider 0x50 (80) px track, so the fill is 80 * exp / maxExp.
        g.fillRect((ox + 25 + 7) + 0x1C, (oy + 95) + 3, 0x50 * hero.exp / hero.maxExp, 8);
        drawNumberText(g, getImage(78), String.valueOf(String.valueOf(String.valueOf((new StringBuffer()).append(hero.hp).append("/").append(hero.maxHp)))), "0123456789/[", (ox + 65 + 6) + 0x1C, (oy + 40) + 3, 0x06, 0x09, 0, 1, String.valueOf(String.valueOf(String.valueOf((new StringBuffer()).append(hero.hp).append("/").append(hero.maxHp)))).length());
        drawNumberText(g, getImage(78), String.valueOf(String.valueOf(String.valueOf((new StringBuffer()).append(hero.mp).append("/").append(hero.maxMp)))), "0123456789/[", (ox + 65 + 6) + 0x1C, (oy + 70) + 3, 0x06, 0x09, 0, 1, String.valueOf(String.valueOf(String.valueOf((new StringBuffer()).append(hero.mp).append("/").append(hero.maxMp)))).length());
        drawNumberText(g, getImage(78), String.valueOf(String.valueOf(String.valueOf((new StringBuffer()).append(hero.exp).append("/").append(hero.maxExp)))), "0123456789/[", (ox + 25 + 6) + 0x1C, (oy + 90) + 3, 0x06, 0x09, 0, 1, String.valueOf(String.valueOf(String.valueOf((new StringBuffer()).append(hero.exp).append("/").append(hero.maxExp)))).length());
        g.setColor(10380860);
        g.fillRect(ox + 12 + 2, oy + 73 + 36, 150, 75);
        drawTileFrame(g, 0, getImage(93), ox + 20 + 2, oy + 68 + 44, 0, 20, 14, 14);
        drawTileFrame(g, 3, getImage(93), ox + 20 + 2, oy + 68 + 64, 0, 20, 14, 14);
        drawTileFrame(g, 2, getImage(93), ox + 20 + 2, oy + 68 + 84, 0, 20, 14, 14);
        drawTileFrame(g, 1, getImage(93), ox + 100 + 2, oy + 68 + 44, 0, 20, 14, 14);
        drawTileFrame(g, 4, getImage(93), ox + 100 + 2, oy + 68 + 64, 0, 20, 14, 14);
        drawTileFrame(g, 5, getImage(93), ox + 100 + 2, oy + 68 + 84, 0, 20, 14, 14);
        drawNumberText(g, getImage(78), String.valueOf(hero.attack), "0123456789/[", ox + 35 + 14, oy + 78 + 36, 0x06, 0x09, 0, 1, String.valueOf(hero.attack).length());
        drawNumberText(g, getImage(78), String.valueOf(hero.magicDefense), "0123456789/[", ox + 35 + 14, oy + 78 + 56, 0x06, 0x09, 0, 1, String.valueOf(hero.magicDefense).length());
        drawNumberText(g, getImage(78), String.valueOf(hero.magicAttack), "0123456789/[", ox + 35 + 14, oy + 78 + 76, 0x06, 0x09, 0, 1, String.valueOf(hero.magicAttack).length());
        drawNumberText(g, getImage(78), String.valueOf(hero.defense), "0123456789/[", ox + 115 + 14, oy + 78 + 36, 0x06, 0x09, 0, 1, String.valueOf(hero.defense).length());
        drawNumberText(g, getImage(78), String.valueOf(hero.agility), "0123456789/[", ox + 115 + 14, oy + 78 + 56, 0x06, 0x09, 0, 1, String.valueOf(hero.agility).length());
        drawNumberText(g, getImage(78), String.valueOf(hero.luck), "0123456789/[", ox + 115 + 14, oy + 78 + 76, 0x06, 0x09, 0, 1, String.valueOf(hero.luck).length());
        g.drawImage(getImage(70), (ox + width - 55) - 25, (oy + height - 13) - 5, 0);
        drawNumberText(g, getImage(78), String.valueOf(gold), "0123456789/[", (ox + width - 50), (oy + height - 13) - 3, 0x06, 0x09, 0, 1, String.valueOf(gold).length());
        g.drawImage(getImage(106), ((ox + 50) + 0), ((oy + 78) + 90) - 0, 0);
        g.drawImage(getImage(108), ((ox + 75) + 0), ((oy + 78) + 90) - 0, 0);
        // iconSizes[hero.id] supplies the region's source x and y inside the icon image. cameraY
        // and cameraZ are passed as its width and height.
        drawImageRegion(g, getImage(iconIds[hero.id]), ox + 8, oy + 1, iconSizes[hero.id][0], iconSizes[hero.id][1], cameraY, cameraZ, 2, 0);
        if (party.size() > 1) {
            animTick++;
            // animTick % 4 / 3 is 1 only when animTick % 4 == 3. That moves each arrow 1 px
            // outward on every fourth frame, so the arrows wobble. The arrows are only drawn when
            // there is another hero to switch to.
            drawTileFrame(g, 0, getImage(76), (ox + 5) - animTick % 4 / 3, oy + 45, 0, 0, 10, 9);
            drawTileFrame(g, 0, getImage(76), (ox + 0x49) + animTick % 4 / 3, oy + 45, 2, 0, 10, 9);
        }
    }

    /**
     * Reorders the arguments for drawRegionSprite. The screen position goes both where the sprite
     * expects it and in the last two slots.
     */
    private static void drawImageRegion(Graphics g, Image image, int screenX, int screenY, int imgX, int imgY, int regionWidth, int regionHeight, int rotation, int transform) {
        drawRegionSprite(g, image, imgX, imgY, regionWidth, regionHeight, rotation, screenX, screenY, transform, false, screenX, screenY);
    }

    private void handleListInput() {
        // Back leaves for scene 15. Left and right cycle cameraX through the party with
        // wrap-around. Confirm resets heroIndex and pickSlot before scene 21 so the next screen
        // starts at the first entry.
        if (isKeyPressed(64)) {
            enterScene((byte)15, 2);
        } else if (isKeyPressed(773)) {
            if (--cameraX < 0) {
                cameraX = party.size() - 1;
            }
        } else if (isKeyPressed(3082)) {
            // Modulo keeps the index in 0..party.size()-1. With 3 heroes, index 2 wraps to 0.
            cameraX = (byte) ((cameraX + 1) % party.size());
        } else if (isKeyPressed(176)) {
            heroIndex = 0;
            pickSlot = 0;
            enterScene((byte)21, 4);
        }
    }

    private void handleTabInput() {
        if (isKeyPressed(64)) {
            enterScene((byte)15, 2);
            resetFlags();
        } else if (isKeyPressed(513)) {
            // Three tabs, 0..2, wrap in both directions. Switching to tab 0 or 1 reloads the shop
            // stock from the bag filtered by type: {0} for tab 0, {2, 1} for tab 1. Tab 2 lists
            // recipes from itemList and loads nothing.
            if (--selectedIndex2 < 0) {
                selectedIndex2 = 2;
            }
            if (selectedIndex2 == 1) {
                setShopStock(bag.filter(new int[] {
                    2, 1
                }), 3, 0x19);
            } else if (selectedIndex2 == 0) {
                setShopStock(bag.filter(new int[] {
                    0
                }), 3, 0x19);
            }
        } else if (isKeyPressed(1026)) {
            selectedIndex2 = (byte) ((selectedIndex2 + 1) % 3);
            if (selectedIndex2 == 1) {
                setShopStock(bag.filter(new int[] {
                    2, 1
                }), 3, 0x19);
            } else if (selectedIndex2 == 0) {
                setShopStock(bag.filter(new int[] {
                    0
                }), 3, 0x19);
            }
        }
        if (selectedIndex2 == 0) {
            player.update();
            if (isKeyPressed(176)) {
                cursorOffset = 0;
                // cursorOffset is reset even when the list is empty. The scene only changes if
                // there is something to pick.
                if (!player.isEmpty()) {
                    enterScene((byte)19, 2);
                }
                resetFlags();
            }
        } else if (selectedIndex2 == 1) {
            player.update();
        } else if (selectedIndex2 == 2) {
            // recipe tab
            if (isKeyPressed(176)) {
                if (!itemList.isEmpty()) {
                    // The forge sprite is created before scene 32 opens, because drawRecipePanel
                    // and tryCraft use craftEquipment as soon as that scene runs.
                    craftEquipment = spawnObject(118, 0, false);
                    enterScene((byte)32, 4);
                }
            } else if (isKeyPressed(260)) {
                // Moving left wraps from the first recipe to the last.
                if (--recipeIndex < 0) {
                    recipeIndex = itemList.size() - 1;
                }
            } else if (isKeyPressed(2056) && !itemList.isEmpty()) {
                recipeIndex = (byte) ((recipeIndex + 1) % itemList.size());
            }
        }
    }

    /**
     * Tab headers sit 42 px apart, so the highlight box for tabIndex n is drawn at x1 + 25 + 42n.
     */
    private void drawTabPanel(Graphics g, int width, int height, int tabIndex) {
        int i = width;
        int x = (240 - i) / 2;
        int y = (320 - height) / 2;
        int x1 = x;
        drawFramedBox(g, getImage(64), x, 40, i, 0xCD, 7160099, 16711552);
        drawFramedBox(g, getImage(65), x + 10, 45, i - 20, 26, 16768926, -1);
        drawFramedBox(g, getImage(66), (x1 + 25) + tabIndex * 42, y - 9, 40, 23, 7160099, 16768926);
        animTick++;
        drawTileFrame(g, 0, getImage(76), (x1 + 5) - animTick % 4 / 3, y - 3, 0, 0, 10, 9);
        drawTileFrame(g, 0, getImage(76), (x + i - 10) + animTick % 4 / 3, y - 3, 2, 0, 10, 9);
        drawTileFrame(g, 0, getImage(96), x1 + 31, y - 4, 0, 0, 28, 14);
        drawTileFrame(g, 2, getImage(96), x1 + 75, y - 4, 0, 0, 28, 14);
        drawTileFrame(g, 3, getImage(96), x1 + 115, y - 4, 0, 0, 28, 14);
        if (selectedIndex2 == 0) {
            drawFramedBox(g, getImage(65), x + 10, 75, i - 20, 165, 16768926, -1);
            drawTileFrame(g, 0, getImage(82), 50, 76, 0, 0, 39, 11);
            drawTileFrame(g, 1, getImage(82), 147, 76, 0, 0, 39, 11);
            if (!player.isEmpty()) {
                // The last argument is 1 for a populated bag list and -1 for an empty one. With 6
                // rows of lineHeight each, the list area is 6 * lineHeight px tall.
                drawListPanel(g, 45, 90, 150, 6 * lineHeight, 7160099, 16513520, player.selectedIndex, player.items, player.itemCount, 1);
            } else {
                drawListPanel(g, 45, 90, 150, 6 * lineHeight, 7160099, 16513520, player.selectedIndex, player.items, player.itemCount, -1);
            }
        }
        if (selectedIndex2 == 1) {
            drawFramedBox(g, getImage(65), x + 10, 75, i - 20, 165, 16768926, -1);
            drawTileFrame(g, 0, getImage(82), 50, 76, 0, 0, 39, 11);
            drawTileFrame(g, 1, getImage(82), 147, 76, 0, 0, 39, 11);
            if (!player.isEmpty()) {
                drawListPanel(g, 45, 90, 150, 6 * lineHeight, 7160099, 16513520, player.selectedIndex, player.items, player.itemCount, 1);
            } else {
                drawListPanel(g, 45, 90, 150, 6 * lineHeight, 7160099, 16513520, player.selectedIndex, player.items, player.itemCount, -1);
            }
        }
        if (selectedIndex2 == 2) {
            drawFramedBox(g, getImage(65), x + 10, 75, i - 20, 165, 16768926, -1);
            drawFramedBox(g, getImage(65), 40, 75, 165, 165, 16768926, -1);
            drawTileFrame(g, 0, getImage(82), 50, 76, 0, 0, 39, 11);
            drawTileFrame(g, 1, getImage(82), 147, 76, 0, 0, 39, 11);
            if (!itemList.isEmpty()) {
                // The recipe tab passes 6 instead of 1 to drawListPanel when recipes exist, and -1
                // when itemList is empty.
                drawListPanel(g, 45, 90, 150, 6 * lineHeight, 7160099, 16513520, recipeIndex, itemList, itemList.size(), 6);
            } else {
                drawListPanel(g, 45, 90, 150, 6 * lineHeight, 7160099, 16513520, recipeIndex, itemList, itemList.size(), -1);
            }
        }
    }

    private void drawItemPanel(Graphics g, int width, int height, Hero hero) {
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        drawFramedBox(g, getImage(64), 35, 40, 175, 208, 7160099, 16711552);
        drawFramedBox(g, getImage(65), x + 8, y - 10, width - 10, 64, 16768926, -1);
        drawFramedBox(g, getImage(65), x + 8, y + 56, width - 10, 0x82, 16768926, -1);
        drawFramedBox(g, getImage(66), x + 10, y - 5, 0x37, 0x37, 7160099, 16768926);
        // The hero's equipment sprite is painted and then advanced one frame on every redraw. The
        // animation speed therefore follows the repaint rate.
        equipmentTypes[hero.id].paint(g, (x + 10 + 28), y + 45, false, false, false);
        equipmentTypes[hero.id].nextFrame();
        if (party.size() > 1) {
            animTick++;
            drawTileFrame(g, 0, getImage(76), (x + 10) - animTick % 4 / 3, y + 23, 0, 0, 10, 9);
            drawTileFrame(g, 0, getImage(76), (x + 53) + animTick % 4 / 3, y + 23, 2, 0, 10, 9);
        }
        g.setColor(16513520);
        // Highlights the selected slot row. Rows are 24 px apart, so slot 3 starts at y + 56 + 72.
        g.fillRect(x + 8, (y + 56) + slotSelection * 24, width - 10, font.getHeight() - 1);
        drawTileFrame(g, hero.id, getImage(73), x + 70 + 5, y - 5, 0, 20, 33, 13);
        g.drawImage(getImage(71), x + 70 + 25 + 33, y - 4, 20);
        drawNumberText(g, getImage(78), String.valueOf(hero.level), "0123456789/[", x + 70 + 27 + 33 + 13, y - 4, 0x06, 0x09, 0, 1, String.valueOf(hero.level).length());
        drawTileFrame(g, 0, getImage(99), x + 55 + 15, y + 10, 0, 20, 0x1C, 0x0E);
        drawTileFrame(g, 1, getImage(99), x + 55 + 15, y + 37, 0, 20, 0x1C, 0x0E);
        g.setColor(0);
        g.fillRect((x + 70 + 6) + 0x1C, (y + 15) + 2, 0x3E, 10);
        g.fillRect((x + 70 + 6) + 0x1C, (y + 35) + 2, 0x3E, 10);
        g.setColor(10380860);
        g.fillRect((x + 70 + 7) + 0x1C, (y + 15) + 3, 0x3C, 8);
        g.fillRect((x + 70 + 7) + 0x1C, (y + 35) + 3, 0x3C, 8);
        g.setColor(16267305);
        g.fillRect((x + 70 + 7) + 0x1C, (y + 15) + 3, 0x3C * hero.hp / hero.maxHp, 8);
        g.setColor(2596602);
        g.fillRect((x + 70 + 7) + 0x1C, (y + 35) + 3, 0x3C * hero.mp / hero.maxMp, 8);
        drawNumberText(g, getImage(78), String.valueOf(String.valueOf(String.valueOf((new StringBuffer()).append(hero.hp).append("/").append(hero.maxHp)))), "0123456789/[", (x + 70 + 6) + 0x1C, (y + 10) + 3, 0x06, 0x09, 0, 1, String.valueOf(String.valueOf(String.valueOf((new StringBuffer()).append(hero.hp).append("/").append(hero.maxHp)))).length());
        drawNumberText(g, getImage(78), String.valueOf(String.valueOf(String.valueOf((new StringBuffer()).append(hero.mp).append("/").append(hero.maxMp)))), "0123456789/[", (x + 70 + 6) + 0x1C, (y + 30) + 3, 0x06, 0x09, 0, 1, String.valueOf(String.valueOf(String.valueOf((new StringBuffer()).append(hero.mp).append("/").append(hero.maxMp)))).length());
        drawTileFrame(g, 0, getImage(89), x + 20, y + 58, 0, 0, 0x1B, 0x0D);
        g.setColor(0);
        // Empty slots hold null and only their label tile is drawn. equipped must have at least 5
        // entries, indices 0..4.
        if (hero.equipped[0] != null) {
            g.drawString(equipTable[hero.equipped[0].id].name, x + 65, y + 58, 0);
        }
        drawTileFrame(g, 1, getImage(89), x + 20, y + 58 + 24, 0, 0, 0x1B, 0x0D);
        if (hero.equipped[1] != null) {
            g.drawString(equipTable[hero.equipped[1].id].name, x + 65, (y + 58) - 0 + 23, 0);
        }
        drawTileFrame(g, 2, getImage(89), x + 20, y + 58 + 48, 0, 0, 0x1B, 0x0D);
        if (hero.equipped[2] != null) {
            g.drawString(equipTable[hero.equipped[2].id].name, x + 65, (y + 58) - 0 + 46, 0);
        }
        drawTileFrame(g, 3, getImage(89), x + 20, y + 58 + 72, 0, 0, 0x1B, 0x0D);
        if (hero.equipped[3] != null) {
            g.drawString(equipTable[hero.equipped[3].id].name, x + 65, (y + 58) - 0 + 69, 0);
        }
        drawTileFrame(g, 4, getImage(89), x + 20, y + 58 + 96, 0, 0, 0x1B, 0x0D);
        if (hero.equipped[4] != null) {
            g.drawString(equipTable[hero.equipped[4].id].name, x + 65, (y + 58) - 0 + 92, 0);
        }
        g.drawImage(getImage(103), x + 15, y + height - 36, 0);
        g.drawImage(getImage(105), x + 80, y + height - 36, 0);
        g.drawImage(getImage(106), x + 110, y + height - 36, 0);
        g.drawImage(getImage(109), x + 133, y + height - 36, 0);
    }

    /**
     * Back does not return here, so the confirm and direction checks below still run in the same
     * call.
     */
    private void handleSlotInput() {
        if (isKeyPressed(64)) {
            enterScene((byte)15, 2);
            resetFlags();
        }
        if (isKeyPressed(176)) {
            itemIndex = 0;
            // Every party member's usable list is cleared before it is rebuilt. Without this,
            // repeated confirms would add duplicate entries.
            for (int i = 0; i < party.size(); i++) {
                Hero hero = (Hero) party.elementAt(i);
                heroes[hero.id].usableItems.removeAllElements();
            }
            // collect the items that fit the selected slot
            for (int i = 0; i < allItems.size(); i++) {
                Equipment inventoryItem = (Equipment) allItems.elementAt(i);
                addUsableItem(inventoryItem, slotSelection);
            }
            // Only the currently selected hero's list decides whether the equip scene (20) opens.
            // Otherwise a scrolling message is shown.
            if (((Hero) party.elementAt(heroSelection)).usableItems.size() != 0) {
                enterScene((byte)20, 4);
            } else {
                showScrollText("\u65E0\u8BE5\u7C7B\u578B\u88C5\u5907.");
            }
        } else if (isKeyPressed(513)) {
            if (--heroSelection < 0) {
                heroSelection = party.size() - 1;
            }
        } else if (isKeyPressed(1026)) {
            // heroSelection wraps over the party size. slotSelection wraps over the five slots
            // 0..4.
            heroSelection = (byte) ((heroSelection + 1) % party.size());
        } else if (isKeyPressed(260)) {
            if (--slotSelection < 0) {
                slotSelection = 4;
            }
        } else if (isKeyPressed(2056)) {
            slotSelection = (byte) ((slotSelection + 1) % 5);
        }
    }

    private void drawRecipePanel(Graphics g, int width, int height, ForgeInfo recipe) {
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        drawFramedBox(g, getImage(64), 35, 40, 175, 205, 7160099, 16711552);
        drawFramedBox(g, getImage(65), 40, 45, 165, 26, 16768926, -1);
        drawFramedBox(g, getImage(65), 40, 75, 165, 165, 16768926, -1);
        drawTileFrame(g, 0, getImage(67), x + 50, y - 5, 0, 0, 0x3F, 15);
        g.setColor(7160099);
        g.fillRect(65, 80, 110, 25);
        g.setColor(7160099);
        g.fillRect(65, 110, 110, 25);
        g.setColor(7160099);
        g.fillRect(65, 140, 110, 25);
        g.setColor(7160099);
        g.fillRect(65, 170, 110, 25);
        // The fourth row is repainted in the highlight colour, so the confirm row stands out from
        // the three dark info rows.
        g.setColor(16513520);
        g.fillRect(65, 170, 110, 25);
        if (recipe != null) {
            drawOutlinedString(g, equipTable[recipe.equipmentId].name, (240 - font.stringWidth(equipTable[recipe.equipmentId].name)) / 2, 80, 0, 16777215);
            drawOutlinedString(g, new StringBuffer().append(goods[recipe.materialId1].name).append("X").append(recipe.materialCount1).toString(), (240 - font.stringWidth(new StringBuffer().append(goods[recipe.materialId1].name).append("X").append(recipe.materialCount1).toString())) / 2, 110, 0, 16777215);
            drawOutlinedString(g, new StringBuffer().append(goods[recipe.materialId2].name).append("X").append(recipe.materialCount2).toString(), (240 - font.stringWidth(new StringBuffer().append(goods[recipe.materialId2].name).append("X").append(recipe.materialCount2).toString())) / 2, 140, 0, 16777215);
            drawOutlinedString(g, "\u786e\u5B9A", (240 - font.stringWidth("\u786e\u5B9A")) / 2, 170, 0, 16777215);
        }
        if (crafting) {
            craftEquipment.paint(g, 0x6e, 220, false, false, false);
            craftEquipment.nextFrame();
            // forging animation finished: hand out the result and drop the recipe
            if (craftEquipment.finished) {
                addItemReward(recipe.resultId, true);
                // If the last recipe is selected, the index is moved back one before that recipe
                // is removed, so it stays inside the shorter list. With 4 recipes and index 3, the
                // index becomes 2. When only one recipe is left, the index stays 0 and the list
                // becomes empty.
                if (itemList.size() != 1 && recipeIndex == itemList.size() - 1) {
                    recipeIndex--;
                }
                itemList.removeElement(recipe);
                crafting = false;
                enterScene((byte)17, 2);
            }
        }
        if (recipe != null) {
            // Advances the description scroll by 5 per frame.
            animFrame2 += 5;
            // The clip keeps the scrolling text inside the 150 px column starting at x = 45.
            g.setClip(45, 0, 150, 320);
            drawScrollingText(g, effectDefs[recipe.descriptionId].description, 55, 200, panelHeight, 150);
        }
        // Restores the full-screen clip. Without this, everything painted afterwards would be cut
        // to the text column.
        g.setClip(0, 0, 240, 320);
    }

    private void tryCraft(ForgeInfo recipe) {
        if (isKeyPressed(64)) {
            enterScene((byte)17, 2);
        } else {
            // Confirm is ignored while crafting is in progress, so one forge cannot deduct the
            // materials twice.
            if (!isKeyPressed(176) || crafting) {
                return;
            }
            // Both materials must be in the bag and in at least the required counts. A missing
            // material and a short count show the same message.
            if (bag.findItem(recipe.materialId1) != null && bag.findItem(recipe.materialId2) != null) {
                if (bag.findItem(recipe.materialId1).count >= recipe.materialCount1 && bag.findItem(recipe.materialId2).count >= recipe.materialCount2) {
                    craftEquipment.setAction(1, true);
                    crafting = true;
                    // The materials are deducted when the animation starts, right after crafting
                    // is set. The reward is granted later in drawRecipePanel.
                    bag.findItem(recipe.materialId1).count -= recipe.materialCount1;
                    bag.findItem(recipe.materialId2).count -= recipe.materialCount2;
                } else {
                    showScrollText("\u6750\u6599\u4e0d\u8db3.");
                }
            } else {
                showScrollText("\u6750\u6599\u4e0d\u8db3.");
            }
        }
        // resetFlags runs after Back and after any confirm that passed the early return. It does
        // not run when nothing was pressed or when crafting was already running.
        resetFlags();
    }
}
