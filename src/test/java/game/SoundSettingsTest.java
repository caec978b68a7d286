/*
 * Checks the settings screen, state 7, reached from title entry 3 and from the system menu: the
 * volume runs from 0 to 5, the title tune plays only above 0, and the speaker icon switches
 * between images 68 and 69. It also reads each entry of /sd.bin through the game's own resource
 * methods and parses it with javax.sound.midi. Pausing is checked both through the right soft key
 * and through the MIDlet's pauseApp. Tests run in name order.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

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
    /**
     * The null checks make this false, not an exception, when no player exists yet.
     */
    private static boolean titleTunePlaying() {
        return GameCanvas.players != null && GameCanvas.players[0] != null
                && GameCanvas.players[0].getState() == Player.STARTED;
    }

    /** The colour the settings screen draws at the speaker icon's corner. */
    private static int speakerPixel() {
        // Draws the settings screen into an off-screen 240x320 image by reflection, then reads the
        // single pixel at (51, 121) with scan length 1.
        Image shot = Image.createImage(240, 320);
        call(gc, "drawSettings", new Class<?>[] {Graphics.class}, shot.getGraphics());
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, 51, 121, 1, 1);
        return px[0];
    }

    private static int imagePixel(int index) {
        int[] px = new int[1];
        // Samples the pixel at (1, 1) of the numbered game image.
        GameCanvas.getImage(index).getRGB(px, 0, 1, 1, 1, 1, 1);
        return px[0];
    }

    @Test
    public void a_titleEntry3SetsTheVolumeAndTheMusicFollows() {
        start();
        select(3);
        waitState(7);
        // The game starts muted: left at 0 stays at 0, the muted speaker shows, no tune plays.
        press(LEFT);
        assertEquals(0, GameCanvas.audioSetting);
        assertFalse(GameCanvas.musicPlaying);
        assertFalse(titleTunePlaying());
        // The two icons must differ at this pixel, or the equality checks below could not tell the
        // muted speaker from the sounding one.
        assertNotEquals(imagePixel(68), imagePixel(69));
        assertEquals(imagePixel(68), speakerPixel());
        press(RIGHT);
        assertEquals(1, GameCanvas.audioSetting);
        assertTrue(titleTunePlaying());
        assertEquals(imagePixel(69), speakerPixel());
        // From 1, five presses stop at 5, so the level is capped there.
        press(RIGHT, 5);
        assertEquals(5, GameCanvas.audioSetting);
        press(LEFT, 5);
        assertEquals(0, GameCanvas.audioSetting);
        assertFalse(GameCanvas.musicPlaying);
        assertEquals(imagePixel(68), speakerPixel());
        press(RIGHT, 2);
        // Any level above 0 starts the music again after muting.
        assertEquals(2, GameCanvas.audioSetting);
        assertTrue(GameCanvas.musicPlaying);
        press(RIGHT_SOFT);
        waitState(4);
    }

    @Test
    public void b_everyTuneOfSdBinIsAMidiSequence() throws Exception {
        start();
        Class<?>[] types = {String.class, int.class};
        // This first open is done for its side effect of filling indexCount; the stream itself is
        // closed unread.
        DataInputStream index = (DataInputStream) call("openSeekedResource", types, "/sd.bin", 0);
        index.close();
        int count = GameCanvas.indexCount;
        assertTrue(count >= 2);
        for (int i = 0; i < count; i++) {
            // The same reads as loadSound: seek to the entry, then read getEntrySize bytes.
            DataInputStream in = (DataInputStream) call("openSeekedResource", types, "/sd.bin", i);
            byte[] data = new byte[(Integer) call("getEntrySize", new Class<?>[] {int.class}, i)];
            in.readFully(data);
            in.close();
            // getSequence fails on data that is not MIDI, and a positive tick length rules out an
            // empty tune.
            Sequence tune = MidiSystem.getSequence(new ByteArrayInputStream(data));
            assertTrue("tune " + i, tune.getTickLength() > 0);
        }
    }

    @Test
    public void c_pauseStopsTheWorldAndTheMusicAndResumes() {
        world();
        assertTrue(titleTunePlaying());
        press(RIGHT_SOFT);
        assertTrue(gc.paused);
        // LEFT_SOFT would otherwise open the game menu; while paused the state stays 10.
        press(LEFT_SOFT); // ignored while paused: no game menu
        sleep(300);
        assertEquals(10, GameCanvas.screenState);
        assertTrue(gc.paused);
        press(RIGHT_SOFT);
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
        // startApp leaves the game paused; only the right soft key resumes it, and the tune
        // restarts then.
        assertTrue(gc.paused);
        press(RIGHT_SOFT);
        assertFalse(gc.paused);
        assertTrue(titleTunePlaying());
        press(LEFT_SOFT);
        waitState(15);
        press(RIGHT_SOFT);
        waitState(10);
    }

    @Test
    public void d_systemMenuSettingsAndHelpGoBackToTheSystemMenu() {
        world();
        systemMenu();
        press(DOWN);
        press(FIRE); // 游戏设置
        waitState(7);
        int volume = GameCanvas.audioSetting;
        // The check expects one step down, so it holds only if the volume left by earlier tests is
        // above 0.
        press(LEFT);
        assertEquals(volume - 1, GameCanvas.audioSetting);
        press(RIGHT_SOFT);
        // State 25 is the system menu that both settings and help return to.
        waitState(25);
        press(DOWN);
        press(FIRE); // 游戏帮助
        waitState(6);
        assertEquals("【操作说明】", GameCanvas.textLines[0]);
        press(RIGHT_SOFT);
        waitState(25);
        // Backs out step by step: system menu to state 15, then to the map at state 10.
        press(RIGHT_SOFT);
        waitState(15);
        press(RIGHT_SOFT);
        waitState(10);
    }
}
