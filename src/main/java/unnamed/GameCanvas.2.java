package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font textFont;
    public static final int baseValue;
    public Main game;
    public boolean running;
    public boolean ready;
    public static boolean debugMode;
    public static boolean dialogOpen2;
    public boolean active;
    public boolean pending;
    public static boolean optionEnabled;
    public static int battleMode;
    public static Scene scene;
    public static Battle battle;
    public static Figure[] figures;
    public static Figure effectA;
    public static Figure effectB;
    public static Figure[] spareFigures;
    public static PartyMember[] heroes;
    public static Vector party;
    public static Vector allItems;
    public static int battleTurn;
    public static int battleRound;
    public static int battleReward;
    public static int[] columnPositions;
    public static int[] expTable;
    public Vector menuItems = new Vector();
    public static int gold;
    public static int cursorY;
    public static Image backBuffer;
    public Graphics backBuffer2;
    public Hud hud;
    public boolean hudVisible;
    public static int frameCount;
    public static int cursorX;
    public static int bonusScore;
    public int animTimer;
    public int shakeY;
    public int blinkA;
    public int blinkB;
    public int scrollOffset;
    public int menuSelection;
    public int menuCount;
    public static boolean[][] tileBlocked;
    public static boolean[][] clearedGrid;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] layerData;
    public static int selectIndex;
    public static boolean dialogVisible;
    public byte inputMode;
    public byte inputStep;
    public static boolean hasSave;
    public static boolean mapReady;
    public static int[][] tileMap;
    public static boolean hasSave2;
    public static int menuIndex;
    public static final short[] flagTable;
    private byte dialogOption;
    public static int activeQuest;
    public static Cursor bag;
    public static Task[] npcs;
    public static int spriteCount;
    public static int[] spriteOverride;
    public static int[] spriteCounters;
    public static Figure[] allSprites;
    public static int visibleCount;
    public static int activeCount;
    public static int currentSoundId;
    public Image backgroundImage2;

    /**
     * Restores the saved game from the "DSFXL" record store. Fields must be read in exactly the
     * order and width they were written: one int too many or too few shifts every later read and
     * corrupts the rest of the load.
     */
    private static void loadGame() {
        DataInputStream dataInputStream = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("DSFXL", false);
            byte[] bytes;
            // The latest record has the id one below getNextRecordID, so the newest save is the
            // one read.
            if (recordStore.getNextRecordID() == 1) {
                bytes = recordStore.getRecord(1);
            } else {
                bytes = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            }
            dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));

            battleMode = dataInputStream.readInt();
            battleTurn = dataInputStream.readInt();
            battleRound = dataInputStream.readInt();
            gold = dataInputStream.readInt();
            cursorY = dataInputStream.readInt();

            // Member ids come before the item list in the stream but are read into memberIds now
            // and used later, after the items.
            int memberCount = dataInputStream.readInt();
            int[] memberIds = new int[memberCount];

            // Hero slots are cleared so that only heroes rebuilt by initHeroStats or created from
            // the stream are present after the load.
            for (int i = 0; i < heroes.length; i++) {
                heroes[i] = null;
            }

            party.removeAllElements();
            allItems.removeAllElements();

            int itemCount = dataInputStream.readInt();
            for (int i = 0; i < itemCount; ++i) {
                Equipment item = new Equipment();
                item.itemId = dataInputStream.readShort();
                item.inUse = dataInputStream.readBoolean();
                item.count = dataInputStream.readInt();
                allItems.addElement(item);
            }

            // initHeroStats runs for every party member before the per-hero blocks are read, so
            // those slots may already hold a PartyMember when their block arrives.
            for (int j = 0; j < memberCount; ++j) {
                memberIds[j] = dataInputStream.readInt();
                initHeroStats(memberIds[j]);
            }

            for (int k = 0; k < heroes.length; ++k) {

                int heroId;
                // 10 marks a slot with no saved hero
                if ((heroId = dataInputStream.readInt()) != 10) {
                    // A hero not created by initHeroStats is created here; both branches then read
                    // the same field layout, so a change to the saved layout must be made in both.
                    if (heroes[heroId] == null) {
                        heroes[heroId] = new PartyMember();
                        heroes[heroId].id = dataInputStream.readInt();
                        heroes[heroId].level = dataInputStream.readInt();
                        heroes[heroId].exp = dataInputStream.readInt();
                        heroes[heroId].hp = dataInputStream.readInt();
                        heroes[heroId].maxHp = dataInputStream.readInt();
                        heroes[heroId].mp = dataInputStream.readInt();
                        heroes[heroId].maxMp = dataInputStream.readInt();
                        heroes[heroId].attack = dataInputStream.readInt();
                        heroes[heroId].defense = dataInputStream.readInt();
                        heroes[heroId].agility = dataInputStream.readInt();
                        heroes[heroId].magic = dataInputStream.readInt();
                        heroes[heroId].luck = dataInputStream.readInt();
                        heroes[heroId].hitRate = dataInputStream.readInt();
                        heroes[heroId].dodgeRate = dataInputStream.readInt();
                        // The number of skill ints read is taken from the existing skills array
                        // length, not from the stream, so that length must match what was written.
                        for (int skill = 0; skill < heroes[heroId].skills.length; ++skill) {
                            heroes[heroId].skills[skill] = dataInputStream.readInt();
                        }
                        int carriedCount = dataInputStream.readInt();
                        for (int index = 0; index < carriedCount; ++index) {
                            Equipment item = new Equipment();
                            item.itemId = dataInputStream.readShort();
                            item.inUse = dataInputStream.readBoolean();
                            item.count = dataInputStream.readInt();
                            // Carried items are appended to any list the hero already has.
                            heroes[heroId].items.addElement(item);
                        }

                        int equippedCount = dataInputStream.readInt();
                        for (int index = 0; index < equippedCount; ++index) {
                            final int slot;
                            slot = dataInputStream.readInt();
                            Equipment item;
                            item = new Equipment();
                            item.itemId = dataInputStream.readShort();
                            item.inUse = dataInputStream.readBoolean();
                            item.count = dataInputStream.readInt();
                            // The slot index comes from the stream and is used unchecked against
                            // the equipment array.
                            heroes[heroId].equipment[slot] = item;
                        }

                        // Derived stats are recomputed only after level, base stats and equipment
                        // have all been read.
                        recalcUnitStats(heroId, false);
                    } else {
                        heroes[heroId].id = dataInputStream.readInt();
                        heroes[heroId].level = dataInputStream.readInt();
                        heroes[heroId].exp = dataInputStream.readInt();
                        heroes[heroId].hp = dataInputStream.readInt();
                        heroes[heroId].maxHp = dataInputStream.readInt();
                        heroes[heroId].mp = dataInputStream.readInt();
                        heroes[heroId].maxMp = dataInputStream.readInt();
                        heroes[heroId].attack = dataInputStream.readInt();
                        heroes[heroId].defense = dataInputStream.readInt();
                        heroes[heroId].agility = dataInputStream.readInt();
                        heroes[heroId].magic = dataInputStream.readInt();
                        heroes[heroId].luck = dataInputStream.readInt();
                        heroes[heroId].hitRate = dataInputStream.readInt();
                        heroes[heroId].dodgeRate = dataInputStream.readInt();
                        for (int skill = 0; skill < heroes[heroId].skills.length; ++skill) {
                            heroes[heroId].skills[skill] = dataInputStream.readInt();
                        }

                        int carriedCount = dataInputStream.readInt();
                        for (int index = 0; index < carriedCount; ++index) {
                            Equipment item = new Equipment();
                            item.itemId = dataInputStream.readShort();
                            item.inUse = dataInputStream.readBoolean();
                            item.count = dataInputStream.readInt();
                            heroes[heroId].items.addElement(item);
                        }

                        int equippedCount = dataInputStream.readInt();
                        for (int index = 0; index < equippedCount; ++index) {
                            final int slot = dataInputStream.readInt();
                            Equipment item = new Equipment();
                            item.itemId = dataInputStream.readShort();
                            item.inUse = dataInputStream.readBoolean();
                            item.count = dataInputStream.readInt();
                            heroes[heroId].equipment[slot] = item;
                        }
                        recalcUnitStats(heroId, false);
                    }

                }
            }

            // The party is rebuilt in saved member order, so index i in party matches
            // memberIds[i].
            for (int index = 0; index < memberIds.length; ++index) {
                party.addElement(heroes[memberIds[index]]);
            }

            // Equipment is applied by party index, so this must run after the party Vector has
            // been rebuilt.
            for (int i = 0; i < party.size(); ++i) {
                int heroId = ((PartyMember) party.elementAt(i)).id;
                for (int slot = 0; slot < heroes[heroId].equipment.length; ++slot) {
                    if (heroes[heroId].equipment[slot] != null) {
                        equipItem(i, heroes[heroId].equipment[slot], null);
                    }
                }
            }
            // The old bag is cleared before it is replaced by a new Cursor.
            bag.clear();
            bag = new Cursor();
            int stackCount = dataInputStream.readShort();
            for (int i = 0; i < stackCount; ++i) {
                final short goodsId = dataInputStream.readShort();
                // Each stack stores its amount as one byte. The id is added amount times, and its
                // count is set to amount each time, so a stack of 3 ends with count 3.
                final byte amount = dataInputStream.readByte();
                for (int j = 0; j < amount; ++j) {
                    bag.add(goodsId);
                    bag.get(goodsId).count = amount;
                }
            }
            // Task states are matched to npcs by position: the i-th saved task goes to npcs[i].
            int taskCount = dataInputStream.readShort();
            for (int i = 0; i < taskCount; ++i) {
                final Task task;
                (task = npcs[i]).accepted = dataInputStream.readBoolean();
                task.completed = dataInputStream.readBoolean();
                task.stage = dataInputStream.readByte();
                task.progress = dataInputStream.readInt();
                task.targetId = dataInputStream.readShort();
            }
            activeQuest = dataInputStream.readInt();
            hasSave2 = dataInputStream.readBoolean();
            // Only the first flagCount entries are overwritten; any later flags keep their current
            // values.
            final int flagCount = dataInputStream.readShort();
            for (int i = 0; i < flagCount; ++i) {
                flagTable[i] = dataInputStream.readShort();
            }
            // Grids are read row by row, and every row is assumed to have the width of row 0.
            for (int row = 0; row < tileBlocked.length; ++row) {
                for (int column = 0; column < tileBlocked[0].length; ++column) {
                    tileBlocked[row][column] = dataInputStream.readBoolean();
                }
            }
            for (int row = 0; row < clearedGrid.length; ++row) {
                for (int column = 0; column < clearedGrid[0].length; ++column) {
                    clearedGrid[row][column] = dataInputStream.readBoolean();
                }
            }
            // The record store is closed only when the whole load succeeds.
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            logError("load");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Removes the newest save record, chosen the same way loadGame picks it. Every exception is
     * swallowed, so a missing store is not reported.
     */
    private static void deleteSave() {
        try {
            final RecordStore open = RecordStore.openRecordStore("DSFXL", false);
            if (open.getNumRecords() > 0) {
                if (open.getNextRecordID() == 1) {
                    open.deleteRecord(1);
                } else {
                    open.deleteRecord(open.getNextRecordID() - 1);
                }
                open.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the starting flags for a new game: flags 0 and 1 become 1 and every other flag becomes
     * 0. Writing index 99 requires flagTable to have at least 100 entries.
     */
    private static void resetFlags2() {
        flagTable[0] = 1;
        flagTable[1] = 1;
        flagTable[2] = 0;
        flagTable[99] = 0;
        for (int i = 3; i < flagTable.length; ++i) {
            flagTable[i] = 0;
        }
    }

    /**
     * Runs the entry setup for state cmd. Each case is paired with the teardown for the same
     * number in leaveState.
     */
    private void handleCommand(byte cmd) {
        switch (cmd) {
            case 3: {
                startScreen();
                break;
            }
            case 28: {
                startStage();
                break;
            }
            case 5: {
                // help.txt holds more than one text block; state 5 shows the second and state 6
                // the first.
                showText(loadTextLines("/help.txt")[1], false, false, null);
                break;
            }
            case 6: {
                showText(loadTextLines("/help.txt")[0], false, false, null);
                break;
            }
            case 25: {
                menuIndex = 0;
                break;
            }
            case 13: {
                stopSound(currentSoundId, false);
                getImage(56);
                menuItems.removeAllElements();
                // Builds a random number of falling menu items. Their y values start from 320, the
                // height of the 240x320 back buffer, so they begin at or below the bottom edge.
                for (int count = randomInRange(0, 6, 10), i = 0; i < count; ++i) {
                    final MenuItem element;
                    (element = new MenuItem()).x = randomInRange(0, 0, 235);
                    element.y = randomInRange(0, 320, 350);
                    element.speed = randomInRange(0, 4, 7);
                    element.type = randomInRange(0, 0, 3);
                    menuItems.addElement(element);
                }
                break;
            }
            case 14:
            case 23: {
                break;
            }
            case 4: {
                startGame();
                break;
            }
            case 10: {
                setupLevel();
                break;
            }
            // States 97 to 99 share one background image. A load failure is only printed, which
            // leaves backgroundImage2 null.
            case 97:
            case 98:
            case 99: {
                try {
                    this.backgroundImage2 = Image.createImage("/logo/last.png");
                    break;
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                    break;
                }
            }
            case 1: {
                break;
            }

            case 100: {
                resetTimer();

                break;
            }
        }
    }

    /**
     * Releases what handleCommand loaded for the state being left, then asks for garbage
     * collection so the next state has room for its images.
     */
    private void leaveState(int state) {
        switch (state) {
            case 4:
                releaseImages();
                break;
            case 5: {
                clearScrollText();
                break;
            }
            case 6: {
                clearScrollText();
                break;
            }
            case 25: {
                resetGameState();
                break;
            }
            case 13: {
                clearImage(56);
                clearImage(22);
                clearImage(23);
                clearImage(24);
                break;
            }
            case 10: {
                resetGameState();
                break;
            }
            // The battle is disposed before the camera target goes back to the lead member.
            case 28: {
                if (battle != null) {
                    battle.dispose();
                    battle = null;
                }
                if (Figure.members[0] != null) {
                    setTarget(Figure.members[0], true);
                    break;
                }
                break;
            }
        }
        System.gc();
    }

    private void resetTimer() {
        animTimer = 0;
    }

    private void startScreen() {
        animTimer = 0;
        playSound(0, -1);
    }

    private void drawIntro(final Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 40);
        ++animTimer;
    }

    /**
     * Resets the title animation counters and loads the images that releaseImages frees again.
     */
    private void startGame() {
        if (bag != null) {
            bag.clear();
        }
        scrollOffset = (animTimer = 0);
        blinkB = (blinkA = (shakeY = 0));
        getImage(6);
        getImage(7);
        getImage(8);
        getImage(9);
        getImage(1);
        playSound(0, -1);
    }

    private void releaseImages() {
        clearImage(6);
        clearImage(7);
        clearImage(8);
        clearImage(9);
        clearImage(1);
        this.backgroundImage2 = null;
    }

    /**
     * scrollOffset drives the title sequence. At 0 it is idle. From 1 to 153 the menu slides out
     * by 25 per frame. From 154 to 393 a white line widens across row 159. From 394 to 554 black
     * bars close over the screen. For example, 1, 26, ..., 151, 176 reaches the line phase on the
     * seventh step.
     */
    private void drawMenu(final Graphics graphics) {
        fillScreen(graphics, 0);
        shakeY++;
        // Both blink values cycle 0, 1, 2 and offset the two arrow frames up and down; shakeY
        // wraps after 100 so it never grows without bound.
        blinkB = shakeY % 3;
        blinkA = shakeY % 3;
        if (shakeY > 100) {
            shakeY = 0;
        }
        graphics.drawImage(getImage(1), 0, 0, 0);
        hud.draw(graphics);
        hud.update();
        if (this.scrollOffset >= 1 && this.scrollOffset < 154) {
            this.scrollOffset += 25;

        }
        graphics.drawImage(this.getImage(6), 27 - this.scrollOffset, 275, 0);
        graphics.drawImage(this.getImage(7), 60, 260, 0);
        graphics.drawImage(this.getImage(4), (240 - this.getImage(4).getWidth()) / 2, 35, 0);
        this.drawTileFrame(graphics, this.menuSelection, this.getImage(9), 83, 284, 0, 0, 74, 15);
        this.drawTileFrame(graphics, 0, this.getImage(8), 108, 267 - this.blinkB, 0, 0, 23, 7);
        this.drawTileFrame(graphics, 0, this.getImage(8), 108, 310 + this.blinkA, 1, 0, 23, 7);
        // Each phase adds a larger step while it is not yet finished, so the line jumps from 40 to
        // 170 and then to 240 pixels wide.
        if (this.scrollOffset >= 154 && this.scrollOffset - 154 < 240) {
            if (this.scrollOffset - 154 < 30) {
                this.scrollOffset += 10;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 159, 40, 2);
            } else if (this.scrollOffset - 154 < 170) {
                this.scrollOffset += 130;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 159, 170, 2);
            } else {
                this.scrollOffset += 70;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 159, 240, 2);
            }
        }
        if (this.scrollOffset - 154 >= 240 && this.scrollOffset - 154 - 240 <= 160) {
            if (this.scrollOffset - 154 - 240 < 30) {
                this.scrollOffset += 30;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 130, 240, 30);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 160, 240, 30);
                // This first closing frame returns early and skips nothing else, since it is the
                // last drawing step.
                return;
            } else if (this.scrollOffset - 154 - 240 < 120) {
                this.scrollOffset += 90;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 40, 240, 120);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 160, 240, 120);
            } else {
                this.scrollOffset += 40;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 160);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 160, 240, 160);
            }
        }
    }

    /**
     * Input is read only while scrollOffset is 0. Once the close animation has gone past its
     * 160-step phase, the chosen entry runs and every animation counter is reset for the next
     * visit.
     */
    private void updateMenu() {
        if (this.scrollOffset == 0) {
            if (this.isKeyPressed(260)) {
                // The selection wraps in both directions across menuCount entries.
                if (--this.menuSelection < 0) {
                    this.menuSelection = this.menuCount - 1;
                }
            } else if (this.isKeyPressed(2056)) {
                this.menuSelection = (this.menuSelection + 1) % this.menuCount;
            } else if (this.isKeyPressed(176)) {
                // Setting scrollOffset to 1 starts the slide-out in drawMenu; the chosen entry
                // runs only after the whole animation has finished.
                this.scrollOffset = 1;
            }
        } else if (this.scrollOffset - 154 - 240 > 160) {
            switch (this.menuSelection) {
                case 0: {
                    // With a save present, entry 0 shows the HUD instead of starting directly;
                    // without one, it starts a new game.
                    dialogOpen2 = true;
                    this.active = true;
                    if (hasSaveData()) {
                        hudVisible = true;
                    } else {
                        this.enterScene((byte) 10, 7);
                    }
                    break;
                }
                case 1: {
                    // Entry 1 loads the save when there is one (debugMode triggers loadGame in
                    // setupLevel); otherwise it falls back to a new game.
                    if (hasSaveData()) {
                        debugMode = true;
                        dialogOpen2 = false;
                    } else {
                        dialogOpen2 = true;
                    }
                    this.active = true;
                    this.enterScene((byte) 10, 7);

                    break;
                }
                case 2: {
                    Main.closing = true;
                    this.ready = true;
                    game.quit();
                    break;
                }
                case 3: {
                    this.enterScene((byte) 7, 4);
                    break;
                }
                case 4: {
                    this.enterScene((byte) 6, 4);
                    break;
                }
                case 5: {
                    this.enterScene((byte) 5, 4);
                    break;
                }
                case 6: {
                    this.enterScene((byte) 98, 4);
                    break;
                }
            }
            this.scrollOffset = 0;
            this.blinkA = 0;
            this.blinkB = 0;
            this.shakeY = 0;
        }
    }

    /**
     * Builds the playable level. The steps run in order: load the data tables, optionally restore
     * a save, reset for a new game, build the map and sprites, then bind the party figures. The
     * mode flags are cleared at the end so the next entry does not reload or reset again.
     */
    private void setupLevel() {

        // Data tables are loaded before loadGame, because the restored tasks and items refer into
        // them.
        if (this.active) {
            loadEquips();
            loadGoods();
            loadTasks();
            loadSkills();
            loadNpcs();
            loadRoles();
            loadForges();
        }
        if (debugMode) {
            loadGame();
        }

        // New game: the grids are cleared, -1 turn and round mean no saved position, the flags get
        // their defaults, and the player starts with 500 gold.
        if (dialogOpen2) {
            for (int i = 0; i < tileBlocked.length; ++i) {
                for (int j = 0; j < tileBlocked[0].length; ++j) {
                    tileBlocked[i][j] = false;
                }
            }

            for (int k = 0; k < clearedGrid.length; ++k) {
                for (int l = 0; l < clearedGrid[0].length; ++l) {
                    clearedGrid[k][l] = false;
                }
            }
            activeQuest = -1;
            hasSave2 = false;
            battleMode = 0;
            battleTurn = -1;
            battleRound = -1;
            resetFlags2();
            addGold(500, false);
        }
        // A fresh 240x320 back buffer is created on every level setup.
        backBuffer = Image.createImage(240, 320);
        backBuffer2 = backBuffer.getGraphics();
        initObjects();
        loadScene(battleMode);

        // The scene is parsed into layers and then into scripts before the map is loaded.
        parseScripts(parseLayers(parseScene()));
        loadMap(0, battleMode);
        initMap();
        visibleCount = 0;
        activeCount = 0;

        // state 28 keeps the previous sprite overrides
        if (dialogOption != 28) {
            spriteOverride = new int[spriteCount];
            spriteCounters = new int[spriteCount];

            for (int i = 0; i < spriteCount; ++i) {
                spriteOverride[i] = -1;
                spriteCounters[i] = 0;
            }
        }

        // Sprites with a stored override (other than type 2) are put back at their saved action
        // and position.
        for (int j = 0; j < spriteCount; ++j) {
            (allSprites[j]).setIndex(j);
            (allSprites[j]).reset();
            if (spriteOverride[j] != -1 && (allSprites[j]).type != 2) {
                (allSprites[j]).action = spriteOverride[j];
                (allSprites[j]).x = columnPositions[j];
                (allSprites[j]).y = expTable[j];
                (allSprites[j]).drawY = (allSprites[j]).y;
            }
            if ((allSprites[j]).type == 121) {
                // Types 121 to 124 look up their done state by the unit digit of their sprite
                // index in the current mode's grid row. Types 121 to 123 use tileBlocked; 124 uses
                // clearedGrid.
                if (tileBlocked[battleMode][parseUnitDigit(String.valueOf(j))]) {
                    (allSprites[j]).setFlag(8, true);
                    (allSprites[j]).setAction(2, true);
                }
            } else if ((allSprites[j]).type == 122) {
                if (tileBlocked[battleMode][parseUnitDigit(String.valueOf(j))]) {
                    (allSprites[j]).setFlag(8, true);
                    (allSprites[j]).setAction(2, true);
                }
            } else if ((allSprites[j]).type == 123) {
                if (tileBlocked[battleMode][parseUnitDigit(String.valueOf(j))]) {
                    (allSprites[j]).setFlag(8, true);
                    (allSprites[j]).setFlag(16, true);
                }
            } else if ((allSprites[j]).type == 124 && clearedGrid[battleMode][parseUnitDigit(String.valueOf(j))]) {
                (allSprites[j]).setFlag(8, true);
                (allSprites[j]).setFlag(16, true);
            }

            addVisible(j);
            ++activeCount;
        }
        // A saved position (turn and round not -1) places the lead figure there. Otherwise the
        // loop below places it on the type-4 sprite.
        if (battleTurn != -1 && battleRound != -1) {
            (Figure.members[0]).x = battleTurn;
            (Figure.members[0]).y = battleRound;
            (Figure.members[0]).drawY = (Figure.members[0]).y;
        }

        for (int k = 0; k < spriteCount; ++k) {
            if (battleTurn == -1 && battleRound == -1) {
                if ((allSprites[k]).type == 4) {
                    (Figure.members[0]).x = (allSprites[k]).x;
                    (Figure.members[0]).y = (allSprites[k]).drawY;
                    (Figure.members[0]).drawY = (allSprites[k]).y;
                }
            }
            // Types 4 to 7 correspond to heroes 0 to 3. A sprite follows the lead only if its hero
            // is in the party and its flag 8 is not set.
            if ((allSprites[k]).type == 4 || (allSprites[k]).type == 5 || (allSprites[k]).type == 6 || (allSprites[k]).type == 7) {
                if ((allSprites[k]).type == 4) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((PartyMember) party.elementAt(l)).id == 0) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).follow(Figure.members[0]);
                            }
                        }
                    }
                }
                if ((allSprites[k]).type == 5) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((PartyMember) party.elementAt(l)).id == 1) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).follow(Figure.members[0]);
                            }
                        }
                    }
                }
                if ((allSprites[k]).type == 6) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((PartyMember) party.elementAt(l)).id == 2) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).follow(Figure.members[0]);
                            }
                        }
                    }
                }
                if ((allSprites[k]).type == 7) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((PartyMember) party.elementAt(l)).id == 3) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).follow(Figure.members[0]);
                            }
                        }
                    }
                }
            }
            // battleReward of -1 means there is no action to apply to the party sprites.
            if (battleReward != -1 && ((allSprites[k]).type == 4 || (allSprites[k]).type == 5 || (allSprites[k]).type == 6 || (allSprites[k]).type == 7)) {
                if ((allSprites[k]).type == 4) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((PartyMember) party.elementAt(l)).id == 0) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).setAction(battleReward, true);
                            }
                        }
                    }
                }
                if ((allSprites[k]).type == 5) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((PartyMember) party.elementAt(l)).id == 1) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).setAction(battleReward, true);
                            }
                        }
                    }
                }
                if ((allSprites[k]).type == 6) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((PartyMember) party.elementAt(l)).id == 2) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).setAction(battleReward, true);
                            }
                        }
                    }
                }
                if ((allSprites[k]).type == 7) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((PartyMember) party.elementAt(l)).id == 3) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).setAction(battleReward, true);
                            }
                        }
                    }
                }
            }
            // The type-4 sprite always becomes the lead figure. Members 1 to 3 are bound only if
            // their hero is in the party and, when restoring, the hero slot exists, or otherwise
            // the member was already set.
            switch ((allSprites[k]).type) {
                case 4: {
                    (Figure.members[0]) = allSprites[k];
                    break;
                }
                case 5: {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((PartyMember) party.elementAt(l)).id == 1) {
                            if (debugMode) {
                                if (heroes[1] != null) {
                                    (Figure.members[1]) = allSprites[k];
                                }
                            } else if ((Figure.members[1]) != null) {
                                (Figure.members[1]) = allSprites[k];
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((PartyMember) party.elementAt(l)).id == 2) {
                            if (debugMode) {
                                if (heroes[2] != null) {
                                    (Figure.members[2]) = allSprites[k];
                                }
                            } else if ((Figure.members[2]) != null) {
                                (Figure.members[2]) = allSprites[k];
                            }
                        }
                    }
                    break;
                }
                case 7: {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((PartyMember) party.elementAt(l)).id == 3) {
                            if (debugMode) {
                                if (heroes[3] != null) {
                                    (Figure.members[3]) = allSprites[k];
                                }
                            } else if ((Figure.members[3]) != null) {
                                (Figure.members[3]) = allSprites[k];
                            }
                        }
                    }
                    break;
                }
            }
        }
        // For a new game the party is rebuilt from the bound figures in member order.
        if (dialogOpen2) {
            party.removeAllElements();

            for (int i = 0; i < (Figure.members).length; ++i) {
                if ((Figure.members[i]) != null) {
                    addToParty(Figure.members[i]);
                }
            }
        }
        // Figures whose index is not in the party are dropped so they are neither drawn nor
        // controlled.
        for (int i = 0; i < (Figure.members).length; ++i) {
            if (!isInParty(i)) {
                (Figure.members[i]) = null;
            }
        }
        effectA = spawnObject(120, 0, false);
        effectB = spawnObject(131, 0, false);
        cursorX = 0;
        bonusScore = 0;
        setTarget(Figure.members[0], true);
        // The one-shot flags are cleared so that re-entering the level neither reloads the save
        // nor resets the game.
        dialogOpen2 = false;
        debugMode = false;
        active = false;
        hasSave = true;
        hudVisible = false;
    }
}
