package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int charWidth;
    public static final int lineHeight;
    public boolean ready;
    public boolean paused;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public boolean active;
    public static Sprite effectSprite;
    public static Hero[] heroes;
    public static Vector party;
    public static Vector allItems;
    public static int gold;
    public int scrollOffset;
    public static String[] textLines;
    public int menuSelection;
    public int menuCount;
    public static boolean[][] tileBlocked;
    public static boolean[][] clearedGrid;
    public static int mapColumns;
    public static int mapRows;
    public static int[] tileIds;
    public static int[] tileFlags;
    public int lastKey;
    public static int frameCount;
    public static boolean debugMode;
    public static final short[] flagTable;
    public static final int dialogTextY;
    public static byte displayMode;
    public static boolean listDirty;
    public static int minLevel;
    public static int maxLevel;
    public Vector buyItems;
    public Vector sellItems;
    public static byte priceMode;
    public static int selected;
    public Material selectedGoods;
    public static int buyCount;
    public static int unitPrice;
    public static boolean dialogActive;
    public String[] dialogOptions;
    public int dialogSelected;
    public byte choice;
    public static Equipment[] equipTable;
    public static Stage bag;
    public static Stage player;
    public static Material[] goods;
    public static Notice[] npcs;
    public static Skill[] entryDefs;
    public static BondGroup[] bondGroups;

    /**
     * Rebuilds both trade lists. Type 3 offers every level-matched sellable entry, type 0 only
     * category 0, type 1 categories 1 and 2, type 2 categories 3 and 4; any other type leaves both
     * lists empty. The sell list always holds owned items whose equipState is 0, for every handled
     * type.
     */
    private void refreshLists(int type) {
        listDirty = false;
        buyItems = new Vector();
        sellItems = new Vector();

        if (type == 3) {
            for (int i = 0; i < equipTable.length; i++)
                if (equipTable[i].level >= minLevel && equipTable[i].level <= maxLevel && equipTable[i].saleFlag == 1)
                    buyItems.addElement(equipTable[i]);

            for (int i = 0; i < allItems.size(); i++) {
                if (((Equipment) allItems.elementAt(i)).equipState != 0)
                    continue;
                sellItems.addElement(allItems.elementAt(i));
            }

        } else if (type == 0) {
            for (int i = 0; i < equipTable.length; i++)
                if (equipTable[i].category == type && equipTable[i].level >= minLevel
                        && equipTable[i].level <= maxLevel && equipTable[i].saleFlag == 1)
                    buyItems.addElement(equipTable[i]);

            for (int i = 0; i < allItems.size(); i++) {
                if (((Equipment) allItems.elementAt(i)).equipState != 0)
                    continue;
                sellItems.addElement(allItems.elementAt(i));
            }

        } else if (type == 1) {
            for (int i = 0; i < equipTable.length; i++)
                if ((equipTable[i].category == 1 || equipTable[i].category == 2) && equipTable[i].level >= minLevel
                        && equipTable[i].level <= maxLevel && equipTable[i].saleFlag == 1)
                    buyItems.addElement(equipTable[i]);

            for (int i = 0; i < allItems.size(); i++) {
                if (((Equipment) allItems.elementAt(i)).equipState != 0)
                    continue;
                sellItems.addElement(allItems.elementAt(i));
            }

        } else if (type == 2) {
            for (int i = 0; i < equipTable.length; i++)
                if ((equipTable[i].category == 3 || equipTable[i].category == 4) && equipTable[i].level >= minLevel
                        && equipTable[i].level <= maxLevel && equipTable[i].saleFlag == 1)
                    buyItems.addElement(equipTable[i]);

            for (int i = 0; i < allItems.size(); i++) {
                if (((Equipment) allItems.elementAt(i)).equipState != 0)
                    continue;
                sellItems.addElement(allItems.elementAt(i));
            }

        }

        // Rebuilding always returns to the buy tab so the cursor is not left on a stale sell row.
        priceMode = 0;
    }

    private static void markListDirty() {
        listDirty = true;
    }

    /**
     * Level bounds must be stored before refreshLists, which filters on them; both ends are
     * inclusive, so min 3 and max 5 admits levels 3, 4 and 5.
     */
    private void openTradeWindow(int type, int min, int max) {
        minLevel = min;
        maxLevel = max;
        refreshLists(type);
        setTab((byte) 0);
        enterScene((byte) 31, 4);
        resetFlags();

    }

    /**
     * Bounds go back to -1 on close, which makes any later refresh without new bounds match only
     * level -1 entries.
     */
    private void resetTradeState() {
        markListDirty();
        refreshTaskProgress();
        minLevel = -1;
        maxLevel = -1;

        enterScene((byte) 10, 2);

    }

    /**
     * Only tabs 0 and 1 reset the cursor; any other value keeps the current selection.
     */
    private static void setTab(byte tab) {
        priceMode = tab;

        switch (priceMode) {
        case 0:
            selected = 0;
            return;

        case 1:
            selected = 0;
            break;

        default:
            break;
        }
    }

    private void drawTradeWindow(Graphics g, int popW, int popH) {
        // Centres the popup on a 240 by 320 screen, e.g. popW 200 gives x = 20.
        int x = (240 - popW) / 2;
        int y = (320 - popH) / 2;

        font.getHeight();
        drawFramedBox(g, getImage(64), 35, 40, 175, 205, 7160099, 16711552);

        drawFramedBox(g, getImage(65), 40, 45, 165, 26, 16768926, -1);

        drawFramedBox(g, getImage(65), 40, 75, 165, 165, 16768926, -1);

        // Tab highlight moves 70 pixels per tab index, so tab 0 sits at x + 20 and tab 1 at x +
        // 90.
        drawFramedBox(g, getImage(66), x + 20 + priceMode * 70, y - 9, 70, 23, 7160099, 16768926);

        drawOutlinedString(g, "买", x + 60 - font.stringWidth("买"), y - 7, 0, 0xffffff);
        drawOutlinedString(g, "卖", x + 60 + 70 - font.stringWidth("卖"), y - 7, 0, 0xffffff);

        if (priceMode == 0) {
            drawOutlinedString(g, "名称", 45, 74, 0, 0xffffff);
            drawOutlinedString(g, "等级", 45 + font.stringWidth("等级") + 20, 74, 0, 0xffffff);
            drawOutlinedString(g, "价格", 195 - font.stringWidth("价格"), 74, 0, 0xffffff);

            // A visible row count of -1 is passed when the list is empty, in place of the normal 5
            // rows.
            if (!buyItems.isEmpty())
                drawItemList(g, 45, 92, 150, 5 * lineHeight, 7160099, 16513520, selected,
                        buyItems, buyItems.size(), 5);
            else
                drawItemList(g, 45, 92, 150, 5 * lineHeight, 7160099, 16513520, selected,
                        buyItems, buyItems.size(), -1);
        } else if (priceMode == 1) {
            drawOutlinedString(g, "名称", 45, 74, 0, 0xffffff);
            drawOutlinedString(g, "等级", 45 + font.stringWidth("等级") + 20, 74, 0, 0xffffff);
            drawOutlinedString(g, "价格", 195 - font.stringWidth("价格"), 74, 0, 0xffffff);

            if (!sellItems.isEmpty())
                drawItemList(g, 45, 92, 150, 5 * lineHeight, 7160099, 16513520, selected,
                        sellItems, sellItems.size(), 5);
            else
                drawItemList(g, 45, 92, 150, 5 * lineHeight, 7160099, 16513520, selected,
                        sellItems, sellItems.size(), -1);
        }

        g.drawImage(getImage(70), x + popW - 55 - 25, y + popH - 13 - 27, 0);
        drawNumberText(g, getImage(78), String.valueOf(gold), "0123456789/[", x + popW - 50, y + popH - 13 - 25, 6, 9,
                0, 1, String.valueOf(gold).length());
    }

    private void handleTradeInput() {
        // Back leaves the shop before any tab or list key is considered.
        if (isKeyPressed(64)) {
            resetTradeState();
            resetFlags();
            return;
        }
        // Switching tabs consumes the key; pressing the key of the already active tab falls
        // through to nothing.
        if (isKeyPressed(513)) {
            if (priceMode != 0) {
                setTab((byte) 0);
                return;
            }
        } else if (isKeyPressed(1026)) {
            if (priceMode != 1) {
                setTab((byte) 1);
                return;
            }
        } else if (priceMode == 1) {
            if (!sellItems.isEmpty()) {
                if (isKeyPressed(176)) {
                    // Sell refund is a quarter of the catalogue price looked up by id, so an item
                    // listed at 100 returns 25 gold (integer division truncates, 3 becomes 0).
                    gold += equipTable[((Equipment) sellItems.elementAt(selected)).id].price / 4;
                    // Removes every owned entry sharing the sold uid; the index keeps advancing
                    // after a removal, so an immediately following duplicate would be skipped.
                    for (int i = 0; i < allItems.size(); i++)
                        if (((Equipment) allItems.elementAt(i)).uid == ((Equipment) sellItems.elementAt(selected)).uid)
                            allItems.removeElementAt(i);

                    sellItems.removeElementAt(selected);
                    // After removing the last row the cursor would point past the end; pulling it
                    // back one keeps it on the new last row, while an emptied list leaves it at
                    // its old value.
                    if (!sellItems.isEmpty() && selected == sellItems.size())
                        selected--;
                    return;
                }
                if (isKeyPressed(260)) {
                    if (--selected < 0) {
                        selected = sellItems.size() - 1;
                        return;
                    }
                } else if (isKeyPressed(2056))
                    selected = (byte) ((selected + 1) % sellItems.size());

            }
        } else if (priceMode == 0) {
            // Every buy action below indexes buyItems, so an empty list must return before any key
            // is handled.
            if ((buyItems.isEmpty()))
                return;
            if (isKeyPressed(176)) {
                // Affordability is checked against the listed entry's price but the deduction uses
                // the catalogue price by id; both must stay equal or gold can go negative.
                if (gold >= ((Equipment) buyItems.elementAt(selected)).price) {
                    gold -= equipTable[((Equipment) buyItems.elementAt(selected)).id].price;
                    addItemReward(((Equipment) buyItems.elementAt(selected)).id, true);
                    // The bought entry is appended to the sell list directly, so it can be sold
                    // back before the lists are rebuilt.
                    sellItems.addElement(buyItems.elementAt(selected));
                } else {
                    addMessage("金钱不足.5键继续");
                }
            } else if (isKeyPressed(260)) {
                if (--selected < 0) {
                    selected = buyItems.size() - 1;

                }
            } else if (isKeyPressed(2056))
                selected = (byte) ((selected + 1) % buyItems.size());
        }
    }

    private void resetBuyCount() {
        buyCount = 0;
        selectedGoods = null;
        enterScene((byte) 27, 4);

    }

    /**
     * The down key lowers the quantity but never below 1; the up key raises it within the limit
     * for the current mode.
     */
    private void handleBuyKeys() {
        if (isKeyPressed(2056)) {
            buyCount--;
            if (buyCount < 1) {
                buyCount = 1;

            }
        } else if (isKeyPressed(260)) {
            switch (displayMode) {
            case 0:
                if (bag.findGoods(selectedGoods.id) == null) {
                    // Buying caps the combined owned and pending amount below 99, so with 95 held
                    // the count can reach at most 3.
                    if (buyCount < 99)
                        buyCount++;
                } else if (buyCount + bag.findGoods(selectedGoods.id).quantity < 99)
                    buyCount++;
                break;

            case 1:
                // Selling cannot exceed the quantity held; this assumes the goods exist in the bag
                // in sell mode.
                if (buyCount < bag.findGoods(selectedGoods.id).quantity)
                    buyCount++;
                break;

            default:
                break;
            }
        } else if (isKeyPressed(176)) {
            // Total cost or proceeds is the count times the unit price, e.g. 4 at 25 gives 100.
            int _sum = buyCount * unitPrice;
            switch (displayMode) {
            case 0:
                // The held-amount check reads the stage's current selection rather than
                // selectedGoods, so both must refer to the same goods.
                if (bag.findGoods(selectedGoods.id) == null || bag.findGoods(player.getSelected().id).quantity < 99) {
                    if (gold >= _sum) {
                        // Goods are added one at a time, so the stack grows by buyCount.
                        for (int i = 0; i < buyCount; i++)
                            bag.addGoods(selectedGoods);
                        showScrollText("获得 " + selectedGoods.name + "×" + buyCount);
                        addGold(-_sum, false);
                        // Resetting clears the count and selection and returns to scene 27 only
                        // after a successful trade.
                        resetBuyCount();

                    } else {
                        showScrollText("金钱不足");
                    }
                } else {
                    showScrollText("已经持有最大数量");
                }
                break;

            case 1:
                // Each unit sold goes through craftItem once before the proceeds are credited.
                for (int i = 0; i < buyCount; i++)
                    craftItem(selectedGoods.id);
                showScrollText("金钱增加" + _sum);
                addGold(_sum, false);
                resetBuyCount();
                break;

            default:
                break;
            }
        } else if (isKeyPressed(64)) {
            resetBuyCount();
        }
    }

    /**
     * Builds up to four options; a null or empty option leaves its slot null, and slots beyond
     * count are never filled. A count above 4 leaves the extra slots null.
     */
    public final void openDialog(int count, String option1, String option2, String option3, String option4) {
        dialogOptions = new String[count];
        if (option1 != null && !option1.equals("") && count >= 1)
            dialogOptions[0] = option1;
        if (option2 != null && !option2.equals("") && count >= 2)
            dialogOptions[1] = option2;
        if (option3 != null && !option3.equals("") && count >= 3)
            dialogOptions[2] = option3;
        if (option4 != null && !option4.equals("") && count >= 4)
            dialogOptions[3] = option4;
        dialogSelected = 0;
        dialogActive = true;
        enterScene((byte) 26, 4);
    }

    public static void setChoice(byte choice) {
        getInstance().choice = choice;
    }

    public static byte getChoice() {
        return getInstance().choice;
    }

    private static void drawChestDialog(Graphics g) {
        drawOutlinedString(g, "宝箱有锁，是否开启", 240 - font.stringWidth("宝箱有锁，是否开启") >> 1, dialogTextY,
                2108462, 16777215);
        drawLeftSoftKey(g, 2, 318);
        drawRightSoftKey(g, 238, 318);
    }

    /**
     * Back records choice 2, confirm records choice 1; with neither key the previous choice is
     * kept.
     */
    private void handleChoiceKeys() {
        if (isKeyPressed(64))
            choice = 2;
        else if (isKeyPressed(176))
            choice = 1;

    }

    /**
     * The stage is prepared only once; later calls reuse it and ignore the new price mode.
     */
    public static void setShopStock(Stage stage, int priceMode, int level) {
        player = stage;
        if (!player.isReady())
            player.prepare(0, priceMode);

    }

    private static void loadEquips() {
        DataInputStream dataInputStream = openStream("/Equip.bin");
        try {
            // skip the header bytes
            int diff = dataInputStream.readUnsignedByte();
            for (int i = 0; i < diff; i++)
                dataInputStream.readByte();
            // Record count is an unsigned short, so at most 65535 entries, each id taken from its
            // position.
            int length = dataInputStream.readUnsignedShort();
            equipTable = new Equipment[length];
            for (int i = 0; i < length; i++) {
                Equipment equip = new Equipment();
                equip.id = (short) i;
                equip.name = dataInputStream.readUTF();
                equip.description = dataInputStream.readUTF();
                equip.price = dataInputStream.readInt();
                equip.category = dataInputStream.readByte();
                equip.attrCount = dataInputStream.readByte();
                // Attribute array size comes from a signed byte; a negative count would throw here
                // and stop loading.
                equip.attrs = new byte[equip.attrCount];
                for (int j = 0; j < equip.attrs.length; j++)
                    equip.attrs[j] = dataInputStream.readByte();
                equip.saleFlag = dataInputStream.readByte();
                equip.equipState = dataInputStream.readByte();
                // This byte is read only to keep the stream aligned with the record layout.
                dataInputStream.readByte();
                equip.level = dataInputStream.readByte();
                equip.hpBonus = dataInputStream.readShort();
                equip.mpBonus = dataInputStream.readShort();
                equip.attackBonus = dataInputStream.readShort();
                equip.defenseBonus = dataInputStream.readShort();
                equip.magicBonus = dataInputStream.readShort();
                equip.resistBonus = dataInputStream.readShort();
                equip.speedBonus = dataInputStream.readShort();
                equip.hitBonus = dataInputStream.readShort();
                equip.dodgeBonus = dataInputStream.readShort();
                equip.effectType = dataInputStream.readByte();
                equip.effectValue = dataInputStream.readByte();
                equipTable[i] = equip;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadGoods() {
        DataInputStream dataInputStream = openStream("/goods.bin");
        try {
            // skip the header bytes
            int diff = dataInputStream.readUnsignedByte();
            for (int i = 0; i < diff; i++)
                dataInputStream.readByte();
            int length = dataInputStream.readUnsignedShort();
            goods = new Material[length];
            for (int i = 0; i < length; i++) {
                Material goodsInfo = new Material();
                goodsInfo.id = (short) i;
                goodsInfo.name = dataInputStream.readUTF();
                goodsInfo.description = dataInputStream.readUTF();
                goodsInfo.price = dataInputStream.readShort();
                goodsInfo.category = dataInputStream.readByte();
                goodsInfo.usableIn = dataInputStream.readByte();
                goodsInfo.targetType = dataInputStream.readByte();
                goodsInfo.effectType = dataInputStream.readByte();
                goodsInfo.iconIndex = dataInputStream.readByte();
                goodsInfo.effectMin = dataInputStream.readShort();
                goodsInfo.effectMax = dataInputStream.readShort();
                goodsInfo.statusId = dataInputStream.readByte();
                goodsInfo.statusTurns = dataInputStream.readByte();
                goodsInfo.rarity = dataInputStream.readByte();
                goods[i] = goodsInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadTasks() {
        DataInputStream dataInputStream = openStream("/task.bin");
        try {
            // skip the header bytes
            int diff = dataInputStream.readUnsignedByte();
            for (int i = 0; i < diff; i++)
                dataInputStream.readByte();
            int length = dataInputStream.readUnsignedShort();
            npcs = new Notice[length];
            for (int i = 0; i < length; i++) {
                Notice notice = new Notice();
                notice.title = dataInputStream.readUTF();
                notice.description = dataInputStream.readUTF();
                // Third string in each task record is skipped to stay aligned.
                dataInputStream.readUTF();
                notice.required = dataInputStream.readByte();
                notice.id = (short) i;
                npcs[i] = notice;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void finishReadyTasks() {
        // Only the first slot is tested as a sign that tasks loaded; a later null slot would still
        // fail in the loop.
        if (npcs[0] == null)
            return;
        for (int i = npcs.length, j = 0; j < i; j++) {
            Notice notice = npcs[j];
            // Ready means accepted, not finished, not a manual kind, and progress at least the
            // required amount.
            if (notice.accepted == true && notice.finished != true && notice.kind != Notice.KIND_MANUAL
                    && notice.progress >= notice.required) {
                // The progress flag for this slot is copied from slot 1 before the quest
                // completes.
                flagTable[j] = flagTable[1];
                completeQuest(notice.id);
            }
        }
    }

    private static void refreshTaskProgress() {
        // With an empty bag, item-kind tasks keep their previous progress.
        if (bag.itemCount <= 0)
            return;
        for (int i = npcs.length, j = 0; j < i; j++) {
            Notice notice = npcs[j];
            if (notice.kind == Notice.KIND_ITEM && bag.findGoods(notice.targetId) != null)
                notice.progress = bag.findGoods(notice.targetId).quantity;
        }
    }

    /**
     * Event tasks count one per matching collection, only while accepted and unfinished.
     */
    public static void onItemCollected(int itemID) {
        for (int i = npcs.length, j = 0; j < i; j++) {
            Notice notice = npcs[j];
            if (notice.kind == Notice.KIND_EVENT && notice.accepted == true && notice.finished != true
                    && notice.targetId == itemID)
                notice.progress++;
        }
    }

    private static void loadSkills() {
        DataInputStream dataInputStream = openStream("/Skill.bin");
        try {
            // skip the header bytes
            int diff = dataInputStream.readUnsignedByte();
            for (int i = 0; i < diff; i++)
                dataInputStream.readByte();
            int length = dataInputStream.readUnsignedShort();
            entryDefs = new Skill[length];
            for (int i = 0; i < length; i++) {
                Skill entry = new Skill();
                // Ids are stored as bytes, so records past index 127 wrap to negative ids.
                entry.id = (byte) i;
                entry.name = dataInputStream.readUTF();
                entry.description = dataInputStream.readUTF();
                // This byte and the four shorts further down are skipped to stay aligned with the
                // record layout.
                dataInputStream.readByte();
                entry.kind = dataInputStream.readByte();
                entry.cost = dataInputStream.readShort();
                entry.power = dataInputStream.readShort();
                entry.target = dataInputStream.readByte();
                entry.element = dataInputStream.readByte();
                entry.damage = dataInputStream.readShort();
                entry.heal = dataInputStream.readShort();
                entry.buff = dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                entry.statusId = dataInputStream.readByte();
                entry.statusChance = dataInputStream.readByte();
                entry.statusValue = dataInputStream.readShort();
                entry.statusTurns = dataInputStream.readByte();
                entry.animationId = dataInputStream.readByte();
                entry.soundId = dataInputStream.readByte();
                entry.learnLevel = dataInputStream.readShort();
                entry.cooldown = dataInputStream.readShort();
                entry.hitCount = dataInputStream.readByte();
                entry.range = dataInputStream.readShort();
                entry.areaSize = dataInputStream.readShort();
                entry.iconName = dataInputStream.readUTF();
                entry.rarity = dataInputStream.readByte();
                entryDefs[i] = entry;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadNpcs() {
        DataInputStream dataInputStream = openStream("/NpcList.bin");
        try {
            // skip the header bytes
            int diff = dataInputStream.readUnsignedByte();
            for (int i = 0; i < diff; i++)
                dataInputStream.readByte();
            int length = dataInputStream.readUnsignedShort();
            bondGroups = new BondGroup[length];
            for (int i = 0; i < length; i++) {
                BondGroup group = new BondGroup();
                group.id = (byte) i;
                // Both leading strings of each group record are read only to advance the stream.
                dataInputStream.readUTF();
                dataInputStream.readUTF();
                group.kind = dataInputStream.readByte();
                group.spriteId = dataInputStream.readShort();
                group.mapId = dataInputStream.readShort();
                // The layout is read row by row using its existing dimensions, so the file must
                // hold exactly that many bytes per group.
                for (int j = 0; j < group.layout.length; j++) {
                    for (int k = 0; k < group.layout[0].length; k++)
                        group.layout[j][k] = dataInputStream.readByte();
                }
                bondGroups[i] = group;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
