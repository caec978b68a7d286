package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas implements Runnable {

    public static Font mFontSmall = Font.getFont(0, 0, 8);
    public static Font mFontLarge;
    public static final int FONT_WIDTH;
    public Main mainMenu;
    public boolean mPaused;
    public boolean mSuspended;
    public static boolean mStatsOnly;
    public static boolean mQuitRequested;
    public boolean mIsRunning;
    public boolean mState;
    public static boolean mInterrupted;
    public static boolean mGameLoaded;
    public static Hud mHud;
    public static Battle mBattle;
    public static Sprite[] mSprites;
    public static Sprite mVerticalSprite;
    public static Sprite[] mTextSpriteList;
    public static Hero[] mHeroes;
    public static Vector mPartyList;
    public static Vector mForgeList;
    public static Vector mMessageQueue;
    public static int mBufferLength;
    public static int mSeed;
    public static int mLogicalTimer;
    public static int[] mIntBuffer;
    public static int[] mGrowthLevels;
    public Vector mMenuItems = new Vector<MenuItem>();
    public static int mSpriteIndex;
    public static int mBufferSize;
    public Graphics mBufferGraphics;
    public static Image mBufferImage;
    public Graphics mMainGraphics;
    public static Image mTextSprite;
    public boolean mConfirmOverwrite;
    public static int mFadeAlpha;
    public static boolean mFading;
    public static int mFadeDirection;
    public static boolean mSimulationStopped;
    public static int mDx;
    public static int mDy;
    public static Sprite mOverlaySprite;
    public static boolean mShowOverlay;
    public static int mOverlayMinFrames;
    public static int mOverlayFrames;
    public static int mGameState;
    public static int mSubState;
    public int mPlayerGold;
    public static String[] mTextLines;
    public int mCommandType;
    public static boolean[][] mHeroWasMet;
    public static boolean[][] mHeroWasMet2;
    public static int mBattleType;
    public static int mBattleMap;
    public static int[] mEnemyIds;
    public static int[] mEnemyLevels;
    public int mCommandInput;
    public static int mVolume;
    public byte mMode;
    public static boolean mBlocked;
    public static boolean mSubMenuOpen;
    public static int mCounter;
    public static boolean mHidePopups;
    public int mSelectedHero;
    public int mListOffset;
    public static int[] mValues;
    public int mItemIndex;
    public static int mCurrentHero;
    public int mForgeIndex;
    public int mEquipIndex;
    public int mStarHero;
    public int mStarIndex;
    public boolean mConfirmStar;
    public static byte mScene;
    private byte mPrevScene;
    public boolean mLoading;
    public static boolean mPromptPopup;
    public static int mMessageState;
    public static boolean mEffectPopup;
    public static boolean mMessagePopup;
    public static boolean mRewardPopup;
    public static final int DIALOG_HEIGHT;
    public static final int DIALOG_Y;
    public static final int DIALOG_TEXT_Y;
    public static boolean mNoticePopup;
    public static boolean mDialogPopup;
    public static boolean mTipPopup;
    public static boolean mHintPopup;
    public static boolean mShowBackdrop;
    public static boolean mChoicePopup;
    public static Monster[] mMonsters;
    public static int mBattleCounter;
    public static int mBattleStep;
    public static boolean mResetPending;
    public static boolean mSoundOn;
    public static int mMusicId;
    public static int mMusicMode;

    /**
     * Applies one level's worth of per-hero growth times Operation to the hero at heroID, then
     * recomputes the derived combat values. mHeroes[heroID] must be non-null.
     */
    public static void initHeroData(int heroID, int Operation, boolean isTitleScreen) {
        // experience factor by level bracket
        int stage = 1;

        // stage is a level-bracket factor: levels 1-5 give 1, 6-12 give 2, up to 81-99 giving 55.
        // Any level outside 1..99 keeps the default 1.
        if (mHeroes[heroID].level >= 1 && mHeroes[heroID].level <= 5) {
            stage = 1;
        } else if (mHeroes[heroID].level >= 6 && mHeroes[heroID].level <= 12) {
            stage = 2;
        } else if (mHeroes[heroID].level >= 13 && mHeroes[heroID].level <= 20) {
            stage = 4;
        } else if (mHeroes[heroID].level >= 21 && mHeroes[heroID].level <= 30) {
            stage = 7;
        } else if (mHeroes[heroID].level >= 31 && mHeroes[heroID].level <= 40) {
            stage = 11;
        } else if (mHeroes[heroID].level >= 41 && mHeroes[heroID].level <= 50) {
            stage = 16;
        } else if (mHeroes[heroID].level >= 51 && mHeroes[heroID].level <= 60) {
            stage = 22;
        } else if (mHeroes[heroID].level >= 61 && mHeroes[heroID].level <= 70) {
            stage = 30;
        } else if (mHeroes[heroID].level >= 71 && mHeroes[heroID].level <= 80) {
            stage = 40;
        } else if (mHeroes[heroID].level >= 81 && mHeroes[heroID].level <= 99) {
            stage = 55;
        }

        switch (heroID) {
            case 0:
                // Operation scales every per-hero gain, so a negative value undoes a level's
                // gains. Hero ids other than 0..3 get no stat change but still have their derived
                // values recomputed below.
                mHeroes[heroID].strength += 2 * Operation;
                mHeroes[heroID].stamina += 3 * Operation;
                mHeroes[heroID].agility += 2 * Operation;
                mHeroes[heroID].intellect += 1 * Operation;
                mHeroes[heroID].spirit += 1 * Operation;
                mHeroes[heroID].luck += 2 * Operation;
                // With mStatsOnly set, only the base stats change; hp, mp, their maximums and
                // nextExp are left alone.
                if (!mStatsOnly) {
                    mHeroes[heroID].hp += 60 * Operation;
                    mHeroes[heroID].maxHp += 60 * Operation;
                    mHeroes[heroID].mp += 15 * Operation;
                    mHeroes[heroID].maxMp += 15 * Operation;
                }
                break;
            case 1:
                mHeroes[heroID].strength += 4 * Operation;
                mHeroes[heroID].stamina += 3 * Operation;
                mHeroes[heroID].agility += 1 * Operation;
                mHeroes[heroID].intellect += 1 * Operation;
                mHeroes[heroID].spirit += 1 * Operation;
                mHeroes[heroID].luck += 1 * Operation;
                if (!mStatsOnly) {
                    mHeroes[heroID].hp += 70 * Operation;
                    mHeroes[heroID].maxHp += 70 * Operation;
                    mHeroes[heroID].mp += 15 * Operation;
                    mHeroes[heroID].maxMp += 15 * Operation;
                }
                break;
            case 2:
                mHeroes[heroID].strength += 1 * Operation;
                mHeroes[heroID].stamina += 2 * Operation;
                mHeroes[heroID].agility += 3 * Operation;
                mHeroes[heroID].intellect += 2 * Operation;
                mHeroes[heroID].spirit += 2 * Operation;
                mHeroes[heroID].luck += 1 * Operation;
                if (!mStatsOnly) {
                    mHeroes[heroID].hp += 50 * Operation;
                    mHeroes[heroID].maxHp += 50 * Operation;
                    mHeroes[heroID].mp += 15 * Operation;
                    mHeroes[heroID].maxMp += 15 * Operation;
                }
                break;
            case 3:
                mHeroes[heroID].strength += 1 * Operation;
                mHeroes[heroID].stamina += 1 * Operation;
                mHeroes[heroID].agility += 1 * Operation;
                mHeroes[heroID].intellect += 3 * Operation;
                mHeroes[heroID].spirit += 3 * Operation;
                mHeroes[heroID].luck += 2 * Operation;
                if (!mStatsOnly) {
                    mHeroes[heroID].hp += 45 * Operation;
                    mHeroes[heroID].maxHp += 45 * Operation;
                    mHeroes[heroID].mp += 15 * Operation;
                    mHeroes[heroID].maxMp += 15 * Operation;
                }
                break;
        }
        if (!mStatsOnly) {
            // Current hp and mp are refilled to their maximums after every call, not just raised
            // by the increment.
            mHeroes[heroID].hp = mHeroes[heroID].maxHp;
            mHeroes[heroID].mp = mHeroes[heroID].maxMp;

            // nextExp needs (2*level + stage) * (45 + 5*level); for example level 10 has stage 2,
            // so (20+2)*(45+50) = 2090.
            mHeroes[heroID].nextExp = (2 * mHeroes[heroID].level + stage) * (45 + 5 * mHeroes[heroID].level);
        }
        // Attack and magic are 4 per point of strength and intellect, and critical uses integer
        // division, so luck 29 gives 1 and luck 30 gives 2.
        mHeroes[heroID].attack = 4 * mHeroes[heroID].strength;
        mHeroes[heroID].magic = 4 * mHeroes[heroID].intellect;
        mHeroes[heroID].critical = mHeroes[heroID].luck / 15;
        assertHeroKeys(heroID, isTitleScreen);
    }

    /**
     * Recomputes only the derived attack, magic and critical values from the current stats, with
     * the same formulas as the end of initHeroData.
     */
    private static void assign(int heroID, boolean isTitleScreen) {
        mHeroes[heroID].attack = 4 * mHeroes[heroID].strength;
        mHeroes[heroID].magic = 4 * mHeroes[heroID].intellect;
        mHeroes[heroID].critical = mHeroes[heroID].luck / 15;
        assertHeroKeys(heroID, isTitleScreen);
    }

    /**
     * Clears the game-wide state before a new start: the pending-reset and fade flags are dropped
     * first, then the control, array, list, stack and object teardown runs, and a collection is
     * requested last.
     */
    private static void gameFactory() {
        mResetPending = false;
        mFading = false;
        finishControl();
        clearControlTransition();
        deleteControlTransition();
        deleteArray();
        clearArray();
        clearList();
        destroyStack();
        destroyObject();
        System.gc();
    }

    /**
     * Builds one row per enemy of {id, level, kind, group} from mEnemyIds and mEnemyLevels, which
     * must be the same length, then starts a new Battle. Both branches build the same rows
     * whatever mBattleType is.
     */
    private void pop() {
        Object o = null;
        int[][] enemyData;
        if (mBattleType == 0) {
            enemyData = new int[mEnemyIds.length][4];
            for (int i = 0; i < enemyData.length; i++) {
                Monster monster;
                (monster = mMonsters[mEnemyIds[i]]).level = mEnemyLevels[i];
                enemyData[i][0] = monster.id;
                enemyData[i][1] = monster.level;
                enemyData[i][2] = monster.kind;
                enemyData[i][3] = monster.group;
            }
        } else {
            enemyData = new int[mEnemyIds.length][4];
            for (int i = 0; i < enemyData.length; i++) {
                Monster monster;
                (monster = mMonsters[mEnemyIds[i]]).level = mEnemyLevels[i];
                enemyData[i][0] = monster.id;
                enemyData[i][1] = monster.level;
                enemyData[i][2] = monster.kind;
                enemyData[i][3] = monster.group;
            }
        }
        // The battle counters are reset before the Battle is created so that start() sees them at
        // zero.
        mBattleCounter = 0;
        mBattleStep = 0;
        mBattle = new Battle();
        mBattle.start(this, mBattleMap, enemyData, mBattleType);
    }

    /**
     * Handles input for one frame. Pause comes first, then the overwrite prompt, then open popups
     * in a fixed order; only when none of these applies does the current scene get the input.
     */
    private void closePlayField() {
        if (mPaused) {
            // While paused, only key 64 does anything: it resumes and restarts the current music.
            if (isKeyPressed(64)) {
                mPaused = false;
                playAllSounds(mMusicId, mMusicMode);
                return;
            }
        } else if (mConfirmOverwrite) {
            if (isKeyPressed(32)) {
                openOldWindow();
                initScene((byte) 10, 7);
                return;
            }
            if (isKeyPressed(64)) {
                mConfirmOverwrite = false;
                return;
            }
        } else {
            // Each popup handler takes the input for this frame and returns, so a popup higher in
            // this list hides the input from the popups below it.
            if (mRewardPopup) {
                handleRewardPopup();
                return;
            }
            if (mMessagePopup) {
                handleMessagePopup();
                return;
            }
            if (mSubMenuOpen) {
                handleSubMenu();
                return;
            }
            if (mDialogPopup) {
                handleDialogPopup();
                return;
            }
            if (mChoicePopup) {
                handleChoicePopup();
                return;
            }
            // While loading, all scene input is ignored.
            if (mLoading) {
                return;
            }
            switch (mScene) {
                case 1:
                    return;
                case 2:
                    // On the sound prompt scene, key 32 turns sound on at volume 3 and key 64
                    // turns it off at volume 0. Both go on to the main menu.
                    if (isKeyPressed(32)) {
                        initScene((byte) 4, 7);
                        mSoundOn = true;
                        mVolume = 3;
                        return;
                    }
                    if (isKeyPressed(64)) {
                        initScene((byte) 4, 7);
                        mSoundOn = false;
                        mVolume = 0;
                        return;
                    }
                    break;
                case 3:
                    return;
                case 4:
                    handleMainMenu();
                    return;
                case 5:
                case 6:
                    if (isKeyPressed(64)) {
                        initScene(mPrevScene, 2);
                        return;
                    }
                    break;
                case 7:
                    handleSettings();
                    return;
                case 9:
                    // When the exit is confirmed, the heroes and party are cleared and the load
                    // flags reset before gameFactory runs.
                    if (isKeyPressed(32)) {
                        for (int i = 0; i < mHeroes.length; ++i) {
                            mHeroes[i] = null;
                        }
                        mInterrupted = false;
                        mGameLoaded = false;
                        mSimulationStopped = false;
                        mPartyList.removeAllElements();
                        stopScreen(mMusicId, false);
                        initScene((byte) 4, 7);
                        gameFactory();
                        return;
                    }
                    if (isKeyPressed(64)) {
                        initScene(mPrevScene, 2);
                        return;
                    }
                    break;
                case 10:
                    handleWorldInput();
                    return;
                case 13:
                case 14:
                    // Unlike the exit confirm above, this return to the menu neither stops the
                    // music nor calls gameFactory.
                    if (isKeyPressed(176)) {
                        for (int i = 0; i < mHeroes.length; ++i) {
                            mHeroes[i] = null;
                        }
                        mInterrupted = false;
                        mGameLoaded = false;
                        mSimulationStopped = false;
                        mPartyList.removeAllElements();
                        initScene((byte) 4, 6);
                        return;
                    }
                    break;
                case 15:
                    handleGameMenu();
                    return;
                case 16:
                    handleHeroStatus();
                    return;
                case 17:
                    handleItemList();
                    return;
                case 18:
                    handleHeroEquipment();
                    return;
                case 19:
                    handleItemTarget();
                    return;
                case 20:
                    handleEquipmentDetail();
                    return;
                case 21:
                    handlePartyList();
                    return;
                case 22:
                    handleMagicList();
                    return;
                case 23:
                    handleSystemMenu();
                    return;
                case 24:
                    handleStarPanel();
                    return;
                case 25:
                    handleShopPanel();
                    break;
                case 27:
                    handleQuestPanel();
                    return;
                case 28:
                    mBattle.handleInput();
                    return;
                case 29:
                    handleSelection();
                    return;
                case 31:
                    handleMapPanel();
                    return;
                case 32:
                    // mForgeIndex must be a valid index into mForgeList here; unlike the draw
                    // code, there is no check for an empty list.
                    handleForge((ForgeInfo) mForgeList.elementAt(mForgeIndex));
                    return;
                case 97:
                    handleEnding(97);
                    return;
                case 98:
                    handleEnding(98);
                    return;
                case 99:
                    handleEnding(99);
                    return;
            }
        }
    }

    /**
     * Draws one frame into g2. Pause and the overwrite prompt replace the whole frame. Scene 10
     * also advances the world and actors, so drawing it moves the game forward.
     */
    private void debugGameRendering(Graphics g2) {
        g2.setFont(mFontLarge);
        if (mLoading) {
            drawLoadingScreen(g2);
            return;
        }
        if (mPaused) {
            fillScreen(g2, 0);
            drawPanel(g2, getImage(64), 0, 0, 240, 320, 7160099, 16711552);
            g2.setColor(16777215);
            g2.drawString("暂停", 240 - g2.getFont().stringWidth("暂停") >> 1, 160, 20);
            drawSoftKeys(g2, 240, 320);
            return;
        }
        if (mConfirmOverwrite) {
            fillScreen(g2, 0);
            g2.setColor(-1);
            g2.drawString("旧存档将会被覆盖!", 120 - (mFontLarge.stringWidth("旧存档将会被覆盖!") >> 1), 160, 0);
            g2.drawString("是", 0, 295, 0);
            g2.drawString("否", 240 - g2.getFont().stringWidth("否"), 295, 0);
            return;
        }
        if (mSubMenuOpen) {
            drawWorld(g2);
            drawSubMenu(g2);
            return;
        }
        // A queued message is shown only when no message is in progress, which gives one message
        // at a time in queue order.
        if (!mMessageQueue.isEmpty() && mMessageState == -1 && !mMessagePopup) {
            showMessage(((MenuItem) mMessageQueue.elementAt(0)).text);
        }
        switch (mScene) {
            default:
                break;
            case 2:
                fillScreen(g2, 0);
                drawSoundPrompt(g2);
                drawFooter(g2, 0, 320);
                drawSoftKeys(g2, 240, 320);
                break;
            case 97:
                drawEnding(g2);
                break;
            case 98:
                drawEnding(g2);
                break;
            case 3:
                drawSplash(g2);
                break;
            case 4:
                drawMainMenu(g2);
                break;
            case 5:
            case 6:
                fillScreen(g2, 0);
                g2.setColor(0);
                loadHelpText();
                drawPanel(g2, getImage(64), 0, 0, 240, 320, 7160099, 16711552);
                drawPanel(g2, getImage(65), 5, 5, 230, 26, 16768926, -1);
                drawPanel(g2, getImage(65), 5, 35, 230, 280, 16768926, -1);
                if (mScene == 6) {
                    // The frame height is 105 split by the number of help lines; mTextLines must
                    // not be empty or this divides by zero.
                    drawImageFrame(g2, 4, getImage(9), 83, 10, 0, 0, 74, 105 / mTextLines.length);
                } else if (mScene == 5) {
                    drawImageFrame(g2, 5, getImage(9), 83, 10, 0, 0, 74, 105 / mTextLines.length);
                }
                // The clip keeps the help text below the title bar, and it is reset to the full
                // 240x320 screen afterwards so later drawing is not cut off.
                g2.setClip(0, 40, 240, 320);
                drawHelpText(g2);
                g2.setClip(0, 0, 240, 320);
                drawSoftKeys(g2, 240, 320);
                break;
            case 7:
                drawManualInfo(g2);
                drawSoftKeys(g2, 240, 320);
                break;
            case 9:
                drawExitConfirm(g2);
                break;
            case 10:
                updateWorld();
                updateActors();
                drawWorld(g2);
                if (mFading) {
                    int i = 0;
                    // The fade alpha goes into the top byte of an ARGB colour. Direction 0 darkens
                    // by 10 per frame and direction 1 lightens by 10, and nothing here clamps the
                    // value to 0..255.
                    fillTranslucentRect(g2, 0, 0, 240, 320, 0 | mFadeAlpha << 24);
                    if (mFadeDirection == 0) {
                        mFadeAlpha += 10;
                        break;
                    }
                    if (mFadeDirection == 1) {
                        mFadeAlpha -= 10;
                    }
                }
                break;
            case 13:
                // falling items: move up and respawn below the screen once gone
                for (int i = 0; i < mMenuItems.size(); i++) {
                    MenuItem menuItem = (MenuItem) mMenuItems.elementAt(i);
                    menuItem.y -= menuItem.speed;
                    if (menuItem.y < -10) {
                        // Removing element i shifts the next element into slot i, and the index
                        // still moves on, so that element skips its move this frame. The list size
                        // stays the same because one item is appended for each one removed.
                        mMenuItems.removeElementAt(i);
                        MenuItem menuItem2 = new MenuItem();
                        // New items start below the screen at y 320..350 with speed 4..8 and type
                        // 0..3. Type 3 has no image below, so those items move but are never
                        // drawn.
                        menuItem2.x = randomRange(0, 0, 235);
                        menuItem2.y = randomRange(0, 320, 350);
                        menuItem2.speed = randomRange(0, 4, 8);
                        menuItem2.type = randomRange(0, 0, 3);
                        mMenuItems.addElement(menuItem2);
                    }
                }
                fillScreen(g2, 0);
                g2.drawImage(getImage(56), 120, 160, 3);
                for (int i = 0; i < mMenuItems.size(); i++) {
                    MenuItem menuItem;
                    if ((menuItem = (MenuItem) mMenuItems.elementAt(i)).type == 0) {
                        g2.drawImage(getImage(22), menuItem.x, menuItem.y, 0);
                    } else if (menuItem.type == 1) {
                        g2.drawImage(getImage(23), menuItem.x, menuItem.y, 0);
                    } else if (menuItem.type == 2) {
                        g2.drawImage(getImage(24), menuItem.x, menuItem.y, 0);
                    }
                }
                drawFooter(g2, 0, 320);
                break;
            case 14:
                fillScreen(g2, 0);
                g2.setColor(-1);
                g2.drawString("未完待续", 120 - (mFontLarge.stringWidth("未完待续") >> 1), 160, 0);
                break;
            case 15:
                drawWorld(g2);
                drawMenuFrame(g2);
                break;
            case 16:
                drawWorld(g2);
                drawMenuFrame(g2);
                drawHeroStatus(g2, 176, 208, (Hero) mPartyList.elementAt(mSelectedHero));
                break;
            case 17:
                drawWorld(g2);
                drawMenuFrame(g2);
                drawItemList(g2, 176, 208, mItemIndex);
                break;
            case 18:
                drawWorld(g2);
                drawMenuFrame(g2);
                drawHeroEquipment(g2, 176, 208, (Hero) mPartyList.elementAt(mCurrentHero));
                break;
            case 19:
                drawWorld(g2);
                drawMenuFrame(g2);
                drawItemList(g2, 176, 208, mItemIndex);
                drawItemTargets(g2);
                break;
            case 20:
                drawWorld(g2);
                drawMenuFrame(g2);
                drawEquipmentDetail(g2, 176, 208, (Hero) mPartyList.elementAt(mCurrentHero),
                        (Equipment) ((Hero) mPartyList.elementAt(mCurrentHero)).equipment.elementAt(mEquipIndex));
                break;
            case 21:
                drawWorld(g2);
                drawMenuFrame(g2);
                drawPartyList(g2, 176, 208, mPartyList);
                break;
            case 22:
                drawWorld(g2);
                drawMenuFrame(g2);
                drawMagicList(g2, 176, 208);
                break;
            case 23:
                drawWorld(g2);
                drawMenuFrame(g2);
                drawSystemMenu(g2, 208);
                break;
            case 24:
                drawWorld(g2);
                drawMenuFrame(g2);
                drawStarPanel(g2, 176, 208, mPartyList);
                if (mConfirmStar) {
                    drawPanel(g2, getImage(64), 0, DIALOG_Y, 240, DIALOG_HEIGHT, 7160099, 16711552);
                    // The prompt shows the star level after the upgrade, which is the current
                    // level plus one.
                    String starPrompt = "是否提升星宿" + (mHeroes[((Hero) mPartyList.elementAt(mStarHero)).id].starLevels[mStarIndex] + 1) + "段？";
                    drawTextBox(g2, starPrompt, 240 - mFontLarge.stringWidth(starPrompt) >> 1, DIALOG_TEXT_Y, 2108462, 16777215);
                    drawFooter(g2, 0, 320);
                    drawSoftKeys(g2, 240, 320);
                }
                break;
            case 25:
                drawWorld(g2);
                drawMenuFrame(g2);
                drawShopPanel(g2, 176, 208);
                break;
            case 27:
                drawWorld(g2);
                drawMenuFrame(g2);
                drawQuestPanel(g2, 176, 208);
                break;
            case 28:
                if (mBattle != null) {
                    mBattle.render(g2);
                    break;
                }
                break;
            case 31:
                drawWorld(g2);
                drawMenuFrame(g2);
                drawMapPanel(g2, 176, 208);
                break;
            case 32:
                drawWorld(g2);
                drawMenuFrame(g2);
                // An empty forge list draws the panel with null instead of indexing mForgeList.
                if (mForgeList.isEmpty()) {
                    drawForgePanel(g2, 176, 208, null);
                    break;
                }
                drawForgePanel(g2, 176, 208, (ForgeInfo) mForgeList.elementAt(mForgeIndex));
                break;
        }
        // mHidePopups hides only this group of popups; the reward, message and effect popups and
        // the overlay are still drawn.
        if (!mHidePopups) {
            if (mTipPopup) {
                updateTipPopup();
                drawTipPopup(g2);
            }
            if (mPromptPopup) {
                updatePromptPopup();
                drawPromptPopup(g2, false);
            }
            if (mNoticePopup) {
                updateNoticePopup();
                drawNoticePopup(g2);
            }
            if (mDialogPopup) {
                drawDialogPopup(g2);
            }
            if (mHintPopup) {
                drawHintPopup(g2);
            }
            if (mChoicePopup) {
                drawChoicePopup(g2);
            }
        }
        if (mRewardPopup) {
            drawRewardPopup(g2);
        }
        if (mMessagePopup) {
            drawMessagePopup(g2);
        }
        if (mEffectPopup) {
            drawEffectPopup(g2);
        }
        // The overlay blanks the screen and is drawn last, so it covers everything else in the
        // frame.
        if (mShowOverlay) {
            fillScreen(g2, 0);
            mOverlaySprite.draw(g2, mOverlaySprite.x, mOverlaySprite.y, false, false, false);
            mOverlaySprite.nextFrame();
            mOverlayFrames++;
            // hide once the animation has ended and the minimum frame count has passed
            if (mOverlaySprite.finished && mOverlayFrames > mOverlayMinFrames) {
                mShowOverlay = false;
            }
        }
    }

    /**
     * The backdrop, if shown, is drawn straight to the screen before the frame is rendered to the
     * buffer and the buffer is copied out.
     */
    public final void paint(Graphics g2) {
        if (mShowBackdrop) {
            drawBackdrop(g2);
        }
        renderToBuffer(g2);
        drawBuffer(g2);
    }

    /**
     * Draws the settings screen. The row at y 75 is highlighted only when mCommandInput is 0, and
     * the speaker icon shows the muted image at volume 0.
     */
    private void drawManualInfo(Graphics g2) {
        drawPanel(g2, getImage(64), 0, 0, 240, 320, 7160099, 16711552);
        drawPanel(g2, getImage(65), 5, 5, 230, 26, 16768926, -1);
        drawPanel(g2, getImage(65), 5, 35, 230, 280, 16768926, -1);
        drawImageFrame(g2, 1, getImage(67), 88, 10, 0, 0, 63, 15);
        if (mCommandInput == 0) {
            g2.setColor(16513520);
            g2.fillRect(45, 75, 140, 70);
        }
        if (mVolume == 0) {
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
        switch (mVolume) {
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
}
