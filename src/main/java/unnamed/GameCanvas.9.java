package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game canvas. It holds the shared scene state, a script interpreter that runs one
 * command per call, and the state machine with its loading transition.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font largeFont;
    public static final int textOffset;
    public Main midlet;
    public boolean hidden;
    public boolean started;
    public static boolean initialized;
    public boolean ready;
    public boolean locked;
    public static boolean cutsceneMode;
    public static boolean followMode;
    public static Hud hud;
    public static Hud overlayHud;
    public static Battle battle;
    public static Sprite[] sprites;
    public static Sprite selectedSprite;
    public static Hero[] heroes;
    public static Vector partyList;
    public static Vector eventQueue;
    public static int pendingScene;
    public static int pendingEntry;
    public static int savedAction;
    public static int[] savedX;
    public static int[] savedY;
    public static Image overlayImage;
    public static Graphics overlayGraphics;
    public Panel panel;
    public boolean panelVisible;
    public static int fadeAlpha;
    public static boolean fadeLight;
    public static int fadeMode;
    public static boolean scrolling;
    public static int scrollTotal;
    public static int scrollStep;
    public static int backdropId;
    public static Sprite popupSprite;
    public static boolean popupVisible;
    public static int popupDuration;
    public static int popupTimer;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static boolean shakeActive;
    public static int frameTick;
    public int menuIndex;
    public static int nextEntryMode;
    public static int nextScene;
    public static int[] nextParamsA;
    public static int[] nextParamsB;
    public int loadTick;
    public static boolean autoPlay;
    public static boolean windowOpen;
    public static int musicVolume;
    public static final short[] scriptVars;
    public static int scriptCount;
    public static int currentScript;
    public static int scriptLine;
    public static short[][][] scripts;
    public static short[] scriptIds;
    public static boolean scriptRunning;
    public static boolean commandStarted;
    public static int waitLimit;
    public static int waitCount;
    public static boolean paused;
    public static byte currentState;
    private byte previousState;
    private byte nextState;
    public int transitionFlags;
    public Sprite[] loadingSprites;
    public boolean stateSwitched;
    public boolean transitioning;
    public boolean showLoading;
    public int loadProgress;
    public int loadSpeed;
    public static boolean titleDone;
    public static boolean scriptBlocked;
    public static boolean scrollTextDone;
    public static boolean textListDone;
    public static boolean hintDone;
    public static boolean effectDone;
    public static boolean menuClosed;
    public static boolean subMenuClosed;
    public static boolean encounterDone;
    public static boolean miniGameDone;
    public static Stage stage;
    public static RoleInfo[] roleInfos;
    public static boolean cameraArrived;
    public static boolean cameraFollowing;
    public static boolean cameraLocked;
    public static byte[] scriptData;
    public static int spriteCount;
    public static boolean hudHidden;
    public static Sprite[] sceneSprites;
    public static int soundId;
    public static int soundLoop;

    // Event commands; each runs once with commandStarted set, then waits until its condition is met
    private static void runEventCommand(short[] command) {
        // Nothing advances while scriptBlocked is set or queued events remain. The same line is
        // retried on a later call.
        if (!scriptBlocked && eventQueue.isEmpty()) {
            switch (command[0]) {
                case 9: {
                    // Kind 0 shows a title, 1 scroll text and 2 a text list. Each kind finishes
                    // when its own done flag is set.
                    short kind = command[4];
                    if (commandStarted) {
                        switch (kind) {
                            case 0:
                                showTitle(getString(command[1]), getString(command[2]), command[3]);
                                break;
                            case 1:
                                showScrollText(getString(command[2]));
                                break;
                            case 2:
                                showTextList(getString(command[2]));
                                break;
                            default:
                                break;
                        }
                        commandStarted = false;
                        return;
                    }
                    switch (kind) {
                        case 0:
                            if (titleDone) {
                                hideTitle();
                                nextCommand();
                                return;
                            }
                            break;
                        case 1:
                            if (scrollTextDone) {
                                hideScrollText();
                                nextCommand();
                                return;
                            }
                            break;
                        case 2:
                            if (textListDone) {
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
                    if (commandStarted) {
                        playEffect(command[1]);
                        commandStarted = false;
                        return;
                    }
                    if (effectDone) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 12: {
                    if (commandStarted) {
                        setTarget(getObject(command[1]), command[2] == 1);
                        commandStarted = false;
                        // cameraFollowing is cleared on arrival, but cameraLocked stays set.
                        cameraFollowing = true;
                        cameraLocked = true;
                        return;
                    }
                    if (cameraArrived) {
                        cameraFollowing = false;
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 13: {
                    short kind = command[1];
                    if (commandStarted) {
                        switch (kind) {
                            case 0:
                                openMenu(command[2]);
                                break;
                            case 1:
                                openSubMenu(command[2]);
                                break;
                            default:
                                break;
                        }
                        commandStarted = false;
                        return;
                    }
                    switch (kind) {
                        case 0:
                            if (menuClosed) {
                                closeMenu();
                                nextCommand();
                                return;
                            }
                            break;
                        case 1:
                            if (subMenuClosed) {
                                closeSubMenu();
                                nextCommand();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                case 14: {
                    if (testState(command[1], command[2], command[3])) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 15: {
                    if (checkEvent(command[1])) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 16: {
                    if (commandStarted) {
                        // The stage count grows only when addItem reports success. The command
                        // then waits for the scroll text that it shows.
                        if (addItem(command[1], true, command[2])) {
                            refreshItems();
                            if (stage.find(command[1]) != null) {
                                stage.find(command[1]).count += command[2];
                            }
                        }
                        commandStarted = false;
                        return;
                    }
                    if (scrollTextDone) {
                        hideScrollText();
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 17: {
                    if (commandStarted) {
                        addEquipment(command[1], true);
                        commandStarted = false;
                        return;
                    }
                    if (scrollTextDone) {
                        hideScrollText();
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 18: {
                    if (commandStarted) {
                        getInstance().startEncounter(command[1], command[2], command[3]);
                        commandStarted = false;
                        return;
                    }
                    if (encounterDone) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 19: {
                    if (commandStarted) {
                        getInstance().startMiniGame(command[1], command[2], command[3]);
                        commandStarted = false;
                        return;
                    }
                    if (miniGameDone) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 21: {
                    cutsceneMode = false;
                    followMode = false;
                    shakeActive = false;
                    scrolling = false;
                    nextCommand();
                    // nextCommand runs before changeScene, so the script line has already moved on
                    // when the scene changes.
                    changeScene(command[1], command[2], command[3], command[4]);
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
                    pendingScene = -1;
                    pendingEntry = -1;
                    // Positions of all scene sprites are saved so they can be restored later.
                    // pendingScene and pendingEntry are reset to -1 first, and command 26 checks
                    // for these values.
                    savedX = new int[spriteCount];
                    savedY = new int[spriteCount];
                    for (int index = 0; index < spriteCount; ++index) {
                        savedX[index] = sceneSprites[index].x;
                        savedY[index] = sceneSprites[index].y;
                    }
                    savedAction = Sprite.members[0].getAction();
                    nextScene = command[1];
                    nextEntryMode = command[2];
                    // command[3] is the count for both arrays. A reads from index 4 and B from
                    // index 7; for example, a count of 2 reads 4, 5 and 7, 8.
                    nextParamsA = new int[command[3]];
                    nextParamsB = new int[command[3]];
                    for (int index2 = 0; index2 < nextParamsA.length; ++index2) {
                        nextParamsA[index2] = command[4 + index2];
                    }
                    for (int index3 = 0; index3 < nextParamsB.length; ++index3) {
                        nextParamsB[index3] = command[7 + index3];
                    }
                    // Entry mode 0 sets flag 16 on the leading member's controller before the
                    // transition.
                    if (nextEntryMode == 0) {
                        Sprite.members[0].controller.setFlag(16, true);
                    }
                    pickTransition();
                    // State 28 with flags 6 (bits 0x2 and 0x4) leaves the current state and enters
                    // the new one, without a loading screen.
                    Main.canvas.changeState((byte) 28, 6);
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
                    if (Sprite.members[0] != null && pendingScene == -1 && pendingEntry == -1) {
                        Sprite.members[0].x = command[1];
                        Sprite.members[0].y = command[2];
                        // anchorY is kept equal to y when the member is placed.
                        Sprite.members[0].anchorY = Sprite.members[0].y;
                        setTarget(Sprite.members[0], true);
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
                                    for (int index = 0; index < sceneSprites.length; ++index) {
                                        if (sceneSprites[index].kind == 5) {
                                            Sprite.members[1] = null;
                                        }
                                    }
                                    for (int i = 0; i < partyList.size(); ++i) {
                                        if (((Hero) partyList.elementAt(i)).id == 1) {
                                            // After a removal the next element shifts into index i
                                            // and is not examined again.
                                            partyList.removeElementAt(i);
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    for (int index2 = 0; index2 < sceneSprites.length; ++index2) {
                                        if (sceneSprites[index2].kind == 6) {
                                            Sprite.members[2] = null;
                                        }
                                    }
                                    for (int j = 0; j < partyList.size(); ++j) {
                                        if (((Hero) partyList.elementAt(j)).id == 2) {
                                            partyList.removeElementAt(j);
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    for (int index3 = 0; index3 < sceneSprites.length; ++index3) {
                                        if (sceneSprites[index3].kind == 7) {
                                            Sprite.members[3] = null;
                                        }
                                    }
                                    for (int k = 0; k < partyList.size(); ++k) {
                                        if (((Hero) partyList.elementAt(k)).id == 3) {
                                            partyList.removeElementAt(k);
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
                                    for (int index4 = 0; index4 < sceneSprites.length; ++index4) {
                                        if (sceneSprites[index4].kind == 5) {
                                            Sprite.members[1] = sceneSprites[index4];
                                        }
                                    }
                                    if (cutsceneMode) {
                                        // In cutscene mode a joining member also gets flags 8 and
                                        // 16.
                                        Sprite.members[1].setFlag(8, true);
                                        Sprite.members[1].setFlag(16, true);
                                    }
                                    Sprite.members[1].follow(Sprite.members[0]);
                                    Sprite.members[1].setAction(Sprite.members[0].getAction(), true);
                                    if (!isInParty(1)) {
                                        // isInParty prevents the same companion from being added
                                        // twice.
                                        joinParty(Sprite.members[1]);
                                    }
                                    break;
                                }
                                case 2: {
                                    for (int index5 = 0; index5 < sceneSprites.length; ++index5) {
                                        if (sceneSprites[index5].kind == 6) {
                                            Sprite.members[2] = sceneSprites[index5];
                                        }
                                    }
                                    if (cutsceneMode) {
                                        Sprite.members[2].setFlag(8, true);
                                        Sprite.members[2].setFlag(16, true);
                                    }
                                    Sprite.members[2].follow(Sprite.members[0]);
                                    Sprite.members[2].setAction(Sprite.members[0].getAction(), true);
                                    if (!isInParty(2)) {
                                        joinParty(Sprite.members[2]);
                                    }
                                    break;
                                }
                                case 3: {
                                    for (int index6 = 0; index6 < sceneSprites.length; ++index6) {
                                        if (sceneSprites[index6].kind == 7) {
                                            Sprite.members[3] = sceneSprites[index6];
                                        }
                                    }
                                    if (cutsceneMode) {
                                        Sprite.members[3].setFlag(8, true);
                                        Sprite.members[3].setFlag(16, true);
                                    }
                                    Sprite.members[3].follow(Sprite.members[0]);
                                    Sprite.members[3].setAction(Sprite.members[0].getAction(), true);
                                    if (!isInParty(3)) {
                                        joinParty(Sprite.members[3]);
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
                    if (commandStarted) {
                        openWindow();
                        commandStarted = false;
                        return;
                    }
                    if (!windowOpen) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 30: {
                    if (commandStarted) {
                        showHint(command[1], command[2] == 0, getString(command[3]));
                        commandStarted = false;
                        return;
                    }
                    if (hintDone) {
                        nextCommand();
                        return;
                    }
                    break;
                }
                case 31: {
                    final Sprite object2 = getObject(command[1]);
                    if (commandStarted) {
                        // This waits until animationDone has been seen more than waitLimit times.
                        // With a limit of 2, that means three counted frames.
                        waitLimit = command[3];
                        waitCount = 0;
                        object2.setAction(command[2], true);
                        commandStarted = false;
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
                    autoPlay = command[2] != 0;
                    nextCommand();
                    return;
                }
                case 33: {
                    addGold(command[1], command[2] == 0);
                    addExperience(command[3], command[4] == 0);
                    addReputation(command[5], command[6] == 0);
                    nextCommand();
                    return;
                }
                case 36: {
                    nextCommand();
                    cameraOffsetX = command[1];
                    cameraOffsetY = command[2];
                    return;
                }
                case 37: {
                    nextCommand();
                    popupSprite = spawnObject(command[1], 0, false);
                    popupSprite.setAction(command[2], true);
                    popupDuration = command[3];
                    // The popup is placed at x 120 with anchorY 160, and its timer restarts.
                    popupSprite.x = 120;
                    popupSprite.anchorY = 160;
                    popupTimer = 0;
                    popupVisible = true;
                    return;
                }
                case 38: {
                    nextCommand();
                    backdropId = command[1];
                    getInstance().setBackdrop(backdropId, 2, true);
                    return;
                }
                case 39: {
                    nextCommand();
                    if (command[1] == 0) {
                        hudHidden = true;
                        return;
                    }
                    hudHidden = false;
                    return;
                }
                case 40: {
                    nextCommand();
                    if (command[1] == 0) {
                        scrolling = true;
                    }
                    else {
                        scrolling = false;
                    }
                    // scrollTotal is the sum of command[2] and command[3], and each step is
                    // command[3]. For example, 30 and 10 give a total of 40 in steps of 10.
                    scrollTotal = command[2] + command[3];
                    scrollStep = command[3];
                    hud.scrollSpeed = command[4];
                    Hud.setScrollMode(command[5]);
                    return;
                }
                case 41: {
                    nextCommand();
                    // With 0, an overlay image the size of the object is created. With any other
                    // value, the overlay references are dropped.
                    if (command[1] == 0) {
                        getObject(command[2]).hasOverlay = true;
                        getObject(command[2]).overlayTotal = command[3] + command[4];
                        try {
                            overlayImage = Image.createImage(getObject(command[2]).width, getObject(command[2]).height);
                            overlayGraphics = overlayImage.getGraphics();
                            overlayHud = new Hud(overlayImage);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        getObject(command[2]).overlayStep = command[4];
                        // If createImage failed, overlayHud may be null here.
                        overlayHud.scrollSpeed = command[5];
                        Hud.setScrollMode(command[6]);
                        return;
                    }
                    if (overlayImage != null) {
                        overlayImage = null;
                    }
                    if (overlayHud != null) {
                        overlayHud = null;
                    }
                    if (overlayGraphics != null) {
                        overlayGraphics = null;
                    }
                    getObject(command[2]).hasOverlay = false;
                    return;
                }
                case 42: {
                    if (commandStarted) {
                        if (command[1] == 0) {
                            // command[1] = 0 selects a light fade.
                            fadeLight = true;
                        }
                        else {
                            fadeLight = false;
                        }
                        fadeMode = command[2];
                        // Mode 0 fades up from 0 and finishes at 250 or more. Mode 1 fades down
                        // from 255 and finishes at 10 or less.
                        if (fadeMode == 0) {
                            fadeAlpha = 0;
                        }
                        else if (fadeMode == 1) {
                            fadeAlpha = 255;
                        }
                        commandStarted = false;
                        return;
                    }
                    if (fadeMode == 0) {
                        if (fadeAlpha >= 250) {
                            nextCommand();
                            return;
                        }
                        break;
                    }
                    if (fadeMode == 1 && fadeAlpha <= 10) {
                        nextCommand();
                    }
                    break;
                }
                case 43: {
                    nextCommand();
                    // Mode 0 raises every skill of each party hero to its role's maximum level.
                    // Mode 1 clears learned skills and resets levels to 0.
                    if (command[1] == 0) {
                        for (int l = 0; l < partyList.size(); ++l) {
                            for (int n6 = 0; n6 < heroes[((Hero) partyList.elementAt(l)).id].skillLevels.length; ++n6) {
                                heroes[((Hero) partyList.elementAt(l)).id].skillLevels[n6] = roleInfos[heroes[((Hero) partyList.elementAt(l)).id].id].maxSkillLevel;
                                for (int n7 = 0; n7 < roleInfos[heroes[((Hero) partyList.elementAt(l)).id].id].maxSkillLevel; ++n7) {
                                    setSkill(heroes[((Hero) partyList.elementAt(l)).id], n6, n7, false, true);
                                }
                                updateHero(heroes[((Hero) partyList.elementAt(l)).id].id, 0, false);
                            }
                        }
                        break;
                    }
                    if (command[1] == 1) {
                        for (int n8 = 0; n8 < partyList.size(); ++n8) {
                            heroes[((Hero) partyList.elementAt(n8)).id].learnedSkills.removeAllElements();
                        }
                        for (int n9 = 0; n9 < partyList.size(); ++n9) {
                            for (int n10 = 0; n10 < heroes[((Hero) partyList.elementAt(n9)).id].skillLevels.length; ++n10) {
                                heroes[((Hero) partyList.elementAt(n9)).id].skillLevels[n10] = 0;
                                for (int n11 = 0; n11 < roleInfos[heroes[((Hero) partyList.elementAt(n9)).id].id].maxSkillLevel; ++n11) {
                                    setSkill(heroes[((Hero) partyList.elementAt(n9)).id], n10, n11, false, false);
                                }
                            }
                            updateHero(heroes[((Hero) partyList.elementAt(n9)).id].id, 0, false);
                        }
                    }
                    break;
                }
                case 45: {
                    if (commandStarted) {
                        showHint(command[1], command[2] == 0, getString(command[3]));
                        // The hint switches to state 14 with flags 6, then waits for hintDone like
                        // command 30.
                        Main.canvas.changeState((byte) 14, 6);
                        commandStarted = false;
                        return;
                    }
                    if (hintDone) {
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
        scriptCount = readByte(scriptData, offset);
        offset++;
        scripts = new short[scriptCount][][];
        scriptIds = new short[scriptCount];
        for (int index = 0; index < scripts.length; ++index) {
            scriptIds[index] = readShort(scriptData, offset);
            offset += 2;
            short lineCount = readShort(scriptData, offset);
            offset += 2;
            scripts[index] = new short[lineCount][];
            for (int n4 = 0; n4 < lineCount; ++n4) {
                byte opcode = readByte(scriptData, offset);
                offset++;
                // Adding 1 leaves room for the opcode in slot 0, so arguments start at index 1.
                int length = readByte(scriptData, offset) + 1;
                offset++;
                scripts[index][n4] = new short[length];
                scripts[index][n4][0] = (short) opcode;
                for (int n7 = 1; n7 < length; ++n7) {
                    scripts[index][n4][n7] = readShort(scriptData, offset);
                    offset += 2;
                }
            }
        }
        // The returned offset points just past the last script, ready for whatever follows in
        // scriptData.
        return offset;
    }

    /**
     * The first line runs on the next runScript, with commandStarted set so its setup step
     * happens.
     */
    public static void startScript(int scriptIndex) {
        scriptRunning = true;
        currentScript = scriptIndex;
        scriptLine = 0;
        commandStarted = true;
    }

    private static void stopScript() {
        scriptRunning = false;
        // -1 marks "no script". runScript must not be called with it, and scriptRunning guards
        // that.
        scriptLine = -1;
        currentScript = -1;
        commandStarted = false;
    }

    /**
     * This executes the current line only. Waiting commands keep scriptLine unchanged until their
     * condition is met.
     */
    public static void runScript() {
        if (!scriptRunning) {
            return;
        }
        runCommand(scripts[currentScript][scriptLine]);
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
                        scriptVars[index] = calcValue(scriptVars[index], operator, command[4]);
                        break;
                    }
                    case 1: {
                        scriptVars[index] = calcValue(scriptVars[index], operator, scriptVars[command[5]]);
                        break;
                    }
                    default:
                        break;
                }
                nextCommand();
                return;
            }
            case 1: {
                boolean b = false;
                final short index = command[1];
                final short operator = command[2];
                switch (command[3]) {
                    case 0: {
                        // variable 99 holds a fresh random value before each comparison
                        if (index == 99) {
                            // This draws from the random range just before a literal comparison
                            // only. A comparison against another variable reads the last stored
                            // value.
                            scriptVars[index] = (short) random(0, 0, 99);
                        }
                        b = compareValues(scriptVars[index], operator, command[4]);
                        break;
                    }
                    case 1: {
                        b = compareValues(scriptVars[index], operator, scriptVars[command[5]]);
                        break;
                    }
                    default:
                        break;
                }
                if (b) {
                    nextCommand();
                    return;
                }
                // A jump sets scriptLine to the target and then calls nextCommand, which adds one.
                // A target of 10 therefore resumes at line 11. The jump target is always the last
                // argument.
                scriptLine = command[command.length - 1];
                nextCommand();
                return;
            }
            case 2: {
                // As with conditional jumps, execution continues at command[1] + 1.
                scriptLine = command[1];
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
                scriptLine = command[1];
                nextCommand();
                return;
            }
            case 6: {
                scriptLine = command[1];
                nextCommand();
                return;
            }
            case 7: {
                stopScript();
                return;
            }
            case 8: {
                // This does not advance scriptLine, so the same line runs again on the next
                // runScript.
                getObject(currentScript).setState(command[1]);
                return;
            }
            default: {
                runEventCommand(command);
                return;
            }
        }
    }

    private static void nextCommand() {
        // Each new command first sees commandStarted true, so it runs its setup once and then
        // waits.
        commandStarted = true;
        scriptLine++;
        // The loop stops once scriptLine reaches length - 1, so the last entry of every script
        // never runs. In a 5-line script, lines 0 to 3 run, and stepping to 4 stops it.
        if (scriptLine < scripts[currentScript].length - 1) {
            // This runs the next command in the same call. A chain of immediate commands therefore
            // executes in one frame, until one returns while waiting.
            runCommand(scripts[currentScript][scriptLine]);
            return;
        }
        stopScript();
    }

    /**
     * n2 chooses the test: 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=. Any other code is false, and a
     * conditional command then takes its jump.
     */
    private static boolean compareValues(final int n, final int n2, final int n3) {
        switch (n2) {
            case 0: {
                if (n < n3) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (n <= n3) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (n > n3) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (n >= n3) {
                    return true;
                }
                return false;
            }
            case 4: {
                if (n == n3) {
                    return true;
                }
                return false;
            }
            case 5: {
                if (n != n3) {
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
     * n2 chooses the operation. Codes 1 and 6 both add, and 7 and 11 ignore n and use only n3.
     * Codes 4 and 5 throw ArithmeticException when n3 is 0. An unknown code returns n unchanged.
     */
    private static short calcValue(final int n, final int n2, final int n3) {
        int n4 = n;
        switch (n2) {
            case 0: {
                n4 = n3;
                break;
            }
            case 1: {
                n4 = n + n3;
                break;
            }
            case 2: {
                n4 = n - n3;
                break;
            }
            case 3: {
                n4 = n * n3;
                break;
            }
            case 4: {
                n4 = n / n3;
                break;
            }
            case 5: {
                n4 = n % n3;
                break;
            }
            case 6: {
                n4 = n + n3;
                break;
            }
            case 7: {
                n4 = Math.abs(n3);
                break;
            }
            case 8: {
                n4 = (n & n3);
                break;
            }
            case 9: {
                n4 = (n | n3);
                break;
            }
            case 10: {
                n4 = (n ^ n3);
                break;
            }
            case 11: {
                n4 = ~n3;
                break;
            }
            case 12: {
                n4 = (n << n3);
                break;
            }
            case 13: {
                n4 = (n >> n3);
                break;
            }
            default:
                break;
        }
        // Only results above 32767 throw. Results below -32768 wrap when cast to short; for
        // example, -40000 becomes 25536.
        if (n4 > 32767) {
            throw new NumberFormatException("数据溢出");
        }
        return (short)n4;
    }

    /**
     * hidden is set only once and never cleared here. paused is cleared again in showNotify.
     */
    public final void hideNotify() {
        paused = true;
        if (!this.hidden) {
            this.hidden = true;
        }
        stopSound(soundId, false);
    }

    public final void showNotify() {
        paused = false;
    }

    public final void changeState(final byte state, final int flags) {
        // Input is cleared both when a transition starts and when it completes, so key presses
        // made during it are ignored.
        clearInput();
        this.transitionFlags = flags;
        if ((flags & 0x8) != 0x0) {
            stopCurrentSound();
        }
        this.nextState = state;
        // previousState is recorded before beginTransition, because finishTransition passes it to
        // leaveState.
        this.previousState = currentState;
        // Flag bit 0x1 shows the loading screen and starts the progress thread. Without it,
        // finishTransition completes on its first call.
        this.showLoading = ((flags & 0x1) != 0x0);
        beginTransition();
    }

    private void beginTransition() {
        this.stateSwitched = false;
        this.transitioning = true;
        this.loadProgress = 0;
        this.loadSpeed = 1;
        if (this.showLoading) {
            // Transitions involving state 28 choose a transition effect before the loading sprites
            // are prepared.
            if (this.nextState == 28 || currentState == 28) {
                pickTransition();
            }
            getImage(30);
            for (int i = 0; i < this.loadingSprites.length; ++i) {
                if (this.loadingSprites[i] == null) {
                    // Each loading sprite is created only while its slot is empty, so sprites from
                    // an earlier transition are reused. Slot i uses object id 4 + i; for example,
                    // slot 1 uses id 5.
                    this.loadingSprites[i] = spawnObject(4 + i, 0, false);
                    this.loadingSprites[i].setAction(6, true);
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
                        canvas.loadProgress += canvas.loadSpeed;
                        if (canvas.stateSwitched) {
                            if (canvas.showLoading) {
                                // Adding 10 and then capping at 10 means the step jumps straight
                                // to 10 once the state has switched. Before the switch it stays at
                                // 1, so the bar crawls until the new state is ready.
                                canvas.loadSpeed += 10;
                                if (canvas.loadSpeed > 10) {
                                    canvas.loadSpeed = 10;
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
        releaseImage(30);
    }

    private void finishTransition() {
        if (!this.stateSwitched) {
            // Flag bit 0x2 asks to leave the old state, and bit 0x4 asks to enter the new one.
            // Both happen only once, guarded by stateSwitched.
            if ((this.transitionFlags & 0x2) != 0x0) {
                leaveState(this.previousState);
            }
            if ((this.transitionFlags & 0x4) != 0x0) {
                handleCommand(this.nextState);
            }
            if (!this.showLoading) {
                // With no loading screen the switch does not wait for the thread. The condition
                // below already passes through !showLoading.
                this.loadProgress = 254;
            }
            this.stateSwitched = true;
        }
        // With a loading screen, currentState changes only after the switch has happened and the
        // bar has reached 256.
        if ((this.stateSwitched && this.loadProgress >= 256) || !this.showLoading) {
            this.transitioning = false;
            clearInput();
            currentState = this.nextState;
            this.loadProgress = 256;
            resetFade();
            releaseLoadingImage();
            // Flag bit 0x10 restarts the stored sound once the new state is current. Bit 0x8 in
            // changeState stopped it beforehand.
            if ((this.transitionFlags & 0x10) != 0x0) {
                playSound(soundId, soundLoop);
            }
        }
    }
}
