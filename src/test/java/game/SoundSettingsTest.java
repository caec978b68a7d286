package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameCanvas;

/**
 * Sound settings (state 7) from the title and from the system menu, the MIDI tunes of /sd.bin,
 * and pausing: the right soft key in the world and the MIDlet's pauseApp (hideNotify).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundSettingsTest {
    private static Object call(String name, Class<?>[] types, Object target, Object... args) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Holds the key until a frame has read it (or a state change cleared it), then lets it go. */
    private static void tap(int key) {
        int bit = (Integer) call("keyToBitmap", new Class<?>[] {int.class}, gc, key);
        gc.keyPressed(key);
        waitFor(() -> (GameCanvas.keyState & bit) != 0 || (GameCanvas.keyHoldFrames & bit) == 0, 20000);
        gc.keyReleased(key);
        waitFor(() -> (GameCanvas.keyState & bit) == 0, 20000);
    }

    private static void tap(int key, int times) {
        for (int i = 0; i < times; i++) {
            tap(key);
        }
    }

    private static boolean titleTunePlaying() {
        return GameCanvas.players != null && GameCanvas.players[0] != null
                && GameCanvas.players[0].getState() == Player.STARTED;
    }

    /** The colour the settings screen draws at the speaker icon's corner. */
    private static int speakerPixel() {
        Image shot = Image.createImage(240, 320);
        call("drawManualInfo", new Class<?>[] {Graphics.class}, gc, shot.getGraphics());
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, 51, 121, 1, 1);
        return px[0];
    }

    private static int imagePixel(int index) {
        int[] px = new int[1];
        GameCanvas.getImage(index).getRGB(px, 0, 1, 1, 1, 1, 1);
        return px[0];
    }

    @Test
    public void a_titleEntry3SetsTheVolumeAndTheMusicFollows() {
        start();
        while (gc.menuSelection != 3) {
            tap(DOWN);
        }
        tap(FIRE);
        waitState(7);
        // The game starts muted: left at 0 stays at 0, the muted speaker shows, no tune plays.
        tap(LEFT);
        assertEquals(0, GameCanvas.audioSetting);
        assertFalse(GameCanvas.musicPlaying);
        assertFalse(titleTunePlaying());
        assertNotEquals(imagePixel(68), imagePixel(69));
        assertEquals(imagePixel(68), speakerPixel());
        tap(RIGHT);
        assertEquals(1, GameCanvas.audioSetting);
        assertTrue(titleTunePlaying());
        assertEquals(imagePixel(69), speakerPixel());
        tap(RIGHT, 5);
        assertEquals(5, GameCanvas.audioSetting);
        tap(LEFT, 5);
        assertEquals(0, GameCanvas.audioSetting);
        assertFalse(GameCanvas.musicPlaying);
        assertEquals(imagePixel(68), speakerPixel());
        tap(RIGHT, 2);
        assertEquals(2, GameCanvas.audioSetting);
        assertTrue(GameCanvas.musicPlaying);
        tap(RIGHT_SOFT);
        waitState(4);
    }

    @Test
    public void b_everyTuneOfSdBinIsAMidiSequence() throws Exception {
        start();
        Class<?>[] types = {String.class, int.class};
        DataInputStream index = (DataInputStream) call("openSeekedResource", types, null, "/sd.bin", 0);
        index.close();
        int count = GameCanvas.indexCount;
        assertTrue(count >= 2);
        for (int i = 0; i < count; i++) {
            // The same reads as loadSound: seek to the entry, then read getEntrySize bytes.
            DataInputStream in = (DataInputStream) call("openSeekedResource", types, null, "/sd.bin", i);
            byte[] data = new byte[(Integer) call("getEntrySize", new Class<?>[] {int.class}, null, i)];
            in.readFully(data);
            in.close();
            Sequence tune = MidiSystem.getSequence(new ByteArrayInputStream(data));
            assertTrue("tune " + i, tune.getTickLength() > 0);
        }
    }

    /** Starts a new game once (no save in the memory record store); the title tune plays on. */
    private static void world() {
        start();
        if (GameCanvas.screenState != 10) {
            while (gc.menuSelection != 0) {
                tap(UP);
            }
            tap(FIRE);
            waitState(10);
        }
    }

    @Test
    public void c_pauseStopsTheWorldAndTheMusicAndResumes() {
        world();
        assertTrue(titleTunePlaying());
        tap(RIGHT_SOFT);
        assertTrue(gc.paused);
        tap(LEFT_SOFT); // ignored while paused: no game menu
        sleep(300);
        assertEquals(10, GameCanvas.screenState);
        assertTrue(gc.paused);
        tap(RIGHT_SOFT);
        assertFalse(gc.paused);

        // The MIDlet is paused as MicroEmulator pauses it, then started again.
        org.microemu.MIDletBridge.getMIDletAccess(Main.instance).pauseApp();
        assertTrue(gc.paused);
        assertFalse(titleTunePlaying());
        try {
            org.microemu.MIDletBridge.getMIDletAccess(Main.instance).startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertTrue(gc.paused);
        tap(RIGHT_SOFT);
        assertFalse(gc.paused);
        assertTrue(titleTunePlaying());
        tap(LEFT_SOFT);
        waitState(15);
        tap(RIGHT_SOFT);
        waitState(10);
    }

    @Test
    public void d_systemMenuSettingsAndHelpGoBackToTheSystemMenu() {
        world();
        tap(LEFT_SOFT);
        waitState(15);
        tap(RIGHT, 5);
        tap(FIRE);
        waitState(25);
        tap(DOWN);
        tap(FIRE); // 游戏设置
        waitState(7);
        int volume = GameCanvas.audioSetting;
        tap(LEFT);
        assertEquals(volume - 1, GameCanvas.audioSetting);
        tap(RIGHT_SOFT);
        waitState(25);
        tap(DOWN);
        tap(FIRE); // 游戏帮助
        waitState(6);
        assertEquals("【操作说明】", GameCanvas.textLines[0]);
        tap(RIGHT_SOFT);
        waitState(25);
        tap(RIGHT_SOFT);
        waitState(15);
        tap(RIGHT_SOFT);
        waitState(10);
    }
}
