package game;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Equipment;
import unnamed.GameCanvas;
import unnamed.Material;
import unnamed.Sprite;

/**
 * Starts the MIDlet game.Main once per test JVM, as MicroEmulator starts it (headless, record
 * stores in memory), and plays it with key presses.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35, KEY0 = 48;

    /** The argument types of a method that takes none. */
    public static final Class<?>[] NONE = {};

    public static GameCanvas gc;

    private GameDriver() {
    }

    /** Starts the game and waits for the title menu. */
    public static synchronized GameCanvas start() {
        if (gc == null) {
            new Thread(() -> org.microemu.app.Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "game.Main"})).start();
            waitFor(() -> Main.gameCanvas != null, 20000);
            gc = Main.gameCanvas;
            waitState(4);
            sleep(1500);
        }
        return gc;
    }

    /**
     * Holds a key for a few frames and until a frame has read it (or a state change cleared it),
     * then lets it go and waits until a frame has seen it up.
     */
    public static void press(int keyCode) {
        int bit = (Integer) call(gc, "keyToBitmap", new Class<?>[] {int.class}, keyCode);
        gc.keyPressed(keyCode);
        sleep(160);
        waitFor(() -> (GameCanvas.keyState & bit) != 0 || (GameCanvas.keysDown & bit) == 0, 20000);
        gc.keyReleased(keyCode);
        sleep(160);
        waitFor(() -> (GameCanvas.keyState & bit) == 0, 20000);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Holds a key until the condition holds (at most 10 s), then lets it go. */
    public static void hold(int keyCode, BooleanSupplier until) {
        gc.keyPressed(keyCode);
        try {
            waitFor(until, 10000);
        } finally {
            gc.keyReleased(keyCode);
        }
        sleep(160);
    }

    /** Waits until the state has been entered and its transition has finished. */
    public static void waitState(int state) {
        waitFor(() -> GameCanvas.screenState == state && !gc.inTransition, 20000);
        sleep(300);
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen state " + GameCanvas.screenState);
            }
            sleep(50);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** On the title menu: moves down to the entry and confirms it. */
    public static void select(int entry) {
        while (gc.menuSelection != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Starts a new game once (no save in the memory record store) and returns the hero on the map. */
    public static Sprite world() {
        start();
        if (GameCanvas.screenState != 10) {
            select(0);
            waitState(10);
        }
        return Sprite.party[0];
    }

    /** From the map: opens the game menu's last entry, the system menu (25). */
    public static void systemMenu() {
        press(LEFT_SOFT);
        waitState(15);
        press(RIGHT, 5);
        press(FIRE);
        waitState(25);
    }

    /** From the map: the system menu's 回主菜单, confirmed, back to the title (4). */
    public static void backToTitle() {
        systemMenu();
        press(UP);
        press(FIRE);
        waitState(9);
        press(LEFT_SOFT);
        waitState(4);
    }

    /** Puts a sprite at the map position. */
    public static void place(Sprite s, int x, int y) {
        s.offsetX = x;
        s.layer = y;
        s.offsetY = y;
    }

    /** Stands the hero next to the 村长 and confirms through his speech until the option dialog (26) opens. */
    public static void talkToChief() {
        place(GameCanvas.allSprites[1], 240, 120);
        GameCanvas.allSprites[1].setState(0, true); // standing: a walk under way would take him out of reach
        place(Sprite.party[0], 240, 136);
        sleep(100);
        for (int i = 0; i < 20 && GameCanvas.screenState != 26; i++) {
            press(FIRE);
            sleep(200);
        }
        waitState(26);
    }

    /** True while a script runs. */
    public static boolean busy() {
        return GameCanvas.scriptBusy;
    }

    /** How many of the goods the bag holds. */
    public static int count(int itemId) {
        Material m = GameCanvas.bag.findById(itemId);
        return m == null ? 0 : m.count;
    }

    /** The owned equipment at the index. */
    public static Equipment equipment(int index) {
        return (Equipment) GameCanvas.allItems.elementAt(index);
    }

    /** The number of records in the save store, -1 when there is none. */
    public static int records() {
        try {
            return RecordStore.openRecordStore("DSFXL", false).getNumRecords();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Calls a private static method of GameCanvas. */
    public static Object call(String name, Class<?>[] types, Object... args) {
        return call(GameCanvas.class, name, types, args);
    }

    /** Calls a private method of the target (a static one when the target is a class); what it throws is thrown on. */
    public static Object call(Object target, String name, Class<?>[] types, Object... args) {
        boolean isStatic = target instanceof Class;
        try {
            Method m = (isStatic ? (Class<?>) target : target.getClass()).getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(isStatic ? null : target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private field of the owner class (static when the target is null). */
    public static Object field(Class<?> owner, Object target, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** MicroEmulator marks a MIDlet destroyed once it has called notifyDestroyed. */
    public static boolean destroyed(MIDlet midlet) {
        return (Boolean) field(MIDlet.class, midlet, "destroyed");
    }

    /** The URLs the MIDlet hands to MicroEmulator's platformRequest (which only logs them). */
    public static List<String> urlRequests() {
        List<String> urls = new Vector<>();
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            if (text != null && text.contains("handle the following URL")) {
                urls.add(text);
            }
        });
        return urls;
    }
}
