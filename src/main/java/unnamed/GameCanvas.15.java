package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

    public static Font font = Font.getFont(0, 0, 8);
    public static Font smallFont;
    public static final int charWidth;
    public Main game;
    public boolean paused;
    public boolean running;
    public static boolean ready;
    public static Vector party;
    public static Vector itemList;
    public static Vector activeEffects;
    public static int width;
    public static int height;
    public static int eventState;
    public static int audioSetting;
    public static String[] labels;
    public static int currentMode;
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public static int[] iconIds;
    public static int[][] iconSizes;
    public static int eventScriptInitOffset;
    public static int eventScriptOffset;
    public static int battleRound;
    public static boolean isHidden;
    public static String[] dialogTexts;
    public static byte[] sceneBytes;
    public static int frameCount2;
    public static byte[] tileBytes;
    public static int spriteCount;
    public static int tileEntryCount;
    public static short[] tileIndices;
    public static int[] spriteOffsets;
    public static short[] spriteBoundsA;
    public static short[] spriteBoundsB;
    public static int layerCount2;
    public static short[] layerIds;
    public static short[] layerCounts;
    public static short[][] layerFrames;
    public static byte[][][] layerData;
    public static Image[] frameImages;
    public static Animation[] animations;
    public static int animationCount;
    public static int[] animationFlags;
    public static short[] frames;
    public static final Object[] cache;
    public static GameObject[] objectD;
    public static GameObject[] objectin;
    public static int objectCount;
    public static int activeObjectCount;
    public static int entityCapacity;
    public static int objectCountTotal;
    public static int objectCountHidden;
    public static byte[] indexStore;
    public static int indexCount;
    public static Player[] phoneSound;
    public static boolean musicPlaying;
    public static int lastSoundIndex;
    public static int objReset;
    public static long lastSoundTime;
    public static int keyStates;
    public static int last_arr_size0;
    public static int arr_size0;
    public static int doubleTapKeys;
    public static int lastPressedKeys;
    public static int keyHoldFrames;
    public static int counter2;
    public static int[] arr_size16;

    /**
     * Returns a string by index from the loaded table, or else reads it alone from /s.bin by
     * skipping the strings before it, which costs more the higher the index. Returns an empty
     * string if reading fails.
     */
    public static String getString(int ayam) {
        if (dialogTexts != null) {
            return dialogTexts[ayam];
        } else {
            DataInputStream dataInputStream = null;
            String stringReturn = "";
            try {
                dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
                dataInputStream.readUnsignedShort();
                for (int i = 0; i < ayam; i++) {
                    dataInputStream.readUTF();
                }
                stringReturn = dataInputStream.readUTF();
            } catch (Exception ex) {
                logError("s");
            } finally {
                try {
                    dataInputStream.close();
                    indexStore = null;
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
            dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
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
                indexStore = null;
                System.gc();
            } catch (IOException ex) {
            }
        }
    }

    private static void loadScene(int size) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = openSeekedResource("/c.bin", size);
            // getEntrySize relies on indexStore still holding the table openSeekedResource just
            // filled; the finally block clears it only afterwards.
            sceneBytes = new byte[getEntrySize(size)];
            dataInputStream.readFully(sceneBytes, 0, sceneBytes.length);
        } catch (Exception ex) {
            logError("scene");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                    indexStore = null;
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
        int pp = 0;
        frameCount2 = readByte(sceneBytes, pp);
        pp++;
        tileBytes = new byte[frameCount2];
        for (int i = 0; i < frameCount2; i++) {
            tileBytes[i] = readByte(sceneBytes, pp);
            pp++;
        }
        tileEntryCount = readUnsigned(sceneBytes, pp, 2);
        pp += 2;
        tileIndices = new short[tileEntryCount];
        for (int i = 0; i < tileEntryCount; i++) {
            tileIndices[i] = (short)readUnsigned(sceneBytes, pp, 2);
            pp += 2;
        }
        spriteCount = readUnsigned(sceneBytes, pp, 2);
        pp += 2;
        spriteOffsets = new int[spriteCount];
        spriteBoundsA = new short[spriteCount * 4];
        spriteBoundsB = new short[spriteCount * 4];
        for (int i = 0; i < spriteCount; i++) {
            spriteOffsets[i] = pp;
            // Bounds sit 14 bytes into each record, past the 2-byte length and 12 header bytes;
            // set A fills bytes 14..21 and set B bytes 22..29, each as four 2-byte values, stored
            // four per sprite.
            spriteBoundsA[(i<<2) + 0] = (short)readUnsigned(sceneBytes, pp + 10 + 3 + 1, 2);
            spriteBoundsA[(i<<2) + 1] = (short)readUnsigned(sceneBytes, pp + 12 + 3 + 1, 2);
            spriteBoundsA[(i<<2) + 2] = (short)readUnsigned(sceneBytes, pp + 14 + 3 + 1, 2);
            spriteBoundsA[(i<<2) + 3] = (short)readUnsigned(sceneBytes, pp + 16 + 3 + 1, 2);
            spriteBoundsB[(i<<2) + 0] = (short)readUnsigned(sceneBytes, pp + 18 + 3 + 1, 2);
            spriteBoundsB[(i<<2) + 1] = (short)readUnsigned(sceneBytes, pp + 20 + 3 + 1, 2);
            spriteBoundsB[(i<<2) + 2] = (short)readUnsigned(sceneBytes, pp + 22 + 3 + 1, 2);
            spriteBoundsB[(i<<2) + 3] = (short)readUnsigned(sceneBytes, pp + 24 + 3 + 1, 2);
            // A record spans its 2-byte length field, 12 fixed bytes and the length it declares,
            // e.g. a length of 20 advances pp by 34.
            pp += 2 + 12 + readUnsigned(sceneBytes, pp, 2);
        }
        // Scene sprites take the first spriteCount object slots; removeObject treats indices below
        // this count as fixed slots.
        activeObjectCount = spriteCount;
        return pp;
    }

    /**
     * spriteBoundsB is left set here; it is replaced on the next parseScene.
     */
    private static void clearSceneTiles() {
        frameCount2 = 0;
        tileBytes = null;
        spriteCount = 0;
        tileEntryCount = 0;
        tileIndices = null;
        spriteOffsets = null;
        spriteBoundsA = null;
    }

    private static void clearSceneLayers() {
        layerCount2 = 0;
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
    private static int parseLayers(int pp) {
        layerCount2 = readByte(sceneBytes, pp);
        if (layerCount2 == 0) {
            return pp + 1;
        }
        pp++;

        layerIds = new short[layerCount2];
        layerCounts = new short[layerCount2];
        layerFrames = new short[layerCount2][];
        layerData = new byte[layerCount2][][];
        for (int i = 0; i < layerCount2; i++) {
            layerIds[i] = readShort2(sceneBytes, pp);
            pp += 2;
            int arraycount = readByte(sceneBytes, pp);
            pp++;

            layerCounts[i] = (short)arraycount;
            layerFrames[i] = new short[arraycount];
            layerData[i] = new byte[arraycount][];
            for (int k = 0; k < arraycount; k++) {
                layerFrames[i][k] = readShort2(sceneBytes, pp);
                pp += 2;
                // The record count is a signed byte, so counts above 127 give a negative array
                // size and throw.
                byte m = readByte(sceneBytes, pp);
                pp++;
                layerData[i][k] = new byte[m * 10];
                copyBytes(sceneBytes, pp, layerData[i][k]);
                pp += layerData[i][k].length;
            }
        }
        return pp;
    }

    private static void loadAnimations() {
        DataInputStream dataInputStream = null;
        if (animations == null) {
            try {
                dataInputStream = openResource("/a.bin");
                // The first short of a.bin is used as the entry count; the per-animation index
                // table is read again by openSeekedResource.
                animationCount = dataInputStream.readShort();
                animations = new Animation[animationCount];
                animationFlags = new int[animationCount];
            } catch (Exception ex) {
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                        dataInputStream = null;
                        indexStore = null;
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
                Animation animation = new Animation();
                animation.load(dataInputStream);
                animations[i] = animation;
                animationFlags[i] = animation.flags;
            }
        } catch (Exception ex) {
            logError("all anim");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                    indexStore = null;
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
    private static Animation getAnimation(int offset) {
        DataInputStream dataInputStream = null;

        if (animations == null) {
            try {
                dataInputStream = openResource("/a.bin");
                animationCount = dataInputStream.readShort();
                animations = new Animation[animationCount];
                animationFlags = new int[animationCount];
            } catch (Exception ex) {
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                        dataInputStream = null;
                        indexStore = null;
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
                Animation animation = new Animation();
                animation.load(dataInputStream);
                animations[offset] = animation;
                animationFlags[offset] = animation.flags;
            }
        } catch (Exception ex) {
            logError("anim");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                    indexStore = null;
                    System.gc();
                } catch (IOException ex) {
                }
            }
        }
        return animations[offset];
    }

    /**
     * Gathers, in order, the frame ids of every listed animation whose flag bit 0 is clear into
     * frames. Animations with bit 0 set add nothing.
     */
    private static void collectFrames(short[] array) {
        int length = 0;
        for (int i = 0; i < array.length; i++) {
            Animation animation = animations[array[i]];
            if ((animation.flags & 1) == 0) {
                length += animation.frameIds.length;
            }
        }
        frames = new short[length];
        // n starts at -1 and is incremented before each store, so the first id lands at index 0.
        int n = -1;
        for (int i = 0; i < array.length; i++) {
            Animation animation = animations[array[i]];
            if ((animation.flags & 1) == 0) {
                for (int j = 0; j < animation.frameIds.length; j++) {
                    n++;
                    frames[n] = (short)animation.frameIds[j];
                }
            }
        }
    }

    /**
     * Sorts the requested image indices in place, which the caller sees, so that /ai.bin can be
     * read in one forward pass. The array must not be empty, as ok[0] is read without a check.
     */
    private static void loadAnimImages(short []gamb_array) {
        if (frameImages == null) {
            frameImages = new Image[ImageTables.frameFiles.length];
        }
        int last = gamb_array.length - 1;
        for (int i = 0; i < gamb_array.length - 1; i++) {
            for (int j = 0; j < last - i; j++) {
                if (gamb_array[j] > gamb_array[j + 1]) {
                    short t = gamb_array[j];
                    gamb_array[j] = gamb_array[j + 1];
                    gamb_array[j + 1] = (short)t;
                }
            }
        }
        // gaps between consecutive sorted image indices, used to skip unneeded entries
        int ok[] = new int[gamb_array.length];
        // ok[0] is the number of entries before the first index; later values count entries to
        // skip between neighbours. Example: sorted 2, 3, 7 gives 2, 0, 3.
        ok[0] = gamb_array[0];
        for(int i = 0; i < ok.length-1; i++) {
            ok[i+1] = (gamb_array[i+1] - gamb_array[i])-1;
        }
        try {
            DataInputStream dataInputStream = openResource("/ai.bin");
            indexCount = dataInputStream.readUnsignedShort();
            indexStore = new byte[indexCount * 6];
            dataInputStream.readFully(indexStore, 0, indexStore.length);
            // The stream only moves forward: a zero gap with the image already cached reads
            // nothing, so the next gap is counted from a position that was not advanced.
            for(int i = 0; i < ok.length; i++) {
                if(ok[i] == 0) {
                    if (frameImages[gamb_array[i]] == null) {
                        int length = dataInputStream.readUnsignedShort();
                        byte imageData[] = new byte[length];
                        dataInputStream.read(imageData);
                        frameImages[gamb_array[i]] = Image.createImage(imageData, 0, imageData.length);
                    }
                } else {
                    if(ok[i] > 0) {
                        for(int j = 0; j < ok[i]; j++) {
                            // Each skipped entry is a 2-byte length followed by that many bytes.
                            dataInputStream.skip(dataInputStream.readUnsignedShort());
                        }
                        int length = dataInputStream.readUnsignedShort();
                        byte imageData[] = new byte[length];
                        dataInputStream.read(imageData);
                        frameImages[gamb_array[i]] = Image.createImage(imageData, 0, imageData.length);
                    }
                }
            }
        } catch (Exception ex) {
            logError("   error animation image");
        }
    }

    /**
     * Decodes the frames of one animation into the shared frameImages table, then gives every
     * active object using that animation its own array pointing at those images. Animations with
     * flag bit 0 set are skipped entirely.
     */
    private static void loadFrameImages(int frameStart, boolean read_from_res) {
        if (frameImages == null) {
            frameImages = new Image[ImageTables.frameFiles.length];
        }
        Animation animation = animations[frameStart];
        DataInputStream obj;
        if ((animation.flags & 1) == 0) {
            for (int i = 0; i < animation.frameIds.length; i++) {
                int imageOffset = animation.frameIds[i];
                if (frameImages[imageOffset] == null) {
                    // From /ai.bin each frame is found through the index table; otherwise it is
                    // loaded as a separate file named in ImageTables.frameFiles.
                    if(read_from_res)
                    {
                        obj = null;
                        try {
                            obj = openSeekedResource("/ai.bin", imageOffset);
                            int length = obj.readUnsignedShort();
                            byte imageData[] = new byte[length];
                            obj.read(imageData);
                            frameImages[imageOffset] = Image.createImage(imageData, 0, imageData.length);
                        } catch (Exception ex) {
                        } finally {
                            if (obj != null) {
                                try {
                                    obj.close();
                                    indexStore = null;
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
            for (int i = 0; i < activeObjectCount; i++) {
                if (objectD[i] != null && objectD[i].animation != null && objectD[i].animationId == frameStart) {
                    objectD[i].frameImages = new Image[animation.frameIds.length];
                    for (int j = 0; j < animation.frameIds.length; j++) {
                        objectD[i].frameImages[j] = frameImages[animation.frameIds[j]];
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
                cache[index] = Image.createImage(ImagePaths.paths[index]);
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
        objectCount = 0;
        activeObjectCount = 0;
        for (int i = 0; i < entityCapacity; i++) {
            objectD[i].reset();
            objectD[i].frameImages = null;
            objectD[i].zIndex = -1;
        }
    }

    private static void initObjects() {
        objectCount = 0;
        activeObjectCount = 0;
        objectD = new GameObject[entityCapacity];
        objectin = new GameObject[entityCapacity];
        for (int i = 0; i < entityCapacity; i++) {
            objectD[i] = new GameObject();
            objectD[i].zIndex = -1;
        }
        objectCountTotal = entityCapacity;
        objectCountHidden = 0;
    }

    /**
     * With bri set, objects are taken from the end of objectD downward, so pooled objects and
     * scene slots must not meet; otherwise a fresh object is made, not stored in objectD.
     */
    private static GameObject spawnObject(int initType, int worldZ, boolean bri) {
        getAnimation(initType);
        loadFrameImages(initType, true);
        GameObject object ;
        if (bri){
            objectCountTotal--;
            object = objectD[objectCountTotal].init(objectCountTotal, initType, worldZ);
            objectD[objectCountTotal].refresh();
            objectCountHidden++;
        }else{
            object = new GameObject();
            object.init(objectCountTotal, initType, worldZ);
            object.refresh();
        }
        return object;
    }

    private static void swapObjects(final GameObject[] array, final int a, final int b) {
        final GameObject e = array[a];
        array[a] = array[b];
        array[b] = e;
    }

    public static GameObject getObject(int index) {
        return objectD[index];
    }

    /**
     * Scene sprite slots stay in place, flagged and reset, keeping their index as zIndex; other
     * objects are swapped toward the end and the live count drops by one.
     */
    private static void removeObject(int index) {
        if(index < spriteCount) {
            int s = index;
            objectD[index].reset();
            objectD[index].zIndex = s;
            objectD[index].setFlag(28, true);
        } else {
            for (int i = index; i < activeObjectCount && index < activeObjectCount; i++) {
                if (objectD[i].zIndex > -1) {
                    // Reads objectD[i + 1], so the last live slot must have a slot after it in the
                    // array.
                    objectD[i + 1].zIndex--;
                    objectD[i].zIndex = -1;
                    objectD[i].reset();
                    swapObjects(objectD, i + 1, i);
                }
            }
            activeObjectCount--;
        }
        // The visible list is rebuilt after any removal so it never holds a removed object.
        updateVisible();
    }

    private static void addVisible(int num) {
        GameObject m;
        Animation anim = (m = objectD[num]).animation;
        // Only objects with a zIndex of 0 or more, without flag 80 and with a loaded animation
        // whose flag bit 0 is clear are drawn.
        if (m.zIndex <= -1 || m.hasFlag(80) || anim == null) {
            return;
        }
        if ((anim.flags & 1) != 0) {
            return;
        }
        objectin[objectCount] = m;
        objectCount++;
    }

    /**
     * objectin holds the drawable objects in objectD order; objectCount is its length.
     */
    public static void updateVisible() {
        objectCount = 0;
        for (int i = 0; i < activeObjectCount; i++) {
            addVisible(i);
        }
    }

    private static void logError(String str) {
        System.out.println(str);
    }

    private static DataInputStream openResource(String infoBS) {
        return new DataInputStream("".getClass().getResourceAsStream(infoBS));
    }

    // Reads the table of 6-byte index entries at the start of a packed resource
    // and skips the stream forward to the data of entry num.
    private static DataInputStream openSeekedResource(String path, int num) throws Exception {
        DataInputStream inputStream = new DataInputStream("".getClass().getResourceAsStream(path));
        indexCount = inputStream.readUnsignedShort();
        indexStore = new byte[indexCount * 6];
        inputStream.readFully(indexStore, 0, indexStore.length);
        short length = 0;
        int start = 0;
        // Each index entry is 6 bytes: a 4-byte cumulative end offset, then a 2-byte field read
        // here as a signed short, so 0xFFFF becomes -1.
        length = (short)readUnsigned(indexStore, (num - 0) * 6 + 4, 2);
        // A -1 entry has no own link; the data start is taken from the previous entry's end
        // offset, walking further back while that offset is also -1.
        if (length == -1) {
            if(num > 0) {
                start = readUnsigned(indexStore, ((num -1) - 0) * 6, 4);
            } else {
                start = 0;
            }
            num += -1;
            while (start == -1) {
                start = readUnsigned(indexStore, (num - 0) * 6, 4);
                num += -1;
            }
            // skip() may skip fewer bytes than asked; callers read right after this and assume the
            // stream sits exactly at start.
            inputStream.skip((long)start);
            return inputStream;
        }

        // Otherwise the 2-byte field names another entry whose data is shared; its start is the
        // end offset of the entry before it, e.g. a field of 3 reads the offset stored at bytes
        // 12..15.
        if (length > 0) {
            start = readUnsigned(indexStore, (length - 0 - 1) * 6, 4);
        }
        // Walks back over entries whose offset reads as -1 until a real start is found; a field of
        // 0 leaves start at 0, so the loop does not run.
        for (int f = length - 0 - 1; start == -1; f--) {
            start = readUnsigned(indexStore, (f - 0) * 6, 4);
        }
        inputStream.skip((long)start);
        return inputStream;
    }

    /**
     * Size of entry size from the most recently read index table: its end offset minus the
     * previous entry's end, with entry 0 starting at 0. Example: ends of 40 and 100 give a size of
     * 60 for entry 1. Must be called before indexStore is cleared.
     */
    private static int getEntrySize(int size) {
        int val = 0;
        if (size > 0) {
            val = readUnsigned(indexStore, (size - 1) * 6, 4);
        }
        return readUnsigned(indexStore, size * 6, 4) - val;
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
    public static short readShort2(byte[] array, int start) {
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
        if (phoneSound[type] == null) {
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = openSeekedResource("/sd.bin", type);
                byte s[] = new byte[getEntrySize(type)];
                dataInputStream.readFully(s, 0, s.length);
                ByteArrayInputStream byteRead = new ByteArrayInputStream(s);
                // The whole entry is copied into memory first, so the Player does not depend on
                // the resource stream closed below.
                phoneSound[type] = Manager.createPlayer(byteRead, "audio/midi");
                phoneSound[type].realize();
                ((VolumeControl) ((Controllable) phoneSound[type]).getControl("VolumeControl")).setLevel(audioSetting * 20);
                byteRead.close();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                        indexStore = null;
                        System.gc();
                    } catch (IOException ex) {
                    }
                }
            }
            // Set even when loading fails, so the next play waits out the 100 ms gap.
            lastSoundTime = System.currentTimeMillis();
        }
    }

    public static void playSound(int typeChanged, int objectADesc) {
        if (typeChanged < 0) {
            return;
        }
        objReset = objectADesc;
        lastSoundIndex = typeChanged;
        if (musicPlaying && !isHidden) {
            // The sound table is sized from the entry count of sd.bin's index, read once.
            if (phoneSound == null) {
                try {
                    DataInputStream dataInputStream = openSeekedResource("/sd.bin", 0);
                    dataInputStream.close();
                    phoneSound = new Player[indexCount];
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            loadSound(typeChanged);
            // 400 is Player.STARTED; a playing or missing clip stops the last one played.
            if(phoneSound[typeChanged] == null || phoneSound[typeChanged].getState() == 400) {
                stopCurrentSound();
            }
            try {
                // keep at least 100 ms between sound operations
                if(System.currentTimeMillis() - lastSoundTime < 100L) {
                    Thread.sleep(100L);
                }
                objReset = objectADesc;
                lastSoundIndex = typeChanged;
                // objectADesc is passed as the loop count: -1 loops forever, 0 is rejected by the
                // Player.
                phoneSound[typeChanged].setLoopCount(objectADesc);
                ((VolumeControl) ((Controllable) phoneSound[typeChanged]).getControl("VolumeControl")).setLevel(audioSetting * 20);
                phoneSound[typeChanged].start();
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
        if (clip >= 0 && phoneSound != null && phoneSound[clip] != null) {
            try {

                phoneSound[clip].stop();
                if (deallocate) {
                    phoneSound[clip].close();
                    lastSoundIndex = -1;
                    objReset = -1;
                    System.gc();
                }
                lastSoundTime = System.currentTimeMillis();
            } catch (Exception e) {
                logError("sSd");
            }
        }
    }

    private static void stopCurrentSound() {
        stopSound(lastSoundIndex, false);
    }

    /**
     * Keys pending from the last frame are merged into arr_size0 before the per-frame key state is
     * cleared; arr_size16 must hold at least 32 entries.
     */
    public static void resetFlags() {
        arr_size0 |= last_arr_size0;
        lastPressedKeys = 0;
        doubleTapKeys = 0;
        last_arr_size0 = 0;
        keyStates = 0;
        keyHoldFrames = 0;
        counter2 = 0;
        for(int i = 0; i < 32; i++) {
            arr_size16[i] = 0;
        }
    }

    private static int getCounter() {
        return counter2;
    }

}
