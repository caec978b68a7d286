package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.media.control.VolumeControl;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.media.Manager;
import java.io.EOFException;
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
   public boolean exitRequested;
   public static boolean loadingSave;
   public static boolean newGame;
   public boolean reloadTables;
   public boolean busy;
   public static boolean flying;
   public static boolean flyingChanged;
   public static int sceneId;
   public static Hud wavePanel;
   public static Hud offscreenView;
   public static Battle battle;
   public static Sprite[] starFigures;
   public static Sprite pointerSprite;
   public static Sprite ringSprite;
   public static Sprite[] heroFigures;
   public static Hero[] heroes;
   public static Vector party;
   public static Vector allItems;
   public static Vector recipeList;
   public static Vector messageQueue;
   public static int entryX;
   public static int entryY;
   public static int entryAction;
   public static int[] savedX;
   public static int[] savedY;
   public Vector fallingItems = new Vector<>();
   public static int gold;
   public static int honor;
   public static Image backBuffer;
   public Graphics backBufferGraphics;
   public static Image frameBuffer;
   public Graphics frameGraphics;
   public static Image frameImage;
   public static Graphics bufferGraphics;
   public Panel hud;
   public boolean confirmingOverwrite;
   public static int fadeAlpha;
   public static boolean alphaFadeOn;
   public static int fadeDirection;
   public static boolean waveActive;
   public static int wavePeriod;
   public static int waveTick;
   public static int waveStart;
   public static int shakeRequest;
   public static Sprite overlaySprite;
   public static boolean overlayActive;
   public static int overlayMinFrames;
   public static int overlayTick;
   public static int pointerX;
   public static int pointerY;
   public static boolean pointerOn;
   public static int ringWidth;
   public static int ringHeight;
   public int state;
   public int counter;
   public int animTimer;
   public int shakeY;
   public int scrollOffset;
   public static String[] titleMenuItems;
   public int menuSelection;
   public int menuCount;
   public static boolean[][] tileBlocked;
   public static boolean[][] clearedGrid;
   public static int battleType;
   public static int battleStage;
   public static int[] enemyIds;
   public static int[] enemyLevels;
   public int settingsRow;
   public static int audioSetting;
   public static boolean musicLoaded;
   public byte shakeFrame;
   public byte shakeKind;
   public byte shakeSteps;
   public static boolean encountersOn;
   public static boolean savePromptVisible;
   public static int gameMenuSlot;
   public static boolean hideOverlays;
   public static String[] gameMenuLabels;
   public static int lastGameMenuSlot;
   public int choice;
   public int portraitWidth;
   public int portraitHeight;
   public static int[] iconIds;
   public static int[][] iconOffsets;
   public static int bannerTick;
   public static int bannerScroll;
   public static String[] bannerLines;
   public static String bannerText;
   public static short scrollPeriod;
   public int bagTab;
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
   public int questIndex;
   public static String[] noticeLines;
   public static boolean questInProgress;
   public static boolean noticeVisible;
   public static String noticeTitle;
   public int heroSelect;
   public int skillSelect;
   public boolean confirmingUpgrade;
   public int skillTextScroll;
   public int animPhase;
   public int animTick;
   public static String[] systemMenuItems;
   public static int menuIndex;
   public int systemMenuCount;
   public static long frameStartMillis;
   public static final short[] flagTable;
   public static int scriptCount;
   public static int currentScript;
   public static int opIndex;
   public static short[][][] scripts;
   public static short[] scriptIds;
   public static boolean scriptBusy;
   public static boolean commandStarting;
   public static int waitLimit;
   public static int waitCount;
   public static boolean isHidden;
   public static byte screenState;
   private byte previousState;
   private byte nextState;
   public int sceneFlags;
   public Sprite[] sprites;
   public boolean transitionStarted;
   public boolean inTransition;
   public boolean showLoading;
   public int loadProgress;
   public int loadStep;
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
   public static String[] textParts;
   public static char[][] charBuffers;
   public static final int charsPerLine;
   public static int textChunkStart;
   public static int textChunkEnd;
   public static int textChunkIndex;
   public static int charDelay;
   public static int charTimer;
   public static boolean onLastChunk;
   public static int openSize;
   public static int openStyle;
   public static boolean boxOpen;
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
   public static int listTextScroll;
   private static Random transitionRandom;
   public static int transitionType;
   public static int transitionWidth;
   public static int frameHeight;
   public static int animOffset;
   public static int frameCount;
   public static int currentFrame;
   public static int transitionStepX;
   public static int transitionStepY;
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
   public static boolean tipClosed;
   public static int tipTextX;
   public static final int tipHeight;
   public static final int tipTop;
   public static final int tipTextY;
   public static boolean textListVisible;
   public static boolean textListClosed;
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
   public static int fadeMode;
   public static int fadeLevel;
   public static boolean flashVisible;
   public static boolean flashDone;
   public static int flashTimer;
   public static int flashDuration;
   public static boolean screenShaking;
   public static boolean screenShakeDone;
   public static int shakeTimer;
   public static int shakeDuration;
   public static final int[] shakeOffsetsX;
   public static final int[] shakeOffsetsY;
   public static int activeQuest;
   public static boolean shopClosed;
   public static int shopMinLevel;
   public static int shopMaxLevel;
   public Stage shopBuyList;
   public static byte displayMode;
   public static boolean tradeClosed;
   public static int minLevel;
   public static int maxLevel;
   public Vector buyItems;
   public Vector sellItems;
   public static byte priceMode;
   public static int selected;
   public Material selectedGoods;
   public static int buyCount;
   public static int unitPrice;
   public static boolean optionDialogOpen;
   public String[] dialogOptions;
   public int dialogSelected;
   public static boolean chestPromptVisible;
   public byte promptChoice;
   public static Equipment[] equipTable;
   public static Stage bag;
   public static Stage goodsList;
   public static Material[] goods;
   public static Notice[] tasks;
   public static Vector questList;
   public static Skill[] entryDefs;
   public static BondGroup[] bondGroups;
   public static RoleInfo[] roles;
   public static ForgeInfo[] forgeDefs;
   public static boolean hasBounds;
   public static short[] cameraBounds;
   public static int cameraX;
   public static int cameraY;
   public static int targetX;
   public static int targetY;
   public static int shakeTicks;
   public static Sprite target;
   public static boolean cameraSettled;
   public static boolean cameraPanning;
   public static int tileShiftX;
   public static int tileShiftY;
   public static boolean useTileBuffer;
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
   public static Graphics bufferImageGraphics;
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
   public static int layerGroupCount;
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
   public static int currentLoopCount;
   public static long lastSoundTime;
   public static int keyState;
   public static int pendingKeys;
   public static int releasedKeys;
   public static int doubleTappedKeys;
   public static int firstTapKeys;
   public static int framesSincePress;
   public static int keysDown;
   public static int[] angleTable;
   public Image snapshotImage;
   public static int letterboxHeight;
   public static int currentLayer;
   public static int frameCursor;
   public static boolean skipUpdate;
   public static boolean instantMode;

   static {
      // Every text measurement below depends on this one font, because font is set to the same
      // object.
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      font = smallFont;
      charWidth = font.charWidth('中');
      // When the CJK glyph is exactly as wide as the font is tall, 2 pixels of line spacing are
      // added. For example, a width of 12 and a height of 12 give a lineHeight of 14, while a
      // height of 15 is used as is.
      lineHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
      starFigures = new Sprite[4];
      heroes = new Hero[4];
      party = new Vector<>();
      allItems = new Vector<>();
      recipeList = new Vector<>();
      messageQueue = new Vector<>();
      entryX = -1;
      entryY = -1;
      entryAction = -1;
      gold = 0;
      honor = 0;
      titleMenuItems = new String[]{"开始游戏", "继续游戏", "更多游戏", "声音", "帮助", "关于", "退出游戏"};
      tileBlocked = new boolean[100][10];
      clearedGrid = new boolean[100][10];
      encountersOn = true;
      gameMenuSlot = 0;
      hideOverlays = false;
      gameMenuLabels = new String[]{"人物状态", "装备道具", "武工技能", "任务简介", "修为境界", "系统菜单"};
      // This is the index of the last entry in gameMenuLabels, which is 5 for six labels.
      lastGameMenuSlot = gameMenuLabels.length - 1;
      iconIds = new int[]{18, 15, 21, 16};
      iconOffsets = new int[][]{{14, 3}, {26, 2}, {6, 0}, {7, 3}};
      bannerLines = null;
      bannerText = null;
      scrollPeriod = 20;
      heroNames = new String[]{"吕洋", "杜浒", "赵灿", "段月儿"};
      systemMenuItems = new String[]{"游戏读档", "游戏设置", "游戏帮助", "回主菜单"};
      flagTable = new short[400];
      currentScript = -1;
      opIndex = -1;
      scriptBusy = false;
      dialogFinished = true;
      textParts = new String[3];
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
      listTextScroll = 80;
      transitionRandom = new Random();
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
      fadeMode = -1;
      shakeOffsetsX = new int[]{-2, 2, 2, -2};
      shakeOffsetsY = new int[]{-2, -2, 2, 2};
      optionDialogOpen = false;
      bag = new Stage();
      goodsList = new Stage();
      questList = new Vector<>();
      hasBounds = false;
      cameraBounds = new short[4];
      useTileBuffer = true;
      // This generator is seeded from the clock, so sequences differ between runs. transitionRandom uses
      // the default constructor instead.
      random = new Random(System.currentTimeMillis());
      // The cache has one slot per resource entry, so indexes taken from ImagePaths fit
      // directly.
      cache = new Object[ImagePaths.paths.length];
      capacity = 240;
      currentSoundId = 0;
      currentLoopCount = -1;
      angleTable = new int[32];
   }

   /**
    * This returns whatever Main.gameCanvas currently holds. Before Main assigns it, this returns null.
    */
   public static GameCanvas getInstance() {
      return Main.gameCanvas;
   }

   public GameCanvas(Main game) {
      // The menu count follows the length of titleMenuItems, so adding a menu entry needs no other
      // change here.
      menuCount = titleMenuItems.length;
      shakeKind = -1;
      shakeSteps = 0;
      portraitWidth = 75;
      portraitHeight = 86;
      skillTextScroll = 80;
      systemMenuCount = systemMenuItems.length;
      sprites = new Sprite[4];
      loadProgress = 0;
      loadStep = 1;
      this.game = game;
      // The state is set before the buffers and resources below exist, so changeState must not rely
      // on them.
      changeState((byte) 4, 6);
      this.setFullScreenMode(true);
      // The offscreen buffer is 240 by 320, matching the screen size the layout constants above
      // assume.
      frameBuffer = Image.createImage(240, 320);
      frameGraphics = frameBuffer.getGraphics();
      resetFlagTable();
      loadStrings();
      new StartupHelper();
      this.hud = new Panel();
      this.hud.load(getImage(2));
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
         RecordStore store = RecordStore.openRecordStore("DSFXL", false);
         int records = store.getNumRecords();
         store.closeRecordStore();
         if (records <= 0) {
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
         out.writeInt(sceneId);
         out.writeInt(Sprite.party[0].offsetX);
         out.writeInt(Sprite.party[0].layer);
         out.writeInt(gold);
         out.writeInt(honor);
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
            out.writeBoolean(item.equipped);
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
               out.writeInt(heroes[i].strength);
               out.writeInt(heroes[i].defense);
               out.writeInt(heroes[i].speed);
               out.writeInt(heroes[i].intellect);
               out.writeInt(heroes[i].luck);
               out.writeInt(heroes[i].technique);
               out.writeInt(heroes[i].spirit);
               out.writeInt(heroes[i].expNext);

               int j;
               // The number of skill levels is not stored, so the reader must know
               // starLevels.length in advance.
               for(j = 0; j < heroes[i].starLevels.length; ++j) {
                  out.writeInt(heroes[i].starLevels[j]);
               }

               out.writeInt(heroes[i].items.size());

               for(j = 0; j < heroes[i].items.size(); ++j) {
                  item = (Equipment)heroes[i].items.elementAt(j);
                  out.writeShort(item.id);
                  out.writeBoolean(item.equipped);
                  out.writeInt(item.level);
               }

               // The equipped count must be written before the entries so the reader knows how
               // many follow. This needs two passes over gear, since empty slots are skipped.
               int q = 0;

               for(int k = 0; k < heroes[i].gear.length; ++k) {
                  if (heroes[i].gear[k] != null) {
                     ++q;
                  }
               }

               out.writeInt(q);

               for(int k = 0; k < heroes[i].gear.length; ++k) {
                  if (heroes[i].gear[k] != null) {
                     Equipment worn = heroes[i].gear[k];
                     // The slot index k is stored with each item so that gaps in gear survive
                     // a round trip. For example, items in slots 0 and 3 are written as count 2,
                     // then k=0 and k=3.
                     out.writeInt(k);
                     out.writeShort(worn.id);
                     out.writeBoolean(worn.equipped);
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
            Material material = bag.items[i];
            out.writeShort(material.itemId);
            // writeByte keeps only the low 8 bits. A quantity of 200 is stored as one byte and
            // comes back as -56 if it is read with readByte.
            out.writeByte(material.count);
         }

         out.writeShort(tasks.length);

         for(i = 0; i < tasks.length; ++i) {
            Notice task = tasks[i];

            out.writeBoolean(task.active);
            out.writeBoolean(task.done);
            out.writeByte(task.type);
            out.writeInt(task.progress);
            out.writeShort(task.targetId);
         }

         out.writeInt(activeQuest);
         out.writeBoolean(questInProgress);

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

            sceneId = dataInputStream.readInt();
            entryX = dataInputStream.readInt();
            entryY = dataInputStream.readInt();
            gold = dataInputStream.readInt();
            honor = dataInputStream.readInt();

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
                item.id = dataInputStream.readShort();
                item.equipped = dataInputStream.readBoolean();
                item.level = dataInputStream.readInt();
                allItems.addElement(item);
            }

            // initHeroStats runs for every party member before the per-hero blocks are read, so
            // those slots may already hold a Hero when their block arrives.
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
                        heroes[heroId] = new Hero();
                        heroes[heroId].id = dataInputStream.readInt();
                        heroes[heroId].level = dataInputStream.readInt();
                        heroes[heroId].exp = dataInputStream.readInt();
                        heroes[heroId].hp = dataInputStream.readInt();
                        heroes[heroId].maxHp = dataInputStream.readInt();
                        heroes[heroId].mp = dataInputStream.readInt();
                        heroes[heroId].maxMp = dataInputStream.readInt();
                        heroes[heroId].strength = dataInputStream.readInt();
                        heroes[heroId].defense = dataInputStream.readInt();
                        heroes[heroId].speed = dataInputStream.readInt();
                        heroes[heroId].intellect = dataInputStream.readInt();
                        heroes[heroId].luck = dataInputStream.readInt();
                        heroes[heroId].technique = dataInputStream.readInt();
                        heroes[heroId].spirit = dataInputStream.readInt();
                        heroes[heroId].expNext = dataInputStream.readInt();
                        // The number of skill ints read is taken from the existing starLevels array
                        // length, not from the stream, so that length must match what was written.
                        for (int skill = 0; skill < heroes[heroId].starLevels.length; ++skill) {
                            heroes[heroId].starLevels[skill] = dataInputStream.readInt();
                        }
                        int carriedCount = dataInputStream.readInt();
                        for (int index = 0; index < carriedCount; ++index) {
                            Equipment item = new Equipment();
                            item.id = dataInputStream.readShort();
                            item.equipped = dataInputStream.readBoolean();
                            item.level = dataInputStream.readInt();
                            // Carried items are appended to any list the hero already has.
                            heroes[heroId].items.addElement(item);
                        }

                        int equippedCount = dataInputStream.readInt();
                        for (int index = 0; index < equippedCount; ++index) {
                            final int slot;
                            slot = dataInputStream.readInt();
                            Equipment item;
                            item = new Equipment();
                            item.id = dataInputStream.readShort();
                            item.equipped = dataInputStream.readBoolean();
                            item.level = dataInputStream.readInt();
                            // The slot index comes from the stream and is used unchecked against
                            // the equipment array.
                            heroes[heroId].gear[slot] = item;
                        }

                        // Derived stats are recomputed only after level, base stats and equipment
                        // have all been read.
                        updateDerivedStats(heroId, false);
                    } else {
                        heroes[heroId].id = dataInputStream.readInt();
                        heroes[heroId].level = dataInputStream.readInt();
                        heroes[heroId].exp = dataInputStream.readInt();
                        heroes[heroId].hp = dataInputStream.readInt();
                        heroes[heroId].maxHp = dataInputStream.readInt();
                        heroes[heroId].mp = dataInputStream.readInt();
                        heroes[heroId].maxMp = dataInputStream.readInt();
                        heroes[heroId].strength = dataInputStream.readInt();
                        heroes[heroId].defense = dataInputStream.readInt();
                        heroes[heroId].speed = dataInputStream.readInt();
                        heroes[heroId].intellect = dataInputStream.readInt();
                        heroes[heroId].luck = dataInputStream.readInt();
                        heroes[heroId].technique = dataInputStream.readInt();
                        heroes[heroId].spirit = dataInputStream.readInt();
                        heroes[heroId].expNext = dataInputStream.readInt();
                        for (int skill = 0; skill < heroes[heroId].starLevels.length; ++skill) {
                            heroes[heroId].starLevels[skill] = dataInputStream.readInt();
                        }

                        int carriedCount = dataInputStream.readInt();
                        for (int index = 0; index < carriedCount; ++index) {
                            Equipment item = new Equipment();
                            item.id = dataInputStream.readShort();
                            item.equipped = dataInputStream.readBoolean();
                            item.level = dataInputStream.readInt();
                            heroes[heroId].items.addElement(item);
                        }

                        int equippedCount = dataInputStream.readInt();
                        for (int index = 0; index < equippedCount; ++index) {
                            final int slot = dataInputStream.readInt();
                            Equipment item = new Equipment();
                            item.id = dataInputStream.readShort();
                            item.equipped = dataInputStream.readBoolean();
                            item.level = dataInputStream.readInt();
                            heroes[heroId].gear[slot] = item;
                        }
                        updateDerivedStats(heroId, false);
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
                int heroId = ((Hero) party.elementAt(i)).id;
                for (int slot = 0; slot < heroes[heroId].gear.length; ++slot) {
                    if (heroes[heroId].gear[slot] != null) {
                        equipItem(i, heroes[heroId].gear[slot], null);
                    }
                }
            }
            // The old bag is cleared before it is replaced by a new Stage.
            bag.clear();
            bag = new Stage();
            int stackCount = dataInputStream.readShort();
            for (int i = 0; i < stackCount; ++i) {
                final short goodsId = dataInputStream.readShort();
                // Each stack stores its amount as one byte. The id is added amount times, and its
                // count is set to amount each time, so a stack of 3 ends with count 3.
                final byte amount = dataInputStream.readByte();
                for (int j = 0; j < amount; ++j) {
                    bag.add(goodsId);
                    bag.findById(goodsId).count = amount;
                }
            }
            // Task states are matched to tasks by position: the i-th saved task goes to tasks[i].
            int taskCount = dataInputStream.readShort();
            for (int i = 0; i < taskCount; ++i) {
                final Notice task;
                (task = tasks[i]).active = dataInputStream.readBoolean();
                task.done = dataInputStream.readBoolean();
                task.type = dataInputStream.readByte();
                task.progress = dataInputStream.readInt();
                task.targetId = dataInputStream.readShort();
            }
            activeQuest = dataInputStream.readInt();
            questInProgress = dataInputStream.readBoolean();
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
            }
            open.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the starting flags for a new game: flags 0 and 1 become 1 and every other flag becomes
     * 0. Writing index 99 requires flagTable to have at least 100 entries.
     */
    private static void resetFlagTable() {
        flagTable[0] = 1;
        flagTable[1] = 1;
        flagTable[2] = 0;
        flagTable[99] = 0;
        for (int i = 3; i < flagTable.length; ++i) {
            flagTable[i] = 0;
        }
    }

    /**
     * Runs the entry setup for the given state. Each case is paired with the teardown for the same
     * number in leaveState.
     */
    private void enterState(byte state) {
        switch (state) {
            case 3: {
                startScreen();
                break;
            }
            case 28: {
                startBattle();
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
                fallingItems.removeAllElements();
                // Builds a random number of falling menu items. Their y values start from 320, the
                // height of the 240x320 back buffer, so they begin at or below the bottom edge.
                for (int count = randomInRange(0, 6, 10), i = 0; i < count; ++i) {
                    final MenuItem element;
                    (element = new MenuItem()).x = randomInRange(0, 0, 235);
                    element.y = randomInRange(0, 320, 350);
                    element.speed = randomInRange(0, 4, 7);
                    element.type = randomInRange(0, 0, 3);
                    fallingItems.addElement(element);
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
            // leaves snapshotImage null.
            case 97:
            case 98:
            case 99: {
                try {
                    this.snapshotImage = Image.createImage(GameCanvas.class.getResourceAsStream("/logo/last.png"));
                    break;
                } catch (IOException ex) {
                    ex.printStackTrace();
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
     * Releases what enterState loaded for the state being left, then asks for garbage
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
                clearGameState();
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
                clearGameState();
                break;
            }
            // The battle is disposed before the camera target goes back to the lead member.
            case 28: {
                if (battle != null) {
                    battle.dispose();
                    battle = null;
                }
                if (Sprite.party[0] != null) {
                    setTarget(Sprite.party[0], true);
                    break;
                }
                break;
            }
        }
        System.gc();
    }

    private void resetTimer() {
        state = 0;
    }

    private void startScreen() {
        state = 0;
        playSound(0, -1);
    }

    private void drawIntro(final Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 40);
        ++state;
    }

    /**
     * Resets the title animation counters and loads the images that releaseImages frees again.
     */
    private void startGame() {
        if (bag != null) {
            bag.clear();
        }
        scrollOffset = (state = 0);
        shakeY = (animTimer = (counter = 0));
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
        this.snapshotImage = null;
    }

    /**
     * scrollOffset drives the title sequence. At 0 it is idle. From 1 to 153 the menu slides out
     * by 25 per frame. From 154 to 393 a white line widens across row 159. From 394 to 554 black
     * bars close over the screen. For example, 1, 26, ..., 151, 176 reaches the line phase on the
     * seventh step.
     */
    private void drawMenu(final Graphics graphics) {
        fillScreen(graphics, 0);
        counter++;
        // Both blink values cycle 0, 1, 2 and offset the two arrow frames up and down; counter
        // wraps after 100 so it never grows without bound.
        shakeY = counter % 3;
        animTimer = counter % 3;
        if (counter > 100) {
            counter = 0;
        }
        graphics.drawImage(getImage(1), 0, 0, 0);
        hud.render(graphics);
        hud.update();
        if (this.scrollOffset >= 1 && this.scrollOffset < 154) {
            this.scrollOffset += 25;

        }
        graphics.drawImage(this.getImage(6), 27 - this.scrollOffset, 275, 0);
        graphics.drawImage(this.getImage(7), 60, 260, 0);
        graphics.drawImage(this.getImage(4), (240 - this.getImage(4).getWidth()) / 2, 35, 0);
        this.drawTileFrame(graphics, this.menuSelection, this.getImage(9), 83, 284, 0, 0, 74, 15);
        this.drawTileFrame(graphics, 0, this.getImage(8), 108, 267 - this.shakeY, 0, 0, 23, 7);
        this.drawTileFrame(graphics, 0, this.getImage(8), 108, 310 + this.animTimer, 1, 0, 23, 7);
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
                    newGame = true;
                    this.reloadTables = true;
                    if (hasSaveData()) {
                        confirmingOverwrite = true;
                    } else {
                        this.changeState((byte) 10, 7);
                    }
                    break;
                }
                case 1: {
                    // Entry 1 loads the save when there is one (loadingSave triggers loadGame in
                    // setupLevel); otherwise it falls back to a new game.
                    if (hasSaveData()) {
                        loadingSave = true;
                        newGame = false;
                    } else {
                        newGame = true;
                    }
                    this.reloadTables = true;
                    this.changeState((byte) 10, 7);

                    break;
                }
                case 2: {
                    Main.openUrlOnExit = true;
                    this.exitRequested = true;
                    break;
                }
                case 3: {
                    this.changeState((byte) 7, 4);
                    break;
                }
                case 4: {
                    this.changeState((byte) 6, 4);
                    break;
                }
                case 5: {
                    this.changeState((byte) 5, 4);
                    break;
                }
                case 6: {
                    this.changeState((byte) 98, 4);
                    break;
                }
            }
            this.scrollOffset = 0;
            this.animTimer = 0;
            this.shakeY = 0;
            this.counter = 0;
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
        if (this.reloadTables) {
            loadEquips();
            loadGoods();
            loadTasks();
            loadSkills();
            loadNpcs();
            loadRoles();
            loadForges();
        }
        if (loadingSave) {
            loadGame();
        }

        // New game: the grids are cleared, -1 turn and round mean no saved position, the flags get
        // their defaults, and the player starts with 500 gold.
        if (newGame) {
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
            questInProgress = false;
            sceneId = 0;
            entryX = -1;
            entryY = -1;
            resetFlagTable();
            // An earlier game's gold, honor points, equipment and companions are not kept.
            gold = 0;
            honor = 0;
            allItems.removeAllElements();
            for (int i = 1; i < Sprite.party.length; ++i) {
                Sprite.party[i] = null;
            }
            addGold(500, false);
        }
        // A fresh 240x320 back buffer is created on every level setup.
        backBuffer = Image.createImage(240, 320);
        backBufferGraphics = backBuffer.getGraphics();
        initObjects();
        loadScene(sceneId);

        // The scene is parsed into layers and then into scripts before the map is loaded.
        loadScripts(parseLayers(parseScene()));
        loadMap(0, sceneId);
        initMap();
        visibleCount = 0;
        activeCount = 0;

        // state 28 keeps the previous sprite overrides
        if (previousState != 28) {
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
            (allSprites[j]).load(j);
            (allSprites[j]).reset();
            if (spriteOverride[j] != -1 && (allSprites[j]).kind != 2) {
                (allSprites[j]).flags = spriteOverride[j];
                (allSprites[j]).offsetX = savedX[j];
                (allSprites[j]).layer = savedY[j];
                (allSprites[j]).offsetY = (allSprites[j]).layer;
            }
            if ((allSprites[j]).kind == 121) {
                // Types 121 to 124 look up their done state by the unit digit of their sprite
                // index in the current mode's grid row. Types 121 to 123 use tileBlocked; 124 uses
                // clearedGrid.
                if (tileBlocked[sceneId][parseUnitDigit(String.valueOf(j))]) {
                    (allSprites[j]).setFlag(8, true);
                    (allSprites[j]).setState(2, true);
                }
            } else if ((allSprites[j]).kind == 122) {
                if (tileBlocked[sceneId][parseUnitDigit(String.valueOf(j))]) {
                    (allSprites[j]).setFlag(8, true);
                    (allSprites[j]).setState(2, true);
                }
            } else if ((allSprites[j]).kind == 123) {
                if (tileBlocked[sceneId][parseUnitDigit(String.valueOf(j))]) {
                    (allSprites[j]).setFlag(8, true);
                    (allSprites[j]).setFlag(16, true);
                }
            } else if ((allSprites[j]).kind == 124 && clearedGrid[sceneId][parseUnitDigit(String.valueOf(j))]) {
                (allSprites[j]).setFlag(8, true);
                (allSprites[j]).setFlag(16, true);
            }

            addVisible(j);
            ++activeCount;
        }
        // A saved position (turn and round not -1) places the lead figure there. Otherwise the
        // loop below places it on the type-4 sprite.
        if (entryX != -1 && entryY != -1) {
            (Sprite.party[0]).offsetX = entryX;
            (Sprite.party[0]).layer = entryY;
            (Sprite.party[0]).offsetY = (Sprite.party[0]).layer;
        }

        for (int k = 0; k < spriteCount; ++k) {
            if (entryX == -1 && entryY == -1) {
                if ((allSprites[k]).kind == 4) {
                    (Sprite.party[0]).offsetX = (allSprites[k]).offsetX;
                    (Sprite.party[0]).layer = (allSprites[k]).offsetY;
                    (Sprite.party[0]).offsetY = (allSprites[k]).layer;
                }
            }
            // Types 4 to 7 correspond to heroes 0 to 3. A sprite follows the lead only if its hero
            // is in the party and its flag 8 is not set.
            if ((allSprites[k]).kind == 4 || (allSprites[k]).kind == 5 || (allSprites[k]).kind == 6 || (allSprites[k]).kind == 7) {
                if ((allSprites[k]).kind == 4) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((Hero) party.elementAt(l)).id == 0) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).copyPosition(Sprite.party[0]);
                            }
                        }
                    }
                }
                if ((allSprites[k]).kind == 5) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((Hero) party.elementAt(l)).id == 1) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).copyPosition(Sprite.party[0]);
                            }
                        }
                    }
                }
                if ((allSprites[k]).kind == 6) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((Hero) party.elementAt(l)).id == 2) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).copyPosition(Sprite.party[0]);
                            }
                        }
                    }
                }
                if ((allSprites[k]).kind == 7) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((Hero) party.elementAt(l)).id == 3) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).copyPosition(Sprite.party[0]);
                            }
                        }
                    }
                }
            }
            // entryAction of -1 means there is no action to apply to the party sprites.
            if (entryAction != -1 && ((allSprites[k]).kind == 4 || (allSprites[k]).kind == 5 || (allSprites[k]).kind == 6 || (allSprites[k]).kind == 7)) {
                if ((allSprites[k]).kind == 4) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((Hero) party.elementAt(l)).id == 0) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).setState(entryAction, true);
                            }
                        }
                    }
                }
                if ((allSprites[k]).kind == 5) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((Hero) party.elementAt(l)).id == 1) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).setState(entryAction, true);
                            }
                        }
                    }
                }
                if ((allSprites[k]).kind == 6) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((Hero) party.elementAt(l)).id == 2) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).setState(entryAction, true);
                            }
                        }
                    }
                }
                if ((allSprites[k]).kind == 7) {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((Hero) party.elementAt(l)).id == 3) {
                            if (!(allSprites[k]).hasFlag(8)) {
                                (allSprites[k]).setState(entryAction, true);
                            }
                        }
                    }
                }
            }
            // The type-4 sprite always becomes the lead figure. Members 1 to 3 are bound only if
            // their hero is in the party and, when restoring, the hero slot exists, or otherwise
            // the member was already set.
            switch ((allSprites[k]).kind) {
                case 4: {
                    (Sprite.party[0]) = allSprites[k];
                    break;
                }
                case 5: {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((Hero) party.elementAt(l)).id == 1) {
                            if (loadingSave) {
                                if (heroes[1] != null) {
                                    (Sprite.party[1]) = allSprites[k];
                                }
                            } else if ((Sprite.party[1]) != null) {
                                (Sprite.party[1]) = allSprites[k];
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((Hero) party.elementAt(l)).id == 2) {
                            if (loadingSave) {
                                if (heroes[2] != null) {
                                    (Sprite.party[2]) = allSprites[k];
                                }
                            } else if ((Sprite.party[2]) != null) {
                                (Sprite.party[2]) = allSprites[k];
                            }
                        }
                    }
                    break;
                }
                case 7: {
                    for (int l = 0; l < party.size(); ++l) {
                        if (((Hero) party.elementAt(l)).id == 3) {
                            if (loadingSave) {
                                if (heroes[3] != null) {
                                    (Sprite.party[3]) = allSprites[k];
                                }
                            } else if ((Sprite.party[3]) != null) {
                                (Sprite.party[3]) = allSprites[k];
                            }
                        }
                    }
                    break;
                }
            }
        }
        // For a new game the party is rebuilt from the bound figures in member order.
        if (newGame) {
            party.removeAllElements();

            for (int i = 0; i < (Sprite.party).length; ++i) {
                if ((Sprite.party[i]) != null) {
                    applyFigureStats(Sprite.party[i]);
                }
            }
        }
        // Figures whose index is not in the party are dropped so they are neither drawn nor
        // controlled.
        for (int i = 0; i < (Sprite.party).length; ++i) {
            if (!isInParty(i)) {
                (Sprite.party[i]) = null;
            }
        }
        pointerSprite = spawnObject(120, 0, false);
        ringSprite = spawnObject(131, 0, false);
        pointerX = 0;
        pointerY = 0;
        setTarget(Sprite.party[0], true);
        // The one-shot flags are cleared so that re-entering the level neither reloads the save
        // nor resets the game.
        newGame = false;
        loadingSave = false;
        reloadTables = false;
        encountersOn = true;
        confirmingOverwrite = false;
    }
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
            Hero member, int stat, int count, boolean announce, boolean raise) {
        // Each call moves the stat by exactly one step, whatever count is. count only scales the
        // number in the message, so a caller applying several steps calls this once per step and
        // announces on one of them.
        switch (stat) {
            case 0 -> {
                // Only hero indices 0 to 3 are handled. Any other index, or a stat outside 0 to 7,
                // leaves the member unchanged and shows no message.
                switch (member.id) {
                    case 0 -> {
                        if (raise)
                            member.strength += 16;
                        else
                            member.strength -= 16;
                        // The message always says the stat was raised, even when raise is false.
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升力量" + String.valueOf(16 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.strength += 32;
                        else
                            member.strength -= 32;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升力量" + String.valueOf(32 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.strength += 8;
                        else
                            member.strength -= 8;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升力量" + String.valueOf(8 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.strength += 8;
                        else
                            member.strength -= 8;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升力量" + String.valueOf(8 * count));
                    }
                }
            }
            case 1 -> {
                switch (member.id) {
                    case 0 -> {
                        if (raise)
                            member.technique += 24;
                        else
                            member.technique -= 24;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升技巧" + String.valueOf(24 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.technique += 24;
                        else
                            member.technique -= 24;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升技巧" + String.valueOf(24 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.technique += 16;
                        else
                            member.technique -= 16;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升技巧" + String.valueOf(16 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.technique += 8;
                        else
                            member.technique -= 8;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升技巧" + String.valueOf(8 * count));
                    }
                }
            }
            case 2 -> {
                switch (member.id) {
                    case 0 -> {
                        if (raise)
                            member.speed += 16;
                        else
                            member.speed -= 16;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升速度" + String.valueOf(16 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.speed += 8;
                        else
                            member.speed -= 8;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升速度" + String.valueOf(8 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.speed += 24;
                        else
                            member.speed -= 24;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升速度" + String.valueOf(24 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.speed += 8;
                        else
                            member.speed -= 8;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升速度" + String.valueOf(8 * count));
                    }
                }
            }
            // Maximum HP and maximum magic go through raiseMaxHp and raiseMaxMp. The plain stats
            // are changed directly.
            case 3 -> {
                switch (member.id) {
                    case 0 -> {
                        if (raise)
                            member.raiseMaxHp(480);
                        else
                            member.raiseMaxHp(-480);
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升生命上限" + String.valueOf(480 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.raiseMaxHp(560);
                        else
                            member.raiseMaxHp(-560);
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升生命上限" + String.valueOf(560 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.raiseMaxHp(400);
                        else
                            member.raiseMaxHp(-400);
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升生命上限" + String.valueOf(400 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.raiseMaxHp(360);
                        else
                            member.raiseMaxHp(-360);
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升生命上限" + String.valueOf(360 * count));
                    }
                }
            }
            case 4 -> {
                switch (member.id) {
                    case 0 -> {
                        if (raise)
                            member.intellect += 8;
                        else
                            member.intellect -= 8;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升心法" + String.valueOf(8 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.intellect += 8;
                        else
                            member.intellect -= 8;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升心法" + String.valueOf(8 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.intellect += 16;
                        else
                            member.intellect -= 16;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升心法" + String.valueOf(16 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.intellect += 24;
                        else
                            member.intellect -= 24;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升心法" + String.valueOf(24 * count));
                    }
                }
            }
            case 5 -> {
                switch (member.id) {
                    case 0 -> {
                        if (raise)
                            member.spirit += 8;
                        else
                            member.spirit -= 8;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升精神" + String.valueOf(8 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.spirit += 8;
                        else
                            member.spirit -= 8;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升精神" + String.valueOf(8 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.spirit += 16;
                        else
                            member.spirit -= 16;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升精神" + String.valueOf(16 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.spirit += 24;
                        else
                            member.spirit -= 24;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升精神" + String.valueOf(24 * count));
                    }
                }
            }
            case 6 -> {
                switch (member.id) {
                    case 0 -> {
                        if (raise)
                            member.luck += 16;
                        else
                            member.luck -= 16;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升运气" + String.valueOf(16 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.luck += 8;
                        else
                            member.luck -= 8;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升运气" + String.valueOf(8 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.luck += 8;
                        else
                            member.luck -= 8;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升运气" + String.valueOf(8 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.luck += 16;
                        else
                            member.luck -= 16;
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升运气" + String.valueOf(16 * count));
                    }
                }
            }
            // Magic steps run the other way from HP steps: hero 3 gains most magic (240) and hero
            // 0 gains most HP (480).
            case 7 -> {
                switch (member.id) {
                    case 0 -> {
                        if (raise)
                            member.raiseMaxMp(120);
                        else
                            member.raiseMaxMp(-120);
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升法力上限" + String.valueOf(120 * count));
                    }
                    case 1 -> {
                        if (raise)
                            member.raiseMaxMp(80);
                        else
                            member.raiseMaxMp(-80);
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升法力上限" + String.valueOf(80 * count));
                    }
                    case 2 -> {
                        if (raise)
                            member.raiseMaxMp(160);
                        else
                            member.raiseMaxMp(-160);
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升法力上限" + String.valueOf(160 * count));
                    }
                    case 3 -> {
                        if (raise)
                            member.raiseMaxMp(240);
                        else
                            member.raiseMaxMp(-240);
                        if (announce)
                            addMessage(heroNames[member.id] + "共提升法力上限" + String.valueOf(240 * count));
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
        item.label = message;
        // The message is queued as a MenuItem in messageQueue, so messageQueue must be created
        // before any message is added.
        messageQueue.addElement(item);
    }

    /** Last learnable skill of the hero at the given tier, or null. */
    private static Skill findSkill(int heroSlot, int tier) {
        Skill result = null;
        // tier - 1 is compared with the argument, so tier argument 0 matches skills whose tier is
        // 1. Skills of tier 0 are never matched here.
        for (int i = 0; i < roles[heroes[heroSlot].id].skills.length; i++)
            if (entryDefs[roles[heroes[heroSlot].id].skills[i][0]].tier - 1 == tier
                    && entryDefs[roles[heroes[heroSlot].id].skills[i][0]].id != 0)
                result = entryDefs[roles[heroes[heroSlot].id].skills[i][0]];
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
        for (int i = 0; i < roles[heroes[heroSlot].id].skills.length; i++)
            if (entryDefs[roles[heroes[heroSlot].id].skills[i][0]].tier - 1 == tier)
                threshold = roles[heroes[heroSlot].id].skills[i][1];
        return threshold;
    }

    /**
     * A tier 0 skill is learned once the hero's level reaches the entry's threshold. A skill of
     * tier t is learned once starLevels[t - 1] reaches it. Skills with id 0 and skills already in
     * the list are skipped. Every learned skill is announced when announce is true.
     */
    private static void learnAvailableSkills(int heroSlot, boolean announce) {
        for (int i = 0; i < roles[heroes[heroSlot].id].skills.length; i++) {
            // Entries come from roles by hero index; column 0 indexes entryDefs and column 1
            // holds the required value.
            if (entryDefs[roles[heroes[heroSlot].id].skills[i][0]].tier == 0) {
                if (roles[heroes[heroSlot].id].skills[i][1] <= heroes[heroSlot].level)
                    if (heroes[heroSlot].skills.size() == 0) {
                        if (entryDefs[roles[heroes[heroSlot].id].skills[i][0]].id != 0) {
                            heroes[heroSlot].skills.addElement(entryDefs[roles[heroes[heroSlot].id].skills[i][0]]);
                            if (announce)
                                addMessage(heroNames[heroes[heroSlot].id] + "领悟" + entryDefs[roles[heroes[heroSlot].id].skills[i][0]].name);
                        }
                    } else if (containsSkill(heroes[heroSlot].skills, entryDefs[roles[heroes[heroSlot].id].skills[i][0]].id) == -1
                            && entryDefs[roles[heroes[heroSlot].id].skills[i][0]].id != 0) {
                        heroes[heroSlot].skills.addElement(entryDefs[roles[heroes[heroSlot].id].skills[i][0]]);
                        if (announce)
                            addMessage(heroNames[heroes[heroSlot].id] + "领悟" + entryDefs[roles[heroes[heroSlot].id].skills[i][0]].name);
                    }
            } else if (roles[heroes[heroSlot].id].skills[i][1] <= heroes[heroSlot].starLevels[entryDefs[roles[heroes[heroSlot].id].skills[i][0]].tier - 1])
                if (heroes[heroSlot].skills.size() == 0) {
                    if (entryDefs[roles[heroes[heroSlot].id].skills[i][0]].id != 0) {
                        heroes[heroSlot].skills.addElement(entryDefs[roles[heroes[heroSlot].id].skills[i][0]]);
                        if (announce)
                            addMessage(heroNames[heroes[heroSlot].id] + "领悟" + entryDefs[roles[heroes[heroSlot].id].skills[i][0]].name);
                    }
                } else if (containsSkill(heroes[heroSlot].skills, entryDefs[roles[heroes[heroSlot].id].skills[i][0]].id) == -1
                        && entryDefs[roles[heroes[heroSlot].id].skills[i][0]].id != 0) {
                    heroes[heroSlot].skills.addElement(entryDefs[roles[heroes[heroSlot].id].skills[i][0]]);
                    if (announce)
                        addMessage(heroNames[heroes[heroSlot].id] + "领悟" + entryDefs[roles[heroes[heroSlot].id].skills[i][0]].name);
                }
        }
        // The list is sorted after each pass, so learning order does not decide list order.
        sortBySortKey(heroes[heroSlot].skills);
    }

    /**
     * Adds only tier 0 skills from bondGroups whose level threshold is met, with no messages and
     * no sort. Duplicates and id 0 are skipped as in learnAvailableSkills.
     */
    public static void applyNewSkills(Hero member) {
        for (int i = 0; i < bondGroups[member.id].skills.length; i++)
            if (entryDefs[bondGroups[member.id].skills[i][0]].tier == 0
                    && bondGroups[member.id].skills[i][1] <= member.level)
                if (member.skills.size() == 0) {
                    if (entryDefs[bondGroups[member.id].skills[i][0]].id != 0)
                        member.skills.addElement(entryDefs[bondGroups[member.id].skills[i][0]]);
                } else if (containsSkill(member.skills, entryDefs[bondGroups[member.id].skills[i][0]].id) == -1
                        && entryDefs[bondGroups[member.id].skills[i][0]].id != 0)
                    member.skills.addElement(entryDefs[bondGroups[member.id].skills[i][0]]);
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
     * Sets only base stats; the level, HP, exp, party place and hero index are left as they are.
     * The values match the ones in applyFigureStats for the same slot.
     */
    private static void initHeroStats(int heroSlot) {
        switch (heroSlot) {
            case 0 -> {
                if (heroes[0] == null)
                    heroes[0] = new Hero();
                heroes[0].strength = 12;
                heroes[0].technique = 8;
                heroes[0].speed = 6;
                heroes[0].intellect = 2;
                heroes[0].spirit = 2;
                heroes[0].luck = 4;
            }
            case 1 -> {
                if (heroes[1] == null)
                    heroes[1] = new Hero();
                heroes[1].strength = 15;
                heroes[1].technique = 11;
                heroes[1].speed = 4;
                heroes[1].intellect = 1;
                heroes[1].spirit = 1;
                heroes[1].luck = 2;
            }
            case 2 -> {
                if (heroes[2] == null)
                    heroes[2] = new Hero();
                heroes[2].strength = 9;
                heroes[2].technique = 8;
                heroes[2].speed = 8;
                heroes[2].intellect = 2;
                heroes[2].spirit = 2;
                heroes[2].luck = 5;
            }
            case 3 -> {
                if (heroes[3] == null)
                    heroes[3] = new Hero();
                heroes[3].strength = 4;
                heroes[3].technique = 2;
                heroes[3].speed = 2;
                heroes[3].intellect = 12;
                heroes[3].spirit = 8;
                heroes[3].luck = 6;
            }
        }
    }

    public static boolean isInParty(int heroIndex) {
        boolean found = false;
        // Keeps scanning after a match; the result is the same either way.
        for (int i = 0; i < party.size(); i++)
            if (((Hero) party.elementAt(i)).id == heroIndex)
                found = true;
        return found;
    }

    /** Sets up the hero that joins for the given figure kind and adds it to the party. */
    private static void applyFigureStats(Sprite figure) {
        switch (figure.kind) {
            case 4 -> {
                if (heroes[0] == null) {
                    heroes[0] = new Hero();
                    heroes[0].exp = 0;
                    heroes[0].level = 2;
                }
                heroes[0].id = 0;
                heroes[0].strength = 12;
                heroes[0].technique = 8;
                heroes[0].speed = 6;
                heroes[0].intellect = 2;
                heroes[0].spirit = 2;
                heroes[0].luck = 4;
                heroes[0].hp = 280;
                heroes[0].maxHp = 280;
                heroes[0].mp = 30;
                heroes[0].maxMp = 30;
                initHeroData(0, heroes[0].level, false);
                // The party is not checked first, so adding a hero already in it puts it in twice.
                // isInParty is the check for that.
                party.addElement(heroes[0]);
            }
            case 5 -> {
                if (heroes[1] == null) {
                    heroes[1] = new Hero();
                    heroes[1].exp = 0;
                    heroes[1].level = 15;
                }
                heroes[1].id = 1;
                heroes[1].strength = 15;
                heroes[1].technique = 11;
                heroes[1].speed = 4;
                heroes[1].intellect = 1;
                heroes[1].spirit = 1;
                heroes[1].luck = 2;
                heroes[1].hp = 300;
                heroes[1].maxHp = 300;
                heroes[1].mp = 30;
                heroes[1].maxMp = 30;
                initHeroData(1, heroes[1].level, false);
                // Hero 1 goes into place 2, which needs at least two members; with fewer it is
                // appended. With exactly two members, place 2 is the end.
                if (party.size() > 1)
                    party.insertElementAt(heroes[1], 2);
                else
                    party.addElement(heroes[1]);
            }
            case 6 -> {
                if (heroes[2] == null) {
                    heroes[2] = new Hero();
                    heroes[2].exp = 0;
                    heroes[2].level = 2;
                }
                heroes[2].id = 2;
                heroes[2].strength = 9;
                heroes[2].technique = 8;
                heroes[2].speed = 8;
                heroes[2].intellect = 2;
                heroes[2].spirit = 2;
                heroes[2].luck = 5;
                heroes[2].hp = 260;
                heroes[2].maxHp = 260;
                heroes[2].mp = 30;
                heroes[2].maxMp = 30;
                initHeroData(2, heroes[2].level, false);
                // Heroes 2 and 3 go into place 1, just after the first member, when the party has
                // two or more members.
                if (party.size() > 1)
                    party.insertElementAt(heroes[2], 1);
                else
                    party.addElement(heroes[2]);
            }
            case 7 -> {
                if (heroes[3] == null) {
                    heroes[3] = new Hero();
                    heroes[3].exp = 0;
                    heroes[3].level = 5;
                }
                heroes[3].id = 3;
                heroes[3].strength = 4;
                heroes[3].technique = 2;
                heroes[3].speed = 2;
                heroes[3].intellect = 12;
                heroes[3].spirit = 8;
                heroes[3].luck = 6;
                heroes[3].hp = 260;
                heroes[3].maxHp = 260;
                heroes[3].mp = 30;
                heroes[3].maxMp = 30;
                initHeroData(3, heroes[3].level, false);
                if (party.size() > 1)
                    party.insertElementAt(heroes[3], 1);
                else
                    party.addElement(heroes[3]);
            }
        }
    }

    /**
     * Applies one level's worth of per-hero growth times levels to the hero at heroID, then
     * recomputes the derived combat values. heroes[heroID] must be non-null.
     */
    public static void initHeroData(int heroID, int levels, boolean announce) {
        // experience factor by level bracket
        int stage = 1;

        // stage is a level-bracket factor: levels 1-5 give 1, 6-12 give 2, up to 81-99 giving 55.
        // Any level outside 1..99 keeps the default 1.
        if (heroes[heroID].level >= 1 && heroes[heroID].level <= 5) {
            stage = 1;
        } else if (heroes[heroID].level >= 6 && heroes[heroID].level <= 12) {
            stage = 2;
        } else if (heroes[heroID].level >= 13 && heroes[heroID].level <= 20) {
            stage = 4;
        } else if (heroes[heroID].level >= 21 && heroes[heroID].level <= 30) {
            stage = 7;
        } else if (heroes[heroID].level >= 31 && heroes[heroID].level <= 40) {
            stage = 11;
        } else if (heroes[heroID].level >= 41 && heroes[heroID].level <= 50) {
            stage = 16;
        } else if (heroes[heroID].level >= 51 && heroes[heroID].level <= 60) {
            stage = 22;
        } else if (heroes[heroID].level >= 61 && heroes[heroID].level <= 70) {
            stage = 30;
        } else if (heroes[heroID].level >= 71 && heroes[heroID].level <= 80) {
            stage = 40;
        } else if (heroes[heroID].level >= 81 && heroes[heroID].level <= 99) {
            stage = 55;
        }

        switch (heroID) {
            case 0:
                // levels scales every per-hero gain, so a negative value undoes a level's
                // gains. Hero ids other than 0..3 get no stat change but still have their derived
                // values recomputed below.
                heroes[heroID].strength += 2 * levels;
                heroes[heroID].technique += 3 * levels;
                heroes[heroID].speed += 2 * levels;
                heroes[heroID].intellect += 1 * levels;
                heroes[heroID].spirit += 1 * levels;
                heroes[heroID].luck += 2 * levels;
                // With loadingSave set, only the base stats change; hp, mp, their maximums and
                // expNext are left alone.
                if (!loadingSave) {
                    heroes[heroID].hp += 60 * levels;
                    heroes[heroID].maxHp += 60 * levels;
                    heroes[heroID].mp += 15 * levels;
                    heroes[heroID].maxMp += 15 * levels;
                }
                break;
            case 1:
                heroes[heroID].strength += 4 * levels;
                heroes[heroID].technique += 3 * levels;
                heroes[heroID].speed += 1 * levels;
                heroes[heroID].intellect += 1 * levels;
                heroes[heroID].spirit += 1 * levels;
                heroes[heroID].luck += 1 * levels;
                if (!loadingSave) {
                    heroes[heroID].hp += 70 * levels;
                    heroes[heroID].maxHp += 70 * levels;
                    heroes[heroID].mp += 15 * levels;
                    heroes[heroID].maxMp += 15 * levels;
                }
                break;
            case 2:
                heroes[heroID].strength += 1 * levels;
                heroes[heroID].technique += 2 * levels;
                heroes[heroID].speed += 3 * levels;
                heroes[heroID].intellect += 2 * levels;
                heroes[heroID].spirit += 2 * levels;
                heroes[heroID].luck += 1 * levels;
                if (!loadingSave) {
                    heroes[heroID].hp += 50 * levels;
                    heroes[heroID].maxHp += 50 * levels;
                    heroes[heroID].mp += 15 * levels;
                    heroes[heroID].maxMp += 15 * levels;
                }
                break;
            case 3:
                heroes[heroID].strength += 1 * levels;
                heroes[heroID].technique += 1 * levels;
                heroes[heroID].speed += 1 * levels;
                heroes[heroID].intellect += 3 * levels;
                heroes[heroID].spirit += 3 * levels;
                heroes[heroID].luck += 2 * levels;
                if (!loadingSave) {
                    heroes[heroID].hp += 45 * levels;
                    heroes[heroID].maxHp += 45 * levels;
                    heroes[heroID].mp += 15 * levels;
                    heroes[heroID].maxMp += 15 * levels;
                }
                break;
        }
        if (!loadingSave) {
            // Current hp and mp are refilled to their maximums after every call, not just raised
            // by the increment.
            heroes[heroID].hp = heroes[heroID].maxHp;
            heroes[heroID].mp = heroes[heroID].maxMp;

            // expNext needs (2*level + stage) * (45 + 5*level); for example level 10 has stage 2,
            // so (20+2)*(45+50) = 2090.
            heroes[heroID].expNext = (2 * heroes[heroID].level + stage) * (45 + 5 * heroes[heroID].level);
        }
        // Attack and magic are 4 per point of strength and intellect, attack adds each worn item's
        // bonus, and critical uses integer division, so luck 29 gives 1 and luck 30 gives 2.
        heroes[heroID].attack = 4 * heroes[heroID].strength;
        addWornAttack(heroes[heroID]);
        heroes[heroID].magicAttack = 4 * heroes[heroID].intellect;
        heroes[heroID].resist = heroes[heroID].luck / 15;
        learnAvailableSkills(heroID, announce);
    }

    /**
     * Recomputes only the derived attack, magic and critical values from the current stats, with
     * the same formulas as the end of initHeroData.
     */
    private static void updateDerivedStats(int heroID, boolean announce) {
        heroes[heroID].attack = 4 * heroes[heroID].strength;
        addWornAttack(heroes[heroID]);
        heroes[heroID].magicAttack = 4 * heroes[heroID].intellect;
        heroes[heroID].resist = heroes[heroID].luck / 15;
        learnAvailableSkills(heroID, announce);
    }

    /** Adds the attack bonus of each item the hero wears. */
    private static void addWornAttack(Hero hero) {
        for (int slot = 0; slot < hero.gear.length; ++slot) {
            if (hero.gear[slot] != null) {
                hero.attack += equipTable[hero.gear[slot].id].attackBonus;
            }
        }
    }

    /**
     * Clears the game-wide state before a new start: the pending-reset and fade flags are dropped
     * first, then the control, array, list, stack and object teardown runs, and a collection is
     * requested last.
     */
    private static void clearGameState() {
        cameraSettled = false;
        alphaFadeOn = false;
        stopScript();
        resetScroll();
        clearMapData();
        releaseMapData();
        clearSceneTiles();
        clearSceneLayers();
        resetObjects();
        System.gc();
    }

    /**
     * Builds one row per enemy of {id, level, kind, group} from enemyIds and enemyLevels, which
     * must be the same length, then starts a new Battle. Both branches build the same rows
     * whatever battleType is.
     */
    private void startBattle() {
        int[][] enemyData;
        if (battleType == 0) {
            enemyData = new int[enemyIds.length][4];
            for (int i = 0; i < enemyData.length; i++) {
                BondGroup monster;
                (monster = bondGroups[enemyIds[i]]).level = enemyLevels[i];
                enemyData[i][0] = monster.id;
                enemyData[i][1] = monster.level;
                enemyData[i][2] = monster.spriteId;
                enemyData[i][3] = monster.mapId;
            }
        } else {
            enemyData = new int[enemyIds.length][4];
            for (int i = 0; i < enemyData.length; i++) {
                BondGroup monster;
                (monster = bondGroups[enemyIds[i]]).level = enemyLevels[i];
                enemyData[i][0] = monster.id;
                enemyData[i][1] = monster.level;
                enemyData[i][2] = monster.spriteId;
                enemyData[i][3] = monster.mapId;
            }
        }
        // The battle counters are reset before the Battle is created so that start() sees them at
        // zero.
        cameraX = 0;
        cameraY = 0;
        battle = new Battle();
        battle.start(this, battleStage, enemyData, battleType);
    }

    /**
     * Handles input for one frame. Pause comes first, then the overwrite prompt, then open popups
     * in a fixed order; only when none of these applies does the current scene get the input.
     */
    private void handleKeys() {
        if (paused) {
            // While paused, only key 64 does anything: it resumes and restarts the current music.
            if (isKeyPressed(64)) {
                paused = false;
                playSound(currentSoundId, currentLoopCount);
                return;
            }
        } else if (confirmingOverwrite) {
            if (isKeyPressed(32)) {
                deleteSave();
                changeState((byte) 10, 7);
                return;
            }
            if (isKeyPressed(64)) {
                confirmingOverwrite = false;
                return;
            }
        } else {
            // Each popup handler takes the input for this frame and returns, so a popup higher in
            // this list hides the input from the popups below it.
            if (tipActive) {
                updateTip();
                return;
            }
            if (messageActive) {
                updateMessage();
                return;
            }
            if (savePromptVisible) {
                handleSaveResult();
                return;
            }
            if (hintShown) {
                updateHint();
                return;
            }
            if (chestPromptVisible) {
                handleChoiceKeys();
                return;
            }
            // While loading, all scene input is ignored.
            if (inTransition) {
                return;
            }
            switch (screenState) {
                case 1:
                    return;
                case 2:
                    // On the sound prompt scene, key 32 turns sound on at volume 3 and key 64
                    // turns it off at volume 0. Both go on to the main menu.
                    if (isKeyPressed(32)) {
                        changeState((byte) 4, 7);
                        musicPlaying = true;
                        audioSetting = 3;
                        return;
                    }
                    if (isKeyPressed(64)) {
                        changeState((byte) 4, 7);
                        musicPlaying = false;
                        audioSetting = 0;
                        return;
                    }
                    break;
                case 3:
                    return;
                case 4:
                    updateMenu();
                    return;
                case 5:
                case 6:
                    if (isKeyPressed(64)) {
                        changeState(previousState, 2);
                        return;
                    }
                    break;
                case 7:
                    adjustVolume();
                    return;
                case 9:
                    // When the exit is confirmed, the heroes and party are cleared and the load
                    // flags reset before clearGameState runs.
                    if (isKeyPressed(32)) {
                        for (int i = 0; i < heroes.length; ++i) {
                            heroes[i] = null;
                        }
                        flying = false;
                        flyingChanged = false;
                        waveActive = false;
                        party.removeAllElements();
                        stopSound(currentSoundId, false);
                        changeState((byte) 4, 7);
                        clearGameState();
                        return;
                    }
                    if (isKeyPressed(64)) {
                        changeState(previousState, 2);
                        return;
                    }
                    break;
                case 10:
                    handleGameKeys();
                    return;
                case 13:
                case 14:
                    // Unlike the exit confirm above, this return to the menu neither stops the
                    // music nor calls clearGameState.
                    if (isKeyPressed(176)) {
                        for (int i = 0; i < heroes.length; ++i) {
                            heroes[i] = null;
                        }
                        flying = false;
                        flyingChanged = false;
                        waveActive = false;
                        party.removeAllElements();
                        changeState((byte) 4, 6);
                        return;
                    }
                    break;
                case 15:
                    handleMenuKeys();
                    return;
                case 16:
                    handleListInput();
                    return;
                case 17:
                    handleTabInput();
                    return;
                case 18:
                    handleSlotInput();
                    return;
                case 19:
                    handleInput();
                    return;
                case 20:
                    handleItemInput();
                    return;
                case 21:
                    moveHeroSelection();
                    return;
                case 22:
                    moveQuestSelection();
                    return;
                case 23:
                    closeNotice();
                    return;
                case 24:
                    handleSkillInput();
                    return;
                case 25:
                    handleMenuInput();
                    break;
                case 26:
                    handleOptionDialog();
                    return;
                case 27:
                    updateShop();
                    return;
                case 28:
                    battle.handleInput();
                    return;
                case 29:
                    handleBuyKeys();
                    return;
                case 31:
                    handleTradeInput();
                    return;
                case 32:
                    // recipeIndex must be a valid index into recipeList here; unlike the draw
                    // code, there is no check for an empty list.
                    tryCraft((ForgeInfo) recipeList.elementAt(recipeIndex));
                    return;
                case 97:
                    handleDialogKey(97);
                    return;
                case 98:
                    handleDialogKey(98);
                    return;
                case 99:
                    handleDialogKey(99);
                    return;
            }
        }
    }

    /**
     * Handles input for the NPC option dialog (scene 26). Up and down move dialogSelected over
     * dialogOptions. Confirm clears optionDialogOpen, so the sprite waiting in fireChoice acts on
     * dialogSelected, and goes back to the world.
     */
    private void handleOptionDialog() {
        if (isKeyPressed(260)) {
            if (dialogSelected > 0) {
                dialogSelected--;
            }
        } else if (isKeyPressed(2056)) {
            if (dialogSelected < dialogOptions.length - 1) {
                dialogSelected++;
            }
        } else if (isKeyPressed(176)) {
            optionDialogOpen = false;
            changeState((byte) 10, 2);
        }
    }

    /**
     * Draws one frame into g2. Pause and the overwrite prompt replace the whole frame. Scene 10
     * also advances the world and actors, so drawing it moves the game forward.
     */
    private void renderFrame(Graphics g2) {
        g2.setFont(font);
        if (inTransition) {
            paintSprites(g2);
            return;
        }
        if (paused) {
            fillScreen(g2, 0);
            drawFramedBox(g2, getImage(64), 0, 0, 240, 320, 7160099, 16711552);
            g2.setColor(16777215);
            g2.drawString("暂停", 240 - g2.getFont().stringWidth("暂停") >> 1, 160, 20);
            drawIconType4(g2, 240, 320);
            return;
        }
        if (confirmingOverwrite) {
            fillScreen(g2, 0);
            g2.setColor(-1);
            g2.drawString("旧存档将会被覆盖!", 120 - (font.stringWidth("旧存档将会被覆盖!") >> 1), 160, 0);
            g2.drawString("是", 0, 295, 0);
            g2.drawString("否", 240 - g2.getFont().stringWidth("否"), 295, 0);
            return;
        }
        if (savePromptVisible) {
            paintWorld(g2);
            drawSaveDialog(g2);
            return;
        }
        // A queued message is shown only when no message is in progress, which gives one message
        // at a time in queue order.
        if (!messageQueue.isEmpty() && transitionType == -1 && !messageActive) {
            showMessage(((MenuItem) messageQueue.elementAt(0)).label);
        }
        switch (screenState) {
            default:
                break;
            case 2:
                fillScreen(g2, 0);
                drawSoundPrompt(g2);
                drawIconType1(g2, 0, 320);
                drawIconType4(g2, 240, 320);
                break;
            case 97:
                drawDialog(g2);
                break;
            case 98:
                drawDialog(g2);
                break;
            case 3:
                drawIntro(g2);
                break;
            case 4:
                drawMenu(g2);
                break;
            case 5:
            case 6:
                fillScreen(g2, 0);
                g2.setColor(0);
                updateScrollText();
                drawFramedBox(g2, getImage(64), 0, 0, 240, 320, 7160099, 16711552);
                drawFramedBox(g2, getImage(65), 5, 5, 230, 26, 16768926, -1);
                drawFramedBox(g2, getImage(65), 5, 35, 230, 280, 16768926, -1);
                if (screenState == 6) {
                    // The frame height is 105 split by the number of title menu entries; titleMenuItems must
                    // not be empty or this divides by zero.
                    drawTileFrame(g2, 4, getImage(9), 83, 10, 0, 0, 74, 105 / titleMenuItems.length);
                } else if (screenState == 5) {
                    drawTileFrame(g2, 5, getImage(9), 83, 10, 0, 0, 74, 105 / titleMenuItems.length);
                }
                // The clip keeps the help text below the title bar, and it is reset to the full
                // 240x320 screen afterwards so later drawing is not cut off.
                g2.setClip(0, 40, 240, 320);
                drawScrollText(g2);
                g2.setClip(0, 0, 240, 320);
                drawIconType4(g2, 240, 320);
                break;
            case 7:
                drawSettings(g2);
                drawIconType4(g2, 240, 320);
                break;
            case 9:
                drawExitConfirm(g2);
                break;
            case 10:
                finishReadyTasks();
                updateEntities();
                paintWorld(g2);
                if (alphaFadeOn) {
                    // The fade alpha goes into the top byte of an ARGB colour. Direction 0 darkens
                    // by 10 per frame and direction 1 lightens by 10, and nothing here clamps the
                    // value to 0..255.
                    fillColorRect(g2, 0, 0, 240, 320, 0 | fadeAlpha << 24);
                    if (fadeDirection == 0) {
                        fadeAlpha += 10;
                        break;
                    }
                    if (fadeDirection == 1) {
                        fadeAlpha -= 10;
                    }
                }
                break;
            case 13:
                // falling items: move up and respawn below the screen once gone
                for (int i = 0; i < fallingItems.size(); i++) {
                    MenuItem menuItem = (MenuItem) fallingItems.elementAt(i);
                    menuItem.y -= menuItem.speed;
                    if (menuItem.y < -10) {
                        // Removing element i shifts the next element into slot i, and the index
                        // still moves on, so that element skips its move this frame. The list size
                        // stays the same because one item is appended for each one removed.
                        fallingItems.removeElementAt(i);
                        MenuItem newItem = new MenuItem();
                        // New items start below the screen at y 320..350 with speed 4..8 and type
                        // 0..3. Type 3 has no image below, so those items move but are never
                        // drawn.
                        newItem.x = randomInRange(0, 0, 235);
                        newItem.y = randomInRange(0, 320, 350);
                        newItem.speed = randomInRange(0, 4, 8);
                        newItem.type = randomInRange(0, 0, 3);
                        fallingItems.addElement(newItem);
                    }
                }
                fillScreen(g2, 0);
                g2.drawImage(getImage(56), 120, 160, 3);
                for (int i = 0; i < fallingItems.size(); i++) {
                    MenuItem menuItem;
                    if ((menuItem = (MenuItem) fallingItems.elementAt(i)).type == 0) {
                        g2.drawImage(getImage(22), menuItem.x, menuItem.y, 0);
                    } else if (menuItem.type == 1) {
                        g2.drawImage(getImage(23), menuItem.x, menuItem.y, 0);
                    } else if (menuItem.type == 2) {
                        g2.drawImage(getImage(24), menuItem.x, menuItem.y, 0);
                    }
                }
                drawIconType1(g2, 0, 320);
                break;
            case 14:
                fillScreen(g2, 0);
                g2.setColor(-1);
                g2.drawString("未完待续", 120 - (font.stringWidth("未完待续") >> 1), 160, 0);
                break;
            case 15:
                paintWorld(g2);
                drawBottomBar(g2);
                break;
            case 16:
                paintWorld(g2);
                drawBottomBar(g2);
                drawHeroPanel(g2, 176, 208, (Hero) party.elementAt(choice));
                break;
            case 17:
                paintWorld(g2);
                drawBottomBar(g2);
                drawTabPanel(g2, 176, 208, bagTab);
                break;
            case 18:
                paintWorld(g2);
                drawBottomBar(g2);
                drawItemPanel(g2, 176, 208, (Hero) party.elementAt(heroSelection));
                break;
            case 19:
                paintWorld(g2);
                drawBottomBar(g2);
                drawTabPanel(g2, 176, 208, bagTab);
                drawMemberList(g2);
                break;
            case 20:
                paintWorld(g2);
                drawBottomBar(g2);
                drawItemDetail(g2, 176, 208, (Hero) party.elementAt(heroSelection),
                        (Equipment) ((Hero) party.elementAt(heroSelection)).items.elementAt(itemIndex));
                break;
            case 21:
                paintWorld(g2);
                drawBottomBar(g2);
                drawPickList(g2, 176, 208, party);
                break;
            case 22:
                paintWorld(g2);
                drawBottomBar(g2);
                drawQuestList(g2, 176, 208);
                break;
            case 23:
                paintWorld(g2);
                drawBottomBar(g2);
                drawNoticePanel(g2, 208);
                break;
            case 24:
                paintWorld(g2);
                drawBottomBar(g2);
                drawSkillDetail(g2, 176, 208, party);
                if (confirmingUpgrade) {
                    drawFramedBox(g2, getImage(64), 0, tipTop, 240, tipHeight, 7160099, 16711552);
                    // The prompt shows the star level after the upgrade, which is the current
                    // level plus one.
                    String starPrompt = "是否提升星宿" + (heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect] + 1) + "段？";
                    drawOutlinedString(g2, starPrompt, 240 - font.stringWidth(starPrompt) >> 1, tipTextY, 2108462, 16777215);
                    drawIconType1(g2, 0, 320);
                    drawIconType4(g2, 240, 320);
                }
                break;
            case 25:
                paintWorld(g2);
                drawBottomBar(g2);
                drawUpgradePanel(g2, 176, 208);
                break;
            case 26:
                paintWorld(g2);
                drawOptionDialog(g2);
                break;
            case 27:
                paintWorld(g2);
                drawBottomBar(g2);
                drawShopWindow(g2, 176, 208);
                break;
            case 28:
                if (battle != null) {
                    battle.render(g2);
                    break;
                }
                break;
            case 31:
                paintWorld(g2);
                drawBottomBar(g2);
                drawTradeWindow(g2, 176, 208);
                break;
            case 32:
                paintWorld(g2);
                drawBottomBar(g2);
                // An empty forge list draws the panel with null instead of indexing recipeList.
                if (recipeList.isEmpty()) {
                    drawRecipePanel(g2, 176, 208, null);
                    break;
                }
                drawRecipePanel(g2, 176, 208, (ForgeInfo) recipeList.elementAt(recipeIndex));
                break;
        }
        // hideOverlays hides only this group of popups; the reward, message and effect popups and
        // the overlay are still drawn.
        if (!hideOverlays) {
            if (fadeActive) {
                updateFade();
                drawFade(g2);
            }
            if (dialogVisible) {
                checkDialogQueue();
                drawDialog(g2, false);
            }
            if (textListVisible) {
                updateTextList();
                drawTextList(g2);
            }
            if (hintShown) {
                drawHint(g2);
            }
            if (flashVisible) {
                drawFlash(g2);
            }
            if (chestPromptVisible) {
                drawChestDialog(g2);
            }
        }
        if (tipActive) {
            drawTip(g2);
        }
        if (messageActive) {
            drawMessage(g2);
        }
        if (popupVisible) {
            drawPopup(g2);
        }
        // The overlay blanks the screen and is drawn last, so it covers everything else in the
        // frame.
        if (overlayActive) {
            fillScreen(g2, 0);
            overlaySprite.draw(g2, overlaySprite.offsetX, overlaySprite.offsetY, false, false, false);
            overlaySprite.update();
            overlayTick++;
            // hide once the animation has ended and the minimum frame count has passed
            if (overlaySprite.animationDone && overlayTick > overlayMinFrames) {
                overlayActive = false;
            }
        }
    }

    /**
     * Draws the NPC option dialog (scene 26) that openDialog opens: one row per entry of
     * dialogOptions, with the row at dialogSelected highlighted. An empty slot leaves its row blank.
     */
    private void drawOptionDialog(Graphics g2) {
        int rowHeight = lineHeight + 6;
        int boxHeight = dialogOptions.length * rowHeight + 10;
        int boxTop = 320 - boxHeight >> 1;
        drawFramedBox(g2, getImage(64), 30, boxTop, 180, boxHeight, 7160099, 16711552);
        g2.setColor(16513520);
        g2.fillRect(35, boxTop + 5 + dialogSelected * rowHeight, 170, rowHeight);
        for (int i = 0; i < dialogOptions.length; i++) {
            if (dialogOptions[i] != null) {
                drawOutlinedString(g2, dialogOptions[i], 240 - font.stringWidth(dialogOptions[i]) >> 1, boxTop + 8 + i * rowHeight, 2108462, 16777215);
            }
        }
    }

    /**
     * The backdrop, if shown, is drawn straight to the screen before the frame is rendered to the
     * buffer and the buffer is copied out.
     */
    public final void paint(Graphics g2) {
        if (screenShaking) {
            drawShake(g2);
        }
        drawTransition(g2);
    }

    /**
     * Draws the settings screen. The row at y 75 is highlighted only when settingsRow is 0, and
     * the speaker icon shows the muted image at volume 0.
     */
    private void drawSettings(Graphics g2) {
        drawFramedBox(g2, getImage(64), 0, 0, 240, 320, 7160099, 16711552);
        drawFramedBox(g2, getImage(65), 5, 5, 230, 26, 16768926, -1);
        drawFramedBox(g2, getImage(65), 5, 35, 230, 280, 16768926, -1);
        drawTileFrame(g2, 1, getImage(67), 88, 10, 0, 0, 63, 15);
        if (settingsRow == 0) {
            g2.setColor(16513520);
            g2.fillRect(45, 75, 140, 70);
        }
        if (audioSetting == 0) {
            g2.drawImage(getImage(68), 50, 120, 0);
        } else {
            g2.drawImage(getImage(69), 50, 120, 0);
        }
        // empty volume bars
        g2.setColor(192, 192, 192);
        g2.fillRect(70, 132, 16, 7);
        int i = 0;
        while (i < 2) {
            g2.fillRect(92, 132 - i * 12, 16, 7);
            ++i;
        }
        i = 0;
        while (i < 3) {
            g2.fillRect(114, 132 - i * 12, 16, 7);
            ++i;
        }
        i = 0;
        while (i < 4) {
            g2.fillRect(139, 132 - i * 12, 16, 7);
            ++i;
        }
        i = 0;
        while (i < 5) {
            g2.fillRect(164, 132 - i * 12, 16, 7);
            ++i;
        }
        int j = 0;
        int k = 0;
        switch (audioSetting) {
            // A volume outside 1..5, including 0, leaves every column grey.
            default: {
                break;
            }
            case 1: {
                g2.drawImage(getImage(88), 70, 132, 0);
                break;
            }
            case 2: {
                g2.drawImage(getImage(88), 70, 132, 0);
                k = 0;
                while (k < 2) {
                    g2.drawImage(getImage(88), 92, 132 - k * 12, 0);
                    ++k;
                }
                break;
            }
            case 3: {
                g2.drawImage(getImage(88), 70, 132, 0);
                k = 0;
                while (k < 2) {
                    g2.drawImage(getImage(88), 92, 132 - k * 12, 0);
                    ++k;
                }
                k = 0;
                while (k < 3) {
                    g2.drawImage(getImage(88), 114, 132 - k * 12, 0);
                    ++k;
                }
                break;
            }
            case 4: {
                g2.drawImage(getImage(88), 70, 132, 0);
                j = 0;
                while (j < 2) {
                    g2.drawImage(getImage(88), 92, 132 - j * 12, 0);
                    ++j;
                }
                j = 0;
                while (j < 3) {
                    g2.drawImage(getImage(88), 114, 132 - j * 12, 0);
                    ++j;
                }
                j = 0;
                while (j < 4) {
                    g2.drawImage(getImage(88), 139, 132 - j * 12, 0);
                    ++j;
                }
                break;
            }
            case 5: {
                g2.drawImage(getImage(88), 70, 132, 0);
                j = 0;
                while (j < 2) {
                    g2.drawImage(getImage(88), 92, 132 - j * 12, 0);
                    ++j;
                }
                j = 0;
                while (j < 3) {
                    g2.drawImage(getImage(88), 114, 132 - j * 12, 0);
                    ++j;
                }
                j = 0;
                while (j < 4) {
                    g2.drawImage(getImage(88), 139, 132 - j * 12, 0);
                    ++j;
                }
                j = 0;
                while (j < 5) {
                    g2.drawImage(getImage(88), 164, 132 - j * 12, 0);
                    ++j;
                }
                break;
            }
        }
    }
	private void adjustVolume() {
		if (isKeyPressed(513)) {
			// Left and right change the volume only while row 0 is selected.
			if (settingsRow == 0) {
				if (GameCanvas.audioSetting > 0)
					--GameCanvas.audioSetting;
				if (GameCanvas.audioSetting == 0)
					GameCanvas.musicPlaying = false;
				else {
					GameCanvas.musicPlaying = true;
					// With no players created yet, raising the volume above zero starts the
					// current sound so there is something to adjust.
					if (players == null)
						playSound(GameCanvas.currentSoundId, GameCanvas.currentLoopCount);
				}
				// The volume level is the setting times 20, so settings 0 to 5 map to 0, 20, 40,
				// 60, 80 and 100.
				if (players != null && players[GameCanvas.currentSoundId] != null)
					((VolumeControl) players[GameCanvas.currentSoundId]
							.getControl("VolumeControl")).setLevel(GameCanvas.audioSetting * 20);
			}
		} else if (isKeyPressed(1026)) {
			if (settingsRow == 0) {
				if (GameCanvas.audioSetting < 5)
					++GameCanvas.audioSetting;
				// Kept for symmetry with the decrease branch; after an increase the setting is
				// never zero.
				if (GameCanvas.audioSetting == 0)
					GameCanvas.musicPlaying = false;
				else {
					GameCanvas.musicPlaying = true;
					if (players == null)
						playSound(GameCanvas.currentSoundId, GameCanvas.currentLoopCount);
				}
				if (players != null && players[GameCanvas.currentSoundId] != null)
					((VolumeControl) players[GameCanvas.currentSoundId]
							.getControl("VolumeControl")).setLevel(GameCanvas.audioSetting * 20);
			}
		} else if (isKeyPressed(64))
			changeState(previousState, 2);
	}

	public final void setShake(int kind, int count, boolean force) {
		// Counts below -1 are ignored; -1 means an endless shake and 0 stops it.
		if (count < -1)
			return;

		// A shake of the same kind is not restarted unless force is set, so repeated calls do not
		// reset the frame counter.
		if (shakeKind != kind || force) {
			// 设置新震动样式
			shakeKind = (byte) kind;
			// 震动步数
			shakeSteps = (byte) count;
			// 震动帧计数清零
			shakeFrame = 0;
		}
	}

	private void applyShake(Graphics graphics) {
		if (shakeSteps != 0) {
			byte offsetX = 0;
		
			byte offsetY = 0;
			
			// Kinds 1 and 2 shake along one axis with shrinking amplitude: -4, 4, -2, 2, -1, 1
			// pixels. Any kind outside 1 to 5 translates by nothing but still cycles through this
			// six-entry table.
			byte[] offsets = {-4, 4, -2, 2, -1, 1};
			switch (shakeKind) {
				default:
					break;

				case 1:
					offsetX = offsets[shakeFrame];
					break;

				case 2:
					offsetY = (offsets = new byte[]{-4, 4, -2, 2, -1, 1})[shakeFrame];
					break;

				case 3:
					offsetX = (offsets = new byte[]{1, -1, -1, 0, 0, 0})[shakeFrame];
					offsetY = offsets[shakeFrame];
					break;

				// Kinds 4 and 5 only change the cycle length to two frames; the offsets stay zero.
				case 4:
					offsets = new byte[]{1, -1};
					break;

				case 5:
					offsets = new byte[]{1, 0};
					break;
			}
			graphics.translate(offsetX, offsetY);
			// The last offset index is reached when shakeFrame passes length-2; shakeFrame then wraps to 0 and
			// one shake step is used up. With the six-entry table a step spans six frames, with
			// the two-entry tables of kinds 4 and 5 it spans two.
			if (shakeFrame++ > offsets.length - 2) {
				shakeFrame = 0;
				// A step count of -1 never counts down, so that shake keeps running until
				// setShake replaces it.
				if (shakeSteps != -1) {
					--shakeSteps;
					if (shakeSteps == 0)
						shakeSteps = 0;
				}
				graphics.translate(0, 0);
			}
		}
	}

	private static void drawExitConfirm(Graphics graphics) {
		fillScreen(graphics, 0);

		drawFramedBox(graphics, getImage(64), 0, 0, 240, 320, 7160099, 16711552);

		// 设置颜色
		graphics.setColor(16777215);

		// 绘制确认退出文本
		graphics.drawString("确认退出？", 240 - graphics.getFont().stringWidth("确认退出？") >> 1, 160, 20);

		// 绘制功能按钮
		drawIconType1(graphics, 0, 320);
		drawIconType4(graphics, 240, 320);
	}

	public static Image maskImage(Image image, int mask) {
		// 获取图片的宽度和高度
		int width = image.getWidth();
		int height = image.getHeight();

		// 创建一个与图片大小相同的数组来存储每个像素的颜色值
		int[] pixels = new int[width * height];

		// 获取图片的颜色信息
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		try {
		for (int i = 0; i < pixels.length; i++) {

			// 像素包含掩码的全部位时，只保留掩码位
			if ((pixels[i] & mask )  == mask) {
				pixels[i] &= mask;
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 创建新的图片对象，并将颜色数组赋给它
		frameImage = Image.createRGBImage(pixels, width, height, true);
		return frameImage;
	}

	/**
	 * 绘制场景
	 *
	 * @param graphics Graphics对象
	 */
	private void paintWorld(Graphics graphics) {
		// 填充屏幕白色背景
		fillScreen(graphics, 16777215);
		// 遍历当前场景中的所有精灵
		for (int index = 0; index < activeCount; index++) {
			Sprite sprite;

			// 检查当前精灵是否需要被移除
			if ((sprite = allSprites[index]).hasFlag(64))
				removeObject(sprite.index);
		}
		// 排序可见精灵
		sortSprites(visibleEntities, visibleCount);
		// 滚动相机
		scrollCamera(false);
		// 绘制地图
		drawMap();
		if (screenState == 10) {
			if (!waveActive) {
				graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
			} 
			else {
				++waveTick;
				// 按周期交替绘制特效与原始背景
				if (waveTick % wavePeriod >= waveStart) {
					wavePanel.paint(graphics, backBuffer, 240 - wavePanel.width >> 1, 0);
					wavePanel.tick();
				} 
				else
					graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
			}
		} 
		else
			graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
		// While flying, types 116 and 103 are held back here so they can be drawn after the
		// overlay, above it.
		if (!flying) {
			// 绘制可见精灵
			for (int index = 0; index < visibleCount; index++) 
				visibleEntities[index].draw(graphics);
		} else {
			// 绘制可见精灵
			for (int index = 0; index < visibleCount; index++) 
				if (visibleEntities[index].kind != 116 && visibleEntities[index].kind != 103) 
					visibleEntities[index].draw(graphics);
		}
		// 绘制覆盖层
		drawOverlay(graphics);
		if (flying) {
			for (int index = 0; index < visibleCount; index++) 
				if (visibleEntities[index].kind == 116) 
					visibleEntities[index].draw(graphics);
		}
		// Type 103 is always drawn last, on top of the overlay and of type 116.
		for (int index = 0; index < visibleCount; index++) 
			if (visibleEntities[index].kind == 103) 
				visibleEntities[index].draw(graphics);
		if (pointerOn) {
			// 绘制逐渐放大的圆环
			if (ringHeight < 320) {
				// 更新计时
				ringWidth += 25;
				ringHeight += 25;
				// 设置颜色
				graphics.setColor(13107405);
				graphics.drawArc(120 - ringWidth / 2, 160 - ringHeight / 2, ringWidth, ringHeight, 0, 360);
				// 设置颜色
				graphics.setColor(218099455);
				graphics.drawArc(120 - (ringWidth + 2) / 2, 160 - (ringHeight + 2) / 2, ringWidth + 2, ringHeight + 2, 0, 360);
				ringSprite.draw(graphics, 120, 160, false, false, false);
				ringSprite.update();
			} else {
				pointerSprite.draw(graphics, pointerSprite.offsetX + 15, pointerSprite.offsetY - 55, false, false, false);
				pointerSprite.update();
			}
		}
		// 绘制背景遮罩
		graphics.setColor(0);
		// 绘制上部遮罩
		graphics.fillRect(0, 0, 240, letterboxHeight);
		// 绘制底部遮罩
		graphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
	}

	private static void updateEntities() {
		// 添加新精灵
		if (reusedCount > 0) {
			// 注册新精灵信息
			for (int index = 0; index < reusedCount; index++) {
				// 设置注册ID
				int slot = index + activeCount;
				// 交换精灵
				swapObjects(allSprites, slot, freeSlot);
				// 注册当前ID
				allSprites[slot].index = slot;
				// 释放当前精灵
				allSprites[freeSlot].clearState();
				// 注册精灵信息
				addVisible(slot);
				// 更新可用ID
				freeSlot++;
			}
			// 更新精灵数量
			activeCount += reusedCount;
			// 重置注册数量
			reusedCount = 0;
		}
		// Type 2 sprites in action 2 get an extra update before the main pass, so they advance
		// twice this frame.
		for (int index = 0; index < activeCount; index++) {
			if (allSprites[index].kind == 2 && allSprites[index].getIndex() == 2) {
				if (allSprites[index] != null)
					try {
						if (allSprites[index].index != -1)
							allSprites[index].act();
					} catch (Exception e) {
					}
			}
		}
		for (int index = 0; index < activeCount; index++) {
			// 战斗状态下重新设置队伍角色
			if (flying && flyingChanged) {
				for (int inner = 0; inner < activeCount; inner++) {
					if (allSprites[inner].kind == 4 || allSprites[inner].kind == 5 || allSprites[inner].kind == 6 || allSprites[inner].kind == 7) {
						if (isInParty(0) && allSprites[inner].kind == 4) {
							allSprites[inner].setFlag(8, true);
							allSprites[inner].setFlag(16, true);
						}
						if (isInParty(1) && allSprites[inner].kind == 5) {
							allSprites[inner].setFlag(8, true);
							allSprites[inner].setFlag(16, true);
						}
						if (isInParty(2) && allSprites[inner].kind == 6) {
							allSprites[inner].setFlag(8, true);
							allSprites[inner].setFlag(16, true);
						}
						if (isInParty(3) && allSprites[inner].kind == 7) {
							allSprites[inner].setFlag(8, true);
							allSprites[inner].setFlag(16, true);
						}
					}
					if (allSprites[inner].kind == 116) {
						// 跟随队伍首位
						allSprites[inner].copyPosition(Sprite.party[0]);
						allSprites[inner].setFlag(8, false);
						allSprites[inner].setFlag(16, false);
						allSprites[inner].setState(Sprite.party[0].getIndex(), true);
						// 设置目标
						setTarget(allSprites[inner], true);
						Sprite.party[0] = allSprites[inner];
					}
				}
				flyingChanged = false;
			}
			// 非战斗状态下恢复队伍角色
			if (flyingChanged && !flying) {
				for (int inner = 0; inner < activeCount; inner++) {
					if (allSprites[inner].kind == 4 || allSprites[inner].kind == 5 || allSprites[inner].kind == 6 || allSprites[inner].kind == 7) {
						if (isInParty(0) && allSprites[inner].kind == 4) {
							allSprites[inner].setFlag(8, false);
							allSprites[inner].setFlag(16, false);
							allSprites[inner].copyPosition(findEntityByType(116));
							allSprites[inner].setState(findEntityByType(116).getIndex(), true);
						}
						if (isInParty(1) && allSprites[inner].kind == 5) {
							allSprites[inner].setFlag(8, false);
							allSprites[inner].setFlag(16, false);
							allSprites[inner].copyPosition(findEntityByType(116));
							allSprites[inner].setState(findEntityByType(116).getIndex(), true);
						}
						if (isInParty(2) && allSprites[inner].kind == 6) {
							allSprites[inner].setFlag(8, false);
							allSprites[inner].setFlag(16, false);
							allSprites[inner].copyPosition(findEntityByType(116));
							allSprites[inner].setState(findEntityByType(116).getIndex(), true);
						}
						if (isInParty(3) && allSprites[inner].kind == 7) {
							allSprites[inner].setFlag(8, false);
							allSprites[inner].setFlag(16, false);
							allSprites[inner].copyPosition(findEntityByType(116));
							allSprites[inner].setState(findEntityByType(116).getIndex(), true);
						}
						if (allSprites[inner].kind == 4) {
							Sprite.party[0] = allSprites[inner];
						}
					}
					if (allSprites[inner].kind == 116) {
						allSprites[inner].setFlag(8, true);
						allSprites[inner].setFlag(16, true);
					}
				}

				// 设置目标
				setTarget(Sprite.party[0], true);
				flyingChanged = false;
			}
			// Type 123 sprites are kept in action 1 while the ring effect runs and in action 0
			// otherwise.
			if (pointerOn) {
				if (allSprites[index].kind == 123 && allSprites[index].getIndex() != 1) {
					allSprites[index].setState(1, true);
				}
			} else {
				if (allSprites[index].kind == 123 && allSprites[index].getIndex() != 0) {
					allSprites[index].setState(0, true);
				}
			}
			// 更新精灵
			if (allSprites[index] != null)
				try {
					if (allSprites[index].index != -1)
						allSprites[index].act();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Scans every sprite slot, not only the active ones, and returns the last match, or null if
	 * none has the type.
	 */
	public static Sprite findEntityByType(int type) {
		Sprite result =null;
		for (int index = 0; index < allSprites.length; index++)
			if (allSprites[index].kind == type)
				result = allSprites[index];
		return result;
	}

	/**
	 * 物理按键处理 - 游戏模式
	 *
	 */
	private void handleGameKeys() {
		// No world keys are handled while a battle menu or a battle is open.
		if (inBattleMenu) 
			return;
		if (scriptBusy) 
			return;
		if (isKeyPressed(64)) {
			// 暂停游戏
			paused = true;
			// 重置按键状态
			resetFlags();
			
		} else {
			if (!scriptBusy) {
				if (isKeyPressed(32)) {
					changeState((byte) 15, 4);
					gameMenuSlot = 0;
				}
				else if (isKeyPressed(1048576))
				 {
					gameMenuSlot = 3;
					questList.removeAllElements();
					for (int index = 0; index < tasks.length; index++) 
						if (tasks[index].active || tasks[index].done) 
							questList.addElement(tasks[index]);
					changeState((byte) 22, 4);
				}
			}
		}
	}

	private static void showSavePrompt() {
		savePromptVisible = true;
	}

	private static void hideSavePrompt() {
		savePromptVisible = false;
	}

	private static void drawSaveDialog(Graphics graphics) {

		// Height and top use tipHeight and tipTop as they stand.
		drawFramedBox(graphics, getImage(64), 0, tipTop, 240, tipHeight, 7160099, 16711552);
		drawOutlinedString(graphics, "是否保存?", 240 - font.stringWidth("是否保存?") >> 1, tipTextY, 2108462, 16777215);
		// 绘制功能按钮
		drawIconType1(graphics, 0, 320);
		drawIconType4(graphics, 240, 320);
	}

	private static void handleSaveResult() {
		if (isKeyPressed(176)) {
			// Saving closes the overlay before the success text is shown.
			saveGame();
			hideSavePrompt();
			showTip("保存成功");
		} else if (isKeyPressed(64)) {
			hideSavePrompt();
		}
	}
	
	private void onMenuSelect(int option) {
		switch (option) {
			case 0:
				choice = 0;
				changeState((byte) 16, 4);
				break;

			case 1:
				heroSelection = 0;
				heroFigures = new Sprite[Sprite.party.length];
				for (int index = 0; index < Sprite.party.length; index++) {
					if (Sprite.party[index] != null) {
						heroFigures[index] = spawnObject(Sprite.party[index].kind, 0, false);
						heroFigures[index].setState(4, true);
					}
				}
				changeState((byte) 18, 4);
				break;
			case 2:
				bagTab = 0;
				recipeList.removeAllElements();
				for (int index = 0; index < forgeDefs.length; index++) {
					ForgeInfo forge = forgeDefs[index];
					// A forge entry is added once for every matching item, so duplicates in
					// allItems give duplicate entries.
					for (int other = 0; other < allItems.size(); other++) {
						Equipment equip = (Equipment) allItems.elementAt(other);
						if (equip.id == forge.equipmentId) {
							recipeList.addElement(forge);
						}
					}
				}

				setShopStock(bag.filterByKind(new int[]{0}), 3, 25);
				changeState((byte) 17, 4);
				break;

			case 3:
				questList.removeAllElements();
				for (int index = 0; index < tasks.length; index++) {
					if (tasks[index].active || tasks[index].done) {
						questList.addElement(tasks[index]);
					}
				}
				changeState((byte) 22, 4);
				break;

			case 4:
				heroSelect = 0;
				skillSelect = 0;
				confirmingUpgrade = false;

				for (int index = 0; index < starFigures.length; index++) 
					starFigures[index] = spawnObject(132 + index, 0, false);
				
				changeState((byte) 24, 4);
				break;

			case 5:
				menuIndex = 0;
				changeState((byte) 25, 4);
				break;
		}
	}
	private static void drawBottomBar(Graphics graphics) {

		drawTileFrame(graphics, 0, getImage(75), 0, 301, 0, 0, 36, 19);
		drawTileFrame(graphics, 0, getImage(75), 204, 301, 2, 0, 36, 19);
		graphics.drawImage(getImage(81), 36, 304, 0);
		// 选中的图标向上抬起
		if (gameMenuSlot == 0)
			graphics.drawImage(getImage(58), 41, 277, 0);
		else
			graphics.drawImage(getImage(58), 41, 282, 0);
		if (gameMenuSlot == 1)
			graphics.drawImage(getImage(59), 71, 277, 0);
		else
			graphics.drawImage(getImage(59), 71, 282, 0);
		if (gameMenuSlot == 2)
			graphics.drawImage(getImage(110), 96, 278, 0);
		else
			graphics.drawImage(getImage(110), 96, 283, 0);
		if (gameMenuSlot == 3)
			graphics.drawImage(getImage(61), 123, 281, 0);
		else
			graphics.drawImage(getImage(61), 123, 286, 0);
		if (gameMenuSlot == 4)
			graphics.drawImage(getImage(62), 153, 285, 0);
		else
			graphics.drawImage(getImage(62), 153, 290, 0);
		if (gameMenuSlot == 5)
			graphics.drawImage(getImage(63), 181, 280, 0);
		else
			graphics.drawImage(getImage(63), 181, 285, 0);
		// The selection frame moves 28 pixels per menu slot, from x 27 at slot 0.
		graphics.drawImage(getImage(72), 27 + 28 * gameMenuSlot, 259, 0);
		drawTileFrame(graphics, gameMenuSlot, getImage(97), 41 + 28 * gameMenuSlot + 1, 261, 0, 0, 31, 15);
		// 绘制功能按钮
		drawIconType3(graphics, 0, 320);
		drawIconType4(graphics, 240, 320);
	}

	private void handleMenuKeys() {
		if (isKeyPressed(513)) {
			if (gameMenuSlot > 0)
				gameMenuSlot--;
		} else if (isKeyPressed(1026)) {
			// gameMenuSlot can reach lastGameMenuSlot, so lastGameMenuSlot is the index of the last slot.
			if (gameMenuSlot < lastGameMenuSlot)
				gameMenuSlot++;
		} else {
			if (isKeyPressed(176)) {
				onMenuSelect(gameMenuSlot);
				return;
			}
			if (isKeyPressed(64))
				changeState((byte) 10, 2);
		}
	}

	private static void drawScrollingText(Graphics graphics, String text, int x, int y, int period, int width) {
		// 文本变化时重新折行并重置滚动
		if (bannerText != null) {
			if (!bannerText.equals(text)) {
				bannerScroll = 0;
				bannerTick = 0;
				bannerText = text;
				bannerLines = wrapText(bannerText, font, width - 10, '^');
			}
		} else {
			bannerScroll = 0;
			bannerTick = 0;
			bannerText = text;
			bannerLines = wrapText(bannerText, font, width - 10, '^');
		}
		graphics.setColor(0);
		graphics.setClip(x, y, 176, font.getHeight());
		if (bannerLines.length > 1) {
			// 多行时按周期向上滚动
			bannerTick++;
			// Within each period, the last half line height plus one frames scroll two pixels
			// each; after the whole text has scrolled out it restarts from the top.
			if (bannerTick % period > period - (font.getHeight() / 2 + 1))
				bannerScroll += 2;
			if (bannerScroll >= bannerLines.length * font.getHeight()) {
				bannerScroll = 0;
				bannerTick = 0;
			}
			for (int line = 0; line < bannerLines.length; line++)
				graphics.drawString(bannerLines[line], x, y + font.getHeight() * line - bannerScroll, 0);
		} else {
			for (int line = 0; line < bannerLines.length; line++)
				graphics.drawString(bannerLines[line], x, y + font.getHeight() * line, 0);
		}
		// The clip is reset to the full 240 by 320 screen for later drawing.
		graphics.setClip(0, 0, 240, 320);
	}
    private void drawHeroPanel(Graphics g, int width, int height, Hero hero) {
        // Centres the panel on the 240x320 screen and lifts it 17 px. For example, width 200 and
        // height 250 give ox = 20 and oy = 35 - 17 = 18.
        int ox = (240 - width) / 2, oy = ((320 - height) / 2) - 17;
        drawFramedBox(g, getImage(64), ox, oy, width, height, 7160099, 16711552);
        drawFramedBox(g, getImage(65), ox + 5, oy + 5, width - 10, 183, 16768926, -1);
        drawTileFrame(g, hero.id, getImage(73), ox + 70 + 15, oy + 8, 0, 20, 33, 13);
        g.drawImage(getImage(71), ox + 70 + 25 + 33, oy + 11, 20);
        // drawNumber maps each character to its index in "0123456789/[" within image 78, at
        // 6x9 px per glyph. The last argument is the number of characters to draw, so it must
        // match the string being drawn.
        drawNumber(g, getImage(78), String.valueOf(hero.level), "0123456789/[", ox + 70 + 27 + 33 + 13, oy + 10, 0x06, 0x09, 0, 1, String.valueOf(hero.level).length());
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
        // Experience uses a wider 0x50 (80) px track, so the fill is 80 * exp / expNext.
        g.fillRect((ox + 25 + 7) + 0x1C, (oy + 95) + 3, 0x50 * hero.exp / hero.expNext, 8);
        drawNumber(g, getImage(78), String.valueOf((new StringBuffer()).append(hero.hp).append("/").append(hero.maxHp)), "0123456789/[", (ox + 65 + 6) + 0x1C, (oy + 40) + 3, 0x06, 0x09, 0, 1, String.valueOf((new StringBuffer()).append(hero.hp).append("/").append(hero.maxHp)).length());
        drawNumber(g, getImage(78), String.valueOf((new StringBuffer()).append(hero.mp).append("/").append(hero.maxMp)), "0123456789/[", (ox + 65 + 6) + 0x1C, (oy + 70) + 3, 0x06, 0x09, 0, 1, String.valueOf((new StringBuffer()).append(hero.mp).append("/").append(hero.maxMp)).length());
        drawNumber(g, getImage(78), String.valueOf((new StringBuffer()).append(hero.exp).append("/").append(hero.expNext)), "0123456789/[", (ox + 25 + 6) + 0x1C, (oy + 90) + 3, 0x06, 0x09, 0, 1, String.valueOf((new StringBuffer()).append(hero.exp).append("/").append(hero.expNext)).length());
        g.setColor(10380860);
        g.fillRect(ox + 12 + 2, oy + 73 + 36, 150, 75);
        drawTileFrame(g, 0, getImage(93), ox + 20 + 2, oy + 68 + 44, 0, 20, 14, 14);
        drawTileFrame(g, 3, getImage(93), ox + 20 + 2, oy + 68 + 64, 0, 20, 14, 14);
        drawTileFrame(g, 2, getImage(93), ox + 20 + 2, oy + 68 + 84, 0, 20, 14, 14);
        drawTileFrame(g, 1, getImage(93), ox + 100 + 2, oy + 68 + 44, 0, 20, 14, 14);
        drawTileFrame(g, 4, getImage(93), ox + 100 + 2, oy + 68 + 64, 0, 20, 14, 14);
        drawTileFrame(g, 5, getImage(93), ox + 100 + 2, oy + 68 + 84, 0, 20, 14, 14);
        drawNumber(g, getImage(78), String.valueOf(hero.attack), "0123456789/[", ox + 35 + 14, oy + 78 + 36, 0x06, 0x09, 0, 1, String.valueOf(hero.attack).length());
        drawNumber(g, getImage(78), String.valueOf(hero.resist), "0123456789/[", ox + 35 + 14, oy + 78 + 56, 0x06, 0x09, 0, 1, String.valueOf(hero.resist).length());
        drawNumber(g, getImage(78), String.valueOf(hero.magicAttack), "0123456789/[", ox + 35 + 14, oy + 78 + 76, 0x06, 0x09, 0, 1, String.valueOf(hero.magicAttack).length());
        drawNumber(g, getImage(78), String.valueOf(hero.defense), "0123456789/[", ox + 115 + 14, oy + 78 + 36, 0x06, 0x09, 0, 1, String.valueOf(hero.defense).length());
        drawNumber(g, getImage(78), String.valueOf(hero.speed), "0123456789/[", ox + 115 + 14, oy + 78 + 56, 0x06, 0x09, 0, 1, String.valueOf(hero.speed).length());
        drawNumber(g, getImage(78), String.valueOf(hero.luck), "0123456789/[", ox + 115 + 14, oy + 78 + 76, 0x06, 0x09, 0, 1, String.valueOf(hero.luck).length());
        g.drawImage(getImage(70), (ox + width - 55) - 25, (oy + height - 13) - 5, 0);
        drawNumber(g, getImage(78), String.valueOf(gold), "0123456789/[", (ox + width - 50), (oy + height - 13) - 3, 0x06, 0x09, 0, 1, String.valueOf(gold).length());
        g.drawImage(getImage(106), ((ox + 50) + 0), ((oy + 78) + 90) - 0, 0);
        g.drawImage(getImage(108), ((ox + 75) + 0), ((oy + 78) + 90) - 0, 0);
        // iconOffsets[hero.id] supplies the region's source x and y inside the icon image. portraitWidth
        // and portraitHeight are passed as its width and height.
        drawImageRegion(g, getImage(iconIds[hero.id]), ox + 8, oy + 1, iconOffsets[hero.id][0], iconOffsets[hero.id][1], portraitWidth, portraitHeight, 2, 0);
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
        // Back leaves for scene 15. Left and right cycle choice through the party with
        // wrap-around. Confirm resets heroIndex and pickSlot before scene 21 so the next screen
        // starts at the first entry.
        if (isKeyPressed(64)) {
            changeState((byte)15, 2);
        } else if (isKeyPressed(773)) {
            if (--choice < 0) {
                choice = party.size() - 1;
            }
        } else if (isKeyPressed(3082)) {
            // Modulo keeps the index in 0..party.size()-1. With 3 heroes, index 2 wraps to 0.
            choice = (byte) ((choice + 1) % party.size());
        } else if (isKeyPressed(176)) {
            heroIndex = 0;
            pickSlot = 0;
            changeState((byte)21, 4);
        }
    }

    private void handleTabInput() {
        if (isKeyPressed(64)) {
            changeState((byte)15, 2);
            resetFlags();
        } else if (isKeyPressed(513)) {
            // Three tabs, 0..2, wrap in both directions. Switching to tab 0 or 1 reloads the shop
            // stock from the bag filtered by type: {0} for tab 0, {2, 1} for tab 1. Tab 2 lists
            // recipes from recipeList and loads nothing.
            if (--bagTab < 0) {
                bagTab = 2;
            }
            if (bagTab == 1) {
                setShopStock(bag.filterByKind(new int[] {
                    2, 1
                }), 3, 0x19);
            } else if (bagTab == 0) {
                setShopStock(bag.filterByKind(new int[] {
                    0
                }), 3, 0x19);
            }
        } else if (isKeyPressed(1026)) {
            bagTab = (byte) ((bagTab + 1) % 3);
            if (bagTab == 1) {
                setShopStock(bag.filterByKind(new int[] {
                    2, 1
                }), 3, 0x19);
            } else if (bagTab == 0) {
                setShopStock(bag.filterByKind(new int[] {
                    0
                }), 3, 0x19);
            }
        }
        if (bagTab == 0) {
            goodsList.handleInput();
            if (isKeyPressed(176)) {
                cursorOffset = 0;
                // cursorOffset is reset even when the list is empty. The scene only changes if
                // there is something to pick.
                if (!goodsList.isEmpty()) {
                    changeState((byte)19, 2);
                }
                resetFlags();
            }
        } else if (bagTab == 1) {
            goodsList.handleInput();
        } else if (bagTab == 2) {
            // recipe tab
            if (isKeyPressed(176)) {
                if (!recipeList.isEmpty()) {
                    // The forge sprite is created before scene 32 opens, because drawRecipePanel
                    // and tryCraft use craftEquipment as soon as that scene runs.
                    craftEquipment = spawnObject(118, 0, false);
                    changeState((byte)32, 4);
                }
            } else if (isKeyPressed(260)) {
                // Moving left wraps from the first recipe to the last.
                if (--recipeIndex < 0) {
                    recipeIndex = recipeList.size() - 1;
                }
            } else if (isKeyPressed(2056) && !recipeList.isEmpty()) {
                recipeIndex = (byte) ((recipeIndex + 1) % recipeList.size());
            }
        }
    }

    /**
     * Tab headers sit 42 px apart, so the highlight box for tabIndex n is drawn at x1 + 25 + 42n.
     */
    private void drawTabPanel(Graphics g, int width, int height, int tabIndex) {
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        drawFramedBox(g, getImage(64), x, 40, width, 0xCD, 7160099, 16711552);
        drawFramedBox(g, getImage(65), x + 10, 45, width - 20, 26, 16768926, -1);
        drawFramedBox(g, getImage(66), (x + 25) + tabIndex * 42, y - 9, 40, 23, 7160099, 16768926);
        animTick++;
        drawTileFrame(g, 0, getImage(76), (x + 5) - animTick % 4 / 3, y - 3, 0, 0, 10, 9);
        drawTileFrame(g, 0, getImage(76), (x + width - 10) + animTick % 4 / 3, y - 3, 2, 0, 10, 9);
        drawTileFrame(g, 0, getImage(96), x + 31, y - 4, 0, 0, 28, 14);
        drawTileFrame(g, 2, getImage(96), x + 75, y - 4, 0, 0, 28, 14);
        drawTileFrame(g, 3, getImage(96), x + 115, y - 4, 0, 0, 28, 14);
        if (bagTab == 0) {
            drawFramedBox(g, getImage(65), x + 10, 75, width - 20, 165, 16768926, -1);
            drawTileFrame(g, 0, getImage(82), 50, 76, 0, 0, 39, 11);
            drawTileFrame(g, 1, getImage(82), 147, 76, 0, 0, 39, 11);
            if (!goodsList.isEmpty()) {
                // The last argument is 1 for a populated bag list and -1 for an empty one. With 6
                // rows of lineHeight each, the list area is 6 * lineHeight px tall.
                drawListPanel(g, 45, 90, 150, 6 * lineHeight, 7160099, 16513520, goodsList.cursor, goodsList.items, goodsList.count, 1);
            } else {
                drawListPanel(g, 45, 90, 150, 6 * lineHeight, 7160099, 16513520, goodsList.cursor, goodsList.items, goodsList.count, -1);
            }
        }
        if (bagTab == 1) {
            drawFramedBox(g, getImage(65), x + 10, 75, width - 20, 165, 16768926, -1);
            drawTileFrame(g, 0, getImage(82), 50, 76, 0, 0, 39, 11);
            drawTileFrame(g, 1, getImage(82), 147, 76, 0, 0, 39, 11);
            if (!goodsList.isEmpty()) {
                drawListPanel(g, 45, 90, 150, 6 * lineHeight, 7160099, 16513520, goodsList.cursor, goodsList.items, goodsList.count, 1);
            } else {
                drawListPanel(g, 45, 90, 150, 6 * lineHeight, 7160099, 16513520, goodsList.cursor, goodsList.items, goodsList.count, -1);
            }
        }
        if (bagTab == 2) {
            drawFramedBox(g, getImage(65), x + 10, 75, width - 20, 165, 16768926, -1);
            drawFramedBox(g, getImage(65), 40, 75, 165, 165, 16768926, -1);
            drawTileFrame(g, 0, getImage(82), 50, 76, 0, 0, 39, 11);
            drawTileFrame(g, 1, getImage(82), 147, 76, 0, 0, 39, 11);
            if (!recipeList.isEmpty()) {
                // The recipe tab passes 6 instead of 1 to drawItemList when recipes exist, and -1
                // when recipeList is empty.
                drawItemList(g, 45, 90, 150, 6 * lineHeight, 7160099, 16513520, recipeIndex, recipeList, recipeList.size(), 6);
            } else {
                drawItemList(g, 45, 90, 150, 6 * lineHeight, 7160099, 16513520, recipeIndex, recipeList, recipeList.size(), -1);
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
        heroFigures[hero.id].draw(g, (x + 10 + 28), y + 45, false, false, false);
        heroFigures[hero.id].update();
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
        drawNumber(g, getImage(78), String.valueOf(hero.level), "0123456789/[", x + 70 + 27 + 33 + 13, y - 4, 0x06, 0x09, 0, 1, String.valueOf(hero.level).length());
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
        drawNumber(g, getImage(78), String.valueOf((new StringBuffer()).append(hero.hp).append("/").append(hero.maxHp)), "0123456789/[", (x + 70 + 6) + 0x1C, (y + 10) + 3, 0x06, 0x09, 0, 1, String.valueOf((new StringBuffer()).append(hero.hp).append("/").append(hero.maxHp)).length());
        drawNumber(g, getImage(78), String.valueOf((new StringBuffer()).append(hero.mp).append("/").append(hero.maxMp)), "0123456789/[", (x + 70 + 6) + 0x1C, (y + 30) + 3, 0x06, 0x09, 0, 1, String.valueOf((new StringBuffer()).append(hero.mp).append("/").append(hero.maxMp)).length());
        drawTileFrame(g, 0, getImage(89), x + 20, y + 58, 0, 0, 0x1B, 0x0D);
        g.setColor(0);
        // Empty slots hold null and only their label tile is drawn. equipped must have at least 5
        // entries, indices 0..4.
        if (hero.gear[0] != null) {
            g.drawString(equipTable[hero.gear[0].id].title, x + 65, y + 58, 0);
        }
        drawTileFrame(g, 1, getImage(89), x + 20, y + 58 + 24, 0, 0, 0x1B, 0x0D);
        if (hero.gear[1] != null) {
            g.drawString(equipTable[hero.gear[1].id].title, x + 65, (y + 58) - 0 + 23, 0);
        }
        drawTileFrame(g, 2, getImage(89), x + 20, y + 58 + 48, 0, 0, 0x1B, 0x0D);
        if (hero.gear[2] != null) {
            g.drawString(equipTable[hero.gear[2].id].title, x + 65, (y + 58) - 0 + 46, 0);
        }
        drawTileFrame(g, 3, getImage(89), x + 20, y + 58 + 72, 0, 0, 0x1B, 0x0D);
        if (hero.gear[3] != null) {
            g.drawString(equipTable[hero.gear[3].id].title, x + 65, (y + 58) - 0 + 69, 0);
        }
        drawTileFrame(g, 4, getImage(89), x + 20, y + 58 + 96, 0, 0, 0x1B, 0x0D);
        if (hero.gear[4] != null) {
            g.drawString(equipTable[hero.gear[4].id].title, x + 65, (y + 58) - 0 + 92, 0);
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
            changeState((byte)15, 2);
            resetFlags();
        }
        if (isKeyPressed(176)) {
            itemIndex = 0;
            // Every party member's usable list is cleared before it is rebuilt. Without this,
            // repeated confirms would add duplicate entries.
            for (int i = 0; i < party.size(); i++) {
                Hero hero = (Hero) party.elementAt(i);
                heroes[hero.id].items.removeAllElements();
            }
            // collect the items that fit the selected slot
            for (int i = 0; i < allItems.size(); i++) {
                Equipment inventoryItem = (Equipment) allItems.elementAt(i);
                addUsableItem(inventoryItem, slotSelection);
            }
            // Only the currently selected hero's list decides whether the equip scene (20) opens.
            // Otherwise a scrolling message is shown.
            if (((Hero) party.elementAt(heroSelection)).items.size() != 0) {
                changeState((byte)20, 4);
            } else {
                showTip("\u65E0\u8BE5\u7C7B\u578B\u88C5\u5907.");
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
            drawOutlinedString(g, equipTable[recipe.equipmentId].title, (240 - font.stringWidth(equipTable[recipe.equipmentId].title)) / 2, 80, 0, 16777215);
            drawOutlinedString(g, new StringBuffer().append(goods[recipe.materialId1].name).append("X").append(recipe.materialCount1).toString(), (240 - font.stringWidth(new StringBuffer().append(goods[recipe.materialId1].name).append("X").append(recipe.materialCount1).toString())) / 2, 110, 0, 16777215);
            drawOutlinedString(g, new StringBuffer().append(goods[recipe.materialId2].name).append("X").append(recipe.materialCount2).toString(), (240 - font.stringWidth(new StringBuffer().append(goods[recipe.materialId2].name).append("X").append(recipe.materialCount2).toString())) / 2, 140, 0, 16777215);
            drawOutlinedString(g, "\u786e\u5B9A", (240 - font.stringWidth("\u786e\u5B9A")) / 2, 170, 0, 16777215);
        }
        if (crafting) {
            craftEquipment.draw(g, 0x6e, 220, false, false, false);
            craftEquipment.update();
            // forging animation finished: hand out the result and drop the recipe
            if (craftEquipment.animationDone) {
                addItemReward(recipe.resultId, true);
                // If the last recipe is selected, the index is moved back one before that recipe
                // is removed, so it stays inside the shorter list. With 4 recipes and index 3, the
                // index becomes 2. When only one recipe is left, the index stays 0 and the list
                // becomes empty.
                if (recipeList.size() != 1 && recipeIndex == recipeList.size() - 1) {
                    recipeIndex--;
                }
                recipeList.removeElement(recipe);
                crafting = false;
                changeState((byte)17, 2);
            }
        }
        if (recipe != null) {
            // Advances the description scroll by 5 per frame.
            listTextScroll += 5;
            // The clip keeps the scrolling text inside the 150 px column starting at x = 45.
            g.setClip(45, 0, 150, 320);
            drawScrollingText(g, forgeDefs[recipe.id].description, 55, 200, scrollPeriod, 150);
        }
        // Restores the full-screen clip. Without this, everything painted afterwards would be cut
        // to the text column.
        g.setClip(0, 0, 240, 320);
    }

    private void tryCraft(ForgeInfo recipe) {
        if (isKeyPressed(64)) {
            changeState((byte)17, 2);
        } else {
            // Confirm is ignored while crafting is in progress, so one forge cannot deduct the
            // materials twice.
            if (!isKeyPressed(176) || crafting) {
                return;
            }
            // Both materials must be in the bag and in at least the required counts. A missing
            // material and a short count show the same message.
            if (bag.findById(recipe.materialId1) != null && bag.findById(recipe.materialId2) != null) {
                if (bag.findById(recipe.materialId1).count >= recipe.materialCount1 && bag.findById(recipe.materialId2).count >= recipe.materialCount2) {
                    craftEquipment.setState(1, true);
                    crafting = true;
                    // The materials are deducted when the animation starts, right after crafting
                    // is set. The reward is granted later in drawRecipePanel.
                    bag.findById(recipe.materialId1).count -= recipe.materialCount1;
                    bag.findById(recipe.materialId2).count -= recipe.materialCount2;
                } else {
                    showTip("\u6750\u6599\u4e0d\u8db3.");
                }
            } else {
                showTip("\u6750\u6599\u4e0d\u8db3.");
            }
        }
        // resetFlags runs after Back and after any confirm that passed the early return. It does
        // not run when nothing was pressed or when crafting was already running.
        resetFlags();
    }
	/**
	 * Requires a non-empty party. The Down branch takes a modulo by party.size() and the other
	 * branches index into it.
	 */
	private void handleInput() {
		if (isKeyPressed(260)) {
			// Up
			cursorOffset--;
			// Up from row 0 wraps to the last member.
			if (cursorOffset < 0)
				cursorOffset = party.size() - 1;
		} else if (isKeyPressed(2056)) {
			// Down
			cursorOffset = (byte) (((cursorOffset + 1) % party.size()));
		} else if (isKeyPressed(176)) {
			// Confirm
			heroes[((Hero) party.elementAt(cursorOffset)).id]
					.adjustHp(goodsList.current().hpGain);
			// Both restores read the selected item before bag.remove below, since it may no longer
			// be the selection afterwards.
			heroes[((Hero) party.elementAt(cursorOffset)).id]
					.adjustMp(goodsList.current().mpGain);

			// The bag is changed only after the hero has received the item's effect.
			bag.remove(goodsList.current());
			setShopStock(bag.filterByKind(new int[] { 0 }), 3, 0x19);

			changeState((byte) 17, 2);
			// The full-HP message is checked after the restore, so it shows when this potion
			// filled the hero.
			if (heroes[((Hero) party.elementAt(cursorOffset)).id].hp >= heroes[((Hero) party
					.elementAt(cursorOffset)).id].maxHp)
				showTip(heroNames[((Hero) party
						.elementAt(cursorOffset)).id]
						+ "的生命已满");
			// Cancel and confirm both return to scene 17 and then reset the flags.
			resetFlags();
		} else if (isKeyPressed(64)) {
			// Cancel
			changeState((byte) 17, 2);
			resetFlags();
		}
	}

	private void drawMemberList(Graphics g) {
		// Rows are 18 px tall and centered in the 320 px height. With 3 members the rows start at
		// (320-54)/2 = 133, and the frame at 128 is 64 px tall.
		drawFramedBox(g, getImage(0x40), 87,
				(320 - (0x12 * party.size())) / 2 - 5, 0x41,
				0x12 * party.size() + 10, 7160099, 16711552);

		g.setColor(16768926);
		// The highlight uses the same row formula as the names, so cursorOffset must stay below
		// party.size().
		g.fillRect(92,
				(320 - (0x12 * party.size())) / 2 + (0x12 * cursorOffset),
				0x37, 0x12);

		for (int i = 0; i < party.size(); i++) {
			drawTileFrame(
					g,
					heroes[((Hero) party.elementAt(i)).id].id,
					getImage(0x55),
					92,
					(320 - (0x12 * party.size())) / 2 + (0x12 * i),
					0, 0, 0x37, 0x12);
		}
	}

	private void drawItemDetail(Graphics g, int bWidth, int bHeight,
			Hero hero, Equipment item) {
		// Centers the detail box on a 240x320 screen; with bWidth 200 and bHeight 200, x = 20 and
		// y = 60.
		int x = (240 - bWidth) / 2;
		int y = (320 - bHeight) / 2;
		drawFramedBox(g, getImage(0x40), 35, 40, 175, 205, 7160099, 16711552);
		drawFramedBox(g, getImage(0x41), x + 8, y - 10, bWidth - 10, 0x44,
				16768926, -1);
		drawFramedBox(g, getImage(0x41), x + 8, y + 64, bWidth - 10, 100,
				16768926, -1);

		// Draws the hero's figure and advances its animation once per paint, so the animation
		// speed follows the repaint rate.
		heroFigures[hero.id].draw(g, x + 28, y + 0x2d, false, false, false);
		heroFigures[hero.id].update();

		// Stat icons use frames 0, 2, 4 and 6 in the left column at x+47 and frames 1, 3, 5 and 7
		// in the right column at x+107. The rows sit at y-5, y+10, y+25 and y+40.
		drawTileFrame(g, 0, getImage(0x5f), x + 45 + 2, y - 5, 0, 0x14, 0xf,
				0xf);
		drawTileFrame(g, 2, getImage(0x5f), x + 45 + 2, y + 10, 0, 0x14, 0xf,
				0xf);
		drawTileFrame(g, 4, getImage(0x5f), x + 45 + 2, y + 0x19, 0, 0x14, 0xf,
				0xf);
		drawTileFrame(g, 6, getImage(0x5f), x + 45 + 2, y + 40, 0, 0x14, 0xf,
				0xf);

		drawTileFrame(g, 1, getImage(0x5f), x + 105 + 2, y - 5, 0, 0x14, 0xf,
				0xf);
		drawTileFrame(g, 3, getImage(0x5f), x + 105 + 2, y + 10, 0, 0x14, 0xf,
				0xf);
		drawTileFrame(g, 5, getImage(0x5f), x + 105 + 2, y + 0x19, 0, 0x14,
				0xf, 0xf);
		drawTileFrame(g, 7, getImage(0x5f), x + 105 + 2, y + 40, 0, 0x14, 0xf,
				0xf);

		// Each stat: value after the swap, plus an arrow when it differs
		// from the current value
		drawNumber(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((Hero) party.elementAt(heroSelection)).items
								.elementAt(itemIndex),
						((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
								.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
						hero)[0]), "0123456789/[", x + 65 + 10, y - 2, 6, 9,
				0, 1, String.valueOf(equipTable[item.id].maxHpBonus).length());

		// The up arrow (frame 0) shows when the stat would rise and the down arrow (frame 1) when
		// it would fall. When the value is unchanged, no arrow is drawn.
		if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[0] > hero.hp)
			drawTileFrame(g, 0, getImage(0x1d), x + 60 + 2, y - 5, 0, 0x14, 0xa,
					0xa);
		else if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[0] < hero.hp)
			drawTileFrame(g, 1, getImage(0x1d), x + 60 + 2, y - 5, 0, 0x14, 0xa,
					0xa);

		drawNumber(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((Hero) party.elementAt(heroSelection)).items
								.elementAt(itemIndex),
						((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
								.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
						hero)[1]), "0123456789/[", x + 65 + 10, y + 15 - 2,
				6, 9, 0, 1, String.valueOf(equipTable[item.id].strengthBonus).length());

		if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[1] > hero.strength)
			drawTileFrame(g, 0, getImage(0x1d), x + 60 + 2, y + 10, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[1] < hero.strength)
			drawTileFrame(g, 1, getImage(0x1d), x + 60 + 2, y + 10, 0, 0x14,
					0xa, 0xa);

		drawNumber(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((Hero) party.elementAt(heroSelection)).items
								.elementAt(itemIndex),
						((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
								.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
						hero)[2]), "0123456789/[", x + 65 + 10,
				y + 15 + 15 - 2, 6, 9, 0, 1,
				String.valueOf(equipTable[item.id].techniqueBonus).length());

		if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[2] > hero.technique)
			drawTileFrame(g, 0, getImage(0x1d), x + 60 + 2, y + 0x19, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[2] < hero.technique)
			drawTileFrame(g, 1, getImage(0x1d), x + 60 + 2, y + 0x19, 0, 0x14,
					0xa, 0xa);

		drawNumber(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((Hero) party.elementAt(heroSelection)).items
								.elementAt(itemIndex),
						((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
								.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
						hero)[3]), "0123456789/[", x + 63 + 10,
				y + 43, 6, 9, 0, 1,
				String.valueOf(equipTable[item.id].intellectBonus).length());

		if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[3] > hero.intellect)
			drawTileFrame(g, 0, getImage(0x1d), x + 60 + 2, y + 40, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[3] < hero.intellect)
			drawTileFrame(g, 1, getImage(0x1d), x + 60 + 2, y + 40, 0, 0x14,
					0xa, 0xa);

		drawNumber(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((Hero) party.elementAt(heroSelection)).items
								.elementAt(itemIndex),
						((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
								.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
						hero)[4]), "0123456789/[", x + 125 + 10, y - 2, 6, 9,
				0, 1, String.valueOf(equipTable[item.id].maxMpBonus).length());

		if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[4] > hero.mp)
			drawTileFrame(g, 0, getImage(0x1d), x + 120 + 2, y - 5, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[4] < hero.mp)
			drawTileFrame(g, 1, getImage(0x1d), x + 120 + 2, y - 5, 0, 0x14,
					0xa, 0xa);

		drawNumber(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((Hero) party.elementAt(heroSelection)).items
								.elementAt(itemIndex),
						((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
								.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
						hero)[5]), "0123456789/[", x + 125 + 10, y + 15 - 2,
				6, 9, 0, 1, String.valueOf(equipTable[item.id].defenseBonus).length());

		if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[5] > hero.defense)
			drawTileFrame(g, 0, getImage(0x1d), x + 120 + 2, y + 10, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[5] < hero.defense)
			drawTileFrame(g, 1, getImage(0x1d), x + 120 + 2, y + 10, 0, 0x14,
					0xa, 0xa);

		drawNumber(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((Hero) party.elementAt(heroSelection)).items
								.elementAt(itemIndex),
						((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
								.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
						hero)[6]), "0123456789/[", x + 125 + 10,
				y + 15 + 15 - 2, 6, 9, 0, 1,
				String.valueOf(equipTable[item.id].speedBonus).length());

		if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[6] > hero.speed)
			drawTileFrame(g, 0, getImage(0x1d), x + 120 + 2, y + 0x19, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[6] < hero.speed)
			drawTileFrame(g, 1, getImage(0x1d), x + 120 + 2, y + 0x19, 0, 0x14,
					0xa, 0xa);

		drawNumber(
				g,
				getImage(0x4e),
				String.valueOf(computeStats(
						(Equipment) ((Hero) party.elementAt(heroSelection)).items
								.elementAt(itemIndex),
						((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
								.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
						hero)[7]), "0123456789/[", x + 125 + 10,
				y + 43, 6, 9, 0, 1,
				String.valueOf(equipTable[item.id].luck).length());

		if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[7] > hero.luck)
			drawTileFrame(g, 0, getImage(0x1d), x + 120 + 2, y + 40, 0, 0x14,
					0xa, 0xa);
		else if (computeStats(
				(Equipment) ((Hero) party.elementAt(heroSelection)).items
						.elementAt(itemIndex),
				((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].type],
				hero)[7] < hero.luck)
			drawTileFrame(g, 1, getImage(0x1d), x + 120 + 2, y + 40, 0, 0x14,
					0xa, 0xa);

		// The footer images sit 39 px above the bottom of the box, so they move with bHeight.
		g.drawImage(getImage(0x67), x + 15, y + bHeight - 0x27, 0);
		g.drawImage(getImage(0x69), x + 80, y + bHeight - 0x27, 0);
		g.drawImage(getImage(0x6a), x + 110, y + bHeight - 0x27, 0);
		g.drawImage(getImage(0x69), x + 133, y + bHeight - 0x27, 0);

		// The last argument is 2 when the list has entries and -1 when it is empty. Both branches
		// are otherwise the same.
		if (!heroes[((Hero) party.elementAt(heroSelection)).id].items
				.isEmpty())
			drawItemList(g, 45, 125, 150,
					lineHeight * 3, 7160099, 16513520, itemIndex,
					heroes[((Hero) party.elementAt(heroSelection)).id].items,
					heroes[((Hero) party.elementAt(heroSelection)).id].items
							.size(), 2);
		else
			drawItemList(g, 45, 125, 150,
					lineHeight * 3, 7160099, 16513520, itemIndex,
					heroes[((Hero) party.elementAt(heroSelection)).id].items,
					heroes[((Hero) party.elementAt(heroSelection)).id].items
							.size(), -1);
	}

	// The hero's eight stats after oldItem (may be null) is replaced by newItem
	private static int[] computeStats(Equipment newItem, Equipment oldItem,
			Hero hero) {
		// Index order is hp, strength, agility, intellect, mp, defense, speed, luck, and
		// drawItemDetail reads the same order. With strength 10, an old bonus of 3 and a new bonus
		// of 5, array[1] is 12.
		int[] array = new int[8];
		// With an empty slot there is nothing to subtract, so the new item's bonus is simply
		// added.
		if (oldItem != null) {
			// hp and mp are based on the current values, not maxHp and maxMp, which are what
			// equipItem changes.
			array[0] = hero.hp
					+ (equipTable[newItem.id].maxHpBonus - equipTable[oldItem.id].maxHpBonus);
			array[1] = hero.strength
					+ (equipTable[newItem.id].strengthBonus - equipTable[oldItem.id].strengthBonus);
			array[2] = hero.technique
					+ (equipTable[newItem.id].techniqueBonus - equipTable[oldItem.id].techniqueBonus);
			array[3] = hero.intellect
					+ (equipTable[newItem.id].intellectBonus - equipTable[oldItem.id].intellectBonus);
			array[4] = hero.mp
					+ (equipTable[newItem.id].maxMpBonus - equipTable[oldItem.id].maxMpBonus);
			array[5] = hero.defense
					+ (equipTable[newItem.id].defenseBonus - equipTable[oldItem.id].defenseBonus);
			array[6] = hero.speed
					+ (equipTable[newItem.id].speedBonus - equipTable[oldItem.id].speedBonus);
			array[7] = hero.luck
					+ (equipTable[newItem.id].luck - equipTable[oldItem.id].luck);
		} else {
			array[0] = hero.hp + equipTable[newItem.id].maxHpBonus;
			array[1] = hero.strength + equipTable[newItem.id].strengthBonus;
			array[2] = hero.technique + equipTable[newItem.id].techniqueBonus;
			array[3] = hero.intellect + equipTable[newItem.id].intellectBonus;
			array[4] = hero.mp + equipTable[newItem.id].maxMpBonus;
			array[5] = hero.defense + equipTable[newItem.id].defenseBonus;
			array[6] = hero.speed + equipTable[newItem.id].speedBonus;
			array[7] = hero.luck + equipTable[newItem.id].luck;
		}
		return array;
	}

	/**
	 * Confirm checks in order that the hero may use the item, that the level is high enough, and
	 * that the item is not already equipped. Only when all three pass is it equipped.
	 */
	private void handleItemInput() {
		if (isKeyPressed(64)) {
			// Cancel
			changeState((byte) 18, 2);
			resetFlags();
		} else if (isKeyPressed(176)) {
			// Confirm
			if (containsValue(
					equipTable[((Equipment) ((Hero) party
							.elementAt(heroSelection)).items.elementAt(itemIndex)).id].users,
					((Hero) party.elementAt(heroSelection)).id) != -1) {
				// The table level is inclusive, so a hero exactly at that level may equip the item.
				if (((Hero) party.elementAt(heroSelection)).level >= equipTable[((Equipment) ((Hero) party
						.elementAt(heroSelection)).items.elementAt(itemIndex)).id].level) {
					if (((Equipment) ((Hero) party
							.elementAt(heroSelection)).items.elementAt(itemIndex)).equipped == false) {
						// The item currently in the matching gear slot, possibly null, is passed
						// as the one being replaced.
						equipItem(
								heroSelection,
								(Equipment) ((Hero) party
										.elementAt(heroSelection)).items
										.elementAt(itemIndex),
								((Hero) party.elementAt(heroSelection)).gear[equipTable[((Equipment) ((Hero) party
										.elementAt(heroSelection)).items
										.elementAt(itemIndex)).id].type]);
						((Equipment) ((Hero) party
								.elementAt(heroSelection)).items
								.elementAt(itemIndex)).equipped = true;
						showTip("装备成功.");
						changeState((byte) 18, 2);
						resetFlags();
					} else {
						showTip("已被装备.");
					}
				} else {
					showTip("无法装备,等级不够.");
				}
			} else {
				showTip("该人物无法使用.");
			}
		} else if (isKeyPressed(260)) {
			// Up
			itemIndex--;
			// Up from the first row wraps to the last row.
			if (itemIndex < 0)
				itemIndex = heroes[((Hero) party
						.elementAt(heroSelection)).id].items.size() - 1;
		} else if (isKeyPressed(2056)) {
			// Down
			itemIndex = (byte) (((itemIndex + 1) % heroes[((Hero) party
					.elementAt(heroSelection)).id].items.size()));
		}
	}

	/**
	 * Takes the old item's bonuses off the hero before adding the new item's, so that stats swap
	 * in one pass. With oldItem null, only the new item is applied.
	 */
	private static void equipItem(int heroIndex, Equipment newItem,
			Equipment oldItem) {
		Hero hero = (Hero) party.elementAt(heroIndex);
		if (oldItem != null) {
			heroes[hero.id].strength = heroes[hero.id].strength - equipTable[oldItem.id].strengthBonus;
			heroes[hero.id].technique = heroes[hero.id].technique - equipTable[oldItem.id].techniqueBonus;
			heroes[hero.id].intellect = heroes[hero.id].intellect - equipTable[oldItem.id].intellectBonus;
			heroes[hero.id].defense = heroes[hero.id].defense - equipTable[oldItem.id].defenseBonus;
			heroes[hero.id].speed = heroes[hero.id].speed - equipTable[oldItem.id].speedBonus;
			heroes[hero.id].luck = heroes[hero.id].luck - equipTable[oldItem.id].luck;
			heroes[hero.id].maxHp = heroes[hero.id].maxHp - equipTable[oldItem.id].maxHpBonus;
			heroes[hero.id].maxMp = heroes[hero.id].maxMp - equipTable[oldItem.id].maxMpBonus;
			// Attack loses the old item's strength, four per point, and its attack bonus.
			heroes[hero.id].attack = heroes[hero.id].attack - equipTable[oldItem.id].strengthBonus * 4 - equipTable[oldItem.id].attackBonus;

			// Clears the equipped flag on every copy with the same level, both in allItems and in
			// the hero's usable list, so the old item can be picked again.
			for (int i = 0; i < allItems.size(); i++) {
				Equipment item = (Equipment) allItems.elementAt(i);
				if (oldItem.level == item.level)
					item.equipped = false;
			}

			for (int i = 0; i < heroes[hero.id].items.size(); i++) {
				Equipment item = (Equipment) heroes[hero.id].items.elementAt(i);
				if (oldItem.level == item.level)
					item.equipped = false;
			}
		}

		// While loadingSave is set, the old item is still removed, but the new item's bonuses, gear slot and
		// equipped flag are not applied.
		if (newItem != null && loadingSave == false) {
			heroes[hero.id].strength = heroes[hero.id].strength + equipTable[newItem.id].strengthBonus;
			heroes[hero.id].technique = heroes[hero.id].technique + equipTable[newItem.id].techniqueBonus;
			heroes[hero.id].intellect = heroes[hero.id].intellect + equipTable[newItem.id].intellectBonus;
			heroes[hero.id].defense = heroes[hero.id].defense + equipTable[newItem.id].defenseBonus;
			heroes[hero.id].speed = heroes[hero.id].speed + equipTable[newItem.id].speedBonus;
			heroes[hero.id].luck = heroes[hero.id].luck + equipTable[newItem.id].luck;
			heroes[hero.id].maxHp = heroes[hero.id].maxHp + equipTable[newItem.id].maxHpBonus;
			heroes[hero.id].maxMp = heroes[hero.id].maxMp + equipTable[newItem.id].maxMpBonus;
			heroes[hero.id].attack = heroes[hero.id].attack + equipTable[newItem.id].strengthBonus * 4 + equipTable[newItem.id].attackBonus;
			// The slot comes from the item's type, so the item replaces whatever the hero held in
			// that slot.
			heroes[hero.id].gear[equipTable[newItem.id].type] = newItem;

			for (int i = 0; i < allItems.size(); i++) {
				Equipment item = (Equipment) allItems.elementAt(i);
				if (newItem.level == item.level)
					item.equipped = true;
			}
		}
	}

	// Returns value if the array holds it, otherwise -1
	private static int containsValue(byte[] array, int value) {
		int rtn = -1;

		for (int i = 0; i < array.length; i++) {
			if (value == array[i])
				rtn = value;
		}
		return rtn;
	}

	/**
	 * Adds the item to each party member listed in users, only when its slot matches
	 * itemType and it is not equipped. If a hero id appears twice in users, the item is
	 * added twice.
	 */
	private static void addUsableItem(Equipment item, int itemType) {
		for (int i = 0; i < party.size(); i++) {
			Hero hero = (Hero) party.elementAt(i);
			for (int j = 0; j < equipTable[item.id].users.length; j++) {
				if (hero.id == equipTable[item.id].users[j])
					if (equipTable[item.id].type == itemType
							&& item.equipped == false)
						heroes[hero.id].items.addElement(item);
			}
		}
	}

	private void drawPickList(Graphics g, int cWidth, int cHeight, Vector members) {
		int x = (240 - cWidth) / 2;
		int y = (320 - cHeight) / 2;
		drawFramedBox(g, getImage(0x40), 35, 40, 175, 205, 7160099, 16711552);
		drawFramedBox(g, getImage(0x41), 40, 45, 165, 0x1a, 16768926, -1);
		drawFramedBox(g, getImage(0x41), 40, 75, 165, 0xa5, 16768926, -1);
		// Hero tabs are 50 px apart, and the highlighted one follows heroIndex.
		drawFramedBox(g, getImage(0x42), x + 15 + (heroIndex * 50), y - 8,
				0x32, 0x14, 7160099, 16768926);

		// Scroll arrows appear only when there is more than one member to switch between.
		if (members.size() > 1) {
			animTick += 1;
			// (animTick % 4) / 3 is 1 on one tick in four, so the arrows nudge 1 px outward
			// briefly.
			drawTileFrame(g, 0, getImage(0x4c), x + 5
					- ((animTick % 4) / 3), y - 3, 0, 0, 10, 9);
			drawTileFrame(g, 0, getImage(0x4c), x + cWidth - 10
					+ ((animTick % 4) / 3), y - 3, 2, 0, 10, 9);
		}

		// Tab labels use the hero id as the frame index of image 0x49.
		for (int i = 0; i < members.size(); i++) {
			drawTileFrame(
					g,
					((Hero) members.elementAt(i)).id,
					getImage(0x49),
					x + 22 + i * 50, y - 5, 0, 0, 0x21, 0xd);
		}

		// Column headers for the list below.
		drawTileFrame(g, 0, getImage(0x52), 50, 76, 0, 0, 0x27, 0xb);
		drawTileFrame(g, 2, getImage(0x52), 147, 76, 0, 0, 0x27, 0xb);

		if (!heroes[((Hero) party.elementAt(heroIndex)).id].skills.isEmpty())
			drawItemList(g, 45, 90, 150, lineHeight * 5, 7160099, 16513520,
					pickSlot,
					heroes[((Hero) members.elementAt(heroIndex)).id].skills,
					heroes[((Hero) members.elementAt(heroIndex)).id].skills
							.size(), 0);
		else
			drawItemList(g, 45, 90, 150, lineHeight * 5, 7160099, 16513520,
					pickSlot,
					heroes[((Hero) members.elementAt(heroIndex)).id].skills,
					heroes[((Hero) members.elementAt(heroIndex)).id].skills
							.size(), -1);
	}
    private void moveHeroSelection() {

        if (isKeyPressed(64)) {

            changeState((byte) 16, 2);

        } else {

            if (isKeyPressed(513)) {

                if (--heroIndex < 0) {

                    heroIndex = party.size() - 1;
                }

                // With a single member nothing visibly changes, so the slot and animation are left
                // as they were.
                if (party.size() != 1) {

                    pickSlot = 0;

                    listTextScroll = 80;

                }

            } else if (isKeyPressed(1026)) {

                // Wrapping forward uses modulo, so an empty party would divide by zero here; the
                // party is expected to hold at least one member.
                heroIndex = (byte) ((heroIndex + 1) % party.size());

                if (party.size() != 1) {

                    pickSlot = 0;

                    listTextScroll = 80;

                }

            } else if (isKeyPressed(260)) {

                Hero partyMember = (Hero) party.elementAt(heroIndex);

                if (--pickSlot < 0) {

                    // Wrapping back goes to the last slot of the selected hero; a hero with no
                    // slots would leave pickSlot at -1.
                    pickSlot = heroes[partyMember.id].skills.size() - 1;
                }

                listTextScroll = 80;

            } else if (isKeyPressed(2056)) {

                Hero partyMember = (Hero) party.elementAt(heroIndex);

                // Uses the same hero's slot count as the wrap above, so both directions stay in
                // range for that hero.
                pickSlot = (byte) ((pickSlot + 1) % heroes[partyMember.id].skills.size());

                listTextScroll = 80;
            }

        }

    }

    private void moveQuestSelection() {

        if (isKeyPressed(64)) {

            changeState((byte) 15, 2);

        } else {

            if (isKeyPressed(260)) {

                // With no candidates, stepping back gives -1, which the empty list's drawing
                // ignores; stepping forward and confirm check for an empty list.
                if (--questIndex < 0) {

                    questIndex = questList.size() - 1;
                }

            } else if (isKeyPressed(2056) && !questList.isEmpty()) {

                questIndex = (byte) ((questIndex + 1) % questList.size());

            } else {

                // Confirm is ignored when there is nothing to pick, so showNotice is never given
                // an element from an empty list.
                if (isKeyPressed(176) && !questList.isEmpty()) {

                    showNotice((Notice) questList.elementAt(questIndex));
                }

            }

        }

    }

    private void drawQuestList(Graphics graphics, int panelWidth, int panelHeight) {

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
        if (questList.isEmpty()) {

            drawItemList(graphics, left + 10, 90, 150, 6 * lineHeight, 7160099,
                    16513520, questIndex, questList, questList.size(),
                    -1);

        } else {

            drawItemList(graphics, left + 10, 90, 150, 6 * lineHeight, 7160099,
                    16513520, questIndex, questList, questList.size(),
                    3);
        }

    }

    private void showNotice(Notice task) {

        noticeVisible = true;

        // Description text is wrapped to 166 pixels, with '^' passed as the line break marker.
        noticeLines = wrapText(task.text, font, 166, '^');

        noticeTitle = task.name;

        changeState((byte) 23, 4);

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

            changeState((byte) 22, 4);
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

            drawTileFrame(graphics, ((Hero) partySnapshot.elementAt(i)).id,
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

        starFigures[heroes[((Hero) party.elementAt(heroSelect)).id].id]
                .draw(graphics, panelLeft + 93, 127, false, false, false);

        graphics.setColor(12752762);

        // Clipped to one text line so the scrolling text cannot draw outside its strip; the clip
        // is reset to the full 240x320 screen afterwards.
        graphics.setClip(panelLeft + 8, 201, panelWidth - 11, lineHeight);

        graphics.fillRect(panelLeft + 8, 201, panelWidth - 11, lineHeight);

        graphics.setColor(255, 255, 255);

        String body = null;

        // A threshold of -1 means the skill has no learnable ability at this slot; then only the
        // upgrade cost is shown, without the trailing full stop.
        if (getSkillThreshold(heroes[((Hero) party.elementAt(heroSelect)).id].id, skillSelect) != -1) {

            String trigger = (new StringBuffer())
                    .append(getSkillThreshold(heroes[((Hero) party.elementAt(heroSelect)).id].id, skillSelect))
                    .append("段时领悟技能").append(findSkill(heroes[((Hero) party.elementAt(heroSelect)).id].id, skillSelect).name)
                    .append("。").toString();

            String upgradeInfo = null;

            // The cost shown, 100 + 300 * level, matches what handleSkillInput charges when the
            // upgrade is confirmed.
            if ((heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect]) < roles[heroes[((Hero) party.elementAt(heroSelect)).id].id].maxStarLevel) {

                upgradeInfo = new StringBuffer()
                        .append("升到")
                        .append((heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect]) + 1)
                        .append("段时需要消耗修为点")
                        .append(100 + heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect]
                                * 300).append("。").toString();

            } else {

                upgradeInfo = "此宿已到达最大段位。";

            }

            body = (new StringBuffer()).append(upgradeInfo).append(trigger)
                    .toString();

        } else {

            String upgradeInfo = null;

            if ((heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect]) < roles[heroes[((Hero) party.elementAt(heroSelect)).id].id].maxStarLevel) {

                upgradeInfo = new StringBuffer()
                        .append("升到")
                        .append((heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect]) + 1)
                        .append("段时需要消耗修为点")
                        .append(100 + heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect]
                                * 300).toString();

            } else {

                upgradeInfo = "此宿已到达最大段位。";
            }

            body = upgradeInfo;
        }

        // When the text has scrolled fully off the left edge, the offset restarts at 80; otherwise
        // it moves 4 pixels each frame.
        if (panelLeft + panelWidth + font.stringWidth(body) - skillTextScroll < 0) {

            skillTextScroll = 80;

        } else {

            skillTextScroll += 4;
        }

        drawScrollingText(graphics, body, panelLeft + 10, 204, GameCanvas.scrollPeriod, 176);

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
        switch (heroes[((Hero) party.elementAt(heroSelect)).id].id) {

            case 0:

                drawTileFrame(graphics, 0, getImage(120), panelLeft + 12, 80, 0, 0,
                        29, 15);

                drawTileFrame(graphics, skillSelect, getImage(116), 50, 181, 0, 0,
                        13, 13);

                graphics.drawImage(getImage(122), 63, 181, 0);

                drawNumber(graphics, getImage(78),
                        String.valueOf(heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect]),
                        "0123456789/[", 115, 183, 6, 9, 0, 1, String.valueOf(heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect])
                                .length());

                int threshold = 0;

                switch (skillSelect) {

                    case 0:

                        threshold = 16 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 1:

                        threshold = 24 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 2:

                        threshold = 16 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 3:

                        threshold = 480 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 4:

                        threshold = 8 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 5:

                        threshold = 8 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 6:

                        threshold = 16 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 7:

                        threshold = 120 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    default:

                        break;

                }

                drawNumber(graphics, getImage(78), String.valueOf(threshold),
                        "0123456789/[", 170, 183, 6, 9, 0, 1, String.valueOf(threshold).length());

                break;

            case 1:

                drawTileFrame(graphics, 2, getImage(120), panelLeft + 12, 80, 0, 0,
                        29, 15);

                drawTileFrame(graphics, skillSelect + 16, getImage(116), 50, 181, 0,
                        0, 13, 13);

                graphics.drawImage(getImage(122), 63, 181, 0);

                drawNumber(graphics, getImage(78),
                        String.valueOf(heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect]),
                        "0123456789/[", 115, 183, 6, 9, 0, 1, String.valueOf(heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect])
                                .length());

                int threshold2 = 0;

                switch (skillSelect) {

                    case 0:

                        threshold2 = 32 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 1:

                        threshold2 = 24 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 2:

                        threshold2 = 8 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 3:

                        threshold2 = 560 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 4:

                        threshold2 = 8 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 5:

                        threshold2 = 8 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 6:

                        threshold2 = 8 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 7:

                        threshold2 = 80 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    default:

                        break;

                }

                drawNumber(graphics, getImage(78), String.valueOf(threshold2),
                        "0123456789/[", 170, 183, 6, 9, 0, 1, String.valueOf(threshold2).length());

                break;

            case 2:

                drawTileFrame(graphics, 1, getImage(120), panelLeft + 12, 80, 0, 0,
                        29, 15);

                drawTileFrame(graphics, skillSelect + 8, getImage(116), 50, 181, 0,
                        0, 13, 13);

                graphics.drawImage(getImage(122), 63, 181, 0);

                drawNumber(graphics, getImage(78),
                        String.valueOf(heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect]),
                        "0123456789/[", 115, 183, 6, 9, 0, 1, String.valueOf(heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect])
                                .length());

                int threshold3 = 0;

                switch (skillSelect) {

                    case 0:

                        threshold3 = 8 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 1:

                        threshold3 = 16 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 2:

                        threshold3 = 24 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 3:

                        threshold3 = 400 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 4:

                        threshold3 = 16 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 5:

                        threshold3 = 16 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 6:

                        threshold3 = 8 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 7:

                        threshold3 = 160 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    default:

                        break;

                }

                drawNumber(graphics, getImage(78), String.valueOf(threshold3),
                        "0123456789/[", 170, 183, 6, 9, 0, 1, String.valueOf(threshold3).length());

                break;

            case 3:

                drawTileFrame(graphics, 3, getImage(120), panelLeft + 12, 80, 0, 0,
                        29, 15);

                drawTileFrame(graphics, skillSelect + 24, getImage(116), 50, 181, 0,
                        0, 13, 13);

                graphics.drawImage(getImage(122), 63, 181, 0);

                drawNumber(graphics, getImage(78),
                        String.valueOf(heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect]),
                        "0123456789/[", 115, 183, 6, 9, 0, 1, String.valueOf(heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect])
                                .length());

                int threshold4 = 0;

                switch (skillSelect) {

                    case 0:

                        threshold4 = 8 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 1:

                        threshold4 = 8 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 2:

                        threshold4 = 8 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 3:

                        threshold4 = 360 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 4:

                        threshold4 = 24 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 5:

                        threshold4 = 24 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 6:

                        threshold4 = 16 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    case 7:

                        threshold4 = 240 * heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect];

                        break;

                    default:

                        break;

                }

                drawNumber(graphics, getImage(78), String.valueOf(threshold4),
                        "0123456789/[", 170, 183, 6, 9, 0, 1, String.valueOf(threshold4).length());

                break;

            default:

                break;

        }

        graphics.drawImage(getImage(84), panelLeft + panelWidth - 55 - 49, top + 23, 0);

        // honor is drawn as the point balance, the same value spent on upgrades.
        drawNumber(graphics, getImage(78), String.valueOf(honor),
                "0123456789/[", panelLeft + panelWidth - 50, top + 25, 6, 9, 0, 1,
                String.valueOf(honor).length());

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
                honor -= 100 + (heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect])
                        * 300;

                (heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect])++;

                // The new level is applied with the updated value, so the increment above must
                // come first.
                applyStatBonus((Hero) party.elementAt(heroSelect), skillSelect,
                        (heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect]),
                        true, true);

                initHeroData(heroes[((Hero) party.elementAt(heroSelect)).id].id, 0, true);

                confirmingUpgrade = false;

                resetFlags();
            }

        } else if (isKeyPressed(64)) {

            changeState((byte) 15, 2);

            resetFlags();

        } else if (isKeyPressed(176)) {

            // Upgrades stop at the role's maxLevel from roles, indexed by the hero's id; the
            // points check and the confirm step happen only below this cap.
            if ((heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect]) >= roles[heroes[((Hero) party.elementAt(heroSelect)).id].id].maxStarLevel) {

                showTip("\u6b64\u5bbf\u5df2\u5230\u8fbe\u6700\u5927\u6bb5\u4f4d..");

            } else if (honor >= 100 + (heroes[((Hero) party.elementAt(heroSelect)).id].starLevels[skillSelect])
                    * 300) {

                // The first confirm press only arms confirmingUpgrade; points are spent on the
                // second press, and the back key cancels it.
                confirmingUpgrade = true;

                resetFlags();

            } else {

                showTip("\u4fee\u4e3a\u70b9\u6570\u4e0d\u591f.");
            }

        } else if (isKeyPressed(513)) {

            // Changing hero resets the skill to 0, so skillSelect never points past the new hero's
            // slots.
            if (--heroSelect < 0) {

                heroSelect = party.size() - 1;
            }

            skillSelect = 0;

            starFigures[heroes[((Hero) party.elementAt(heroSelect)).id].id].setState(skillSelect,
                    true);

        } else if (isKeyPressed(1026)) {

            // The byte cast is harmless here as long as the party has fewer than 128 members; the
            // modulo wraps past the last member back to 0.
            heroSelect = (byte) ((heroSelect + 1) % party.size());

            skillSelect = 0;

            starFigures[heroes[((Hero) party.elementAt(heroSelect)).id].id].setState(skillSelect,
                    true);

        } else if (isKeyPressed(260)) {

            if (--skillSelect < 0) {

                // There are always eight skill slots per hero, so selection wraps between 0 and 7
                // either way.
                skillSelect = 7;
            }

            starFigures[heroes[((Hero) party.elementAt(heroSelect)).id].id].setState(skillSelect,
                    true);

        } else if (isKeyPressed(2056)) {

            skillSelect = (byte) ((skillSelect + 1) % 8);

            starFigures[heroes[((Hero) party.elementAt(heroSelect)).id].id].setState(skillSelect,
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

                    if (skills[j].id > skills[j + 1].id) {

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

                menuIndex = systemMenuCount - 1;
            }

        } else if (isKeyPressed(2056)) {

            // systemMenuCount must be above zero or this modulo divides by zero.
            menuIndex = (byte) ((menuIndex + 1) % systemMenuCount);

        } else if (isKeyPressed(176)) {

            switch (menuIndex) {

                case 0:

                    // Starting a new game clears all heroes, battle flags and the party before
                    // entering scene 10.
                    for (int i = 0; i < heroes.length; i++) {

                        heroes[i] = null;
                    }

                    flying = false;

                    flyingChanged = false;

                    waveActive = false;

                    party.removeAllElements();

                    // Which flag gets set depends on whether save data exists; both paths then
                    // enter the same scene.
                    if (hasSaveData()) {

                        loadingSave = true;

                    } else {

                        // A new game, as from the title: an empty bag and the tables reloaded.
                        newGame = true;

                        reloadTables = true;

                        bag.clear();
                    }

                    changeState((byte) 10, 7);

                    break;

                case 1:

                    changeState((byte) 7, 4);

                    break;

                case 2:

                    changeState((byte) 6, 4);

                    break;

                case 3:

                    changeState((byte) 9, 4);

                    break;

                default:

                    break;

            }

        } else if (isKeyPressed(64)) {

            changeState((byte) 15, 4);
        }

    }

    public final void run() {

        while (!exitRequested) {

            try {

                // Keys are read only when transitionType is -1; during a loading reveal, presses are
                // neither polled nor acted on.
                if (transitionType == -1) {

                    updateButtonState();

                    handleKeys();
                }

                frameStartMillis = System.currentTimeMillis();

                if (inTransition) {

                    finishTransition();

                } else {

                    repaint();

                    serviceRepaints();

                    // After this line frameStartMillis holds the time taken to paint the frame,
                    // not a timestamp; it is measured but the sleep below does not subtract it.
                    frameStartMillis = System.currentTimeMillis() - frameStartMillis;

                    if (screenState == 10) {

                        // Screen state 10 runs at a 40 ms frame (about 25 fps); every other screen
                        // runs at 50 ms (20 fps). While a transition is pending, no sleep happens and
                        // finishTransition runs as fast as the loop spins.
                        sleepFrame(40);

                    } else {

                        sleepFrame(50);
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

        }

        // Reached only once exitRequested turns true; the current sound is stopped before the game is shut
        // down.
        stopSound(currentSoundId, true);

        game.exitGame();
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

            // The loop draws every strip, from the last one up. Strips are frameCount pixels tall
            // and each call grows the visible height of every strip by one pixel.
            for (int row = frameHeight; --row >= 0; ) {

                drawImageClipped(graphics, image, x, y + row * frameCount, 0,
                        row * frameCount, image.getWidth(), currentFrame);
            }

        } else {

            // Setting transitionType to -1 is what lets run() start polling keys again, so input
            // stays ignored until the reveal has finished.
            transitionType = -1;

            graphics.drawImage(image, x, y, 0);
        }

    }

    // Event commands; each runs once with commandStarting set, then waits until its condition is met
    private static void runEventCommand(short[] command) {
        // Nothing advances while tipActive is set or queued events remain. The same line is
        // retried on a later call.
        if (!tipActive && messageQueue.isEmpty()) {
            switch (command[0]) {
                case 9: {
                    // Kind 0 shows a title, 1 scroll text and 2 a text list. Each kind finishes
                    // when its own done flag is set.
                    short kind = command[4];
                    if (commandStarting) {
                        switch (kind) {
                            case 0:
                                showTitle(getString(command[1]), getString(command[2]), command[3]);
                                break;
                            case 1:
                                showTip(getString(command[2]));
                                break;
                            case 2:
                                startTextList(getString(command[2]));
                                break;
                            default:
                                break;
                        }
                        commandStarting = false;
                        return;
                    }
                    switch (kind) {
                        case 0:
                            if (dialogFinished) {
                                hideTitle();
                                nextCommand();
                                return;
                            }
                            break;
                        case 1:
                            if (tipClosed) {
                                hideTip();
                                nextCommand();
                                return;
                            }
                            break;
                        case 2:
                            if (textListClosed) {
                                stopTextList();
                                nextCommand();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                case 10: {
                    // This waits until the key bit given by command[1] is pressed. For example,
                    // command[1] = 3 tests mask 8.
                    if (isKeyPressed(1 << command[1])) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 11: {
                    if (commandStarting) {
                        startFade(command[1]);
                        commandStarting = false;
                        return;
                    }
                    if (fadeDone) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 12: {
                    if (commandStarting) {
                        setTarget(getObject(command[1]), command[2] == 1);
                        commandStarting = false;
                        // cameraPanning is cleared on arrival, but useTileBuffer stays set.
                        cameraPanning = true;
                        useTileBuffer = true;
                        return;
                    }
                    if (cameraSettled) {
                        cameraPanning = false;
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 13: {
                    short kind = command[1];
                    if (commandStarting) {
                        switch (kind) {
                            case 0:
                                startFlash(command[2]);
                                break;
                            case 1:
                                startShake(command[2]);
                                break;
                            default:
                                break;
                        }
                        commandStarting = false;
                        return;
                    }
                    switch (kind) {
                        case 0:
                            if (flashDone) {
                                stopFlash();
                                nextCommand();
                                return;
                            }
                            break;
                        case 1:
                            if (screenShakeDone) {
                                stopShake();
                                nextCommand();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                case 14: {
                    if (acceptQuest(command[1], command[2], command[3])) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 15: {
                    if (completeQuest(command[1])) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 16: {
                    if (commandStarting) {
                        // The bag count grows only when grantItem reports success. The command
                        // then waits for the scroll text that it shows.
                        if (grantItem(command[1], true, command[2])) {
                            if (bag.findById(command[1]) != null) {
                                bag.findById(command[1]).count += command[2];
                            }
                            refreshTaskProgress();
                        }
                        commandStarting = false;
                        return;
                    }
                    if (tipClosed) {
                        hideTip();
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 17: {
                    if (commandStarting) {
                        addItemReward(command[1], true);
                        commandStarting = false;
                        return;
                    }
                    if (tipClosed) {
                        hideTip();
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 18: {
                    if (commandStarting) {
                        getInstance().openShop(command[1], command[2], command[3]);
                        commandStarting = false;
                        return;
                    }
                    if (shopClosed) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 19: {
                    if (commandStarting) {
                        getInstance().openTradeWindow(command[1], command[2], command[3]);
                        commandStarting = false;
                        return;
                    }
                    if (tradeClosed) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 21: {
                    flying = false;
                    flyingChanged = false;
                    pointerOn = false;
                    waveActive = false;
                    nextCommand();
                    // nextCommand runs before enterScene, so the script line has already moved on
                    // when the scene changes.
                    enterScene(command[1], command[2], command[3], command[4]);
                    return;
                }
                case 22: {
                    short sound = command[1];
                    // 0 plays the sound with loop -1; any other value only stops the current
                    // sound.
                    if (command[2] == 0) {
                        stopCurrentSound();
                        playSound(sound, -1);
                    }
                    else {
                        stopCurrentSound();
                    }
                    nextCommand();
                    return;
                }
                case 23: {
                    nextCommand();
                    entryX = -1;
                    entryY = -1;
                    // Positions of all scene sprites are saved so they can be restored later.
                    // entryX and entryY are reset to -1 first, and command 26 checks
                    // for these values.
                    savedX = new int[spriteCount];
                    savedY = new int[spriteCount];
                    for (int index = 0; index < spriteCount; ++index) {
                        savedX[index] = allSprites[index].offsetX;
                        savedY[index] = allSprites[index].layer;
                    }
                    entryAction = Sprite.party[0].getIndex();
                    battleStage = command[1];
                    battleType = command[2];
                    // command[3] is the count for both arrays. A reads from index 4 and B from
                    // index 7; for example, a count of 2 reads 4, 5 and 7, 8.
                    enemyIds = new int[command[3]];
                    enemyLevels = new int[command[3]];
                    for (int index = 0; index < enemyIds.length; ++index) {
                        enemyIds[index] = command[4 + index];
                    }
                    for (int index = 0; index < enemyLevels.length; ++index) {
                        enemyLevels[index] = command[7 + index];
                    }
                    // Entry mode 0 sets flag 16 on the leading member's escort before the
                    // transition.
                    if (battleType == 0) {
                        Sprite.party[0].escort.setFlag(16, true);
                    }
                    pickTransition();
                    // State 28 with flags 6 (bits 0x2 and 0x4) leaves the current state and enters
                    // the new one, without a loading screen.
                    Main.gameCanvas.changeState((byte) 28, 6);
                    return;
                }
                case 25: {
                    final Sprite object = getObject(command[1]);
                    // Flags 8 and 128 follow command[2], and flag 16 is set when command[3] is 0.
                    object.setFlag(8, command[2] != 0);
                    object.setFlag(128, command[2] != 0);
                    object.setFlag(16, command[3] == 0);
                    nextCommand();
                    return;
                }
                case 26: {
                    // This applies only while no saved scene is pending, as cleared by command 23.
                    // Otherwise the command is skipped.
                    if (Sprite.party[0] != null && entryX == -1 && entryY == -1) {
                        Sprite.party[0].offsetX = command[1];
                        Sprite.party[0].layer = command[2];
                        // offsetY is kept equal to layer when the member is placed.
                        Sprite.party[0].offsetY = Sprite.party[0].layer;
                        setTarget(Sprite.party[0], true);
                    }
                    nextCommand();
                    return;
                }
                case 27: {
                    // command[2] = 1 removes a companion, and 2 adds one. command[1] selects
                    // member slot 1 to 3, which is matched to sprite kind 5 to 7.
                    switch (command[2]) {
                        case 1: {
                            switch (command[1]) {
                                case 1: {
                                    for (int index = 0; index < allSprites.length; ++index) {
                                        if (allSprites[index].kind == 5) {
                                            Sprite.party[1] = null;
                                        }
                                    }
                                    for (int i = 0; i < party.size(); ++i) {
                                        if (((Hero) party.elementAt(i)).id == 1) {
                                            // After a removal the next element shifts into index i
                                            // and is not examined again.
                                            party.removeElementAt(i);
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    for (int index = 0; index < allSprites.length; ++index) {
                                        if (allSprites[index].kind == 6) {
                                            Sprite.party[2] = null;
                                        }
                                    }
                                    for (int j = 0; j < party.size(); ++j) {
                                        if (((Hero) party.elementAt(j)).id == 2) {
                                            party.removeElementAt(j);
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    for (int index = 0; index < allSprites.length; ++index) {
                                        if (allSprites[index].kind == 7) {
                                            Sprite.party[3] = null;
                                        }
                                    }
                                    for (int k = 0; k < party.size(); ++k) {
                                        if (((Hero) party.elementAt(k)).id == 3) {
                                            party.removeElementAt(k);
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 2: {
                            switch (command[1]) {
                                case 1: {
                                    for (int index = 0; index < allSprites.length; ++index) {
                                        if (allSprites[index].kind == 5) {
                                            Sprite.party[1] = allSprites[index];
                                        }
                                    }
                                    if (flying) {
                                        // While flying, a joining member also gets flags 8 and
                                        // 16.
                                        Sprite.party[1].setFlag(8, true);
                                        Sprite.party[1].setFlag(16, true);
                                    }
                                    Sprite.party[1].copyPosition(Sprite.party[0]);
                                    Sprite.party[1].setState(Sprite.party[0].getIndex(), true);
                                    if (!isInParty(1)) {
                                        // isInParty prevents the same companion from being added
                                        // twice.
                                        applyFigureStats(Sprite.party[1]);
                                    }
                                    break;
                                }
                                case 2: {
                                    for (int index = 0; index < allSprites.length; ++index) {
                                        if (allSprites[index].kind == 6) {
                                            Sprite.party[2] = allSprites[index];
                                        }
                                    }
                                    if (flying) {
                                        Sprite.party[2].setFlag(8, true);
                                        Sprite.party[2].setFlag(16, true);
                                    }
                                    Sprite.party[2].copyPosition(Sprite.party[0]);
                                    Sprite.party[2].setState(Sprite.party[0].getIndex(), true);
                                    if (!isInParty(2)) {
                                        applyFigureStats(Sprite.party[2]);
                                    }
                                    break;
                                }
                                case 3: {
                                    for (int index = 0; index < allSprites.length; ++index) {
                                        if (allSprites[index].kind == 7) {
                                            Sprite.party[3] = allSprites[index];
                                        }
                                    }
                                    if (flying) {
                                        Sprite.party[3].setFlag(8, true);
                                        Sprite.party[3].setFlag(16, true);
                                    }
                                    Sprite.party[3].copyPosition(Sprite.party[0]);
                                    Sprite.party[3].setState(Sprite.party[0].getIndex(), true);
                                    if (!isInParty(3)) {
                                        applyFigureStats(Sprite.party[3]);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    nextCommand();
                    return;
                }
                case 29: {
                    if (commandStarting) {
                        showSavePrompt();
                        commandStarting = false;
                        return;
                    }
                    if (!savePromptVisible) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 30: {
                    if (commandStarting) {
                        showHint(command[1], command[2] == 0, getString(command[3]));
                        commandStarting = false;
                        return;
                    }
                    if (hintClosed) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 31: {
                    final Sprite object2 = getObject(command[1]);
                    if (commandStarting) {
                        // This waits until animationDone has been seen more than waitLimit times.
                        // With a limit of 2, that means three counted frames.
                        waitLimit = command[3];
                        waitCount = 0;
                        object2.setState(command[2], true);
                        commandStarting = false;
                        return;
                    }
                    if (object2 != null) {
                        if (waitCount > waitLimit) {
                            nextCommand();
                            return;
                        }
                        if (object2.animationDone) {
                            ++waitCount;
                            return;
                        }
                        break;
                    }
                    // If the object is missing, the command is skipped rather than waited on.
                    nextCommand();
                    return;
                }
                case 32: {
                    encountersOn = command[2] != 0;
                    nextCommand();
                    return;
                }
                case 33: {
                    addGold(command[1], command[2] == 0);
                    addExpToTeam(command[3], command[4] == 0);
                    addHonor(command[5], command[6] == 0);
                    nextCommand();
                    return;
                }
                case 36: {
                    nextCommand();
                    pointerX = command[1];
                    pointerY = command[2];
                    return;
                }
                case 37: {
                    nextCommand();
                    overlaySprite = spawnObject(command[1], 0, false);
                    overlaySprite.setState(command[2], true);
                    overlayMinFrames = command[3];
                    // The popup is placed at offsetX 120 with offsetY 160, and its timer restarts.
                    overlaySprite.offsetX = 120;
                    overlaySprite.offsetY = 160;
                    overlayTick = 0;
                    overlayActive = true;
                    return;
                }
                case 38: {
                    nextCommand();
                    shakeRequest = command[1];
                    getInstance().setShake(shakeRequest, 2, true);
                    return;
                }
                case 39: {
                    nextCommand();
                    if (command[1] == 0) {
                        soundEnabled = true;
                        return;
                    }
                    soundEnabled = false;
                    return;
                }
                case 40: {
                    nextCommand();
                    if (command[1] == 0) {
                        waveActive = true;
                    }
                    else {
                        waveActive = false;
                    }
                    // wavePeriod is the sum of command[2] and command[3], and each step is
                    // command[3]. For example, 30 and 10 give a total of 40 in steps of 10.
                    wavePeriod = command[2] + command[3];
                    waveStart = command[3];
                    wavePanel.scrollSpeed = command[4];
                    Hud.setScrollMode(command[5]);
                    return;
                }
                case 41: {
                    nextCommand();
                    // With 0, an overlay image the size of the object is created. With any other
                    // value, the overlay references are dropped.
                    if (command[1] == 0) {
                        getObject(command[2]).buffered = true;
                        getObject(command[2]).effectCycle = command[3] + command[4];
                        try {
                            frameImage = Image.createImage(getObject(command[2]).boxWidth, getObject(command[2]).boxHeight);
                            bufferGraphics = frameImage.getGraphics();
                            offscreenView = new Hud(frameImage);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        getObject(command[2]).plainTicks = command[4];
                        // If createImage failed, offscreenView may be null here.
                        offscreenView.scrollSpeed = command[5];
                        Hud.setScrollMode(command[6]);
                        return;
                    }
                    if (frameImage != null) {
                        frameImage = null;
                    }
                    if (offscreenView != null) {
                        offscreenView = null;
                    }
                    if (bufferGraphics != null) {
                        bufferGraphics = null;
                    }
                    getObject(command[2]).buffered = false;
                    return;
                }
                case 42: {
                    if (commandStarting) {
                        if (command[1] == 0) {
                            // command[1] = 0 selects a light fade.
                            alphaFadeOn = true;
                        }
                        else {
                            alphaFadeOn = false;
                        }
                        fadeDirection = command[2];
                        // Mode 0 fades up from 0 and finishes at 250 or more. Mode 1 fades down
                        // from 255 and finishes at 10 or less.
                        if (fadeDirection == 0) {
                            fadeAlpha = 0;
                        }
                        else if (fadeDirection == 1) {
                            fadeAlpha = 255;
                        }
                        commandStarting = false;
                        return;
                    }
                    if (fadeDirection == 0) {
                        if (fadeAlpha >= 250) {
                            nextCommand();
                            return;
                        }
                        break;
                    }
                    if (fadeDirection == 1 && fadeAlpha <= 10) {
                        nextCommand();
                    }
                    break;
                }
                case 43: {
                    nextCommand();
                    // Mode 0 raises every skill of each party hero to its role's maximum level.
                    // Mode 1 clears learned skills and resets levels to 0.
                    if (command[1] == 0) {
                        for (int member = 0; member < party.size(); ++member) {
                            for (int skill = 0; skill < heroes[((Hero) party.elementAt(member)).id].starLevels.length; ++skill) {
                                heroes[((Hero) party.elementAt(member)).id].starLevels[skill] = roles[heroes[((Hero) party.elementAt(member)).id].id].maxStarLevel;
                                for (int level = 0; level < roles[heroes[((Hero) party.elementAt(member)).id].id].maxStarLevel; ++level) {
                                    applyStatBonus(heroes[((Hero) party.elementAt(member)).id], skill, level, false, true);
                                }
                                initHeroData(heroes[((Hero) party.elementAt(member)).id].id, 0, false);
                            }
                        }
                        break;
                    }
                    if (command[1] == 1) {
                        for (int member = 0; member < party.size(); ++member) {
                            heroes[((Hero) party.elementAt(member)).id].skills.removeAllElements();
                        }
                        for (int member = 0; member < party.size(); ++member) {
                            for (int skill = 0; skill < heroes[((Hero) party.elementAt(member)).id].starLevels.length; ++skill) {
                                heroes[((Hero) party.elementAt(member)).id].starLevels[skill] = 0;
                                for (int level = 0; level < roles[heroes[((Hero) party.elementAt(member)).id].id].maxStarLevel; ++level) {
                                    applyStatBonus(heroes[((Hero) party.elementAt(member)).id], skill, level, false, false);
                                }
                            }
                            initHeroData(heroes[((Hero) party.elementAt(member)).id].id, 0, false);
                        }
                    }
                    break;
                }
                case 45: {
                    if (commandStarting) {
                        showHint(command[1], command[2] == 0, getString(command[3]));
                        // The hint switches to state 14 with flags 6, then waits for hintClosed like
                        // command 30.
                        Main.gameCanvas.changeState((byte) 14, 6);
                        commandStarting = false;
                        return;
                    }
                    if (hintClosed) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * The layout is: a count byte, then for each script a short id and a short line count. Each
     * line is an opcode byte, an argument-count byte and that many shorts. For example, opcode 7
     * with 0 arguments takes 2 bytes and gives the array {7}.
     */
    private static int loadScripts(int offset) {
        if (offset == 0) {
           // Offset 0 reads nothing; it just returns 1, and scripts keeps its previous value.
           return offset + 1;
        }
        scriptCount = readByte(sceneBytes, offset);
        offset++;
        scripts = new short[scriptCount][][];
        scriptIds = new short[scriptCount];
        for (int index = 0; index < scripts.length; ++index) {
            scriptIds[index] = readShort(sceneBytes, offset);
            offset += 2;
            short lineCount = readShort(sceneBytes, offset);
            offset += 2;
            scripts[index] = new short[lineCount][];
            for (int line = 0; line < lineCount; ++line) {
                byte opcode = readByte(sceneBytes, offset);
                offset++;
                // Adding 1 leaves room for the opcode in slot 0, so arguments start at index 1.
                int length = readByte(sceneBytes, offset) + 1;
                offset++;
                scripts[index][line] = new short[length];
                scripts[index][line][0] = opcode;
                for (int arg = 1; arg < length; ++arg) {
                    scripts[index][line][arg] = readShort(sceneBytes, offset);
                    offset += 2;
                }
            }
        }
        // The returned offset points just past the last script, ready for whatever follows in
        // sceneBytes.
        return offset;
    }

    /**
     * The first line runs on the next runScript, with commandStarting set so its setup step
     * happens.
     */
    public static void startScript(int scriptIndex) {
        scriptBusy = true;
        currentScript = scriptIndex;
        opIndex = 0;
        commandStarting = true;
    }

    private static void stopScript() {
        scriptBusy = false;
        // -1 marks "no script". runScript must not be called with it, and scriptBusy guards
        // that.
        opIndex = -1;
        currentScript = -1;
        commandStarting = false;
    }

    /**
     * This executes the current line only. Waiting commands keep opIndex unchanged until their
     * condition is met.
     */
    public static void runScript() {
        if (!scriptBusy) {
            return;
        }
        runCommand(scripts[currentScript][opIndex]);
    }

    // Control-flow and variable commands; anything else is an event command
    private static void runCommand(short[] command) {
        switch (command[0]) {
            case -1: {
                nextCommand();
                return;
            }
            case 0: {
                // command[3] chooses the operand. With 0 it is the literal command[4]; with 1 it
                // is variable command[5].
                final short index = command[1];
                final short operator = command[2];
                switch (command[3]) {
                    case 0: {
                        flagTable[index] = calcValue(flagTable[index], operator, command[4]);
                        break;
                    }
                    case 1: {
                        flagTable[index] = calcValue(flagTable[index], operator, flagTable[command[5]]);
                        break;
                    }
                    default:
                        break;
                }
                nextCommand();
                return;
            }
            case 1: {
                boolean passed = false;
                final short index = command[1];
                final short operator = command[2];
                switch (command[3]) {
                    case 0: {
                        // variable 99 holds a fresh random value before each comparison
                        if (index == 99) {
                            // This draws from the random range just before a literal comparison
                            // only. A comparison against another variable reads the last stored
                            // value.
                            flagTable[index] = (short) randomInRange(0, 0, 99);
                        }
                        passed = compareValues(flagTable[index], operator, command[4]);
                        break;
                    }
                    case 1: {
                        passed = compareValues(flagTable[index], operator, flagTable[command[5]]);
                        break;
                    }
                    default:
                        break;
                }
                if (passed) {
                    nextCommand();
                    return;
                }
                // A jump sets opIndex to the target and then calls nextCommand, which adds one.
                // A target of 10 therefore resumes at line 11. The jump target is always the last
                // argument.
                opIndex = command[command.length - 1];
                nextCommand();
                return;
            }
            case 2: {
                // As with conditional jumps, execution continues at command[1] + 1.
                opIndex = command[1];
                nextCommand();
                return;
            }
            case 3: {
                nextCommand();
                return;
            }
            case 4: {
                nextCommand();
                return;
            }
            case 5: {
                opIndex = command[1];
                nextCommand();
                return;
            }
            case 6: {
                opIndex = command[1];
                nextCommand();
                return;
            }
            case 7: {
                stopScript();
                return;
            }
            case 8: {
                // This does not advance opIndex, so the same line runs again on the next
                // runScript.
                getObject(currentScript).setState(command[1], false);
                return;
            }
            default: {
                runEventCommand(command);
                return;
            }
        }
    }

    private static void nextCommand() {
        // Each new command first sees commandStarting true, so it runs its setup once and then
        // waits.
        commandStarting = true;
        opIndex++;
        // The loop stops once opIndex reaches length - 1, so the last entry of every script
        // never runs. In a 5-line script, lines 0 to 3 run, and stepping to 4 stops it.
        if (opIndex < scripts[currentScript].length - 1) {
            // This runs the next command in the same call. A chain of immediate commands therefore
            // executes in one frame, until one returns while waiting.
            runCommand(scripts[currentScript][opIndex]);
            return;
        }
        stopScript();
    }

    /**
     * operator chooses the test: 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=. Any other code is false, and a
     * conditional command then takes its jump.
     */
    private static boolean compareValues(final int value, final int operator, final int operand) {
        switch (operator) {
            case 0: {
                if (value < operand) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (value <= operand) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (value > operand) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (value >= operand) {
                    return true;
                }
                return false;
            }
            case 4: {
                if (value == operand) {
                    return true;
                }
                return false;
            }
            case 5: {
                if (value != operand) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * operator chooses the operation. Codes 1 and 6 both add, and 7 and 11 ignore value and use only operand.
     * Codes 4 and 5 throw ArithmeticException when operand is 0. An unknown code returns value unchanged.
     */
    private static short calcValue(final int value, final int operator, final int operand) {
        int result = value;
        switch (operator) {
            case 0: {
                result = operand;
                break;
            }
            case 1: {
                result = value + operand;
                break;
            }
            case 2: {
                result = value - operand;
                break;
            }
            case 3: {
                result = value * operand;
                break;
            }
            case 4: {
                result = value / operand;
                break;
            }
            case 5: {
                result = value % operand;
                break;
            }
            case 6: {
                result = value + operand;
                break;
            }
            case 7: {
                result = Math.abs(operand);
                break;
            }
            case 8: {
                result = (value & operand);
                break;
            }
            case 9: {
                result = (value | operand);
                break;
            }
            case 10: {
                result = (value ^ operand);
                break;
            }
            case 11: {
                result = ~operand;
                break;
            }
            case 12: {
                result = (value << operand);
                break;
            }
            case 13: {
                result = (value >> operand);
                break;
            }
            default:
                break;
        }
        // Only results above 32767 throw. Results below -32768 wrap when cast to short; for
        // example, -40000 becomes 25536.
        if (result > 32767) {
            throw new NumberFormatException("数据溢出");
        }
        return (short)result;
    }

    /**
     * paused is set only once and never cleared here. isHidden is cleared again in showNotify.
     */
    public final void hideNotify() {
        isHidden = true;
        if (!this.paused) {
            this.paused = true;
        }
        stopSound(currentSoundId, false);
    }

    public final void showNotify() {
        isHidden = false;
    }

    public final void changeState(final byte state, final int flags) {
        // Input is cleared both when a transition starts and when it completes, so key presses
        // made during it are ignored.
        resetFlags();
        this.sceneFlags = flags;
        if ((flags & 0x8) != 0x0) {
            stopCurrentSound();
        }
        this.nextState = state;
        // previousState is recorded before beginTransition, because finishTransition passes it to
        // leaveState.
        this.previousState = screenState;
        // Flag bit 0x1 shows the loading screen and starts the progress thread. Without it,
        // finishTransition completes on its first call.
        this.showLoading = ((flags & 0x1) != 0x0);
        beginTransition();
    }

    private void beginTransition() {
        this.transitionStarted = false;
        this.inTransition = true;
        this.loadProgress = 0;
        this.loadStep = 1;
        if (this.showLoading) {
            // Transitions involving state 28 choose a transition effect before the loading sprites
            // are prepared.
            if (this.nextState == 28 || screenState == 28) {
                pickTransition();
            }
            getImage(30);
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i] == null) {
                    // Each loading sprite is created only while its slot is empty, so sprites from
                    // an earlier transition are reused. Slot i uses object id 4 + i; for example,
                    // slot 1 uses id 5.
                    this.sprites[i] = spawnObject(4 + i, 0, false);
                    this.sprites[i].setState(6, true);
                }
            }
            new Thread() {
                // Advances the loading progress up to 256, repainting each step
                private final GameCanvas canvas;
                
                {
                    canvas = GameCanvas.this;
                }
                
                public final void run() {
                    // The loop ends only when loadProgress is exactly 256. The clamp below
                    // guarantees this: for example, 250 + 10 gives 260, which is clamped to 256.
                    while (canvas.loadProgress != 256) {
                        canvas.loadProgress += canvas.loadStep;
                        if (canvas.transitionStarted) {
                            if (canvas.showLoading) {
                                // Adding 10 and then capping at 10 means the step jumps straight
                                // to 10 once the state has switched. Before the switch it stays at
                                // 1, so the bar crawls until the new state is ready.
                                canvas.loadStep += 10;
                                if (canvas.loadStep > 10) {
                                    canvas.loadStep = 10;
                                }
                            }
                            else {
                                // Without a loading screen, the bar completes on the first pass
                                // after the switch.
                                canvas.loadProgress = 256;
                            }
                        }
                        if (canvas.loadProgress > 256) {
                            canvas.loadProgress = 256;
                        }
                        try {
                            canvas.repaint();
                            // Transitions to or from state 28 only request a repaint and do not
                            // sleep, so progress advances as fast as the loop runs.
                            if (canvas.nextState != 28 && canvas.previousState != 28) {
                                canvas.serviceRepaints();
                                Thread.sleep(30L);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    private static void releaseLoadingImage() {
        clearImage(30);
    }

    private void finishTransition() {
        if (!this.transitionStarted) {
            // Flag bit 0x2 asks to leave the old state, and bit 0x4 asks to enter the new one.
            // Both happen only once, guarded by transitionStarted.
            if ((this.sceneFlags & 0x2) != 0x0) {
                leaveState(this.previousState);
            }
            if ((this.sceneFlags & 0x4) != 0x0) {
                enterState(this.nextState);
            }
            if (!this.showLoading) {
                // With no loading screen the switch does not wait for the thread. The condition
                // below already passes through !showLoading.
                this.loadProgress = 254;
            }
            this.transitionStarted = true;
        }
        // With a loading screen, screenState changes only after the switch has happened and the
        // bar has reached 256.
        if ((this.transitionStarted && this.loadProgress >= 256) || !this.showLoading) {
            this.inTransition = false;
            resetFlags();
            screenState = this.nextState;
            this.loadProgress = 256;
            resetFade();
            releaseLoadingImage();
            // Flag bit 0x10 restarts the stored sound once the new state is current. Bit 0x8 in
            // changeState stopped it beforehand.
            if ((this.sceneFlags & 0x10) != 0x0) {
                playSound(currentSoundId, currentLoopCount);
            }
        }
    }
    private void paintSprites(Graphics g) {
      if (!this.showLoading) {
         return;
      } else {
         // Nothing is drawn while the next state or screen state is 28. Otherwise the four
         // sprites are drawn 40 pixels apart, shifted right by loadProgress, and then each sprite
         // steps its animation.
         if (this.nextState != 28) {
            if (screenState == 28) {
               return;
            }

            fillScreen(g, 0);
            g.drawImage(getImage(30), 70, 133, 0);
            this.sprites[0].draw(g, 0 + this.loadProgress, 280, false, false, false);
            this.sprites[2].draw(g, -40 + this.loadProgress, 280, false, false, false);
            this.sprites[3].draw(g, -80 + this.loadProgress, 280, false, false, false);
            this.sprites[1].draw(g, -120 + this.loadProgress, 280, false, false, false);
            

            for(int i = 0; i < this.sprites.length; ++i) {
               this.sprites[i].update();
            }
         }

      }
    }
    
    private static void showText(String text, boolean backdrop, boolean autoClose, Image image) {
      // Text is wrapped to 230 pixels, splitting at '^'. It starts at y = 320, just below a
      // 320-pixel screen, and scrolls up from there.
      textLines = wrapText(text, font, 230, '^');
      textHeight = textLines.length * lineHeight;
      textY = 320;
      textTimer = 0;
      showBackdrop = backdrop;
      backgroundImage = image;
      autoAdvance = autoClose;
    }

    private static void updateScrollText() {
        textY -= 2;
        int bottom = textY + textHeight;
        // in states 5 and 6 the text loops; otherwise it stops once fully shown
        if (screenState == 6 || screenState == 5)
        {
            if (bottom < 0)
            {
                // The text restarts from the screen bottom once it has scrolled fully off the top.
                textY = 320;
                return;
            }
        }
        else if (bottom < 320) {
        	// Undoing the step freezes the text once its bottom edge is on screen. After that,
        	// textTimer counts frames, and autoAdvance clears the text after about 40 of them.
        	textY += 2;
        	if (autoAdvance && textTimer++ > 40) {
        		clearScrollText();
        	}
        }
    }
    
    /**
     * The backdrop image is released before its reference is dropped. Once textLines is null,
     * drawScrollText cannot run, because it reads textLines.length.
     */
    private static void clearScrollText() {
      textLines = null;
      releaseImage(backgroundImage);
      backgroundImage = null;
    }
    
    private static void drawScrollText(Graphics g) {
      if (showBackdrop) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      }

      if (backgroundImage != null) {
         g.drawImage(backgroundImage, 120, 160, 3);
      }

      for(int line = 0; line < textLines.length; ++line) {
         g.setColor(showBackdrop ? 16777215 : 0);
         g.drawString(textLines[line], 120, line * lineHeight + textY, 17);
      }

    }
    
    private static void showTitle(String title, String name, int portraitIndex) {
    	if(portraitIndex != 0) {
    		// Portrait index 0 means no portrait. Other values are 1-based into imageIds, and
    		// hideTitle uses the same offset to release the portrait.
    		portraitImage = getImage(imageIds[portraitIndex - 1]);
    	}
    	
        for(int i = 0; i < Sprite.party.length; i++) {
        	if(Sprite.party[i] != null) {
        		// States of 4 or more are brought back down by 4 on every live sprite when a
        		// dialog opens.
        		if(Sprite.party[i].getIndex() >= 4) {
        			Sprite.party[i].setState(Sprite.party[i].getIndex() - 4, true);
        		}
        	}
        }

    	openSize = 0;
    	openStyle = randomInRange(0, 1, 2);
    	boxOpen = false;

    	if(portraitImage != null) {
    		frameCount = 6;
    		// The portrait image is a vertical strip of 6 frames, so each frame is a sixth of its
    		// height. Example: 300 pixels tall gives 50-pixel frames.
    		frameHeight = portraitImage.getHeight() / 6;
    		currentFrame = 0;
    		animOffset = 0;
    		transitionWidth = 0;
    		transitionStepY = 1;
        }

    	dialogVisible = true;
    	dialogFinished = false;
    	dialogTitle = title;
    	portraitId = portraitIndex;
    	// The title is centred in titleBoxWidth and then moved 5 pixels right.
    	titleX = 5 + (titleBoxWidth - font.stringWidth(title)) / 2;
    	textParts = new String[3];
    	charBuffers = new char[2][];
    	textChunkStart = 0;
    	textChunkEnd = 0;
    	onLastChunk = false;
    	buildTextParts(name);
    	nextTextChunk();
    	// This needs nextTextChunk to have filled textParts[2]. An empty third line keeps the
    	// default colour 16776960. Otherwise the text after its first two characters is parsed as
    	// a hex colour, and parseInt throws if it is not valid hex.
    	if(textParts[2].equals("")) {
    		highlightColor = 16776960;
    	} else {
    		highlightColor = Integer.parseInt(textParts[2].substring(2, textParts[2].length()), 16);
    	}

    	resetFlags();
    }
    
    /**
     * This undoes showTitle: it clears dialog state, drops the portrait and releases the portrait
     * image by the same 1-based index.
     */
    private static void hideTitle() {
    	dialogVisible = false;
    	dialogFinished = true;
    	dialogTitle = null;
    	portraitImage = null;
    	if(portraitId != 0) {
    		clearImage(imageIds[portraitId - 1]);
    	}

    	textParts = null;
    	charBuffers = null;
        
    }

    public static final void fillColorRect(Graphics g, int x, int y, int width, int height, int argb) {
    	// Zero or negative sizes draw nothing, which also keeps the buffer allocation from seeing
    	// a bad length.
    	if (width > 0 && height > 0) {
    		int filled;
    			// Fully opaque colours take the plain fillRect path. Fully transparent ones draw
    			// nothing. Only partial alpha pays for the pixel buffer and the drawRGB blend.
    			if ((argb & -16777216) == -16777216) {
    				g.setColor(argb);
    				g.fillRect(x, y, width, height);
    			} else {
    			    if ((argb & -16777216) == 0) {
    			        return;
    				} else {
    				    // translucent: fill the pixel buffer by doubling copies, then blend it
    				    int[] pixels;
    				    (pixels = new int[width * height])[0] = argb;

    				    // Doubling fill: each pass copies the already-filled prefix onto the next
    				    // block, so the array fills in about log2(n) copies. Example: for 10
    				    // pixels the passes copy 1, 2, 4, then the last pass is clamped to 3.
    				    for(filled = 1; filled < pixels.length; filled += filled) {
    				    	int count = filled;
    				    	// The final pass is clamped so the copy never runs past the end of the
    				    	// buffer.
    				    	if (filled + count > pixels.length) {
    				    		count = pixels.length - filled;
    				    	}

    				    	System.arraycopy(pixels, 0, pixels, filled, count);
    				    }

    				    // processAlpha is true, so each pixel is blended with what is already on
    				    // screen rather than overwriting it.
    				    g.drawRGB(pixels, 0, width, x, y, width, height, true);
    				}
    			}
    		}
    }
    
    public static void drawFramedBox(Graphics g, Image corner, int x, int y, int width, int height, int fillColor, int borderColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        // A borderColor of -1 skips both outlines: a black outer rectangle and the coloured one
        // inset by a pixel.
        if (borderColor != -1) {
            g.setColor(0);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(borderColor);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
        // Each quarter of the corner image is drawn at one corner of the box, selected by the
        // first argument, from 0 to 3.
        drawTileFrame(g, 0, corner, x, y, 0, 0, corner.getWidth() / 2, corner.getHeight() / 2);
        drawTileFrame(g, 1, corner, x + width - corner.getWidth() / 2, y, 0, 0, corner.getWidth() / 2, corner.getHeight() / 2);
        drawTileFrame(g, 2, corner, x, y + height - corner.getHeight() / 2, 0, 0, corner.getWidth() / 2, corner.getHeight() / 2);
        drawTileFrame(g, 3, corner, x + width - corner.getWidth() / 2, y + height - corner.getHeight() / 2, 0, 0, corner.getWidth() / 2, corner.getHeight() / 2);
    }
    
    /**
     * The list is drawn in six layouts picked by listType. A listType of -1 paints only the
     * background. The clip is reset to the full 240x320 screen at the end.
     */
    public static void drawItemList(Graphics g, int x, int y, int width, int height, int bgColor, int selColor, int selected, Vector items, int count, int listType) {
      int top = y;
      int cursorRow = selected;
      // scroll so the selected row stays within the visible rows of this list type
      if (listType == 2) {
         if (selected > 2) {
            y -= (selected - 2) * lineHeight;
            cursorRow = 2;
         }
      } else if (listType == 5 || listType == 4 || listType == 0) {
         if (selected > 4) {
            y -= (selected - 4) * lineHeight;
            cursorRow = 4;
         }
      } else if (selected > 5) {
         y -= (selected - 5) * lineHeight;
         cursorRow = 5;
      }

      g.setColor(bgColor);
      g.fillRect(x, top, width, height);
      if (listType != -1) {
         g.setColor(selColor);
         g.fillRect(x, top + cursorRow * lineHeight, width, lineHeight);
         g.setColor(bgColor);
         g.fillRect(x + width + 3, top, 3, height);
         g.setColor(selColor);
         // The scrollbar thumb is height / count tall and sits at selected * height / count.
         // Example: height 120, count 6, selected 2 gives a 20-pixel thumb at top + 40. This
         // divides by count, so it needs count > 0.
         g.fillRect(x + width + 3, top + selected * height / count, 3, height / count);
         listTextScroll += 5;

         for(int row = 0; row < count; ++row) {
            // The clip is set again for every row because some cases widen it to the full screen
            // height after drawing.
            g.setClip(x, top, width, height);
            switch(listType) {
            case 0:
               if (items.elementAt(row) != null) {
                  drawOutlinedString(g, ((Skill)items.elementAt(row)).name, x, y + row * lineHeight, 0, 16777215);
                  drawOutlinedString(g, String.valueOf(((Skill)items.elementAt(row)).mpCost), x + width - font.stringWidth(String.valueOf(((Skill)items.elementAt(row)).mpCost)), y + row * lineHeight, 0, 16777215);
               }
               break;
            case 1:
               if (items.elementAt(row) != null) {
                  drawOutlinedString(g, ((Material)items.elementAt(row)).name, x, y + row * lineHeight, 0, 16777215);
                  drawOutlinedString(g, String.valueOf(((Material)items.elementAt(row)).count), x + width - font.stringWidth(String.valueOf(((Material)items.elementAt(row)).count)), y + row * lineHeight, 0, 16777215);
               }

               g.setClip(x, 0, width, 320);
               break;
            case 2:
               if (items.elementAt(row) != null) {
                  for(int slot = 0; slot < equipTable[((Equipment)items.elementAt(row)).id].users.length; ++slot) {
                     // A name in the grey colour below means the selected party hero is not among
                     // this equipment's users. Otherwise the quality picks the colour. This block
                     // repeats once per entry in users, so the row is redrawn that many times.
                     if (containsValue(equipTable[((Equipment)items.elementAt(row)).id].users, ((Hero)party.elementAt(heroSelection)).id) != -1) {
                        switch(equipTable[((Equipment)items.elementAt(row)).id].quality) {
                        case 0:
                           drawOutlinedString(g, equipTable[((Equipment)items.elementAt(row)).id].title, x, y + row * lineHeight, 0, 16777215);
                           break;
                        case 1:
                           drawOutlinedString(g, equipTable[((Equipment)items.elementAt(row)).id].title, x, y + row * lineHeight, 0, 5371477);
                           break;
                        case 2:
                           drawOutlinedString(g, equipTable[((Equipment)items.elementAt(row)).id].title, x, y + row * lineHeight, 0, 3972037);
                           break;
                        case 3:
                           drawOutlinedString(g, equipTable[((Equipment)items.elementAt(row)).id].title, x, y + row * lineHeight, 0, 15152097);
                        }

                        g.drawImage(getImage(71), x + width - 13 - font.stringWidth(String.valueOf(equipTable[((Equipment)items.elementAt(row)).id].level)) - 5, y + 5 + row * lineHeight, 20);
                        drawNumber(g, getImage(78), String.valueOf(equipTable[((Equipment)items.elementAt(row)).id].level), "0123456789/[", x + width - font.stringWidth(String.valueOf(((Equipment)items.elementAt(row)).level)) - 2, y + 5 + row * lineHeight, 6, 9, 0, 1, String.valueOf(equipTable[((Equipment)items.elementAt(row)).id].level).length());
                     } else {
                        drawOutlinedString(g, equipTable[((Equipment)items.elementAt(row)).id].title, x, y + row * lineHeight, 0, 10458517);
                        g.drawImage(getImage(71), x + width - 13 - font.stringWidth(String.valueOf(equipTable[((Equipment)items.elementAt(row)).id].level)) - 5, y + 5 + row * lineHeight, 20);
                        drawNumber(g, getImage(78), String.valueOf(equipTable[((Equipment)items.elementAt(row)).id].level), "0123456789/[", x + width - font.stringWidth(String.valueOf(((Equipment)items.elementAt(row)).level)), y + 5 + row * lineHeight, 6, 9, 0, 1, String.valueOf(equipTable[((Equipment)items.elementAt(row)).id].level).length());
                     }
                  }
               }

               g.setClip(x, 0, width, 320);
               break;
            case 3:
               if (items.elementAt(row) != null) {
                  drawOutlinedString(g, ((Notice)items.elementAt(row)).name, x, y + row * lineHeight, 0, 16777215);
                  drawOutlinedString(g, ((Notice)items.elementAt(row)).done ? "\u5df2\u5b8c\u6210" : "\u672a\u5b8c\u6210", x + width - font.stringWidth("\u672a\u5b8c\u6210"), y + row * lineHeight, 0, 16777215);
               }
               break;
            case 4:
               if (items.elementAt(row) != null) {
                  drawOutlinedString(g, ((Material)items.elementAt(row)).name, x, y + row * lineHeight, 0, 16777215);
                  if (screenState == 27) {
                     if (displayMode == 1) {
                        drawOutlinedString(g, String.valueOf(((Material)items.elementAt(row)).count), x + width / 2 - font.stringWidth(String.valueOf(((Material)items.elementAt(row)).count)), y + row * lineHeight, 0, 16777215);
                        // In state 27 with displayMode 1, the count and a quarter of the price are
                        // shown. Example: price 100 shows 25.
                        drawOutlinedString(g, String.valueOf(((Material)items.elementAt(row)).price / 4), x + width - font.stringWidth(String.valueOf(((Material)items.elementAt(row)).price / 4)), y + row * lineHeight, 0, 16777215);
                     } else if (displayMode == 0) {
                        drawOutlinedString(g, String.valueOf(((Material)items.elementAt(row)).price), x + width - font.stringWidth(String.valueOf(((Material)items.elementAt(row)).price)), y + row * lineHeight, 0, 16777215);
                     }
                  } else {
                     drawOutlinedString(g, String.valueOf(((Material)items.elementAt(row)).count), x + width - font.stringWidth(String.valueOf(((Material)items.elementAt(row)).count)), y + row * lineHeight, 0, 16777215);
                  }
               }

               g.setClip(x, 0, width, 320);
               break;
            case 5:
               if (items.elementAt(row) != null) {
                  drawOutlinedString(g, equipTable[((Equipment)items.elementAt(row)).id].title, x, y + row * lineHeight, 0, 16777215);
                  if (priceMode == 0) {
                     drawOutlinedString(g, String.valueOf(equipTable[((Equipment)items.elementAt(row)).id].cost), x + width - font.stringWidth(String.valueOf(equipTable[((Equipment)items.elementAt(row)).id].cost)), y + row * lineHeight, 0, 16777215);
                  } else if (priceMode == 1) {
                     // In priceMode 1 a quarter of the listed price is shown. Integer division
                     // truncates, so price 7 shows 1.
                     drawOutlinedString(g, String.valueOf(equipTable[((Equipment)items.elementAt(row)).id].cost / 4), x + width - font.stringWidth(String.valueOf(equipTable[((Equipment)items.elementAt(row)).id].cost / 4)), y + row * lineHeight, 0, 16777215);
                  }

                  // The level icon is placed after the width of a fixed four-character string, so the
                  // level column lines up for all rows whatever the name length.
                  g.drawImage(getImage(71), x + font.stringWidth(String.valueOf("\u56db\u4e2a\u6587\u5b57")) + 5, y + 5 + row * lineHeight, 20);
                  drawNumber(g, getImage(78), String.valueOf(equipTable[((Equipment)items.elementAt(row)).id].level), "0123456789/[", x + font.stringWidth(String.valueOf("\u56db\u4e2a\u6587\u5b57")) + 5 + 13, y + 5 + row * lineHeight, 6, 9, 0, 1, String.valueOf(equipTable[((Equipment)items.elementAt(row)).id].level).length());
               }
               break;
            case 6:
               if (items.elementAt(row) != null) {
                  drawOutlinedString(g, forgeDefs[((ForgeInfo)items.elementAt(row)).id].name, x, y + row * lineHeight, 0, 16777215);
               }
            }

            g.setClip(x, 0, width, 320);
         }

         g.setClip(x, 0, width, 320);
         // description of the selected entry below the list
         switch(listType) {
         case 0:
            // The description reads items.elementAt(selected), so selected must be a valid index.
            // Types 1 and 4 take their text from goodsList.current() instead of the list.
            drawScrollingText(g, entryDefs[((Skill)items.elementAt(selected)).id].desc, x + 10, top + height, scrollPeriod, width);
            break;
         case 1:
            drawScrollingText(g, goodsList.current().description, x + 10, top + height, scrollPeriod, width);
            break;
         case 2:
            drawScrollingText(g, equipTable[((Equipment)items.elementAt(selected)).id].description, x + 10, top + height, scrollPeriod, width);
            break;
         case 4:
            drawScrollingText(g, goodsList.current().description, x + 10, top + height, scrollPeriod, width);
            break;
         case 5:
            drawScrollingText(g, equipTable[((Equipment)items.elementAt(selected)).id].description, x + 10, top + height, scrollPeriod, width);
            break;
         case 6:
            drawScrollingText(g, forgeDefs[((ForgeInfo)items.elementAt(selected)).id].description, x + 10, top + height, scrollPeriod, width);
         }
      }

      g.setClip(0, 0, 240, 320);
    }
	public static void drawListPanel(Graphics g, int listOffsetX, int offsetTop, int width, int maxHeight, int panelBgColor,
			int selectColor, int selectedRow, Object[] lines, int totalLines, int mode) {
		int oy = offsetTop;
		int highlightRow = selectedRow;

		// 选中行超出可见行数时向上滚动列表
		if (mode == 2) {
			if (selectedRow > 2) {
				// Mode 2 keeps the selection on visible row 2 and scrolls the text up instead;
				// e.g. selectedRow 5 moves the text up 3 * lineHeight and highlights row 2. oy
				// keeps the unscrolled top so the background, highlight and scroll bar stay put.
				offsetTop -= (selectedRow - 2) * lineHeight;
				highlightRow = 2;
			}
		} else if (mode == 5 || mode == 4 || mode == 0) {
			// Modes 0, 4 and 5 pin the highlight at row 4; every other mode pins it at row 5.
			if (selectedRow > 4) {
				offsetTop -= (selectedRow - 4) * lineHeight;
				highlightRow = 4;
			}

		} else {
			if (selectedRow > 5) {
				offsetTop -= (selectedRow - 5) * lineHeight;
				highlightRow = 5;
			}
		}

		// 绘制菜单背景
		g.setColor(panelBgColor);
		g.fillRect(listOffsetX, oy, width, maxHeight);
		if (mode != -1) {
			// 绘制高亮
			g.setColor(selectColor);
			g.fillRect(listOffsetX, oy + highlightRow * lineHeight, width, lineHeight);

			// 绘制滚动条背景和滑块
			g.setColor(panelBgColor);
			g.fillRect(listOffsetX + width + 3, oy, 3, maxHeight);
			g.setColor(selectColor);
			// The scroll thumb is maxHeight / totalLines tall and sits at selectedRow times that
			// height; e.g. maxHeight 120 with 6 lines gives a 20-pixel thumb at offset 20 *
			// selectedRow. totalLines of 0 throws ArithmeticException here.
			g.fillRect(listOffsetX + width + 3, oy + selectedRow * maxHeight / totalLines, 3, maxHeight / totalLines);
			listTextScroll += 5;

			// 绘制文字
			for (int i = 0; i < totalLines; ++i) {
				// The clip is reset to the panel box before each row so scrolled rows above or
				// below the panel are cut off.
				g.setClip(listOffsetX, oy, width, maxHeight);
				switch (mode) {
				case 0:
					if (lines[i] != null) {
						drawOutlinedString(g, ((Skill) lines[i]).name, listOffsetX, offsetTop + i * lineHeight, 0,
								0xFFFFFF);
						drawOutlinedString(g, String.valueOf(((Skill) lines[i]).mpCost),
								listOffsetX + width - font.stringWidth(String.valueOf(((Skill) lines[i]).mpCost)),
								offsetTop + i * lineHeight, 0, 0xFFFFFF);
					}
					break;
				case 1:
					if (lines[i] != null) {
						drawOutlinedString(g, ((Material) lines[i]).name, listOffsetX, offsetTop + i * lineHeight, 0,
								0xFFFFFF);
						drawOutlinedString(g, String.valueOf(((Material) lines[i]).count),
								listOffsetX + width - font.stringWidth(String.valueOf(((Material) lines[i]).count)),
								offsetTop + i * lineHeight, 0, 0xFFFFFF);
					}
					// The clip is widened to full height once the row is drawn, so the next row
					// must reset it again at the top of the loop.
					g.setClip(listOffsetX, 0, width, 320);
					break;
				case 2:
					if (lines[i] != null) {
						drawOutlinedString(g, ((Equipment) lines[i]).title, listOffsetX, offsetTop + i * lineHeight, 0,
								0xFFFFFF);
						// Both labels are right-aligned by the width of "未装备", so they take the
						// same slot whatever the state.
						drawOutlinedString(g, (((Equipment) lines[i]).equipped) ? "已装备" : "未装备",
								listOffsetX + width - font.stringWidth("未装备"), offsetTop + i * lineHeight, 0, 0xFFFFFF);
					}
					g.setClip(listOffsetX, 0, width, 320);
					break;
				case 3:
					if (lines[i] != null) {
						drawOutlinedString(g, ((Notice) lines[i]).name, listOffsetX, offsetTop + i * lineHeight, 0,
								0xFFFFFF);
						drawOutlinedString(g, (((Notice) lines[i]).done) ? "已完成" : "未完成",
								listOffsetX + width - font.stringWidth("未完成"), offsetTop + i * lineHeight, 0, 0xFFFFFF);
					}
					break;
				case 4:
					if (lines[i] != null) {
						drawOutlinedString(g, ((Material) lines[i]).name, listOffsetX, offsetTop + i * lineHeight, 0,
								0xFFFFFF);
						if (screenState == 27) {
							// On screen state 27, display mode 1 shows the count mid-panel and a
							// quarter of the price at the right edge, in integer division; mode 0
							// shows only the full price.
							if (displayMode == 1) {
								drawOutlinedString(g, String.valueOf(((Material) lines[i]).count),
										listOffsetX + width / 2 - font.stringWidth(String.valueOf(((Material) lines[i]).count)),
										offsetTop + i * lineHeight, 0, 0xFFFFFF);
								drawOutlinedString(g, String.valueOf(((Material) lines[i]).price / 4),
										listOffsetX + width - font.stringWidth(String.valueOf(((Material) lines[i]).price / 4)),
										offsetTop + i * lineHeight, 0, 0xFFFFFF);
							} else if (displayMode == 0) {
								drawOutlinedString(g, String.valueOf(((Material) lines[i]).price),
										listOffsetX + width - font.stringWidth(String.valueOf(((Material) lines[i]).price)),
										offsetTop + i * lineHeight, 0, 0xFFFFFF);
							}
						} else {
							drawOutlinedString(g, String.valueOf(((Material) lines[i]).count),
									listOffsetX + width - font.stringWidth(String.valueOf(((Material) lines[i]).count)),
									offsetTop + i * lineHeight, 0, 0xFFFFFF);
						}
					}
					g.setClip(listOffsetX, 0, width, 320);
					break;
				case 5:

					if (lines[i] != null) {
						drawOutlinedString(g, equipTable[((Equipment) lines[i]).id].title, listOffsetX,
								offsetTop + i * lineHeight, 0, 0xFFFFFF);
						// Name and price come from equipTable by the item's tableIndex, not from
						// the list entry itself; price mode 1 shows a quarter of the table price.
						if (priceMode == 0) {
							drawOutlinedString(g, String.valueOf(equipTable[((Equipment) lines[i]).id].cost),
									listOffsetX
											+ width
											- font.stringWidth(String.valueOf(equipTable[((Equipment) lines[i]).id].cost)),
									offsetTop + i * lineHeight, 0, 0xFFFFFF);
						} else if (priceMode == 1) {
							drawOutlinedString(g, String.valueOf(equipTable[((Equipment) lines[i]).id].cost / 4),
									listOffsetX
											+ width
											- font.stringWidth(String.valueOf(equipTable[((Equipment) lines[i]).id].cost / 4)),
									offsetTop + i * lineHeight, 0, 0xFFFFFF);
						}
					}
					g.setClip(listOffsetX, 0, width, 320);
					break;
				case 6:
					if (lines[i] != null) {
						drawOutlinedString(g, forgeDefs[((ForgeInfo) lines[i]).id].name, listOffsetX,
								offsetTop + i * lineHeight, 0, 0xFFFFFF);
					}
					break;
				}
				g.setClip(listOffsetX, 0, width, 320);
			}

			// 绘制说明文字
			g.setClip(listOffsetX, 0, width, 320);
			switch (mode) {
			case 0:
				// The description under the list is taken from the selected row, so
				// lines[selectedRow] must be non-null in modes 0, 2, 5 and 6; modes 1 and 4 read
				// it from goodsList's selection instead.
				drawScrollingText(g, entryDefs[((Skill) lines[selectedRow]).id].desc, listOffsetX + 10,
						oy + maxHeight, scrollPeriod, width);
				break;
			case 1:
				drawScrollingText(g, goodsList.current().description, listOffsetX + 10, oy + maxHeight, scrollPeriod, width);
				break;
			case 2:
				drawScrollingText(g, equipTable[((Equipment) lines[selectedRow]).id].description, listOffsetX + 10,
						oy + maxHeight, scrollPeriod, width);
				break;
			case 4:
				drawScrollingText(g, goodsList.current().description, listOffsetX + 10, oy + maxHeight, scrollPeriod, width);
				break;
			case 5:
				drawScrollingText(g, equipTable[((Equipment) lines[selectedRow]).id].description, listOffsetX + 10,
						oy + maxHeight, scrollPeriod, width);
				break;
			case 6:
				drawScrollingText(g, forgeDefs[((ForgeInfo) lines[selectedRow]).id].description, listOffsetX + 10,
						oy + maxHeight, scrollPeriod, width);
				break;
			default:
				break;
			}
		}
		// The clip is left covering the whole 240x320 screen for later drawing.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the dialog box, its title, optional portrait and the characters revealed so far. With
	 * animation the box first grows by openSize each frame, and text only appears once boxOpen
	 * is set.
	 */
	private static void drawDialog(Graphics g, boolean animated) {
		if (dialogVisible) {
			if (animated) {
				if (openStyle == 0) {
					// Code 0 grows the box sideways by 40 pixels a frame, full at 240 after 6
					// frames.
					fillColorRect(g, 0, dialogTop, openSize, dialogHeight, 0x500C5AFA);
					if (openSize < 240) {
						openSize += 40;
					} else if (openSize >= 240) {
						boxOpen = true;
					}
				} else if (openStyle == 1) {
					// Code 1 grows the box up from the bottom edge by 10 pixels a frame until it
					// reaches dialogHeight.
					fillColorRect(g, 0, 320 - openSize, 240, openSize, 0x500C5AFA);
					if (openSize < dialogHeight) {
						openSize += 10;
					} else if (openSize >= dialogHeight) {
						boxOpen = true;
					}
				}
				if (boxOpen == true) {
					if (portraitId != 0) {
						drawScrollingImage(g, portraitImage, 240 - portraitImage.getWidth(),
								dialogTop - portraitImage.getHeight() + 5);
					}

					drawOutlinedString(g, dialogTitle, titleX, titleY + 2, 0x202C2E, 0xFFFFFF);
					for (int i = 0; i < textChunkIndex; ++i) {
						// An '&' in the first buffer marks a highlighted character; the glyph
						// shown is taken from the second buffer at the same index and drawn in
						// highlightColor.
						if (charBuffers[0][i] == '&') {
							drawOutlinedChar(g, charBuffers[1][i],
									10 + i % charsPerLine * charWidth, linesY + i / charsPerLine
											* lineHeight + 2, 0x240000, highlightColor);
						} else {
							drawOutlinedChar(g, charBuffers[0][i],
									10 + i % charsPerLine * charWidth, linesY + i / charsPerLine
											* lineHeight + 2, 0x202C2E, 0xFFFFFF);
						}
					}

					// One more character is revealed each time the tick passes charDelay, so a
					// larger charDelay means slower text. textChunkIndex stops at the buffer length,
					// so the loops above never index past it.
					if (charTimer++ > charDelay && textChunkIndex < charBuffers[0].length) {
						++textChunkIndex;
						charTimer = 0;
					}
				}
			} else {
				if (portraitId != 0) {
					drawScrollingImage(g, portraitImage, 240 - portraitImage.getWidth(),
							dialogTop - portraitImage.getHeight() + 5);
				}

				// Without animation the box is drawn at full size straight away, with a frame, and
				// text starts revealing on the first frame.
				drawFramedBox(g, getImage(64), 0, dialogTop, 240, dialogHeight, 0x6D4123, 0xFEFF80);
				// 绘制标题框
				drawFramedBox(g, getImage(64), 5, titleBoxY, titleBoxWidth,
						titleBoxHeight, 0x6D4123, 0xFEFF80);
				drawOutlinedString(g, dialogTitle, titleX, titleY
						+ 2, 0x202C2E, 0xFFFFFF);
				for (int i = 0; i < textChunkIndex; ++i) {
					if (charBuffers[0][i] == '&') {
						drawOutlinedChar(g, charBuffers[1][i], 10 + i
								% charsPerLine * charWidth, linesY + i / charsPerLine
								* lineHeight + 2, 0x240000, highlightColor);
					} else {
						drawOutlinedChar(g, charBuffers[0][i], 10 + i
								% charsPerLine * charWidth, linesY + i / charsPerLine
								* lineHeight + 2, 0x202C2E, 0xFFFFFF);
					}
				}

				if (charTimer++ > charDelay && textChunkIndex < charBuffers[0].length) {
					++textChunkIndex;
					charTimer = 0;
				}
			}
		}
	}

	// 随机选择一种转场效果并初始化其参数
	public static void pickTransition() {
		// Math.abs of Integer.MIN_VALUE stays negative, so in that one case the remainder is
		// negative and matches no case. All other values give 0 to 20.
		transitionType = Math.abs(transitionRandom.nextInt()) % 21;
		switch (transitionType) {
		case 0:
			// Four 60-pixel columns cover the 240-pixel width. transitionStepX grows by one each frame,
			// so the reveal speeds up.
			transitionWidth = 60;
			frameHeight = 4;
			animOffset = 0;
			frameCount = 0;
			currentFrame = 0;
			transitionStepX = 1;
			break;
		case 1:
			frameCount = 80;
			frameHeight = 4;
			currentFrame = 0;
			animOffset = 0;
			transitionWidth = 0;
			transitionStepY = 1;
			break;
		case 2:
			// Two by two cells of 120x160 cover the 240x320 screen.
			transitionWidth = 120;
			frameCount = 160;
			animOffset = 0;
			currentFrame = 0;
			frameHeight = 2;
			transitionStepX = 4;
			transitionStepY = 5;
			break;
		case 3:
		// Cases 3 and 4 do not set frameHeight, because their drawing never reads it.
		case 4:
			transitionWidth = 120;
			frameCount = 160;
			animOffset = 0;
			currentFrame = 0;
			transitionStepX = 4;
			transitionStepY = 5;
			break;
		case 5:
		case 6:
			// Paired cases share setup and differ only in the direction drawTransition reveals
			// from.
			animOffset = 0;
			transitionWidth = 240;
			transitionStepX = 10;
			break;
		case 7:
		case 8:
			currentFrame = 0;
			frameCount = 320;
			transitionStepY = 10;
			break;
		case 9:
		case 10:
			currentFrame = 0;
			frameCount = 160;
			transitionStepY = 6;
			break;
		case 11:
		case 12:
			animOffset = 0;
			transitionWidth = 120;
			transitionStepX = 6;
			break;
		case 13:
		case 14:
			animOffset = 0;
			currentFrame = 0;
			transitionWidth = 120;
			frameCount = 160;
			transitionStepX = 8;
			transitionStepY = 10;
			break;
		case 15:
		case 16:
		case 17:
		case 18:
			animOffset = 0;
			currentFrame = 0;
			transitionWidth = 240;
			frameCount = 320;
			transitionStepX = 8;
			transitionStepY = 10;
			break;
		case 19:
			animOffset = 0;
			transitionWidth = 240;
			frameCount = 80;
			// Four 80-pixel rows sweep in from alternating sides; case 20 does the same with four
			// 60-pixel columns.
			transitionColumns = 4;
			transitionStepX = 6;
			break;
		case 20:
			currentFrame = 0;
			frameCount = 320;
			transitionWidth = 60;
			transitionRows = 4;
			transitionStepY = 6;
			break;
		}
	}

	/**
	 * Renders the frame into the back buffer, then copies it through whatever clip g has now, so
	 * only the clipped area changes on screen.
	 */
	private void drawFrame(Graphics g) {
		renderFrame(frameGraphics);
		g.drawImage(frameBuffer, 0, 0, 0);
	}

	// 按转场类型逐步扩大裁剪区域来显示新画面
	private void drawTransition(Graphics g) {
		// Every clip in the switch must go back to full screen before the next one is set, so that
		// each clip applies alone.
		g.setClip(0, 0, 240, 320);
		switch (transitionType) {
		case -1:
			renderFrame(frameGraphics);
			g.drawImage(frameBuffer, 0, 0, 0);
			break;
		case 0:
			if (animOffset < transitionWidth) {
				// The increment is used before it grows, so the reveal per frame is 1, 2, 3 and so
				// on. After n frames animOffset is n(n+1)/2; with a 60-pixel strip that means 11
				// frames, ending at 66.
				animOffset += transitionStepX++;
				for (int i = frameHeight; --i >= 0;) {
					g.setClip(i * transitionWidth, 0, animOffset, 320);
					drawFrame(g);
					g.setClip(0, 0, 240, 320);
				}
			} else {
				// Type -1 is the resting state: later frames are drawn whole without any clip.
				transitionType = -1;
			}
			break;
		case 1:
			// While a dialog is open this wipe is held and the frame is drawn whole, so the wipe
			// starts only after the dialog closes.
			if (!dialogVisible) {
				if (currentFrame < frameCount) {
					currentFrame += transitionStepY++;
					for (int i = frameHeight; --i >= 0;) {
						g.setClip(0, i * frameCount, 240, currentFrame);
						drawFrame(g);
						g.setClip(0, 0, 240, 320);
					}
				} else {
					transitionType = -1;
				}
			} else {
				drawFrame(g);
			}
			break;
		case 2:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				animOffset += transitionStepX++;
				for (int i = frameHeight; --i >= 0;) {
					for (int j = frameHeight; --j >= 0;) {
						g.setClip(j * transitionWidth, i * frameCount, animOffset, currentFrame);
						drawFrame(g);
						g.setClip(0, 0, 240, 320);
					}
				}
			} else {
				transitionType = -1;
			}
			break;
		case 3:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				animOffset += transitionStepX++;
				// The rectangle grows from the screen centre at (120, 160) outward by animOffset
				// and currentFrame on each side.
				g.setClip(120 - animOffset, 160 - currentFrame, animOffset << 1, currentFrame << 1);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 4:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				animOffset += transitionStepX++;
				g.setClip(0, 0, 240, currentFrame);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(0, 320 - currentFrame, 240, currentFrame);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				// Shift binds looser than minus, so this height is (160 - currentFrame) * 2, the
				// middle band left between the top and bottom strips.
				g.setClip(0, currentFrame, animOffset, 160 - currentFrame << 1);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(240 - animOffset, currentFrame, animOffset, 160 - currentFrame << 1);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 5:
			if (animOffset < transitionWidth) {
				animOffset += transitionStepX++;
				g.setClip(0, 0, animOffset, 320);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 6:
			if (animOffset < transitionWidth) {
				animOffset += transitionStepX++;
				g.setClip(240 - animOffset, 0, animOffset, 320);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 7:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				g.setClip(0, 0, 240, currentFrame);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 8:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				g.setClip(0, 320 - currentFrame, 240, currentFrame);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 9:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				g.setClip(0, 0, 240, currentFrame);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(0, 320 - currentFrame, 240, currentFrame);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 10:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				// Opens from the middle row outward, with 160 as the centre line.
				g.setClip(0, frameCount - currentFrame, 240, currentFrame << 1);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 11:
			if (animOffset < transitionWidth) {
				animOffset += transitionStepX++;
				g.setClip(0, 0, animOffset, 320);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(240 - animOffset, 0, animOffset, 320);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 12:
			if (animOffset < transitionWidth) {
				animOffset += transitionStepX++;
				g.setClip(transitionWidth - animOffset, 0, animOffset << 1, 320);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 13:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				animOffset += transitionStepX++;
				g.setClip(0, frameCount - currentFrame, 240, currentFrame << 1);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(transitionWidth - animOffset, 0, animOffset << 1, frameCount - currentFrame);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(transitionWidth - animOffset, frameCount + currentFrame, animOffset << 1,
						frameCount - currentFrame);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 14:
			if (animOffset < transitionWidth) {
				// Four corner boxes grow together, and the loop stops on width alone; height grows
				// at the same rate through the same frames.
				currentFrame += transitionStepY++;
				animOffset += transitionStepX++;
				int w = animOffset;
				int h = currentFrame;
				g.setClip(0, 0, w, h);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(0, 320 - currentFrame, w, h);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
				g.setClip(240 - animOffset, 0, w, h);
				drawFrame(g);
				g.setClip(0, 0, 240, 240);
				g.setClip(240 - animOffset, 320 - currentFrame, w, h);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 15:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				animOffset += transitionStepX++;
				g.setClip(0, 320 - currentFrame, animOffset, currentFrame);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 16:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				animOffset += transitionStepX++;
				// The box grows from the bottom-right corner toward the top left.
				g.setClip(transitionWidth - animOffset, frameCount - currentFrame, animOffset, currentFrame);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 17:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				animOffset += transitionStepX++;
				g.setClip(0, 0, animOffset, currentFrame);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 18:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				animOffset += transitionStepX++;
				g.setClip(240 - animOffset, 0, animOffset, currentFrame);
				drawFrame(g);
				g.setClip(0, 0, 240, 320);
			} else {
				transitionType = -1;
			}
			break;
		case 19:
			if (animOffset < transitionWidth) {
				animOffset += transitionStepX++;
				int i = transitionColumns;
				while (--i >= 0) {
					// Even rows come in from the left and odd rows from the right.
					if ((i & 1) == 0) {
						g.setClip(0, i * frameCount, animOffset, frameCount);
					} else {
						g.setClip(240 - animOffset, i * frameCount, animOffset, frameCount);
					}
					drawFrame(g);
					g.setClip(0, 0, 240, 320);
				}
			} else {
				transitionType = -1;
			}
			break;
		case 20:
			if (currentFrame < frameCount) {
				currentFrame += transitionStepY++;
				int i = transitionRows;
				while (--i >= 0) {
					// Even columns come down from the top and odd columns come up from the bottom.
					if ((i & 1) == 0) {
						g.setClip(i * transitionWidth, 0, transitionWidth, currentFrame);
					} else {
						g.setClip(i * transitionWidth, frameCount - currentFrame, transitionWidth, currentFrame);
					}
					drawFrame(g);
					g.setClip(0, 0, 240, 320);
				}
			} else {
				transitionType = -1;
			}
			break;
		}
	}

	// 确认键：先显示完整段文字，再结束对话或进入下一段
	private static void checkDialogQueue() {
		// The first press shows the whole text at once; a press after that either marks the dialog
		// finished or moves on to the next chunk. resetFlags runs first, so a single press is used
		// only once.
		if (isKeyPressed(176)) {
			resetFlags();
			if (textChunkIndex < charBuffers[0].length) {
				textChunkIndex = charBuffers[0].length;
			} else {
				if (onLastChunk) {
					dialogFinished = true;
				} else {
					nextTextChunk();
				}
			}
		}
	}

	private static void buildTextParts(String text) {
		StringBuffer src = new StringBuffer(text); //全部文字
		StringBuffer textPart = new StringBuffer(); //显示的文字
		StringBuffer space = new StringBuffer(); //特殊文字
		StringBuffer colorPart = new StringBuffer(); //颜色
		int normalText = 1;
		int checkColor = 0;
		for (int i = 0; i < src.length(); i++) {
			char ch;
			if ((ch = src.charAt(i)) == '\u2227') { //进入特殊文字模式
				normalText = 0;
			} else if (ch == '\u2228') { //回到普通文字模式
				normalText = 1;
			} else if (normalText != 0) {
				textPart.append(ch);
				space.append(' ');
			} else {
				// Inside special mode, a '0' turns on color capture. From then on the next 8
				// characters fill colorPart, for example "0xff0000", and later ones are placed as
				// special characters.
				if (ch == '0') {
					checkColor = 1;
				}
				if (checkColor != 0) {
					if (colorPart.length() != 8) {
						colorPart.append(ch);
					} else {
						textPart.append('&'); //占位符
						space.append(ch);
					}
				} else {
					colorPart.append("0xffff00");
					textPart.append('&'); //占位符
					space.append(ch);
				}
			}
		}
		textParts[0] = textPart.toString();
		textParts[1] = space.toString();
		textParts[2] = colorPart.toString();
	}

	/**
	 * Moves the typewriter window forward by charsPerLine * 2 characters. Worked example: with
	 * charsPerLine 10 the window covers 0..20, then 20..40, and so on. The buffer created first
	 * only supplies the step length and is replaced below.
	 */
	private static void nextTextChunk() {
		textChunkIndex = 0;
		charBuffers[0] = new char[charsPerLine * 2];
		textChunkStart = textChunkEnd;
		textChunkEnd += charBuffers[0].length;
		// The last chunk is clipped to the text length, and onLastChunk is set to true here, which
		// means the end of the message has been reached, not that more text remains.
		if (textChunkEnd >= textParts[0].length()) {
			textChunkEnd = textParts[0].length();
			onLastChunk = true;
		}
		charBuffers[0] = textParts[0].substring(textChunkStart, textChunkEnd).toCharArray();
		// Both lines are cut with the same bounds, so textParts[1] must be at least as long as
		// textParts[0]. buildTextParts keeps them equal.
		charBuffers[1] = textParts[1].substring(textChunkStart, textChunkEnd).toCharArray();
	}

	/** 带描边的单个字符输出 */
	private static void drawOutlinedChar(Graphics g, char c, int x, int y, int bordercolor, int charcolor) {
		// The border color is drawn at the four one-pixel neighbours first, and the fill color is
		// drawn last so it sits on top. Reversing the order would hide the character under its
		// outline.
		g.setColor(bordercolor);
		g.drawChar(c, x - 1, y, Graphics.TOP | Graphics.LEFT); // 左
		g.drawChar(c, x + 1, y, Graphics.TOP | Graphics.LEFT); // 右
		g.drawChar(c, x, y - 1, Graphics.TOP | Graphics.LEFT); // 上
		g.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT); // 下
		g.setColor(charcolor);
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** 带描边的字符串输出 */
	public static void drawOutlinedString(Graphics g, String string, int x, int y, int bordercolor, int charcolor) {
		g.setColor(bordercolor);
		g.drawString(string, x - 1, y, Graphics.TOP | Graphics.LEFT); // 左
		g.drawString(string, x + 1, y, Graphics.TOP | Graphics.LEFT); // 右
		g.drawString(string, x, y - 1, Graphics.TOP | Graphics.LEFT); // 上
		g.drawString(string, x, y + 1, Graphics.TOP | Graphics.LEFT); // 下
		g.setColor(charcolor);
		g.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** 按变换编号换算成 DirectGraphics 的翻转/旋转值后绘制图片 */
	public static void drawRotatedImage(Graphics g, Image image, int x, int y, int transform) {
		// Numbers not listed, including 0 and 4, fall through unchanged and are passed straight to
		// DirectGraphics as the transform value.
		switch (transform) {
			case 1:
				transform = 16384;
				break;
			case 2:
				transform = 8192;
				break;
			case 3:
				transform = 180;
				break;
			case 5:
				transform = 270;
				break;
			case 6:
				transform = 90;
				break;
			default:
				break;
		}
		DirectUtils.getDirectGraphics(g).drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, transform);
	}

	private static void drawPopup(Graphics graphics) {
		drawFramedBox(graphics, getImage(64), 0, popupTop, 240, popupHeight, 7160099, 16711552);
		drawOutlinedString(graphics, popupText, popupTextX, popupTextY, 2108462, 16777215);
	}

	private static void showMessage(String text) {
		messageActive = true;
		messageText = text;
		// Centered on the 240-pixel-wide screen. A string wider than 240 gives a negative x, and
		// the text is cut off on both sides.
		messageTextX = (240 - font.stringWidth(text)) / 2;
		resetFlags();
	}

	private static void hideMessage() {
		messageActive = false;
		messageText = null;
		// Always removes the head of messageQueue, so the queue must not be empty when a message
		// is hidden.
		messageQueue.removeElementAt(0);
	}

	private static void drawMessage(Graphics graphics) {
		drawFramedBox(graphics, getImage(64), 0, messageTop, 240, tipHeight, 7160099, 16711552);
		drawOutlinedString(graphics, messageText, messageTextX, messageTextY, 2108462, 16777215);
	}

	private static void updateMessage() {
		// Key code 176 is used throughout as the confirm key. resetFlags runs after it so the same
		// press is not handled again by the next screen.
		if (isKeyPressed(176)) {
			hideMessage();
			resetFlags();
		}
	}

	/** 显示提示条 */
	public static void showTip(String text) {
		tipActive = true;
		tipText = text;
		tipClosed = false;
		tipTimer = 0;
		tipTextX = (240 - font.stringWidth(text)) / 2;
		resetFlags();
	}

	private static void hideTip() {
		tipActive = false;
		tipText = null;
		tipClosed = true;
		tipTimer = 0;
	}

	private static void drawTip(Graphics graphics) {
		drawFramedBox(graphics, getImage(64), 0, tipTop, 240, tipHeight, 7160099, 16711552);
		drawOutlinedString(graphics, tipText, tipTextX, tipTextY, 2108462, 16777215);
	}

	private static void updateTip() {
		if (isKeyPressed(176)) {
			resetFlags();
			hideTip();
			return;
		}
		// Post-increment: the bar closes when the timer value checked is 31, which happens on the
		// 32nd update without a key press. Closing sets tipClosed.
		if (tipTimer++ > 30) {
			hideTip();
		}
	}

	private static void startTextList(String msg) {
		textListLines = wrapText(msg, font, 214, '^');
		// Centers the block of lines vertically on the 320-pixel screen. The subtraction binds
		// tighter than >>, so this is (320 - total) / 2. Worked example: 4 lines with lineHeight
		// 16 give (320 - 72) / 2 = 124.
		textListStartY = 320 - textListLines.length * (lineHeight + 2) >> 1;
		textListHeight = textListLines.length * (lineHeight + 2);
		textListCount = textListLines.length;
		textListOffset = 0;
		textListVisible = true;
		textListClosed = false;
		resetFlags();
	}

	private static void stopTextList() {
		textListVisible = false;
		textListClosed = true;
		textListOffset = 0;
		textListLines = null;
		textListStartY = 0;
	}

	private static void drawTextList(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		// 逐行展开的裁剪区域
		graphics.setClip(0, textListStartY, 240, textListOffset);
		for (int i = 0; i < textListCount; i++) {
			graphics.drawString(textListLines[i], 12, textListStartY + (lineHeight + 2) * i, 0);
		}
		graphics.setClip(0, 0, 240, 320);
	}

	private static void updateTextList() {
		if (isKeyPressed(176)) {
			// The first confirm press reveals the whole list at once. A second press, after it is
			// fully shown, marks the list as done.
			if (textListOffset < textListHeight) {
				textListOffset = textListHeight;
			} else {
				textListClosed = true;
			}
			resetFlags();
			return;
		}
		if (textListOffset < textListHeight) {
			textListOffset++;
		}
	}

	private static void showHint(int image, boolean needText, String msg) {
		hintShown = true;
		hintClosed = false;
		hintTimer = 0;
		// An image id of -1 means no picture. A missing resource leaves hintImage null, and the
		// text is then centered on its own.
		if (image != -1) {
			hintImage = null;
			try {
				hintImage = Image.createImage(GameCanvas.class.getResourceAsStream("/hint" + image + ".png"));
			} catch (IOException e) {
			}
			if (hintImage != null) {
				hintImageX = 240 - hintImage.getWidth() >> 1;
				hintImageY = 320 - hintImage.getHeight() >> 1;
			}
		}
		hintHasText = needText;
		if (hintHasText) {
			hintLines = wrapText(msg, font, 214, '^');
			if (hintImage != null) {
				// With an image, the text starts 5 pixels below it instead of being centered
				// vertically.
				hintTextY = hintImageY + hintImage.getHeight() + 5;
				return;
			}
			hintTextY = 320 - hintLines.length * (lineHeight + 2) >> 1;
		}
	}

	private static void hideHint() {
		// If a fade-to-black has finished at level 10, the level is reset so the next screen is
		// not left fully black.
		if (fadeLevel >= 10) {
			fadeLevel = 0;
		}
		hintImage = null;
		hintTextY = 0;
		hintImageX = 0;
		hintImageY = 0;
		hintLines = null;
		hintClosed = true;
		hintShown = false;
		// State 14 is the hint after a battle. Closing it clears the heroes, the party and the
		// battle flags, then changes scene.
		if (screenState == 14) {
			//战斗完成之后
			for (int i = 0; i < heroes.length; i++) {
				heroes[i] = null;
			}
			flying = false;
			flyingChanged = false;
			waveActive = false;
			party.removeAllElements();
			getInstance().changeState((byte) 4, 6);
		}
	}

	private static void drawHint(Graphics graphics) {
		fillScreen(graphics, 0);
		if (hintImage != null) {
			graphics.drawImage(hintImage, hintImageX, hintImageY, Graphics.TOP | Graphics.LEFT);
		}
		if (hintHasText) {
			graphics.setColor(16777215);
			for (int i = 0; i < hintLines.length; i++) {
				graphics.drawString(hintLines[i], 10, hintTextY + (lineHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The timer is advanced while drawing, so the hint closes by itself after 60 drawn frames.
		// updateHint accepts confirm only after 20 frames, so a key still held cannot skip it at
		// once.
		hintTimer++;
		if (hintTimer > 60) {
			hideHint();
		}
	}

	private static void updateHint() {
		if (hintTimer > 20 && isKeyPressed(176)) {
			hideHint();
		}
	}

	private static void resetFade() {
		fadeMode = -1;
		fadeLevel = 0;
		fadeActive = true;
		fadeDone = false;
	}

	private static void startFade(int mode) {
		fadeMode = mode;
		fadeLevel = 10;
		// Odd modes fade to black, counting 0 up to 10. Even modes fade from black, counting 10
		// down to 0. fadeMode -1 gives -1 % 2 == -1 in Java, so it takes the even branch.
		if (fadeMode % 2 == 1) {
			fadeLevel = 0;
		}
		fadeActive = true;
		fadeDone = false;
	}

	private static void updateFade() {
		if (fadeActive) {
			if (fadeMode % 2 == 1) {
				fadeLevel++;
				if (fadeLevel >= 10) {
					fadeDone = true;
					fadeActive = false;
					fadeLevel = 10;
					return;
				}
			} else {
				fadeLevel--;
				if (fadeLevel < 0) {
					fadeDone = true;
					fadeActive = false;
					fadeLevel = 0;
				}
			}
		}
	}

	/** 以 20x15 的格子做渐变过场 */
	private static void drawFade(Graphics graphics) {
		if (fadeMode == -1) {
			return;
		}
		graphics.setColor(0);
		// alpha is the fade level in 16.16 fixed point. Worked example: level 5 gives 32768, which
		// is half.
		int alpha = Math.min(fadeLevel * 65536 / 10, 65536);
		if (!fadeDone) {
			for (int row = 0; row < 15; row++) {
				for (int col = 0; col < 20; col++) {
					int x0 = col * 240 / 20;
					int y0 = row * 320 / 15;
					int w = (col + 1) * 240 / 20 - x0;
					int h = (row + 1) * 320 / 15 - y0;
					// Cells further toward the lower right (a larger row * col) fill faster. The
					// factor is capped at 65536 so a cell never grows past its own size.
					int local = Math.min(alpha + 2 * alpha * (row * col) / 64, 65536);
					graphics.fillRect(x0 + 0, y0 + 0, w * local / 65536, h * local / 65536);
				}
			}
		} else if (fadeMode % 2 == 1) {
			graphics.fillRect(0, 0, 240, 320);
		}
	}

	private static void startFlash(int duration) {
		flashVisible = true;
		flashDone = false;
		flashTimer = 0;
		flashDuration = duration;
	}

	private static void stopFlash() {
		flashVisible = false;
		flashDone = true;
		flashTimer = -1;
		flashDuration = -1;
	}

	private static void drawFlash(Graphics graphics) {
		if (flashTimer % 2 == 0) {
			graphics.setColor(0);
		} else {
			graphics.setColor(16777215);
		}
		graphics.fillRect(0, 0, 240, 320);
		// The wipe alternates black and white frames and is marked done after the timer passes the
		// duration, which is duration + 2 frames. stopFlash must still be called to clear
		// flashVisible.
		if (flashTimer++ > flashDuration) {
			flashDone = true;
		}
	}

	private static void startShake(int duration) {
		screenShaking = true;
		screenShakeDone = false;
		shakeTimer = 0;
		shakeDuration = duration;
	}

	private static void stopShake() {
		screenShaking = false;
		screenShakeDone = true;
		shakeTimer = -1;
		shakeDuration = -1;
	}

	private static void drawShake(Graphics graphics) {
		// shakeOffsetsX and shakeOffsetsY must have at least 4 entries. The translate builds up on the
		// Graphics object for this frame, and translate(0, 0) does not undo it.
		graphics.translate(shakeOffsetsX[shakeTimer % 4], shakeOffsetsY[shakeTimer % 4]);
		if (shakeTimer++ > shakeDuration) {
			screenShakeDone = true;
			graphics.translate(0, 0);
		}
	}

	private static boolean acceptQuest(int questId, int questType, int target) {
		// Accepting a quest that is already accepted or already completed changes nothing. Every
		// path returns true.
		if (tasks[questId].active || tasks[questId].done) {
			return true;
		}
		tasks[questId].active = true;
		tasks[questId].type = (byte) questType;
		tasks[questId].targetId = (short) target;
		activeQuest = questId;
		questInProgress = true;
		String msg = "接受" + tasks[questId].name + "任务";
		showTip(msg);
		if (questType == Notice.TYPE_ITEM) {
			refreshTaskProgress();
		}
		return true;
	}

	private static boolean completeQuest(int questId) {
		// A quest can only be completed after it has been accepted and not yet completed. Clearing
		// activeQuest to -1 assumes only one quest is active at a time.
		if (!tasks[questId].active || tasks[questId].done) {
			return true;
		}
		questInProgress = false;
		activeQuest = -1;
		tasks[questId].done = true;
		String msg = "完成" + tasks[questId].name + "任务";
		showTip(msg);
		return true;
	}

	private static void enterScene(int scene, int x, int y, int action) {
		sceneId = scene;
		entryX = x;
		entryY = y;
		entryAction = action;
		Main.gameCanvas.changeState((byte) 10, 7);
	}

	private static boolean addItemReward(int itemType, boolean show) {
		// Reward notices are only shown when sceneId is not 0.
		if (sceneId != 0 && show) {
			showTip("获得" + equipTable[itemType].title);
		}
		Equipment equip = new Equipment();
		equip.id = (short) itemType;
		// The new equipment's id is one above the last owned item's, so no two owned items share an
		// id after a sale.
		equip.level = allItems.isEmpty() ? 0 : ((Equipment) allItems.lastElement()).level + 1;
		allItems.addElement(equip);
		return true;
	}

	private static boolean grantItem(int itemId, boolean show, int amount) {
		if (sceneId != 0 && show) {
			showTip("获得" + new Material(itemId).name + "X" + String.valueOf(amount));
		}
		return bag.add(itemId);
	}

	private static boolean removeItem(int itemId) {
		if (bag.remove(goodsList.findById(itemId))) {
			setShopStock(bag.filterByKind(new int[]{0}), 3, 25);
			return true;
		}
		return false;
	}

	private static void addExpToTeam(int amount, boolean show) {
		if (show) {
			addMessage("队伍每人获得经验" + amount);
		}
		for (int i = 0; i < party.size(); i++) {
			int level = 0;
			Hero unit = heroes[((Hero) party.elementAt(i)).id];
			unit.exp += amount;
			// The loop allows several level-ups from one large gain. Each one carries the leftover
			// exp forward and applies growth for one level.
			while (unit.exp >= unit.expNext) {
				unit.level++;
				unit.exp = unit.exp - unit.expNext;
				initHeroData(unit.id, 1, true);
				level = 1;
			}
			if (unit.exp < unit.expNext && level != 0) {
				addMessage(heroNames[unit.id] + "等级提升到" + unit.level);
			}
		}
	}

	private static void addHonor(int amount, boolean show) {
		honor += amount;
		// Kept within 0..9999999, so a negative amount cannot push the total below zero.
		if (honor > 9999999) {
			honor = 9999999;
		}
		if (honor < 0) {
			honor = 0;
		}
		if (show) {
			addMessage("获得修为" + amount);
		}
	}

	public static void addGold(int amount, boolean show) {
		gold += amount;
		if (gold > 9999999) {
			gold = 9999999;
		}
		if (gold < 0) {
			gold = 0;
		}
		if (show) {
			addMessage("获得金钱" + amount);
		}
	}

	private void buildShopList(int mode) {
		shopClosed = false;
		shopBuyList = new Stage();
		if (mode == 0) { //按等级范围放入购买列表
			for (int i = 0; i < goods.length; i++) {
				// Mode 0 lists category-0 goods whose level is inside shopMinLevel..shopMaxLevel,
				// inclusive. Mode 1 lists only level-0 goods. Any other mode leaves the list
				// empty.
				if (goods[i].type == 0 && goods[i].level >= shopMinLevel && goods[i].level <= shopMaxLevel) {
					shopBuyList.add(goods[i].copy());
				}
			}
		} else if (mode == 1) {
			for (int i = 0; i < goods.length; i++) {
				if (goods[i].level == 0) {
					shopBuyList.add(goods[i].copy());
				}
			}
		}
		displayMode = 0;
	}

	private static void markShopClosed() {
		shopClosed = true;
	}

	private void openShop(int mode, int minLevel, int maxLevel) {
		shopMinLevel = minLevel;
		shopMaxLevel = maxLevel;
		buildShopList(mode);
		setShopTab((byte) 0);
		changeState((byte) 27, 4);
		resetFlags();
	}

	private void closeShop() {
		markShopClosed();
		refreshTaskProgress();
		shopMinLevel = -1;
		shopMaxLevel = -1;
		changeState((byte) 10, 2);
		resetFlags();
	}

	private void setShopTab(byte mode) {
		displayMode = mode;
		switch (displayMode) {
			case 0:
				setShopStock(shopBuyList, 3, 25);
				shopBuyList.cursor = 0;
				return;
			case 1:
				setShopStock(bag, 3, 25);
				bag.cursor = 0;
				break;
			default:
				break;
		}
	}

	private void drawShopWindow(Graphics graphics, int width, int height) {
		int x = (240 - width) / 2;
		int y = (320 - height) / 2;
		int startY = 74 + font.getHeight() + 2;
		// The window panels are placed at fixed coordinates. Only the tab, the labels and the gold
		// display depend on the width and height passed in.
		drawFramedBox(graphics, getImage(64), 35, 40, 175, 205, 7160099, 16711552);
		drawFramedBox(graphics, getImage(65), 40, 45, 165, 26, 16768926, -1);
		drawFramedBox(graphics, getImage(65), 40, 75, 165, 165, 16768926, -1);
		// The highlighted tab moves 70 pixels per displayMode: 0 is the buy tab and 1 is the sell
		// tab.
		drawFramedBox(graphics, getImage(66), x + 20 + displayMode * 70, y - 9, 70, 23, 7160099, 16768926);
		drawOutlinedString(graphics, "买", x + 60 - font.stringWidth("买"), y - 7, 0, 16777215);
		drawOutlinedString(graphics, "卖", x + 60 + 70 - font.stringWidth("卖"), y - 7, 0, 16777215);
		if (displayMode == 1) {
			drawOutlinedString(graphics, "名称", 45, 74, 0, 16777215);
			drawOutlinedString(graphics, "数量", 45 + font.stringWidth("名称") + 20, 74, 0, 16777215);
			drawOutlinedString(graphics, "价格", 195 - font.stringWidth("价格"), 74, 0, 16777215);
			if (!goodsList.isEmpty()) {
				drawListPanel(graphics, 45, startY, 150, 5 * lineHeight, 7160099, 16513520, goodsList.cursor,
						goodsList.items, goodsList.count, 4);
			} else {
				drawListPanel(graphics, 45, startY, 150, 5 * lineHeight, 7160099, 16513520, goodsList.cursor,
						goodsList.items, goodsList.count, -1);
			}
		} else if (displayMode == 0) {
			drawOutlinedString(graphics, "名称", 45, 74, 0, 16777215);
			drawOutlinedString(graphics, "价格", 195 - font.stringWidth("价格"), 74, 0, 16777215);
			if (!shopBuyList.isEmpty()) {
				drawListPanel(graphics, 45, startY + 2, 150, 5 * lineHeight, 7160099, 16513520, shopBuyList.cursor,
						shopBuyList.items, shopBuyList.count, 4);
			} else {
				drawListPanel(graphics, 45, startY + 2, 150, 5 * lineHeight, 7160099, 16513520, shopBuyList.cursor,
						shopBuyList.items, shopBuyList.count, -1);
			}
		}
		graphics.drawImage(getImage(70), x + width - 55 - 25, y + height - 13 - 27, 0);
		drawNumber(graphics, getImage(78), String.valueOf(gold), "0123456789/[", x + width - 50,
				y + height - 13 - 25, 6, 9, 0, 1, String.valueOf(gold).length());
	}

	private void updateShop() {
		if (isKeyPressed(64)) {
			closeShop();
			resetFlags();
		} else if (isKeyPressed(513)) {
			if (displayMode != 0) {
				setShopTab((byte) 0);
			}
		} else if (isKeyPressed(1026) && displayMode != 1) {
			setShopTab((byte) 1);
		}
		if (displayMode == 1) { //卖
			goodsList.handleInput();
			// Selling lowers the stock by one and pays a quarter of the price, using integer
			// division. Worked example: a price of 30 pays 7. The price is read before
			// removeItem, which may drop the entry and replace the list.
			if (isKeyPressed(176) && goodsList.items[goodsList.cursor].count > 0) {
				gold += goodsList.items[goodsList.cursor].price / 4;
				goodsList.items[goodsList.cursor].count--;
				if (goodsList.items[goodsList.cursor].count == 0) {
					removeItem(goodsList.items[goodsList.cursor].itemId);
				}
				return;
			}
		} else if (displayMode == 0) { //买
			shopBuyList.handleInput();
			if (isKeyPressed(176)) {
				// Gold is taken before the item is granted. The extra amount++ on the bag entry
				// happens in addition to what bag.addItem does.
				if (gold >= shopBuyList.items[shopBuyList.cursor].price) {
					gold -= shopBuyList.items[shopBuyList.cursor].price;
					grantItem(shopBuyList.items[shopBuyList.cursor].itemId, false, 1);
					if (bag.findById(shopBuyList.items[shopBuyList.cursor].itemId) != null) {
						bag.findById(shopBuyList.items[shopBuyList.cursor].itemId).count++;
						return;
					}
				} else {
					addMessage("金钱不足.5键继续");
				}
			}
		}
	}
    /**
     * Rebuilds both trade lists. Type 3 offers every level-matched sellable entry, type 0 only
     * category 0, type 1 categories 1 and 2, type 2 categories 3 and 4; any other type leaves both
     * lists empty. The sell list always holds owned items whose equipped flag is false, for every handled
     * type.
     */
    private void refreshLists(int type) {
        tradeClosed = false;
        buyItems = new Vector();
        sellItems = new Vector();

        if (type == 3) {
            for (int i = 0; i < equipTable.length; i++)
                if (equipTable[i].level >= minLevel && equipTable[i].level <= maxLevel && equipTable[i].forSale == 1)
                    buyItems.addElement(equipTable[i]);

            for (int i = 0; i < allItems.size(); i++) {
                if (((Equipment) allItems.elementAt(i)).equipped)
                    continue;
                sellItems.addElement(allItems.elementAt(i));
            }

        } else if (type == 0) {
            for (int i = 0; i < equipTable.length; i++)
                if (equipTable[i].type == type && equipTable[i].level >= minLevel
                        && equipTable[i].level <= maxLevel && equipTable[i].forSale == 1)
                    buyItems.addElement(equipTable[i]);

            for (int i = 0; i < allItems.size(); i++) {
                if (((Equipment) allItems.elementAt(i)).equipped)
                    continue;
                sellItems.addElement(allItems.elementAt(i));
            }

        } else if (type == 1) {
            for (int i = 0; i < equipTable.length; i++)
                if ((equipTable[i].type == 1 || equipTable[i].type == 2) && equipTable[i].level >= minLevel
                        && equipTable[i].level <= maxLevel && equipTable[i].forSale == 1)
                    buyItems.addElement(equipTable[i]);

            for (int i = 0; i < allItems.size(); i++) {
                if (((Equipment) allItems.elementAt(i)).equipped)
                    continue;
                sellItems.addElement(allItems.elementAt(i));
            }

        } else if (type == 2) {
            for (int i = 0; i < equipTable.length; i++)
                if ((equipTable[i].type == 3 || equipTable[i].type == 4) && equipTable[i].level >= minLevel
                        && equipTable[i].level <= maxLevel && equipTable[i].forSale == 1)
                    buyItems.addElement(equipTable[i]);

            for (int i = 0; i < allItems.size(); i++) {
                if (((Equipment) allItems.elementAt(i)).equipped)
                    continue;
                sellItems.addElement(allItems.elementAt(i));
            }

        }

        // Rebuilding always returns to the buy tab so the cursor is not left on a stale sell row.
        priceMode = 0;
    }

    private static void markTradeClosed() {
        tradeClosed = true;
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
        changeState((byte) 31, 4);
        resetFlags();

    }

    /**
     * Bounds go back to -1 on close, which makes any later refresh without new bounds match only
     * level -1 entries.
     */
    private void closeTradeWindow() {
        markTradeClosed();
        refreshTaskProgress();
        minLevel = -1;
        maxLevel = -1;

        changeState((byte) 10, 2);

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
        drawNumber(g, getImage(78), String.valueOf(gold), "0123456789/[", x + popW - 50, y + popH - 13 - 25, 6, 9,
                0, 1, String.valueOf(gold).length());
    }

    private void handleTradeInput() {
        // Back leaves the shop before any tab or list key is considered.
        if (isKeyPressed(64)) {
            closeTradeWindow();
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
                    gold += equipTable[((Equipment) sellItems.elementAt(selected)).id].cost / 4;
                    // Removes the owned entry with the sold uid, which no other owned item has.
                    for (int i = 0; i < allItems.size(); i++)
                        if (((Equipment) allItems.elementAt(i)).level == ((Equipment) sellItems.elementAt(selected)).level)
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
                if (gold >= ((Equipment) buyItems.elementAt(selected)).cost) {
                    gold -= equipTable[((Equipment) buyItems.elementAt(selected)).id].cost;
                    addItemReward(((Equipment) buyItems.elementAt(selected)).id, true);
                    // The bought entry (the owned one addItemReward just appended) is added to the
                    // sell list directly, so it can be sold back before the lists are rebuilt.
                    sellItems.addElement(allItems.lastElement());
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
        changeState((byte) 27, 4);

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
                if (bag.findById(selectedGoods.itemId) == null) {
                    // Buying caps the combined owned and pending amount below 99, so with 95 held
                    // the count can reach at most 3.
                    if (buyCount < 99)
                        buyCount++;
                } else if (buyCount + bag.findById(selectedGoods.itemId).count < 99)
                    buyCount++;
                break;

            case 1:
                // Selling cannot exceed the quantity held; this assumes the goods exist in the bag
                // in sell mode.
                if (buyCount < bag.findById(selectedGoods.itemId).count)
                    buyCount++;
                break;

            default:
                break;
            }
        } else if (isKeyPressed(176)) {
            // Total cost or proceeds is the count times the unit price, e.g. 4 at 25 gives 100.
            int total = buyCount * unitPrice;
            switch (displayMode) {
            case 0:
                // The held-amount check reads the stage's current selection rather than
                // selectedGoods, so both must refer to the same goods.
                if (bag.findById(selectedGoods.itemId) == null || bag.findById(goodsList.current().itemId).count < 99) {
                    if (gold >= total) {
                        // Goods are added one at a time, so the stack grows by buyCount.
                        for (int i = 0; i < buyCount; i++)
                            bag.add(selectedGoods);
                        showTip("获得 " + selectedGoods.name + "×" + buyCount);
                        addGold(-total, false);
                        // Resetting clears the count and selection and returns to scene 27 only
                        // after a successful trade.
                        resetBuyCount();

                    } else {
                        showTip("金钱不足");
                    }
                } else {
                    showTip("已经持有最大数量");
                }
                break;

            case 1:
                // Each unit sold goes through craftItem once before the proceeds are credited.
                for (int i = 0; i < buyCount; i++)
                    removeItem(selectedGoods.itemId);
                showTip("金钱增加" + total);
                addGold(total, false);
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
        optionDialogOpen = true;
        changeState((byte) 26, 4);
    }

    public static void setChoice(byte choice) {
        getInstance().promptChoice = choice;
    }

    public static byte getChoice() {
        return getInstance().promptChoice;
    }

    private static void drawChestDialog(Graphics g) {
        drawOutlinedString(g, "宝箱有锁，是否开启", 240 - font.stringWidth("宝箱有锁，是否开启") >> 1, tipTextY,
                2108462, 16777215);
        drawIconType1(g, 2, 318);
        drawIconType4(g, 238, 318);
    }

    /**
     * Back records choice 2, confirm records choice 1; with neither key the previous choice is
     * kept.
     */
    private void handleChoiceKeys() {
        if (isKeyPressed(64))
            promptChoice = 2;
        else if (isKeyPressed(176))
            promptChoice = 1;

    }

    /**
     * The stage is prepared only once; later calls reuse it and ignore the new price mode.
     */
    public static void setShopStock(Stage stage, int priceMode, int level) {
        goodsList = stage;
        if (goodsList.pageSize == 0)
            goodsList.setPage(0, priceMode);

    }

    private static void loadEquips() {
        DataInputStream dataInputStream = openResource("/Equip.bin");
        try {
            // skip the header bytes
            int skipCount = dataInputStream.readUnsignedByte();
            for (int i = 0; i < skipCount; i++)
                dataInputStream.readByte();
            // Record count is an unsigned short, so at most 65535 entries, each id taken from its
            // position.
            int length = dataInputStream.readUnsignedShort();
            equipTable = new Equipment[length];
            for (int i = 0; i < length; i++) {
                Equipment equip = new Equipment();
                equip.id = (short) i;
                equip.title = dataInputStream.readUTF();
                equip.description = dataInputStream.readUTF();
                equip.cost = dataInputStream.readInt();
                equip.type = dataInputStream.readByte();
                equip.userCount = dataInputStream.readByte();
                // Attribute array size comes from a signed byte; a negative count would throw here
                // and stop loading.
                equip.users = new byte[equip.userCount];
                for (int j = 0; j < equip.users.length; j++)
                    equip.users[j] = dataInputStream.readByte();
                equip.forSale = dataInputStream.readByte();
                equip.quality = dataInputStream.readByte();
                // This byte is read only to keep the stream aligned with the record layout.
                dataInputStream.readByte();
                equip.level = dataInputStream.readByte();
                equip.maxHpBonus = dataInputStream.readShort();
                equip.maxMpBonus = dataInputStream.readShort();
                equip.attackBonus = dataInputStream.readShort();
                equip.defenseBonus = dataInputStream.readShort();
                equip.intellectBonus = dataInputStream.readShort();
                equip.luck = dataInputStream.readShort();
                equip.speedBonus = dataInputStream.readShort();
                equip.strengthBonus = dataInputStream.readShort();
                equip.techniqueBonus = dataInputStream.readShort();
                equip.element = dataInputStream.readByte();
                equip.weaponImage = dataInputStream.readByte();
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
        DataInputStream dataInputStream = openResource("/goods.bin");
        try {
            // skip the header bytes
            int skipCount = dataInputStream.readUnsignedByte();
            for (int i = 0; i < skipCount; i++)
                dataInputStream.readByte();
            int length = dataInputStream.readUnsignedShort();
            goods = new Material[length];
            for (int i = 0; i < length; i++) {
                Material goodsInfo = new Material();
                goodsInfo.itemId = (short) i;
                goodsInfo.name = dataInputStream.readUTF();
                goodsInfo.description = dataInputStream.readUTF();
                goodsInfo.price = dataInputStream.readShort();
                goodsInfo.type = dataInputStream.readByte();
                goodsInfo.quality = dataInputStream.readByte();
                goodsInfo.level = dataInputStream.readByte();
                goodsInfo.slot = dataInputStream.readByte();
                goodsInfo.rarity = dataInputStream.readByte();
                goodsInfo.hpGain = dataInputStream.readShort();
                goodsInfo.mpGain = dataInputStream.readShort();
                goodsInfo.targetMode = dataInputStream.readByte();
                goodsInfo.effect = dataInputStream.readByte();
                goodsInfo.maxLevel = dataInputStream.readByte();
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
        DataInputStream dataInputStream = openResource("/task.bin");
        try {
            // skip the header bytes
            int skipCount = dataInputStream.readUnsignedByte();
            for (int i = 0; i < skipCount; i++)
                dataInputStream.readByte();
            int length = dataInputStream.readUnsignedShort();
            tasks = new Notice[length];
            for (int i = 0; i < length; i++) {
                Notice notice = new Notice();
                notice.name = dataInputStream.readUTF();
                notice.text = dataInputStream.readUTF();
                // Third string in each task record is skipped to stay aligned.
                dataInputStream.readUTF();
                notice.goal = dataInputStream.readByte();
                notice.id = (short) i;
                tasks[i] = notice;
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
        if (tasks[0] == null)
            return;
        for (int i = tasks.length, j = 0; j < i; j++) {
            Notice notice = tasks[j];
            // Ready means accepted, not finished, not a manual kind, and progress at least the
            // required amount.
            if (notice.active == true && notice.done != true && notice.type != Notice.TYPE_SCRIPT
                    && notice.progress >= notice.goal) {
                // The progress flag for this slot is copied from slot 1 before the quest
                // completes.
                flagTable[j] = flagTable[1];
                completeQuest(notice.id);
            }
        }
    }

    private static void refreshTaskProgress() {
        // With an empty bag, item-kind tasks keep their previous progress.
        if (bag.count <= 0)
            return;
        for (int i = tasks.length, j = 0; j < i; j++) {
            Notice notice = tasks[j];
            if (notice.type == Notice.TYPE_ITEM && bag.findById(notice.targetId) != null)
                notice.progress = bag.findById(notice.targetId).count;
        }
    }

    /**
     * Event tasks count one per matching collection, only while accepted and unfinished.
     */
    public static void onItemCollected(int itemID) {
        for (int i = tasks.length, j = 0; j < i; j++) {
            Notice notice = tasks[j];
            if (notice.type == Notice.TYPE_DEFEAT && notice.active == true && notice.done != true
                    && notice.targetId == itemID)
                notice.progress++;
        }
    }

    private static void loadSkills() {
        DataInputStream dataInputStream = openResource("/Skill.bin");
        try {
            // skip the header bytes
            int skipCount = dataInputStream.readUnsignedByte();
            for (int i = 0; i < skipCount; i++)
                dataInputStream.readByte();
            int length = dataInputStream.readUnsignedShort();
            entryDefs = new Skill[length];
            for (int i = 0; i < length; i++) {
                Skill entry = new Skill();
                // Ids are stored as bytes, so records past index 127 wrap to negative ids.
                entry.id = (byte) i;
                entry.name = dataInputStream.readUTF();
                entry.desc = dataInputStream.readUTF();
                // This byte and the four shorts further down are skipped to stay aligned with the
                // record layout.
                dataInputStream.readByte();
                entry.statusType = dataInputStream.readByte();
                entry.curedStatus = dataInputStream.readShort();
                entry.defenseBonus = dataInputStream.readShort();
                entry.targetMode = dataInputStream.readByte();
                entry.statusTurns = dataInputStream.readByte();
                entry.damage = dataInputStream.readShort();
                entry.heal = dataInputStream.readShort();
                entry.attackBonus = dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                entry.slot = dataInputStream.readByte();
                entry.tier = dataInputStream.readByte();
                entry.mpCost = dataInputStream.readShort();
                entry.area = dataInputStream.readByte();
                entry.castFrame = dataInputStream.readByte();
                entry.job = dataInputStream.readByte();
                entry.effectKind = dataInputStream.readShort();
                entry.effectAnimation = dataInputStream.readShort();
                entry.hits = dataInputStream.readByte();
                entry.returnMode = dataInputStream.readShort();
                entry.effectFrame = dataInputStream.readShort();
                entry.flashColor = dataInputStream.readUTF();
                entry.flags = dataInputStream.readByte();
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
        DataInputStream dataInputStream = openResource("/NpcList.bin");
        try {
            // skip the header bytes
            int skipCount = dataInputStream.readUnsignedByte();
            for (int i = 0; i < skipCount; i++)
                dataInputStream.readByte();
            int length = dataInputStream.readUnsignedShort();
            bondGroups = new BondGroup[length];
            for (int i = 0; i < length; i++) {
                BondGroup group = new BondGroup();
                group.id = (byte) i;
                // Both leading strings of each group record are read only to advance the stream.
                dataInputStream.readUTF();
                dataInputStream.readUTF();
                group.tier = dataInputStream.readByte();
                group.spriteId = dataInputStream.readShort();
                group.mapId = dataInputStream.readShort();
                // The skill table is read row by row using its existing dimensions, so the file must
                // hold exactly that many bytes per group.
                for (int j = 0; j < group.skills.length; j++) {
                    for (int k = 0; k < group.skills[0].length; k++)
                        group.skills[j][k] = dataInputStream.readByte();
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
	private static void loadRoles() {
		DataInputStream inputStream = openResource("/RoleList.bin");
		try {
			// A leading count of bytes to skip comes before the entries.
			int skipCount = inputStream.readUnsignedByte();
			for (int i = 0; i < skipCount; i++) {
				inputStream.readByte();
			}
			roles = new RoleInfo[inputStream.readUnsignedShort()];
			for (int i = 0; i < roles.length; i++) {
				RoleInfo role = new RoleInfo();
				// Name, description, three bytes and a short are read and dropped so the stream
				// stays aligned with the fields that are kept.
				inputStream.readUTF();
				inputStream.readUTF();
				inputStream.readByte();
				inputStream.readByte();
				inputStream.readByte();
				inputStream.readShort();
				// The attribute and skill table sizes come from RoleInfo, and the file must match
				// them exactly.
				for (int j = 0; j < role.skills.length; j++) {
					for (int k = 0; k < role.skills[0].length; k++) {
						role.skills[j][k] = inputStream.readByte();
					}
				}
				for (int j = 0; j < role.labels.length; j++) {
					role.labels[j] = inputStream.readUTF();
					role.values[j] = inputStream.readShort();
				}
				role.maxStarLevel = inputStream.readByte();
				roles[i] = role;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException iOException) {
				}
			}
		}
	}

	private static void loadForges() {
		DataInputStream inputStream = openResource("/Forge.bin");
		try {
			int skipCount = inputStream.readUnsignedByte();
			for (int i = 0; i < skipCount; i++) {
				inputStream.readByte();
			}
			forgeDefs = new ForgeInfo[inputStream.readUnsignedShort()];
			for (int i = 0; i < forgeDefs.length; i++) {
				ForgeInfo forge = new ForgeInfo();
				// The id is the position in the file, stored as a byte, so it wraps above 127
				// entries.
				forge.id = (byte) i;
				forge.name = inputStream.readUTF();
				forge.description = inputStream.readUTF();
				forge.equipmentId = inputStream.readByte();
				forge.materialId1 = inputStream.readByte();
				forge.materialCount1 = inputStream.readShort();
				forge.materialId2 = inputStream.readByte();
				forge.materialCount2 = inputStream.readShort();
				forge.resultId = inputStream.readByte();
				forgeDefs[i] = forge;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException iOException) {
				}
			}
		}
	}

	private static void resetScroll() {
		cameraX = 0;
		cameraY = 0;
		target = null;
	}

	// --- Camera & Viewport ---
	public static void setTarget(Sprite targetSprite, boolean instant) {
		target = targetSprite;
		needsRedraw = instant;
		cameraSettled = instant;
		scrollCamera(instant);
	}

	private static void scrollCamera(boolean instant) {
		if (target != null) {
			targetX = target.offsetX;
			targetY = target.layer;
		}
		// The view is 240 by 320, so the camera's top-left corner sits 120 and 160 pixels before
		// the target to centre it.
		int currentX = targetX - 120;
		// With bounds set, the first four cameraBounds are the minimum x and y and the maximum x and
		// y of the camera; otherwise the whole map limits it.
		int minX = hasBounds ? cameraBounds[0] : 0;
		int maxX = hasBounds ? cameraBounds[2] : pixelWidth - 240;
		if (currentX < minX) {
			currentX = minX;

		} else if (currentX >= maxX) {
			currentX = maxX - 1;

		}
		int currentY = targetY - 160;
		int minY = hasBounds ? cameraBounds[1] : 0;
		int maxY = hasBounds ? cameraBounds[3] : pixelHeight - 320;
		if (currentY < minY) {
			currentY = minY;

		} else if (currentY >= maxY) {
			currentY = maxY - 1;

		}
		if (shakeTicks > 0) {
			// Shake alternates 4 pixels up and down on odd and even ticks and is applied before
			// the move, so an instant move overwrites it.
			cameraY += shakeTicks % 2 == 1 ? 4 : -4;
			shakeTicks--;
		}
		if (instant) {
			cameraX = currentX;
			cameraY = currentY;
			// After an instant jump the target is reset to the clamped centre, so a later smooth
			// move starts from the real view.
			targetX = currentX + 120;
			targetY = currentY + 160;
		} else {
			int deltaX = currentX - cameraX;
			int deltaY = currentY - cameraY;
			int absDeltaX = Math.abs(deltaX);
			int absDeltaY = Math.abs(deltaY);
			// limit the step along the major axis and keep the direction (8.8 fixed point slope)
			if (absDeltaX > absDeltaY) {
				if (absDeltaX > 10) {
					// Slope of the minor axis over the major one in 8.8 fixed point; for deltaX =
					// 40 and deltaY = 20 the slope is 128, so a 16-pixel step in x gives 16 * 128
					// >> 8 = 8 in y.
					int slope = (deltaY << 8) / deltaX;
					deltaX = deltaX > 0 ? 16 : -16;
					deltaY = deltaX * slope >> 8;
				}
			} else if (absDeltaX < absDeltaY && absDeltaY > 10) {
				int slope = (deltaX << 8) / deltaY;
				deltaY = deltaY > 0 ? 16 : -16;
				deltaX = deltaY * slope >> 8;
			}
			// Only half the clamped step is applied each tick, so the camera eases towards the
			// target and moves at most 8 pixels per axis per tick.
			cameraX += deltaX / 2;
			cameraY += deltaY / 2;
		}
		// Settled when the camera's x is within one 4-pixel unit of the goal; y is not checked.
		if (currentX >> 2 == cameraX >> 2 || (currentX >> 2) - 1 == cameraX >> 2) {
			cameraSettled = true;
		}
	}

	private static void clearMapData() {
		tilesPerRow = null;
		layerCols = null;
		layerRows = null;
		tileW = null;
		tileH = null;
		mapLayers = null;
	}

	private static void loadMap(int mapType, int mapIndex) {
		DataInputStream inputStream = null;
		try {
			inputStream = openSeekedResource("/p" + mapType + ".bin", mapIndex);
			layerCount = inputStream.readUnsignedByte();
			layerFlags = new byte[layerCount];
			layerCols = new short[layerCount];
			layerRows = new short[layerCount];
			tileW = new byte[layerCount];
			tileH = new byte[layerCount];
			mapLayers = new short[layerCount][][];
			for (int i = 0; i < layerCount; i++) {
				layerFlags[i] = inputStream.readByte();
				layerRows[i] = inputStream.readShort();
				layerCols[i] = inputStream.readShort();
				tileW[i] = inputStream.readByte();
				tileH[i] = inputStream.readByte();
				// The first dimension is the value read second, so arrays are indexed
				// [row][column] as used by the draw and lookup code.
				mapLayers[i] = new short[layerCols[i]][layerRows[i]];
				// the last layer is stored with one byte per cell
				if (i + 1 == layerCount) {
					for (int j = 0; j < layerCols[i]; j++) {
						for (int k = 0; k < layerRows[i]; k++) {
							mapLayers[i][j][k] = inputStream.readByte();
						}
					}
					continue;
				}
				for (int j = 0; j < layerCols[i]; j++) {
					for (int k = 0; k < layerRows[i]; k++) {
						mapLayers[i][j][k] = inputStream.readShort();
					}
				}
			}
		} catch (Exception exception) {
			logError("plfd");
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException iOException) {
				}
			}
		}
	}

	private static void loadTileImages(boolean useCanvas) {
		if (tileImages == null) {
			tileImages = new Image[TileSets.mapTileSets[sceneId].length];
			tilesPerRow = new byte[tileImages.length];
			for (int i = 0; i < tileImages.length; i++) {
				try {
					int mapType = TileSets.mapTileSets[sceneId][i];
					// A tile set repeated in consecutive slots shares the image already loaded.
					if (i > 0 && TileSets.mapTileSets[sceneId][i - 1] == mapType) {
						tileImages[i] = tileImages[i - 1];
					} else if (useCanvas) {
						DataInputStream inputStream = null;
						try {
							int length;
							byte[] imgBuf = new byte[length = (inputStream = openSeekedResource("/bi.bin", mapType))
									.readUnsignedShort()];

							inputStream.read(imgBuf);
							tileImages[i] = Image.createImage(imgBuf, 0, length);
						} catch (Exception exception) {
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException iOException) {
								}
							}
						}
					} else if (sceneId >= 43 && sceneId <= 47 || sceneId == 50 || sceneId == 51
							|| sceneId == 53 || sceneId == 59 || sceneId == 62 || sceneId == 68) {
						// these modes use a converted copy of the tile image
						tileImages[i] = invertImageColors(Image
								.createImage(GameCanvas.class.getResourceAsStream("/" + TileSets.imageNames[mapType])));

					} else {
						tileImages[i] = Image.createImage(
								GameCanvas.class.getResourceAsStream("/" + TileSets.imageNames[mapType]));

					}
				} catch (IOException exception) {
					logError("!!! /" + TileSets.imageNames[TileSets.mapTileSets[sceneId][i]]);
				}

				// Holds how many tiles fit in one row of the image; if the image failed to load
				// this throws.
				tilesPerRow[i] = (byte) (tileImages[i].getWidth() / tileW[i]);

			}
		}
	}

	private static void initMap() {
		// initMap reads layer 3 and the last layer, so a map must have at least four layers.
		sortInPlace = layerFlags[layerCount - 1] == 1;
		bufferRows = layerCols[0];
		bufferCols = layerRows[0];
		cellW = tileW[0];
		cellH = tileH[0];
		pixelWidth = bufferCols * cellW;
		pixelHeight = bufferRows * cellH;
		overlayRows = layerCols[3];
		overlayCols = layerRows[3];
		overlayTileW = tileW[3];
		overlayTileH = tileH[3];
		// Buffer is the 240-pixel view rounded to whole cells plus one spare cell, so a partly
		// scrolled column always fits; with 16-pixel cells and 240 % 16 = 0 this gives 240 + 16 =
		// 256.
		bufferWidth = (240 + 240 % cellW) / cellW * cellW + cellW;
		// Same rule for height: with 16-pixel cells 320 % 16 = 0, so the buffer is 320 + 16 = 336
		// pixels, 21 rows.
		bufferHeight = (320 + 320 % cellH) / cellH * cellH + cellH;
		visibleRows = bufferHeight / cellH;
		visibleCols = bufferWidth / cellW;
		if (useTileBuffer) {
			bufferImage = Image.createImage(bufferWidth, bufferHeight);
			bufferImageGraphics = bufferImage.getGraphics();
		}
		loadTileImages(false);
		// Both modes use 16-pixel-wide cells; the in-place mode uses 8-pixel rows.
		if (sortInPlace) {
			tileShiftX = 4;
			tileShiftY = 3;
		} else {
			tileShiftX = 4;
			tileShiftY = 4;
		}
		try {
			wavePanel = new Hud(backBuffer);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		needsRedraw = true;
	}

	private static void releaseMapData() {
		mapLayers = null;
		tileImages = null;
		layerCols = null;
		layerRows = null;
		tileW = null;
		tileH = null;
		bufferImage = null;
		bufferImageGraphics = null;
		System.gc();
	}

	private void drawMap() {
		if (tileImages == null) {
			return;
		}
		int clipWidth = backBufferGraphics.getClipWidth();
		int clipHeight = backBufferGraphics.getClipHeight();
		int camX = cameraX;
		int camY = cameraY;
		// A camera at -1 is treated as 0 so the view does not start one pixel before the map.
		if (camY == -1) {
			camY = 0;
		}
		if (camX == -1) {
			camX = 0;
		}
		int viewLeft = camX >> tileShiftX;
		int viewRight = camX + 240 >> tileShiftX;
		// The top row is found by division while the other edges use shifts; both agree only when
		// the cell height matches tileShiftY.
		int viewTop = camY / cellH;
		int viewBottom = camY + 320 >> tileShiftY;
		if (viewTop < 0) {
			viewTop = 0;
		}
		if (viewBottom >= bufferRows) {
			viewBottom = bufferRows - 1;
		}
		if (viewLeft < 0) {
			viewLeft = 0;
		}
		if (viewRight >= bufferCols) {
			viewRight = bufferCols - 1;

		}
		if (useTileBuffer) {
			// the buffer image wraps around; only newly exposed columns and rows are redrawn
			if (needsRedraw) {
				GameCanvas.viewLeft = viewLeft;
				GameCanvas.viewRight = viewRight;
				GameCanvas.viewTop = viewTop;
				GameCanvas.viewBottom = viewBottom;
				drawTileLayer(bufferImageGraphics, GameCanvas.viewLeft, GameCanvas.viewTop, GameCanvas.viewRight, GameCanvas.viewBottom, true, 0, 0);
				needsRedraw = false;
			} else {
				if (viewLeft != GameCanvas.viewLeft || viewRight != GameCanvas.viewRight) {
					if (viewRight > GameCanvas.viewRight) {
						drawTileLayer(bufferImageGraphics, GameCanvas.viewRight + 1, viewTop, viewRight, viewBottom, true, 0, 0);
					} else {
						drawTileLayer(bufferImageGraphics, viewLeft, viewTop, GameCanvas.viewLeft - 1, viewBottom, true, 0, 0);

					}
					GameCanvas.viewLeft = viewLeft;
					GameCanvas.viewRight = viewRight;
				}
				if (viewTop != GameCanvas.viewTop || viewBottom != GameCanvas.viewBottom) {
					if (viewBottom > GameCanvas.viewBottom) {
						drawTileLayer(bufferImageGraphics, viewLeft, GameCanvas.viewBottom + 1, viewRight, viewBottom, true, 0, 0);
					} else {
						drawTileLayer(bufferImageGraphics, viewLeft, viewTop, viewRight, GameCanvas.viewTop - 1, true, 0, 0);

					}
					GameCanvas.viewTop = viewTop;
					GameCanvas.viewBottom = viewBottom;
				}
			}
			// Positions inside the wrapping buffer; when the end offset is not past the start the
			// view crosses the buffer edge and is drawn in two or four pieces.
			int xStart = camX % bufferWidth;
			int yStart = camY % bufferHeight;
			int xEnd = (camX + 240) % bufferWidth;
			int yEnd = (camY + 320) % bufferHeight;
			if (xEnd > xStart) {
				if (yEnd > yStart) {
					backBufferGraphics.drawRegion(bufferImage, xStart, yStart, 240, 320, 0, 0, 0, 0);
				} else {
					backBufferGraphics.drawRegion(bufferImage, xStart, yStart, 240,
							320 - yEnd, 0, 0, 0, 0);
					backBufferGraphics.drawRegion(bufferImage, xStart, 0, 240, yEnd, 0, 0,
							320 - yEnd, 0);
				}
			} else {
				if (yEnd > yStart) {
					backBufferGraphics.drawRegion(bufferImage, xStart, yStart, 240 - xEnd, 320, 0, 0,
							0, 0);
					backBufferGraphics.drawRegion(bufferImage, 0, yStart, xEnd, 320, 0,
							240 - xEnd, 0, 0);
				} else {
					backBufferGraphics.drawRegion(bufferImage, xStart, yStart, 240 - xEnd,
							320 - yEnd, 0, 0, 0, 0);
					backBufferGraphics.drawRegion(bufferImage, xStart, 0, 240 - xEnd, yEnd, 0, 0,
							320 - yEnd, 0);
					backBufferGraphics.drawRegion(bufferImage, 0, yStart, xEnd, 320 - yEnd, 0,
							240 - xEnd, 0, 0);
					backBufferGraphics.drawRegion(bufferImage, 0, 0, xEnd, yEnd, 0, 240 - xEnd,
							320 - yEnd, 0);
				}
			}
		} else {
			drawTileLayer(backBufferGraphics, viewLeft, viewTop, viewRight, viewBottom, false, camX, camY);
		}
		backBufferGraphics.setClip(0, 0, clipWidth, clipHeight);
	}

	private static void drawTileLayer(Graphics graphics, int startX, int startY, int endX, int endY, boolean useFullRes,
			int camX, int camY) {
		graphics.setColor(0);
		int row;
		int col;
		int tile;
		int index;
		int transform;
		int destX;
		int destY;
		int srcX;
		int srcY;
		int tile2;
		int index2;
		int transform2;

		// each cell holds the tile number + 1 in the low 12 bits and the transform in the high 4 bits
		if (useFullRes) {
			for (row = startY; row <= endY; ++row) {
				for (col = startX; col <= endX; ++col) {
					tile = mapLayers[0][row][col];
					// An index of -1 means an empty cell and is skipped; the source position is
					// computed before that check but only used when the index is not negative.
					index = (tile & 0xFFF) - 1;
					transform = (tile & 0xF000) >> 12;
					// Cell positions wrap by the buffer's cell count, so the same buffer slot is
					// reused as the view scrolls; the shift assumes cells are 1 << tileShiftX by 1
					// << tileShiftY pixels.
					destX = col % visibleCols << tileShiftX;
					destY = row % visibleRows << tileShiftY;
					srcX = index % tilesPerRow[0] << tileShiftX;
					srcY = index / tilesPerRow[0] << tileShiftY;
					if (index >= 0) {
						graphics.drawRegion(tileImages[0], srcX, srcY, cellW, cellH, transform, destX, destY, 0);
					}
					tile2 = mapLayers[1][row][col];
					index2 = (tile2 & 0xFFF) - 1;
					transform2 = (tile2 & 0xF000) >> 12;
					destX = col % visibleCols << tileShiftX;
					destY = row % visibleRows << tileShiftY;
					srcX = index2 % tilesPerRow[1] << tileShiftX;
					srcY = index2 / tilesPerRow[1] << tileShiftY;
					if (index2 >= 0) {
						graphics.drawRegion(tileImages[1], srcX, srcY, cellW, cellH, transform2, destX, destY, 0);

					}
				}
			}
		} else {
			for (row = startY; row <= endY; ++row) {
				for (col = startX; col <= endX; ++col) {
					tile = mapLayers[0][row][col];
					index = (tile & 0xFFF) - 1;
					transform = (tile & 0xF000) >> 12;
					// Unbuffered path draws straight to the screen, offset by the camera position.
					destX = col * cellW - camX;
					destY = row * cellH - camY;
					srcX = index % tilesPerRow[0] << tileShiftX;
					srcY = index / tilesPerRow[0] << tileShiftY;
					if (index >= 0) {
						graphics.drawRegion(tileImages[0], srcX, srcY, cellW, cellH, transform, destX, destY, 0);

					}
					tile2 = mapLayers[1][row][col];
					index2 = (tile2 & 0xFFF) - 1;
					transform2 = (tile2 & 0xF000) >> 12;
					destX = (col << tileShiftX) - camX;
					destY = (row << tileShiftY) - camY;
					srcX = index2 % tilesPerRow[1] << tileShiftX;
					srcY = index2 / tilesPerRow[1] << tileShiftY;
					if (index2 >= 0) {
						graphics.drawRegion(tileImages[1], srcX, srcY, cellW, cellH, transform2, destX, destY, 0);
					}
				}
			}
		}
	}

	private static void drawOverlay(Graphics graphics) {
		if (tileImages == null) {
			return;
		}
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int camX = cameraX;
		int camY = cameraY;
		// Offsets of exactly one pixel either way are snapped to zero here.
		if (Math.abs(camY) == 1) {
			camY = 0;
		}
		if (Math.abs(camX) == 1) {
			camX = 0;
		}
		int viewLeft = camX >> tileShiftX;
		int viewRight = camX + 240 >> tileShiftX;
		int viewTop = camY / cellH;
		int viewBottom = camY + 320 >> tileShiftY;
		int destX = 0;
		int destY = 0;
		try {
			int row;
			int col;
			for (row = viewTop; row <= viewBottom; ++row) {
				int tile;
				for (col = viewLeft; col <= viewRight; ++col) {
					// Stops at the map edge instead of clamping the view, so the rest of the
					// overlay is left undrawn.
					if (row == mapLayers[2].length || col == mapLayers[2][0].length || mapLayers == null
							|| tileImages[2] == null) {
						return;
					}
					tile = mapLayers[2][row][col];
					int index = (tile & 0xFFF) - 1;
					int transform = (tile & 0xF000) >> 12;
					destX = (col << tileShiftX) - camX;
					destY = (row << tileShiftY) - camY;
					int srcX = index % tilesPerRow[2] << tileShiftX;
					int srcY = index / tilesPerRow[2] << tileShiftY;
					if (index >= 0) {
						drawRegionSprite(graphics, tileImages[2], srcX, srcY, cellW, cellH, transform, destX, destY, 0,
								false, 0, 0);
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		graphics.setClip(0, 0, clipWidth, clipHeight);
	}

	// Cell of a diamond grid: column in the high 16 bits, row in the low 16 bits
	private static int cellIndexA(int x, int y) {
		int column = 0;
		int row = 0;
		int centerX = x / overlayTileW * overlayTileW + overlayTileW / 2;
		int centerY = y / overlayTileH * overlayTileH + overlayTileH / 2;
		// Point relative to the centre of its rectangle, scaled by the opposite tile size so the
		// diamond test is a plain sum of absolute values.
		int offsetX = (x - centerX) * overlayTileH / 2;
		int offsetY = (y - centerY) * overlayTileW / 2;
		int cellX;
		int cellY;
		// Inside the centred diamond the cell is on an even row; otherwise the grid shifted by
		// half a tile gives the odd row.
		if (Math.abs(offsetX) + Math.abs(offsetY) <= overlayTileW * overlayTileH / 4) {
			cellX = x / overlayTileW;
			cellY = y / overlayTileH * 2;
		} else {
			int shiftedX = x - overlayTileW / 2;
			int shiftedY = y - overlayTileH / 2;
			cellX = shiftedX / overlayTileW;
			cellY = shiftedY / overlayTileH * 2 + 1;
		}
		// Column in the high 16 bits and row in the low 16; a negative row would set the high
		// bits, so callers reject results outside the grid.
		return cellX << 16 | cellY;
	}

	private static int cellIndexB(int x, int y) {
		int shiftedX = x + pixelWidth;
		int shiftedY = y + (pixelHeight + (overlayTileH >> 1));
		int halfTileW = overlayTileW >> 1;
		int halfX = shiftedX >> 1;
		// Shifts both axes by the map size so the divisions work on positive values, then takes
		// the two diagonal coordinates of a diamond grid.
		return ((shiftedY + halfX) / halfTileW << 16) + (shiftedY - halfX) / halfTileW;
	}

	private static int tileIndex(int x, int y) {
		return x / cellW << 16 | y / cellH;
	}

	public static int tileAt(int x, int y, int layerIndex, boolean useOverlay, boolean rawLookup) {
		if (rawLookup) {
			if (x >= 0 && y >= 0 && x < bufferCols && y < bufferRows) {
				// Raw lookup takes cell coordinates, not pixels; cells store the tile number plus
				// one, so 0 comes back as -1 (empty).
				return mapLayers[layerIndex][y][x] - 1;
			}
			return -1;
		}
		if (layerIndex == 3) {
			int packed = tileIndex(x, y);
			if (useOverlay) {
				packed = cellIndexA(x, y);
			}
			int cellX = (packed & 0xFFFF0000) >> 16;
			int cellY = packed & 0xFFFF;
			if (cellX < 0 || cellY < 0 || cellX >= overlayCols || cellY >= overlayRows) {
				return -1;

			}
			return mapLayers[layerIndex][cellY][cellX] - 1;
		}
		int packed = tileIndex(x, y);
		int cellX = (packed & 0xFFFF0000) >> 16;
		int cellY = packed & 0xFFFF;
		if (cellX < 0 || cellY < 0 || cellX >= bufferCols || cellY >= bufferRows) {
			return -1;

		}
		return mapLayers[layerIndex][cellY][cellX] - 1;
	}

	// --- String Helpers ---
	// Draws digits and the signs / + - % from a horizontal strip of glyphs
	public static void drawText(Graphics graphics, Image image, String string, int x, int y, int charWidth,
			int spacing) {
		for (int i = 0; i < string.length(); i++) {
			// The hash of a one-character string is its character code, so '0' gives 48 and glyph
			// 0.
			int fontCode = string.substring(i, i + 1).hashCode();
			int drawX = i * (charWidth + spacing) + x;
			int drawY = y;
			// '/', '+', '-' and '%' map to glyphs 10 to 13 after the strip starting at '0'.
			if (fontCode == 47) {
				fontCode = 58;

			} else if (fontCode == 43) {
				fontCode = 59;

			} else if (fontCode == 45) {
				fontCode = 60;

			} else if (fontCode == 37) {
				fontCode = 61;

			}
			fontCode -= 48;

			graphics.setClip(drawX, drawY, charWidth, image.getHeight());
			// The clip shows one glyph while the strip is shifted left by the glyph's index times
			// its width.
			graphics.drawImage(image, drawX - fontCode * charWidth, drawY, 20);
		}
		// Restores a full-screen clip of 240 by 320, whatever the clip was before.
		graphics.setClip(0, 0, 240, 320);
	}

	public static int randomInRange(int kind, int min, int max) {
		// Returns 0 when both bounds are not positive; equal bounds above zero divide by zero.
		if (min <= 0 & max <= 0) {
			return 0;
		}
		int result = 0;
		int upper = max;
		// Unsigned shift keeps the value non-negative, so case 0 gives min to max - 1 and case 1
		// gives -(min) to -(max - 1).
		int nextInt = random.nextInt() >>> 1;
		int value;
		switch (kind) {
			case 0: {
				value = nextInt % (upper - min) + min;
				break;
			}
			case 1: {
				value = -nextInt % (upper - min) - min;
				break;
			}
			case 2: {
				int nextInt2;
				value = (nextInt2 = random.nextInt()) < 0 ? nextInt2 % (upper - min) - min
						: nextInt2 % (upper - min) + min;
				break;
			}
			case 3: {
				// Sign and value come from separate draws.
				value = random.nextInt() < 0 ? random.nextInt() % (upper - min) - min
						: random.nextInt() % (upper - min) + min;
				break;
			}
			default:
				return result;
		}
		result = value;
		return result;
	}
    /**
     * Returns a string by index from the loaded table, or else reads it alone from /s.bin by
     * skipping the strings before it, which costs more the higher the index. Returns an empty
     * string if reading fails.
     */
    public static String getString(int index) {
        if (dialogTexts != null) {
            return dialogTexts[index];
        } else {
            DataInputStream dataInputStream = null;
            String stringReturn = "";
            try {
                dataInputStream = new DataInputStream(GameCanvas.class.getResourceAsStream("/s.bin"));
                dataInputStream.readUnsignedShort();
                for (int i = 0; i < index; i++) {
                    dataInputStream.readUTF();
                }
                stringReturn = dataInputStream.readUTF();
            } catch (Exception ex) {
                logError("s");
            } finally {
                try {
                    dataInputStream.close();
                    indexTable = null;
                    System.gc();
                } catch (IOException ex) {
                }
            }
            return stringReturn;
        }
    }

    private static void loadStrings() {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(GameCanvas.class.getResourceAsStream("/s.bin"));
            int length = dataInputStream.readUnsignedShort();
            dialogTexts = new String[length];
            for (int i = 0; i < length; i++) {
                dialogTexts[i] = dataInputStream.readUTF();
            }
        } catch (Exception ex) {
            logError("s");
        } finally {
            try {
                dataInputStream.close();
                indexTable = null;
                System.gc();
            } catch (IOException ex) {
            }
        }
    }

    private static void loadScene(int index) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = openSeekedResource("/c.bin", index);
            // getEntrySize relies on indexTable still holding the table openSeekedResource just
            // filled; the finally block clears it only afterwards.
            sceneBytes = new byte[getEntrySize(index)];
            dataInputStream.readFully(sceneBytes, 0, sceneBytes.length);
        } catch (Exception ex) {
            logError("scene");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                    indexTable = null;
                    System.gc();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Parses sceneBytes from offset 0: a byte count of tile bytes, a 2-byte count of tile indices,
     * then a 2-byte sprite count with one variable-length record per sprite. Returns the offset
     * just past the sprites, which parseLayers takes next.
     */
    private static int parseScene() {
        int offset = 0;
        sceneByteCount = readByte(sceneBytes, offset);
        offset++;
        tileBytes = new byte[sceneByteCount];
        for (int i = 0; i < sceneByteCount; i++) {
            tileBytes[i] = readByte(sceneBytes, offset);
            offset++;
        }
        tileEntryCount = readUnsigned(sceneBytes, offset, 2);
        offset += 2;
        tileIndices = new short[tileEntryCount];
        for (int i = 0; i < tileEntryCount; i++) {
            tileIndices[i] = (short)readUnsigned(sceneBytes, offset, 2);
            offset += 2;
        }
        spriteCount = readUnsigned(sceneBytes, offset, 2);
        offset += 2;
        spriteOffsets = new int[spriteCount];
        spriteBoundsX = new short[spriteCount * 4];
        spriteBoundsY = new short[spriteCount * 4];
        for (int i = 0; i < spriteCount; i++) {
            spriteOffsets[i] = offset;
            // Bounds sit 14 bytes into each record, past the 2-byte length and 12 header bytes;
            // set A fills bytes 14..21 and set B bytes 22..29, each as four 2-byte values, stored
            // four per sprite.
            spriteBoundsX[(i<<2) + 0] = (short)readUnsigned(sceneBytes, offset + 10 + 3 + 1, 2);
            spriteBoundsX[(i<<2) + 1] = (short)readUnsigned(sceneBytes, offset + 12 + 3 + 1, 2);
            spriteBoundsX[(i<<2) + 2] = (short)readUnsigned(sceneBytes, offset + 14 + 3 + 1, 2);
            spriteBoundsX[(i<<2) + 3] = (short)readUnsigned(sceneBytes, offset + 16 + 3 + 1, 2);
            spriteBoundsY[(i<<2) + 0] = (short)readUnsigned(sceneBytes, offset + 18 + 3 + 1, 2);
            spriteBoundsY[(i<<2) + 1] = (short)readUnsigned(sceneBytes, offset + 20 + 3 + 1, 2);
            spriteBoundsY[(i<<2) + 2] = (short)readUnsigned(sceneBytes, offset + 22 + 3 + 1, 2);
            spriteBoundsY[(i<<2) + 3] = (short)readUnsigned(sceneBytes, offset + 24 + 3 + 1, 2);
            // A record spans its 2-byte length field, 12 fixed bytes and the length it declares,
            // e.g. a length of 20 advances offset by 34.
            offset += 2 + 12 + readUnsigned(sceneBytes, offset, 2);
        }
        // Scene sprites take the first spriteCount object slots; removeObject treats indices below
        // this count as fixed slots.
        activeCount = spriteCount;
        return offset;
    }

    /**
     * spriteBoundsY is left set here; it is replaced on the next parseScene.
     */
    private static void clearSceneTiles() {
        sceneByteCount = 0;
        tileBytes = null;
        spriteCount = 0;
        tileEntryCount = 0;
        tileIndices = null;
        spriteOffsets = null;
        spriteBoundsX = null;
    }

    private static void clearSceneLayers() {
        layerGroupCount = 0;
        layerIds = null;
        layerCounts = null;
        layerFrames = null;
        layerData = null;
    }

    /**
     * Layer block: a count byte, then per layer a 2-byte id, a count byte and for each entry a
     * 2-byte frame and a count byte of 10-byte records. A zero count consumes only its own byte
     * and keeps the previous layer arrays.
     */
    private static int parseLayers(int offset) {
        layerGroupCount = readByte(sceneBytes, offset);
        if (layerGroupCount == 0) {
            return offset + 1;
        }
        offset++;

        layerIds = new short[layerGroupCount];
        layerCounts = new short[layerGroupCount];
        layerFrames = new short[layerGroupCount][];
        layerData = new byte[layerGroupCount][][];
        for (int i = 0; i < layerGroupCount; i++) {
            layerIds[i] = readShort(sceneBytes, offset);
            offset += 2;
            int entryCount = readByte(sceneBytes, offset);
            offset++;

            layerCounts[i] = (short)entryCount;
            layerFrames[i] = new short[entryCount];
            layerData[i] = new byte[entryCount][];
            for (int k = 0; k < entryCount; k++) {
                layerFrames[i][k] = readShort(sceneBytes, offset);
                offset += 2;
                // The record count is a signed byte, so counts above 127 give a negative array
                // size and throw.
                byte recordCount = readByte(sceneBytes, offset);
                offset++;
                layerData[i][k] = new byte[recordCount * 10];
                copyBytes(sceneBytes, offset, layerData[i][k]);
                offset += layerData[i][k].length;
            }
        }
        return offset;
    }

    private static void loadAnimations() {
        DataInputStream dataInputStream = null;
        if (animations == null) {
            try {
                dataInputStream = openResource("/a.bin");
                // The first short of a.bin is used as the entry count; the per-animation index
                // table is read again by openSeekedResource.
                animationCount = dataInputStream.readShort();
                animations = new AnimationData[animationCount];
                animationFlags = new int[animationCount];
            } catch (Exception ex) {
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                        dataInputStream = null;
                        indexTable = null;
                        System.gc();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        try {
            // Seeking entry 0 and then reading all entries in order assumes the animations are
            // stored back to back, each behind a 2-byte prefix skipped below.
            dataInputStream = openSeekedResource("/a.bin", 0);
            for (int i = 0; i < animationCount; i++) {
                dataInputStream.readUnsignedShort();
                AnimationData animation = new AnimationData();
                animation.load(dataInputStream);
                animations[i] = animation;
                animationFlags[i] = animation.version;
            }
        } catch (Exception ex) {
            logError("all anim");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                    indexTable = null;
                    System.gc();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Loads and caches one animation on first use; repeat calls return the cached instance. If the
     * count header fails to load, animations stays null and the lookup below throws.
     */
    private static AnimationData getAnimation(int offset) {
        DataInputStream dataInputStream = null;

        if (animations == null) {
            try {
                dataInputStream = openResource("/a.bin");
                animationCount = dataInputStream.readShort();
                animations = new AnimationData[animationCount];
                animationFlags = new int[animationCount];
            } catch (Exception ex) {
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                        dataInputStream = null;
                        indexTable = null;
                        System.gc();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        try {
            if (animations[offset] == null) {
                dataInputStream = openSeekedResource("/a.bin", offset);
                dataInputStream.readUnsignedShort();
                AnimationData animation = new AnimationData();
                animation.load(dataInputStream);
                animations[offset] = animation;
                animationFlags[offset] = animation.version;
            }
        } catch (Exception ex) {
            logError("anim");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                    indexTable = null;
                    System.gc();
                } catch (IOException ex) {
                }
            }
        }
        return animations[offset];
    }

    /**
     * Gathers, in order, the frame ids of every listed animation whose flag bit 0 is clear into
     * frameIndices. Animations with bit 0 set add nothing.
     */
    private static void collectFrames(short[] array) {
        int length = 0;
        for (int i = 0; i < array.length; i++) {
            AnimationData animation = animations[array[i]];
            if ((animation.version & 1) == 0) {
                length += animation.frameIndexes.length;
            }
        }
        frameIndices = new short[length];
        // n starts at -1 and is incremented before each store, so the first id lands at index 0.
        int n = -1;
        for (int i = 0; i < array.length; i++) {
            AnimationData animation = animations[array[i]];
            if ((animation.version & 1) == 0) {
                for (int j = 0; j < animation.frameIndexes.length; j++) {
                    n++;
                    frameIndices[n] = (short)animation.frameIndexes[j];
                }
            }
        }
    }

    /**
     * Sorts the requested image indices in place, which the caller sees, so that /ai.bin can be
     * read in one forward pass. The array must not be empty, as gaps[0] is read without a check.
     */
    private static void loadAnimImages(short []frameIds) {
        if (frameImages == null) {
            frameImages = new Image[ImageTables.frameFiles.length];
        }
        int last = frameIds.length - 1;
        for (int i = 0; i < frameIds.length - 1; i++) {
            for (int j = 0; j < last - i; j++) {
                if (frameIds[j] > frameIds[j + 1]) {
                    short t = frameIds[j];
                    frameIds[j] = frameIds[j + 1];
                    frameIds[j + 1] = t;
                }
            }
        }
        // gaps between consecutive sorted image indices, used to skip unneeded entries
        int gaps[] = new int[frameIds.length];
        // gaps[0] is the number of entries before the first index; later values count entries to
        // skip between neighbours. Example: sorted 2, 3, 7 gives 2, 0, 3.
        gaps[0] = frameIds[0];
        for(int i = 0; i < gaps.length-1; i++) {
            gaps[i+1] = (frameIds[i+1] - frameIds[i])-1;
        }
        try {
            DataInputStream dataInputStream = openResource("/ai.bin");
            indexCount = dataInputStream.readUnsignedShort();
            indexTable = new byte[indexCount * 6];
            dataInputStream.readFully(indexTable, 0, indexTable.length);
            // The stream only moves forward: a zero gap with the image already cached skips that
            // entry, so the next gap is counted from the position after it.
            for(int i = 0; i < gaps.length; i++) {
                if(gaps[i] == 0) {
                    if (frameImages[frameIds[i]] == null) {
                        int length = dataInputStream.readUnsignedShort();
                        byte imageData[] = new byte[length];
                        dataInputStream.read(imageData);
                        frameImages[frameIds[i]] = Image.createImage(imageData, 0, imageData.length);
                    } else {
                        dataInputStream.skip(dataInputStream.readUnsignedShort());
                    }
                } else {
                    if(gaps[i] > 0) {
                        for(int j = 0; j < gaps[i]; j++) {
                            // Each skipped entry is a 2-byte length followed by that many bytes.
                            dataInputStream.skip(dataInputStream.readUnsignedShort());
                        }
                        int length = dataInputStream.readUnsignedShort();
                        byte imageData[] = new byte[length];
                        dataInputStream.read(imageData);
                        frameImages[frameIds[i]] = Image.createImage(imageData, 0, imageData.length);
                    }
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
            logError("   error animation image");
        }
    }

    /**
     * Decodes the frames of one animation into the shared frameImages table, then gives every
     * active object using that animation its own array pointing at those images. Animations with
     * flag bit 0 set are skipped entirely.
     */
    private static void loadFrameImages(int animationId, boolean fromPack) {
        if (frameImages == null) {
            frameImages = new Image[ImageTables.frameFiles.length];
        }
        AnimationData animation = animations[animationId];
        DataInputStream stream;
        if ((animation.version & 1) == 0) {
            for (int i = 0; i < animation.frameIndexes.length; i++) {
                int imageOffset = animation.frameIndexes[i];
                if (frameImages[imageOffset] == null) {
                    // From /ai.bin each frame is found through the index table; otherwise it is
                    // loaded as a separate file named in ImageTables.frameFiles.
                    if(fromPack)
                    {
                        stream = null;
                        try {
                            stream = openSeekedResource("/ai.bin", imageOffset);
                            int length = stream.readUnsignedShort();
                            byte imageData[] = new byte[length];
                            stream.read(imageData);
                            frameImages[imageOffset] = Image.createImage(imageData, 0, imageData.length);
                        } catch (Exception ex) {
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                    indexTable = null;
                                    System.gc();
                                } catch (IOException ex) {
                                }
                            }
                        }
                    }
                    else
                    {
                        try {
                            frameImages[imageOffset] = Image.createImage("/" + ImageTables.frameFiles[imageOffset]);
                        } catch (Exception ex) {
                            logError("   error animation image");
                        }
                    }
                }
            }
            for (int i = 0; i < activeCount; i++) {
                if (allSprites[i] != null && allSprites[i].animation != null && allSprites[i].kind == animationId) {
                    allSprites[i].frames = new Image[animation.frameIndexes.length];
                    for (int j = 0; j < animation.frameIndexes.length; j++) {
                        allSprites[i].frames[j] = frameImages[animation.frameIndexes[j]];
                    }
                }
            }
        }
    }

    public static Image getImage(int index) {
        // Cached by index; a failed load leaves the slot null and returns null, so the next call
        // tries again.
        if (cache[index] == null) {
            try {
                cache[index] = Image.createImage(GameCanvas.class.getResourceAsStream(ImagePaths.paths[index]));
            } catch (IOException ex) {
                logError("!!! " + ImagePaths.paths[index]);
            }
        }
        return (Image) cache[index];
    }

    /**
     * Drops only the first cache slot holding this image.
     */
    private static void releaseImage(Image image) {
        if (image != null) {
            for (int i = 0; i < cache.length; ++i) {
                if (image.equals(cache[i])) {
                    cache[i] = null;
                    return;
                }
            }
        }
    }

    public static void clearImage(int index) {
        cache[index] = null;
    }

    private static void resetObjects() {
        visibleCount = 0;
        activeCount = 0;
        for (int i = 0; i < capacity; i++) {
            allSprites[i].reset();
            allSprites[i].frames = null;
            allSprites[i].index = -1;
        }
    }

    private static void initObjects() {
        visibleCount = 0;
        activeCount = 0;
        allSprites = new Sprite[capacity];
        visibleEntities = new Sprite[capacity];
        for (int i = 0; i < capacity; i++) {
            allSprites[i] = new Sprite();
            allSprites[i].index = -1;
        }
        freeSlot = capacity;
        reusedCount = 0;
    }

    /**
     * With pooled set, objects are taken from the end of allSprites downward, so pooled objects and
     * scene slots must not meet; otherwise a fresh object is made, not stored in allSprites.
     */
    private static Sprite spawnObject(int initType, int worldZ, boolean pooled) {
        getAnimation(initType);
        loadFrameImages(initType, true);
        Sprite object ;
        if (pooled){
            freeSlot--;
            object = allSprites[freeSlot].init(freeSlot, initType, worldZ);
            allSprites[freeSlot].registerPlayer();
            reusedCount++;
        }else{
            object = new Sprite();
            object.init(freeSlot, initType, worldZ);
            object.registerPlayer();
        }
        return object;
    }

    private static void swapObjects(final Sprite[] array, final int a, final int b) {
        final Sprite e = array[a];
        array[a] = array[b];
        array[b] = e;
    }

    public static Sprite getObject(int index) {
        return allSprites[index];
    }

    /**
     * Scene sprite slots stay in place, flagged and reset, keeping their index as zIndex; other
     * objects are swapped toward the end and the live count drops by one.
     */
    private static void removeObject(int index) {
        if(index < spriteCount) {
            allSprites[index].reset();
            allSprites[index].index = index;
            allSprites[index].setFlag(28, true);
        } else {
            for (int i = index; i < activeCount && index < activeCount; i++) {
                // After the first swap the removed object sits at i, with index -1.
                if (allSprites[i].index > -1 || i > index) {
                    // Reads allSprites[i + 1], so the last live slot must have a slot after it in the
                    // array.
                    allSprites[i + 1].index--;
                    allSprites[i].index = -1;
                    allSprites[i].reset();
                    swapObjects(allSprites, i + 1, i);
                }
            }
            activeCount--;
        }
        // The visible list is rebuilt after any removal so it never holds a removed object.
        updateVisible();
    }

    private static void addVisible(int index) {
        Sprite sprite;
        AnimationData anim = (sprite = allSprites[index]).animation;
        // Only objects with an index of 0 or more, without flag 80 and with a loaded animation
        // whose flag bit 0 is clear are drawn.
        if (sprite.index <= -1 || sprite.hasFlag(80) || anim == null) {
            return;
        }
        if ((anim.version & 1) != 0) {
            return;
        }
        visibleEntities[visibleCount] = sprite;
        visibleCount++;
    }

    /**
     * visibleEntities holds the drawable objects in allSprites order; visibleCount is its length.
     */
    public static void updateVisible() {
        visibleCount = 0;
        for (int i = 0; i < activeCount; i++) {
            addVisible(i);
        }
    }

    private static void logError(String str) {
        System.out.println(str);
    }

    private static DataInputStream openResource(String path) {
        return new DataInputStream(GameCanvas.class.getResourceAsStream(path));
    }

    // Reads the table of 6-byte index entries at the start of a packed resource
    // and skips the stream forward to the data of entry num.
    private static DataInputStream openSeekedResource(String path, int num) throws Exception {
        DataInputStream inputStream = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
        indexCount = inputStream.readUnsignedShort();
        indexTable = new byte[indexCount * 6];
        inputStream.readFully(indexTable, 0, indexTable.length);
        short length = 0;
        int start = 0;
        // Each index entry is 6 bytes: a 4-byte cumulative end offset, then a 2-byte field read
        // here as a signed short, so 0xFFFF becomes -1.
        length = (short)readUnsigned(indexTable, (num - 0) * 6 + 4, 2);
        // A -1 entry has no own link; the data start is taken from the previous entry's end
        // offset, walking further back while that offset is also -1.
        if (length == -1) {
            if(num > 0) {
                start = readUnsigned(indexTable, ((num -1) - 0) * 6, 4);
            } else {
                start = 0;
            }
            num += -1;
            while (start == -1) {
                start = readUnsigned(indexTable, (num - 0) * 6, 4);
                num += -1;
            }
            // skip() may skip fewer bytes than asked; callers read right after this and assume the
            // stream sits exactly at start.
            inputStream.skip(start);
            return inputStream;
        }

        // Otherwise the 2-byte field names another entry whose data is shared; its start is the
        // end offset of the entry before it, e.g. a field of 3 reads the offset stored at bytes
        // 12..15.
        if (length > 0) {
            start = readUnsigned(indexTable, (length - 0 - 1) * 6, 4);
        }
        // Walks back over entries whose offset reads as -1 until a real start is found; a field of
        // 0 leaves start at 0, so the loop does not run.
        for (int f = length - 0 - 1; start == -1; f--) {
            start = readUnsigned(indexTable, (f - 0) * 6, 4);
        }
        inputStream.skip(start);
        return inputStream;
    }

    /**
     * Size of entry index from the most recently read index table: its end offset minus the
     * previous entry's end, with entry 0 starting at 0. Example: ends of 40 and 100 give a size of
     * 60 for entry 1. Must be called before indexTable is cleared.
     */
    private static int getEntrySize(int index) {
        int val = 0;
        if (index > 0) {
            val = readUnsigned(indexTable, (index - 1) * 6, 4);
        }
        return readUnsigned(indexTable, index * 6, 4) - val;
    }

    /**
     * Big-endian unsigned read of count bytes; with count 4 a top bit set wraps to a negative int,
     * which is how the -1 offset markers show up.
     */
    public static final int readUnsigned(byte[] array, int start, int count) {
        int res = 0;
        for (int i = start; i < start + count; i++) {
            res = (res << 8) | (array[i] & 0xff);
        }
        return res;
    }

    /**
     * Big-endian signed 16-bit read; the low byte is masked so it is not sign-extended.
     */
    public static short readShort(byte[] array, int start) {
        return (short) ((array[start] << 8) + (array[start + 1] & 0xff));
    }

    public static byte readByte(byte[] array, int start) {
        return array[start];
    }

    private static byte[] copyBytes(byte array[], int start, byte dest[]) {
        System.arraycopy(array, start, dest, 0, dest.length);
        return dest;
    }

    private static void loadSound(int type) {
        if (players[type] == null) {
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = openSeekedResource("/sd.bin", type);
                byte s[] = new byte[getEntrySize(type)];
                dataInputStream.readFully(s, 0, s.length);
                ByteArrayInputStream byteRead = new ByteArrayInputStream(s);
                // The whole entry is copied into memory first, so the Player does not depend on
                // the resource stream closed below.
                players[type] = Manager.createPlayer(byteRead, "audio/midi");
                players[type].realize();
                ((VolumeControl) players[type].getControl("VolumeControl")).setLevel(audioSetting * 20);
                byteRead.close();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                        indexTable = null;
                        System.gc();
                    } catch (IOException ex) {
                    }
                }
            }
            // Set even when loading fails, so the next play waits out the 100 ms gap.
            lastSoundTime = System.currentTimeMillis();
        }
    }

    public static void playSound(int soundId, int loopCount) {
        if (soundId < 0) {
            return;
        }
        currentLoopCount = loopCount;
        currentSoundId = soundId;
        if (musicPlaying && !isHidden) {
            // The sound table is sized from the entry count of sd.bin's index, read once.
            if (players == null) {
                try {
                    DataInputStream dataInputStream = openSeekedResource("/sd.bin", 0);
                    dataInputStream.close();
                    players = new Player[indexCount];
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            loadSound(soundId);
            // A playing or missing clip stops the last one played.
            if(players[soundId] == null || players[soundId].getState() == Player.STARTED) {
                stopCurrentSound();
            }
            try {
                // keep at least 100 ms between sound operations
                if(System.currentTimeMillis() - lastSoundTime < 100L) {
                    Thread.sleep(100L);
                }
                currentLoopCount = loopCount;
                currentSoundId = soundId;
                // loopCount goes to the Player: -1 loops forever, 0 is rejected by the
                // Player.
                players[soundId].setLoopCount(loopCount);
                ((VolumeControl) players[soundId].getControl("VolumeControl")).setLevel(audioSetting * 20);
                players[soundId].start();
            } catch (Exception e) {
                logError("pSd");
            }
        }
    }

    /**
     * Stop keeps the Player for reuse; close also forgets the current sound, and the slot still
     * holds the closed Player.
     */
    private static void stopSound(int clip, boolean deallocate) {
        if (clip >= 0 && players != null && players[clip] != null) {
            try {

                players[clip].stop();
                if (deallocate) {
                    players[clip].close();
                    currentSoundId = -1;
                    currentLoopCount = -1;
                    System.gc();
                }
                lastSoundTime = System.currentTimeMillis();
            } catch (Exception e) {
                logError("sSd");
            }
        }
    }

    private static void stopCurrentSound() {
        stopSound(currentSoundId, false);
    }

    /**
     * Keys pending from the last frame are merged into releasedKeys before the per-frame key state is
     * cleared; angleTable must hold at least 32 entries.
     */
    public static void resetFlags() {
        releasedKeys |= pendingKeys;
        firstTapKeys = 0;
        doubleTappedKeys = 0;
        pendingKeys = 0;
        keyState = 0;
        framesSincePress = 0;
        keysDown = 0;
        for(int i = 0; i < 32; i++) {
            angleTable[i] = 0;
        }
    }

    private static int getKeysDown() {
        return keysDown;
    }

    private static void updateButtonState() {
        int buttons = getKeysDown();
        // Keys newly down this frame: bits set now but not last frame. Despite the name, a key
        // counts as "pressed" here on the frame it goes down.
        pendingKeys = ~keyState & buttons;
        // Keys that were down last frame and are up now.
        releasedKeys = keyState & ~buttons;
        keyState = buttons;
        // Frames since the last fresh press; a second press of the same keys within 3 frames
        // counts as a double tap.
        ++framesSincePress;
        if (pendingKeys != 0) {
            // Double tap: the same key set pressed again before framesSincePress reaches 4. doubleTappedKeys
            // holds those keys for one frame, and clearing firstTapKeys stops a third press from
            // chaining on.
            if (firstTapKeys != 0 && framesSincePress < 4 && firstTapKeys == pendingKeys) {
                doubleTappedKeys = pendingKeys;
                firstTapKeys = 0;
                return;
            }
            // Any other fresh press starts a new window and becomes the key set a following press
            // must match.
            framesSincePress = 0;
            doubleTappedKeys = 0;
            firstTapKeys = pendingKeys;
        } else if (doubleTappedKeys != 0) {
            doubleTappedKeys = 0;
        }
    }
    
    
    /**
     * True while any bit of keys is down in the state sampled by the last updateButtonState call.
     */
    public static boolean isKeyHeld(final int keys) {
        return (keyState & keys) != 0x0;
    }
    
    /**
     * True only on the frame a key in keys went down, not while it stays held.
     */
    public static boolean isKeyPressed(final int keys) {
        return (pendingKeys & keys) != 0x0;
    }

    /**
     * Events only set bits in keysDown; the per-frame edge and double-tap state is derived later by
     * updateButtonState.
     */
    public final void keyPressed(final int k) {
        pressKey(keyToBitmap(k));
    }
    
    public final void keyReleased(final int k) {
        releaseKey(keyToBitmap(k));
    }
    
    /**
     * keysDown is a bitmask, so several keys can be held at once and a repeated press of a held key
     * changes nothing.
     */
    private static void pressKey(final int keys) {
        keysDown |= keys;
    }
    
    private static void releaseKey(final int keys) {
        keysDown &= ~keys;
    }
    
    /**
     * 将按键码转换为按键位标志
     */
    private int keyToBitmap(int keyCode) {
        // Digit keys 0-9 and the * and # keys each map to one bit from 128 up to 1048576.
        // Directions use bits 1-8 and soft keys 16-64, so no two keys share a bit.
        switch (keyCode) {
            case Canvas.KEY_NUM0: {
                keyCode = 65536;
                break;
            }
            case Canvas.KEY_NUM1: {
                keyCode = 4096;
                break;
            }
            case Canvas.KEY_NUM2: {
                keyCode = 256;
                break;
            }
            case Canvas.KEY_NUM3: {
                keyCode = 8192;
                break;
            }
            case Canvas.KEY_NUM4: {
                keyCode = 512;
                break;
            }
            case Canvas.KEY_NUM5: {
                keyCode = 128;
                break;
            }
            case Canvas.KEY_NUM6: {
                keyCode = 1024;
                break;
            }
            case Canvas.KEY_NUM7: {
                keyCode = 16384;
                break;
            }
            case Canvas.KEY_NUM8: {
                keyCode = 2048;
                break;
            }
            case Canvas.KEY_NUM9: {
                keyCode = 32768;
                break;
            }
            case Canvas.KEY_STAR: {
                keyCode = 524288;
                break;
            }
            case Canvas.KEY_POUND: {
                keyCode = 1048576;
                break;
            }
            default: {
                try {
                    // getGameAction may throw for codes the device does not know; that exception
                    // is swallowed and the raw code falls through to the soft-key check.
                    final int action = this.getGameAction(keyCode);
                    switch (action) {
                        case Canvas.RIGHT: {
                            keyCode = 2;
                            return keyCode;
                        }
                        case Canvas.UP: {
                            keyCode = 4;
                            return keyCode;
                        }
                        case Canvas.LEFT: {
                            keyCode = 1;
                            return keyCode;
                        }
                        case Canvas.DOWN: {
                            keyCode = 8;
                            return keyCode;
                        }
                    }
                }
                catch (final Exception ex) {
                }
                // 软键码（部分机型为正数）
                switch (Math.abs(keyCode)) {
                    case 20:
                    case 5: {
                        keyCode = 16;
                        return keyCode;
                    }
                    case 21:
                    case 6: {
                        keyCode = 32;
                        return keyCode;
                    }
                    case 22:
                    case 7: {
                        keyCode = 64;
                        return keyCode;
                    }
                    default: {
                        keyCode = 0;
                        return keyCode;
                    }
                }
            }
        }
        return keyCode;
    }

    public static void drawRegionSprite(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor, final boolean buffered, final int originX, final int originY) {
        // The offset comes back packed: x shift in the high 16 bits and y shift in the low 16.
        final int offset = computeAnchorOffset(anchor, transform, width, height);
        final int drawX = x - ((short)(offset >> 16) & 0xFFFF);
        final int drawY = y - (short)(offset & 0xFFFF);
        if (buffered) {
            // Buffered drawing: originX/originY are subtracted and the result is re-based to half the
            // buffer width and the full buffer height. The final anchor is always top-left (20),
            // because the offset is already applied.
            bufferGraphics.drawRegion(image, srcX, srcY, width, height, transform, drawX - originX + frameImage.getWidth() / 2, drawY - originY + frameImage.getHeight(), 20);
            return;
        }
        graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 20);
    }

    public static void drawTileFrame(final Graphics graphics, final int frame, final Image image, final int x, final int y, final int transform, final int anchor, final int cellWidth, final int cellHeight) {
        // Frame -1 means draw nothing.
        if (frame == -1) {
            return;
        }
        // Frames run row by row across a sheet of cellWidth x cellHeight cells. For example, a 105-wide sheet
        // with 21-wide cells has 5 per row, so frame 7 is at column 2, row 1.
        final int perRow = image.getWidth() / cellWidth;
        drawRegionSprite(graphics, image, frame % perRow * cellWidth, frame / perRow * cellHeight, cellWidth, cellHeight, transform, x, y, anchor, false, x, y);
    }

    public static void drawNumber(final Graphics graphics, final Image image, final String text, final String glyphs, final int x, final int y, final int glyphWidth, final int glyphHeight, int anchorOffset, final int dx, final int minDigits) {
        final StringBuffer padded;
        (padded = new StringBuffer()).append(text);
        // Left-pads with zeros to at least minDigits digits; longer strings are not cut. For example,
        // "42" with minDigits=4 becomes "0042".
        for (int length = padded.length(), i = 0; i < minDigits - length; ++i) {
            padded.insert(0, "0");
        }
        final String string = padded.toString();
        final int count = string.length();
        // The anchor is applied to the whole string. Its width is length*glyphWidth+dx, and that
        // counts one more trailing gap than is drawn.
        anchorOffset = computeAnchorOffset(anchorOffset, 0, count * glyphWidth + dx, glyphHeight);
        int penX = x - ((anchorOffset & 0xFFFF0000) >> 16);
        final int penY = y - (anchorOffset & 0xFFFF);
        for (int j = 0; j < count; ++j) {
            final int index;
            // Glyph i of the strip is the i-th character of glyphs. Characters missing from glyphs draw
            // nothing but still advance the pen.
            if ((index = glyphs.indexOf(string.charAt(j))) != -1) {
                drawRegionSprite(graphics, image, index * glyphWidth, 0, glyphWidth, glyphHeight, 0, penX, penY, 0, false, 0, 0);
            }
            penX += glyphWidth + dx;
        }
    }

    public static void fillScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        // The screen is assumed to be 240x320, and that size is hard-coded here.
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * anchor holds Graphics anchor flags (HCENTER=1, VCENTER=2, RIGHT=8, BOTTOM=32). Returns the shift
     * to subtract as (dx<<16)|dy. For example, a 20x10 box with HCENTER|BOTTOM gives (10<<16)|10.
     */
    private static int computeAnchorOffset(final int anchor, int transform, int width, int height) {
        int dx = 0;
        int dy = 0;
        // Transform bit 4 is the axis swap of the 90/270 rotations, so width and height trade
        // places before the anchor is resolved.
        if ((transform & 0x4) != 0x0) {
            final int swap = width;
            width = height;
            height = swap;
        }
        // BASELINE (64) has no meaning for an image region and is rejected.
        if ((anchor & 0x40) != 0x0) {
            throw new IllegalArgumentException();
        }
        if ((anchor & 0x1) != 0x0) {
            dx = width >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            dx = width;
        }
        if ((anchor & 0x2) != 0x0) {
            dy = height >> 1;
        }
        else if ((anchor & 0x20) != 0x0) {
            dy = height;
        }
        return dx << 16 | dy;
    }

    private static String[] wrapText(final String text, final Font font, final int maxWidth, final char separator) {
        final Vector<String> vector = new Vector<String>();
        try {
            // A trailing separator is appended so the last line is flushed by the same path as
            // the others.
            final String string = text + separator;
            int lineStart = 0;
            int j = 0;
            int breakAt = 0;
            while (j < string.length()) {
                final char ch;
                final boolean atSeparator = (ch = string.charAt(j)) == separator;
                // Break candidates are a space or comma, the terminator, or any character of 255
                // and above (e.g. CJK), so wide text can break between any two glyphs.
                if (((ch == ' ' || ch == ',') && isUnicode(ch)) || atSeparator || !isUnicode(ch)) {
                    breakAt = j;
                }
                final boolean tooWide = font.stringWidth(string.substring(lineStart, j + 1)) > maxWidth;
                if (tooWide || atSeparator) {
                    // When the text overflows, the break is forced at the current character, which
                    // then starts the next line. Earlier candidates are ignored.
                    if (tooWide) {
                        breakAt = j;
                    }
                    vector.addElement(string.substring(lineStart, breakAt));
                    if (atSeparator) {
                        // After a terminator, that separator character is skipped; after a width
                        // break, nothing is dropped.
                        lineStart = breakAt + 1;
                    }
                    else {
                        lineStart = breakAt;
                    }
                }
                ++j;
            }
        }
        catch (final Exception ex) {
            // On any failure, the lines found so far are still returned.
            logError("subS");
        }
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    private static boolean isUnicode(final char c) {
        boolean result = false;
        if ((short) c < 255) {
            result = true;
        }
        return result;
    }

    private static String[] loadTextLines(final String path) {
        final StringBuffer sb = new StringBuffer();
        final Vector<String> vector = new Vector<String>();
        try {
            final DataInputStream dataInputStream = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
            // Skips a 2-byte header (such as a byte-order mark). The rest is read as big-endian
            // UTF-16 chars.
            dataInputStream.skip(2L);
            char ch;
            // A char can never equal -1, so the loop ends only through EOFException.
            while ((ch = dataInputStream.readChar()) != -1) {
                if (ch == '\n') {
                    // Drops the character before each newline, which assumes CRLF line ends. An
                    // empty line with a bare LF would throw here.
                    sb.deleteCharAt(sb.length() - 1);
                    vector.addElement(sb.toString());
                    sb.delete(0, sb.length());
                }
                else {
                    sb.append(ch);
                }
            }
            dataInputStream.close();
        }
        catch (final EOFException ex) {}
        catch (final IOException ex2) {
            logError(path);
        }
        // Keeps a final line that has no newline after it.
        if (sb.length() > 0) {
            vector.addElement(sb.toString());
        }
        final String[] strings = new String[vector.size()];
        vector.copyInto(strings);
        return strings;
    }

    public static void drawIconType1(final Graphics graphics, final int x, final int y) {
        // All icons are 21x21 cells of image 57. Types 2 and 4 shift left by one cell; every type
        // is drawn one cell above y.
        drawTileFrame(graphics, 1, getImage(57), x, y - 21, 0, 20, 21, 21);
    }
    
    private static void drawIconType2(final Graphics graphics, final int x, final int y) {
        drawTileFrame(graphics, 2, getImage(57), x - 21, y - 21, 0, 20, 21, 21);
    }
    
    private static void drawIconType3(final Graphics graphics, final int x, final int y) {
        drawTileFrame(graphics, 3, getImage(57), x, y - 21, 0, 20, 21, 21);
    }
    
    public static void drawIconType4(final Graphics graphics, final int x, final int y) {
        drawTileFrame(graphics, 4, getImage(57), x - 21, y - 21, 0, 20, 21, 21);
    }
    
    private static void drawSoundPrompt(final Graphics graphics) {
        drawTileFrame(graphics, 5, getImage(57), 120, 160, 0, 3, 21, 21);
        graphics.setColor(-1);
        graphics.drawString("\u662F\u5426\u5F00\u542F\u58F0\u97F3？", 120 - (font.stringWidth("\u662F\u5426\u5F00\u542F\u58F0\u97F3？") >> 1), 180, 0);
    }
    
    private void sortSprites(final Sprite[] sprites, final int count) {
        if (count > 1) {
            // The array is split into halves copied out of it. After the recursive sort, merging
            // writes the result back into sprites.
            final Sprite[] left = new Sprite[count >> 1];
            final Sprite[] right = new Sprite[count - (count >> 1)];
            for (int i = 0; i < count >> 1; ++i) {
                left[i] = sprites[i];
            }
            for (int j = count >> 1; j < count; ++j) {
                right[j - (count >> 1)] = sprites[j];
            }
            this.sortSprites(left, count >> 1);
            this.sortSprites(right, count - (count >> 1));
            // In this mode the sorted halves are ignored, and a pairwise pass swaps any two
            // sprites whose screen boxes overlap in a set order. This is quadratic, with
            // cellIndexB positions unpacked as high=x, low=y.
            if (GameCanvas.sortInPlace) {
                for (int k = 0; k < count; ++k) {
                    for (int l = k + 1; l < count; ++l) {
                        final int cellA = cellIndexB(sprites[k].offsetX, sprites[k].offsetY * sprites[k].stance);
                        final short yA = (short)(cellA & 0xFFFF);
                        final short xA = (short)(cellA >> 16 & 0xFFFF);
                        final int rightA = xA + sprites[k].cellBox[2];
                        final int bottomA = yA + sprites[k].cellBox[3];
                        final int cellB = cellIndexB(sprites[l].offsetX, sprites[l].offsetY * sprites[l].stance);
                        final short yB = (short)(cellB & 0xFFFF);
                        final short xB = (short)(cellB >> 16 & 0xFFFF);
                        final int rightB = xB + sprites[l].cellBox[2];
                        final int bottomB = yB + sprites[l].cellBox[3];
                        if (bottomA > yB && rightA > xB && (yA >= bottomB || xA >= rightB)) {
                            final Sprite sprite = sprites[l];
                            sprites[l] = sprites[k];
                            sprites[k] = sprite;
                        }
                    }
                }
            }
            else {
                mergeSprites(sprites, left, right, count >> 1, count - (count >> 1));
            }
        }
    }
    
    private static void mergeSprites(final Sprite[] sprites, final Sprite[] left, final Sprite[] right, final int leftCount, final int rightCount) {
        int i = 0;
        int j = 0;
        int k = 0;
        while (i < leftCount + rightCount) {
            // Sprites from the left half win when compareSpriteSize is true. Once one side is
            // empty, the other is copied through.
            if (j < leftCount && k < rightCount && compareSpriteSize(left[j], right[k])) {
                sprites[i] = left[j];
                ++j;
            }
            else if (j < leftCount && k < rightCount && !compareSpriteSize(left[j], right[k])) {
                sprites[i] = right[k];
                ++k;
            }
            else if (j >= leftCount) {
                sprites[i] = right[k];
                ++k;
            }
            else if (k >= rightCount) {
                sprites[i] = left[j];
                ++j;
            }
            ++i;
        }
    }
    
    private static int[] getImagePixels(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }
    
    private static Image createImageFromPixels(final int[] pixels, final int width, final int height) {
        return Image.createRGBImage(pixels, width, height, true);
    }
    
    private static Image invertImageColors(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] imagePixels = getImagePixels(image);
        int red = 0;
        int green = 0;
        int blue = 0;
        int alpha = 0;
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                // Opaque white is made transparent black first, so it inverts to opaque white.
                if (imagePixels[i * width + j] == -1) {
                    imagePixels[i * width + j] = 16777215;
                }
                red = (0xFF & imagePixels[i * width + j] >> 16);
                green = (0xFF & imagePixels[i * width + j] >> 8);
                blue = (0xFF & imagePixels[i * width + j]);
                red = 255 - red;
                green = 255 - green;
                blue = 255 - blue;
                // Alpha is kept unchanged; a signed shift gives -1 for opaque, which still packs
                // to 0xFF after <<24.
                alpha = ((imagePixels[i * width + j] & 0xFF000000) >> 24);
                imagePixels[i * width + j] = (alpha << 24 | red << 16 | green << 8 | blue);
            }
        }
        return createImageFromPixels(imagePixels, width, height);
    }
    
    private static boolean compareSpriteSize(final Sprite sprite, final Sprite sprite2) {
        final boolean b = false;
        boolean result = false;
        // Types 5-7 sort before type 4, 6-7 before 5, and 7 before 6 when depth*scale is equal or
        // smaller. Type 116 on the right always yields true. Otherwise only a strictly smaller
        // depth*scale comes first.
        if (sprite2.kind == 4 && (sprite.kind == 5 || sprite.kind == 6 || sprite.kind == 7)) {
            if (sprite.layer * sprite.stance == sprite2.layer * sprite2.stance) {
                result = true;
            }
            else if (sprite.layer * sprite.stance < sprite2.layer * sprite2.stance) {
                result = true;
            }
            else {
                result = false;
            }
        }
        else if (sprite2.kind == 5 && (sprite.kind == 6 || sprite.kind == 7)) {
            if (sprite.layer * sprite.stance == sprite2.layer * sprite2.stance) {
                result = true;
            }
            else if (sprite.layer * sprite.stance < sprite2.layer * sprite2.stance) {
                result = true;
            }
            else {
                result = false;
            }
        }
        else if (sprite2.kind == 6 && sprite.kind == 7) {
            if (sprite.layer * sprite.stance == sprite2.layer * sprite2.stance) {
                result = true;
            }
            else if (sprite.layer * sprite.stance < sprite2.layer * sprite2.stance) {
                result = true;
            }
            else {
                result = false;
            }
        }
        else if (sprite2.kind == 116) {
            result = true;
        }
        else if (sprite.layer * sprite.stance < sprite2.layer * sprite2.stance) {
            result = true;
        }
        else {
            result = b;
        }
        return result;
    }

    private void drawDialog(final Graphics graphics) {
        // screenState stores the dialog id as a char code: 'c'=99, 'b'=98, 'a'=97, the same values
        // handleDialogKey switches on.
        switch (screenState) {
            case 'c': {
                drawVisitChannelDialog(graphics);
                break;
            }
            case 'b': {
                drawQuitConfirmDialog(graphics);
                break;
            }
            case 'a': {
                drawMoreGamesDialog(graphics);
                break;
            }
        }
    }


    private void drawVisitChannelDialog(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.snapshotImage, 120, 160, 3);
        graphics.setColor(255, 255, 255);
        graphics.drawString("你确定访问游戏频道", 120, 106, 17);
        graphics.drawString("并退出游戏吗？", 120, 126, 17);
        graphics.drawString("确定", 0, 295, 0);
        graphics.drawString("返回", 240 - graphics.getFont().stringWidth("返回"), 295, 0);
    }


    private static void drawQuitConfirmDialog(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(255, 255, 255);
        graphics.drawString("确认退出", 120, 160, 17);
        graphics.drawString("是", 0, 295, 0);
        graphics.drawString("否", 240 - graphics.getFont().stringWidth("否"), 295, 0);
    }


    private void drawMoreGamesDialog(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.snapshotImage, 120, 160, 3);
        graphics.setColor(255, 255, 255);
        graphics.drawString("更多精彩游戏", 120, 106, 17);
        graphics.drawString("尽在游戏频道", 120, 126, 17);
        graphics.drawString("wap.gamechannel.example", 120, 146, 17);
        graphics.drawString("确定", 0, 295, 0);
        graphics.drawString("退出", 240 - graphics.getFont().stringWidth("退出"), 295, 0);
    }


    private void handleDialogKey(final int dialog) {
        // Bit 32 is the left soft key, which confirms; bit 64 is the right soft key, which goes
        // back.
        if (this.isKeyPressed(32)) {
            switch (dialog) {
                case 99: {
                    Main.openUrlOnExit = true;
                    // exitRequested is set before exitGame on this path only.
                    this.exitRequested = true;
                    this.game.exitGame();
                    break;
                }
                case 98: {
                    // Confirming the quit dialog moves to the 'a' screen rather than exiting at
                    // once.
                    this.changeState((byte)97, 2);
                    break;
                }
                case 97: {
                    Main.openUrlOnExit = true;
                    this.game.exitGame();
                    break;
                }
            }
        }
        else if (this.isKeyPressed(64)) {
            switch (dialog) {
                case 99: {
                    this.changeState((byte)4, 2);
                    break;
                }
                case 97: {
                    Main.openUrlOnExit = false;
                    this.game.exitGame();
                    break;
                }
                case 98: {
                    this.changeState((byte)4, 2);
                    break;
                }
            }
        }
    }

    public static byte getNextState(final GameCanvas canvas) {
        return canvas.nextState;
    }

    public static byte getPreviousState(final GameCanvas canvas) {
        return canvas.previousState;
    }
}
