package unnamed;

import game.Main;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas: holds the game state and writes the save record.
public final class GameCanvas extends Canvas implements Runnable {
   public static Font smallFont;
   public static Font font;
   public static final int charWidth;
   public static final int lineHeight;
   public Main game;
   public boolean paused;
   public boolean ready;
   public static boolean loaded;
   public static boolean debugMode;
   public boolean active;
   public boolean busy;
   public static boolean battleActive;
   public static boolean dirty;
   public static int battleMode;
   public static Hud camera;
   public static Hud offscreenView;
   public static Battle battle;
   public static Sprite[] monsterTypes;
   public static Sprite effectA;
   public static Sprite effectB;
   public static Sprite[] equipmentTypes;
   public static Hero[] heroes;
   public static Vector party;
   public static Vector allItems;
   public static Vector itemList;
   public static Vector activeEffects;
   public static int battleTurn;
   public static int battleRound;
   public static int battleReward;
   public static int[] columnPositions;
   public static int[] expTable;
   public Vector menuItems = new Vector<>();
   public static int gold;
   public static int cursorY;
   public static Image backBuffer;
   public Graphics backBuffer2;
   public static Image backBuffer3;
   public Graphics backGraphics;
   public static Image frameImage;
   public static Graphics bufferGraphics;
   public Panel hud;
   public boolean hudVisible;
   public static int fadeAlpha;
   public static boolean wipeActive;
   public static int fadeDirection;
   public static boolean battleReady;
   public static int cameraLimitX;
   public static int selectedIndex;
   public static int cameraEndX;
   public static int cursorIndex;
   public static Sprite currentShopItem;
   public static boolean dialogActive;
   public static int dialogTimer;
   public static int dialogTick;
   public static int cursorX;
   public static int bonusScore;
   public static boolean fadeReset;
   public static int bonusTimer;
   public static int stateTimer;
   public int state;
   public int counter;
   public int animTimer;
   public int shakeY;
   public int scrollOffset;
   public static String[] menuItems2;
   public int menuSelection;
   public int menuCount;
   public static boolean[][] tileBlocked;
   public static boolean[][] clearedGrid;
   public static int mapColumns;
   public static int mapRows;
   public static int[] tileIds;
   public static int[] tileFlags;
   public int lastKey;
   public static int audioSetting;
   public static boolean musicLoaded;
   public byte mode;
   public byte forgeCount;
   public byte cursorIndex2;
   public static boolean hasSave;
   public static boolean levelLoaded;
   public static int loadStage;
   public static boolean hideOverlays;
   public static String[] labels;
   public static int sceneLength;
   public int choice;
   public int cameraY;
   public int cameraZ;
   public static int[] iconIds;
   public static int[][] iconSizes;
   public static int currentMode;
   public static int outputIndex;
   public static String[] optionLabels;
   public static String bannerText;
   public static short panelHeight;
   public int selectedIndex2;
   public static int heroSelection;
   public static byte slotSelection;
   public Sprite craftEquipment;
   public int recipeIndex;
   public boolean crafting;
   public int itemIndex;
   public int cursorOffset;
   public static String[] heroNames;
   public int heroIndex;
   public int pickSlot;
   public int mergeIndex;
   public static String[] noticeLines;
   public static boolean hasSave2;
   public static boolean noticeVisible;
   public static String noticeTitle;
   public int heroSelect;
   public int skillSelect;
   public boolean confirmingUpgrade;
   public int scrollOffset2;
   public int animPhase;
   public int animTick;
   public static String[] mainMenuItems;
   public static int menuIndex;
   public int menuCount2;
   public static long frameStartMillis;
   public static final short[] flagTable;
   public static int animFrame;
   public static int lastIndex;
   public static int opIndex;
   public static short[][][] scripts;
   public static short[] scriptIds;
   public static boolean scriptBusy;
   public static boolean inMapScene;
   public static int waitLimit;
   public static int waitCount;
   public static boolean isHidden;
   public static byte screenState;
   private byte dialogOption;
   private byte dialogMode;
   public int sceneFlags;
   public Sprite[] sprites;
   public boolean transitionStarted;
   public boolean animated;
   public boolean inBattle;
   public int fadeProgress;
   public int fadeStep;
   public static String[] textLines;
   public static int textHeight;
   public static int textY;
   public static int textTimer;
   public static boolean showBackdrop;
   public static Image backgroundImage;
   public static boolean autoAdvance;
   public static boolean dialogVisible;
   public static String dialogTitle;
   public static int portraitId;
   public static boolean dialogFinished;
   public static String[] messageLines;
   public static char[][] charBuffers;
   public static final int charsPerLine;
   public static int textChunkStart;
   public static int textChunkEnd;
   public static int textChunkIndex;
   public static int charDelay;
   public static int charTimer;
   public static boolean hasMoreText;
   public static int cursorLine;
   public static int charIndex;
   public static boolean flashOn;
   public static int highlightColor;
   public static final int dialogHeight;
   public static final int dialogTop;
   public static final int titleBoxWidth;
   public static final int titleBoxHeight;
   public static final int titleBoxY;
   public static final int titleY;
   public static final int linesY;
   public static int titleX;
   public static Image portraitImage;
   public static int[] imageIds;
   public static int animFrame2;
   private static Random random2;
   public static int loadingStage;
   public static int animTimer2;
   public static int frameHeight;
   public static int animOffset;
   public static int frameCount;
   public static int currentFrame;
   public static int transitionStepX;
   public static int animating;
   public static int transitionColumns;
   public static int transitionRows;
   public static boolean popupVisible;
   public static String popupText;
   public static int popupTextX;
   public static final int popupHeight;
   public static final int popupTop;
   public static final int popupTextY;
   public static boolean messageActive;
   public static String messageText;
   public static int messageTextX;
   public static final int messageHeight;
   public static final int messageTop;
   public static final int messageTextY;
   public static boolean tipActive;
   public static String tipText;
   public static int tipTimer;
   public static boolean tipPending;
   public static int tipTextX;
   public static final int tipHeight;
   public static final int tipTop;
   public static final int tipTextY;
   public static boolean textListVisible;
   public static boolean textListPending;
   public static int textListOffset;
   public static String[] textListLines;
   public static int textListCount;
   public static int textListHeight;
   public static int textListStartY;
   public static boolean hintShown;
   public static String[] hintLines;
   public static int hintTimer;
   public static boolean hintClosed;
   public static boolean hintHasText;
   public static Image hintImage;
   public static int hintTextY;
   public static int hintImageX;
   public static int hintImageY;
   public static boolean fadeActive;
   public static boolean fadeDone;
   public static int cursorRow;
   public static int fadeLevel;
   public static boolean showingOverlayB;
   public static boolean pendingEquip;
   public static int wipeTimer;
   public static int wipeDuration;
   public static boolean hasBackground;
   public static boolean pendingSkill;
   public static int shakeTimer;
   public static int shakeDuration;
   public static final int[] offsetX;
   public static final int[] offsetY;
   public static int activeQuest;
   public static boolean pendingBattle;
   public static int selectedSlot;
   public static int shopMaxId;
   public Stage shopBuyList;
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
   public static boolean animating2;
   public String[] dialogOptions;
   public int dialogSelected;
   public static boolean showingMap;
   public byte choice2;
   public static Equipment[] equipTable;
   public static Stage bag;
   public static Stage player;
   public static Material[] goods;
   public static Notice[] npcs;
   public static Vector mergeCandidates;
   public static Skill[] entryDefs;
   public static BondGroup[] bondGroups;
   public static RoleInfo[] itemTypes;
   public static ForgeInfo[] effectDefs;
   public static boolean hasBounds;
   public static short[] hitPoints;
   public static int mapWidth;
   public static int mapHeight;
   public static int targetX;
   public static int targetY;
   public static int shakeTicks;
   public static Sprite target;
   public static boolean cameraSettled;
   public static boolean menuClosed;
   public static int tileShiftX;
   public static int tileShiftY;
   public static boolean musicEnabled;
   public static short[][][] mapLayers;
   public static Image[] tileImages;
   public static byte[] tilesPerRow;
   public static boolean needsRedraw;
   public static boolean sortInPlace;
   public static int layerCount;
   public static short[] layerCols;
   public static short[] layerRows;
   public static byte[] tileW;
   public static byte[] tileH;
   public static byte[] layerFlags;
   public static Image bufferImage;
   public static Graphics bufferGraphics2;
   public static int bufferWidth;
   public static int bufferHeight;
   public static int bufferRows;
   public static int bufferCols;
   public static int cellW;
   public static int cellH;
   public static int pixelWidth;
   public static int pixelHeight;
   public static int visibleRows;
   public static int visibleCols;
   public static int viewLeft;
   public static int viewRight;
   public static int viewTop;
   public static int viewBottom;
   public static int overlayRows;
   public static int overlayCols;
   public static int overlayTileW;
   public static int overlayTileH;
   public static Random random;
   public static String[] dialogTexts;
   public static byte[] sceneBytes;
   public static int sceneByteCount;
   public static byte[] tileBytes;
   public static int spriteCount;
   public static int tileEntryCount;
   public static short[] tileIndices;
   public static int[] spriteOverride;
   public static int[] spriteCounters;
   public static int[] spriteOffsets;
   public static short[] spriteBoundsX;
   public static short[] spriteBoundsY;
   public static int mapIndex;
   public static short[] layerIds;
   public static short[] layerCounts;
   public static short[][] layerFrames;
   public static byte[][][] layerData;
   public static int objectCount;
   public static int objectIndex;
   public static int objectLimit;
   public static boolean soundEnabled;
   public static boolean inBattleMenu;
   public static boolean flagVisible;
   public static boolean loadingDone;
   public static Image[] frameImages;
   public static AnimationData[] animations;
   public static int animationCount;
   public static int[] animationFlags;
   public static short[] frameIndices;
   public static final Object[] cache;
   public static Sprite[] allSprites;
   public static Sprite[] visibleEntities;
   public static int visibleCount;
   public static int activeCount;
   public static int capacity;
   public static int freeSlot;
   public static int reusedCount;
   public static byte[] indexTable;
   public static int indexCount;
   public static Player[] players;
   public static boolean musicPlaying;
   public static int currentSoundId;
   public static int queuedSoundId;
   public static long lastSoundTime;
   public static int keyState;
   public static int pendingKeys;
   public static int heldKeys;
   public static int keyHoldTime;
   public static int doubleTapKeys;
   public static int lastPressedKeys;
   public static int keyHoldFrames;
   public static int[] angleTable;
   public Image snapshotImage;

   static {
      // Every text measurement below depends on this one font, because font is set to the same
      // object.
      smallFont = Font.getFont(0, 0, 8);
      Font.getDefaultFont();
      font = smallFont;
      charWidth = font.charWidth('中');
      font.charWidth('A');
      // When the CJK glyph is exactly as wide as the font is tall, 2 pixels of line spacing are
      // added. For example, a width of 12 and a height of 12 give a lineHeight of 14, while a
      // height of 15 is used as is.
      lineHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
      monsterTypes = new Sprite[4];
      heroes = new Hero[4];
      party = new Vector<>();
      allItems = new Vector<>();
      itemList = new Vector<>();
      activeEffects = new Vector<>();
      battleTurn = -1;
      battleRound = -1;
      battleReward = -1;
      gold = 0;
      cursorY = 0;
      menuItems2 = new String[]{"开始游戏", "继续游戏", "更多游戏", "声音", "帮助", "关于", "退出游戏"};
      tileBlocked = new boolean[100][10];
      clearedGrid = new boolean[100][10];
      hasSave = true;
      loadStage = 0;
      hideOverlays = false;
      labels = new String[]{"人物状态", "装备道具", "武工技能", "任务简介", "修为境界", "系统菜单"};
      // This is the index of the last entry in labels, which is 5 for six labels.
      sceneLength = labels.length - 1;
      iconIds = new int[]{18, 15, 21, 16};
      iconSizes = new int[][]{{14, 3}, {26, 2}, {6, 0}, {7, 3}};
      optionLabels = null;
      bannerText = null;
      panelHeight = 20;
      heroNames = new String[]{"吕洋", "杜浒", "赵灿", "段月儿"};
      mainMenuItems = new String[]{"游戏读档", "游戏设置", "游戏帮助", "回主菜单"};
      flagTable = new short[400];
      lastIndex = -1;
      opIndex = -1;
      scriptBusy = false;
      short[] slots = new short[]{4, 5, 6, 7};
      dialogFinished = true;
      messageLines = new String[3];
      charBuffers = new char[2][];
      // This is integer division over a 225 pixel text area. A charWidth of 12 gives 18 characters
      // per line.
      charsPerLine = 225 / charWidth;
      charDelay = 0;
      // The dialog box sits on the bottom edge of a 320 pixel high screen. With a lineHeight of
      // 14, it is 40 high and its top is at 280.
      dialogHeight = lineHeight * 2 + 12;
      dialogTop = 320 - dialogHeight;
      titleBoxWidth = charWidth * 4 + 20;
      titleBoxHeight = lineHeight + 10;
      // The title box sits 3 pixels above the dialog. With a lineHeight of 14, it is 24 high,
      // starts at 253, and its text is centred at 258.
      titleBoxY = 320 - dialogHeight - 3 - titleBoxHeight;
      titleY = titleBoxY + (titleBoxHeight - lineHeight) / 2;
      linesY = dialogTop + 5;
      imageIds = new int[]{18, 15, 21, 16, 20, 14, 19, 17};
      animFrame2 = 80;
      random2 = new Random();
      popupHeight = lineHeight + 10;
      // Popups, messages and tips are each centred on y=160, half of 320. With a lineHeight of 14,
      // each is 24 high, its top is at 148, and its text is at 153.
      popupTop = 160 - popupHeight / 2;
      popupTextY = popupTop + 5;
      messageHeight = lineHeight + 10;
      messageTop = 160 - messageHeight / 2;
      messageTextY = messageTop + 5;
      tipHeight = lineHeight + 10;
      tipTop = 160 - tipHeight / 2;
      tipTextY = tipTop + 5;
      fadeDone = true;
      cursorRow = -1;
      offsetX = new int[]{-2, 2, 2, -2};
      offsetY = new int[]{-2, -2, 2, 2};
      animating2 = false;
      bag = new Stage();
      player = new Stage();
      mergeCandidates = new Vector<>();
      hasBounds = false;
      hitPoints = new short[4];
      musicEnabled = true;
      // This generator is seeded from the clock, so sequences differ between runs. random2 uses
      // the default constructor instead.
      random = new Random(System.currentTimeMillis());
      // The cache has one slot per resource entry, so indexes taken from ResourceTable fit
      // directly.
      cache = new Object[ResourceTable.entries.length];
      capacity = 240;
      currentSoundId = 0;
      queuedSoundId = -1;
      angleTable = new int[32];
      int[] sineTable = new int[]{
            0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
            1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407,
            2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271,
            3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849,
            3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090,
            4093, 4095, 4096
      };
   }

   /**
    * This returns whatever Main.canvas currently holds. Before Main assigns it, this returns null.
    */
   public static GameCanvas getInstance() {
      return Main.canvas;
   }

   public GameCanvas(Main game) {
      int[] xs = new int[]{156, 0, 69, 165, 82, 81};
      int[] ys = new int[]{199, 101, 295, 295, 0, 0};
      // The menu count follows the length of menuItems2, so adding a menu entry needs no other
      // change here.
      menuCount = menuItems2.length;
      byte[] steps = new byte[]{-4, 4, -2, 2, -1, 1};
      forgeCount = -1;
      cursorIndex2 = 0;
      cameraY = 75;
      cameraZ = 86;
      scrollOffset2 = 80;
      font.stringWidth(mainMenuItems[0]);
      menuCount2 = mainMenuItems.length;
      sprites = new Sprite[4];
      fadeProgress = 0;
      fadeStep = 1;
      this.game = game;
      // The state is set before the buffers and resources below exist, so setState must not rely
      // on them.
      setState((byte) 4, 6);
      this.setFullScreenMode(true);
      // The offscreen buffer is 240 by 320, matching the screen size the layout constants above
      // assume.
      backBuffer3 = Image.createImage(240, 320);
      backGraphics = backBuffer3.getGraphics();
      resetFlags2();
      loadStrings();
      new StartupHelper();
      this.hud = new Panel();
      this.hud.setImage(getImage(2));
      int count = 0;
      short[] frameIds = new short[137];

      // This fills frameIds with the identity sequence 0 to 136, so all 137 frames are requested.
      for(int index = 0; index < 137; ++index) {
         frameIds[count] = (short)index;
         ++count;
      }

      // Animations are loaded first. After collectFrames runs, frameIndices is passed on, so
      // loadAnimImages receives whatever value that call leaves in the field.
      loadAnimations();
      collectFrames(frameIds);
      // The worker thread is started only after every resource above is loaded, so run never sees
      // a partly built canvas.
      loadAnimImages(frameIndices);
      (new Thread(this)).start();
   }

   /**
    * The store is opened without create, so a missing store throws and this returns false. An
    * existing store with zero records also returns false.
    */
   private static boolean hasSaveData() {
      try {
         if (RecordStore.openRecordStore("DSFXL", false).getNumRecords() <= 0) {
            return false;
         } else {
            return true;
         }
      } catch (Exception ex) {
         return false;
      }
   }

   private static void saveGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("DSFXL", true);
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         // The save record is a fixed sequence with no field tags or version. The loader must read
         // the fields back in exactly this order and with the same widths, so any insert, removal
         // or type change here breaks every existing save.
         out.writeInt(battleMode);
         out.writeInt(Sprite.actors[0].x);
         out.writeInt(Sprite.actors[0].y);
         out.writeInt(gold);
         out.writeInt(cursorY);
         // The party size is written here, but the party ids follow only after all allItems
         // entries.
         out.writeInt(party.size());
         out.writeInt(allItems.size());

         int i;
         Equipment item;
         for(i = 0; i < allItems.size(); ++i) {
            item = (Equipment)allItems.elementAt(i);

            // writeShort keeps only the low 16 bits of the id. Ids above 32767 come back negative
            // if they are read with readShort.
            out.writeShort(item.id);
            out.writeBoolean(item.identified);
            out.writeInt(item.level);
         }

         for(i = 0; i < party.size(); ++i) {
            out.writeInt(((Hero)party.elementAt(i)).id);
         }

         // Every one of the heroes.length slots is written, either as a full block or as the
         // single marker int, so the reader can always loop exactly four times.
         for(i = 0; i < heroes.length; ++i) {
            if (heroes[i] != null) {
               out.writeInt(i);

               out.writeInt(heroes[i].id);
               out.writeInt(heroes[i].level);
               out.writeInt(heroes[i].exp);
               out.writeInt(heroes[i].hp);
               out.writeInt(heroes[i].maxHp);
               out.writeInt(heroes[i].mp);
               out.writeInt(heroes[i].maxMp);
               out.writeInt(heroes[i].attack);
               out.writeInt(heroes[i].defense);
               out.writeInt(heroes[i].speed);
               out.writeInt(heroes[i].dodge);
               out.writeInt(heroes[i].crit);
               out.writeInt(heroes[i].points);
               out.writeInt(heroes[i].realm);

               int j;
               // The number of skill levels is not stored, so the reader must know
               // skillLevels.length in advance.
               for(j = 0; j < heroes[i].skillLevels.length; ++j) {
                  out.writeInt(heroes[i].skillLevels[j]);
               }

               out.writeInt(heroes[i].items.size());

               for(j = 0; j < heroes[i].items.size(); ++j) {
                  item = (Equipment)heroes[i].items.elementAt(j);
                  out.writeShort(item.id);
                  out.writeBoolean(item.identified);
                  out.writeInt(item.level);
               }

               // The equipped count must be written before the entries so the reader knows how
               // many follow. This needs two passes over equipped, since empty slots are skipped.
               int q = 0;

               for(int k = 0; k < heroes[i].equipped.length; ++k) {
                  if (heroes[i].equipped[k] != null) {
                     ++q;
                  }
               }

               out.writeInt(q);

               for(int k = 0; k < heroes[i].equipped.length; ++k) {
                  if (heroes[i].equipped[k] != null) {
                     Equipment worn = heroes[i].equipped[k];
                     // The slot index k is stored with each item so that gaps in equipped survive
                     // a round trip. For example, items in slots 0 and 3 are written as count 2,
                     // then k=0 and k=3.
                     out.writeInt(k);
                     out.writeShort(worn.id);
                     out.writeBoolean(worn.identified);
                     out.writeInt(worn.level);
                  }
               }
            } else {
               // 10 marks an empty hero slot
               out.writeInt(10);
            }
         }

         out.writeShort(bag.count);

         for(i = 0; i < bag.count; ++i) {
            Material material = bag.entries[i];
            out.writeShort(material.id);
            // writeByte keeps only the low 8 bits. A quantity of 200 is stored as one byte and
            // comes back as -56 if it is read with readByte.
            out.writeByte(material.quantity);
         }

         out.writeShort(npcs.length);

         for(i = 0; i < npcs.length; ++i) {
            Notice npc = npcs[i];

            out.writeBoolean(npc.started);
            out.writeBoolean(npc.finished);
            out.writeByte(npc.step);
            out.writeInt(npc.progress);
            out.writeShort(npc.targetId);
         }

         out.writeInt(activeQuest);
         out.writeBoolean(hasSave2);

         // The length is stored first. With the 400-entry table that is one short followed by 400
         // shorts.
         out.writeShort(flagTable.length);

         for(i = 0; i < flagTable.length; ++i) {
            out.writeShort(flagTable[i]);
         }

         // The grid is written row by row. The column count is taken from row 0, which assumes
         // every row has the same width. At 100 by 10, that is 1000 booleans per grid.
         for(i = 0; i < tileBlocked.length; ++i) {
            for(int j = 0; j < tileBlocked[0].length; ++j) {
               out.writeBoolean(tileBlocked[i][j]);
            }
         }

         for(i = 0; i < clearedGrid.length; ++i) {
            for(int j = 0; j < clearedGrid[0].length; ++j) {
               out.writeBoolean(clearedGrid[i][j]);
            }
         }

         byte[] data = buffer.toByteArray();
         // An existing record is overwritten in place instead of being added to. This keeps the
         // store at one save no matter how often the game saves.
         if (store.getNumRecords() > 0) {
            if (store.getNextRecordID() == 1) {
               store.setRecord(1, data, 0, data.length);
            } else {
               store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            }
         } else {
            // This path is taken only on the first save, when the store is still empty.
            store.addRecord(data, 0, data.length);
         }

         // The store is closed before the stream. Any exception along the way skips both closes
         // and ends in logError, so a failed save leaves the earlier record as it was.
         store.closeRecordStore();
         out.close();
      } catch (Exception ex) {
         logError("save");
      }
   }
}
