package game;

import java.util.function.BooleanSupplier;

import unnamed.GameCanvas;

/**
 * Starts the MIDlet game.Main once per test JVM, as MicroEmulator starts it (headless, record
 * stores in memory), and plays it with key presses.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35, KEY0 = 48;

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

    /** Holds a key for a few frames, then lets it go. */
    public static void press(int keyCode) {
        gc.keyPressed(keyCode);
        sleep(160);
        gc.keyReleased(keyCode);
        sleep(160);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Waits until the state has been entered and its transition has finished. */
    public static void waitState(int state) {
        waitFor(() -> GameCanvas.screenState == state && !gc.animated, 20000);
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
}
