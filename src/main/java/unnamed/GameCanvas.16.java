package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int deviceType;
    public Main game;
    public boolean paused;
    public boolean ready;
    public static boolean running;
    public static boolean debugMode;
    public boolean active;
    public static Vector itemList;
    public static Vector activeEffects;
    public static int battleTurn;
    public static int battleRound;
    public static int battleReward;
    public static int[] moneyCosts;
    public static int[] valueTable;
    public Vector menuItems = new Vector<>();
    public static int gold;
    public static Image bufferImage;
    public static Graphics bufferGraphics;

    public static String[] optionLabels;

    public static byte screenState;
    private byte dialogOption;
    private byte dialogMode;

    public static boolean sortInPlace;
    public static int buttonState2;
    public static int justReleasedButtons;
    public static int releasedButtons;
    public static int hitCount;
    public static int comboLockFlags;
    public static int comboCounter;
    public static int gamePad;
    public Image backgroundImage2;

    private static void updateButtonState() {
        int buttons = getButtonState();
        // Keys newly down this frame: bits set now but not last frame. Despite the name, a key
        // counts as "pressed" here on the frame it goes down.
        justReleasedButtons = ~buttonState2 & buttons;
        // Keys that were down last frame and are up now.
        releasedButtons = buttonState2 & ~buttons;
        buttonState2 = buttons;
        // Frames since the last fresh press; a second press of the same keys within 3 frames
        // counts as a double tap.
        ++comboCounter;
        if (justReleasedButtons != 0) {
            // Double tap: the same key set pressed again before comboCounter reaches 4. hitCount
            // holds those keys for one frame, and clearing comboLockFlags stops a third press from
            // chaining on.
            if (comboLockFlags != 0 && comboCounter < 4 && comboLockFlags == justReleasedButtons) {
                hitCount = justReleasedButtons;
                comboLockFlags = 0;
                return;
            }
            // Any other fresh press starts a new window and becomes the key set a following press
            // must match.
            comboCounter = 0;
            hitCount = 0;
            comboLockFlags = justReleasedButtons;
        } else if (hitCount != 0) {
            hitCount = 0;
        }
    }
    
    
    /**
     * True while any bit of n is down in the state sampled by the last updateButtonState call.
     */
    public static boolean isKeyHeld(final int n) {
        return (buttonState2 & n) != 0x0;
    }
    
    /**
     * True only on the frame a key in n went down, not while it stays held.
     */
    public static boolean isKeyPressed(final int n) {
        return (justReleasedButtons & n) != 0x0;
    }

    /**
     * Events only set bits in gamePad; the per-frame edge and double-tap state is derived later by
     * updateButtonState.
     */
    public final void keyPressed(final int k) {
        pressKey(keyToBitmap(k));
    }
    
    public final void keyReleased(final int k) {
        releaseKey(keyToBitmap(k));
    }
    
    /**
     * gamePad is a bitmask, so several keys can be held at once and a repeated press of a held key
     * changes nothing.
     */
    private static void pressKey(final int n) {
        gamePad |= n;
    }
    
    private static void releaseKey(final int n) {
        gamePad &= ~n;
    }
    
    /**
     * 将按键码转换为按键位标志
     */
    private int keyToBitmap(int number2) {
        // Digit keys 0-9 and the * and # keys each map to one bit from 128 up to 1048576.
        // Directions use bits 1-8 and soft keys 16-64, so no two keys share a bit.
        switch (number2) {
            case 48: {
                number2 = 65536;
                break;
            }
            case 49: {
                number2 = 4096;
                break;
            }
            case 50: {
                number2 = 256;
                break;
            }
            case 51: {
                number2 = 8192;
                break;
            }
            case 52: {
                number2 = 512;
                break;
            }
            case 53: {
                number2 = 128;
                break;
            }
            case 54: {
                number2 = 1024;
                break;
            }
            case 55: {
                number2 = 16384;
                break;
            }
            case 56: {
                number2 = 2048;
                break;
            }
            case 57: {
                number2 = 32768;
                break;
            }
            case 42: {
                number2 = 524288;
                break;
            }
            case 35: {
                number2 = 1048576;
                break;
            }
            default: {
                try {
                    // getGameAction may throw for codes the device does not know; that exception
                    // is swallowed and the raw code falls through to the soft-key check.
                    final int number3 = this.getGameAction(number2);
                    switch (number3) {
                        case 5: {
                            number2 = 2;
                            return number2;
                        }
                        case 1: {
                            number2 = 4;
                            return number2;
                        }
                        case 2: {
                            number2 = 1;
                            return number2;
                        }
                        case 6: {
                            number2 = 8;
                            return number2;
                        }
                    }
                }
                catch (final Exception ex) {
                }
                // 软键码（部分机型为正数）
                switch (Math.abs(number2)) {
                    case 20:
                    case 5: {
                        number2 = 16;
                        return number2;
                    }
                    case 21:
                    case 6: {
                        number2 = 32;
                        return number2;
                    }
                    case 22:
                    case 7: {
                        number2 = 64;
                        return number2;
                    }
                    default: {
                        number2 = 0;
                        return number2;
                    }
                }
            }
        }
        return number2;
    }

    public static void drawRegionSprite(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final boolean b, final int n9, final int n10) {
        // The offset comes back packed: x shift in the high 16 bits and y shift in the low 16.
        final int n11 = computeAnchorOffset(n8, n5, n3, n4);
        final int n13 = n6 - ((short)(n11 >> 16) & 0xFFFF);
        final int n14 = n7 - (short)(n11 & 0xFFFF);
        if (b) {
            // Buffered drawing: n9/n10 are subtracted and the result is re-based to half the
            // buffer width and the full buffer height. The final anchor is always top-left (20),
            // because the offset is already applied.
            bufferGraphics.drawRegion(image, n, n2, n3, n4, n5, n13 - n9 + bufferImage.getWidth() / 2, n14 - n10 + bufferImage.getHeight(), 20);
            return;
        }
        graphics.drawRegion(image, n, n2, n3, n4, n5, n13, n14, 20);
    }

    public static void drawTileFrame(final Graphics graphics, final int n, final Image image, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        // Frame -1 means draw nothing.
        if (n == -1) {
            return;
        }
        // Frames run row by row across a sheet of n6 x n7 cells. For example, a 105-wide sheet
        // with 21-wide cells has 5 per row, so frame 7 is at column 2, row 1.
        final int n8 = image.getWidth() / n6;
        drawRegionSprite(graphics, image, n % n8 * n6, n / n8 * n7, n6, n7, n4, n2, n3, n5, false, n2, n3);
    }

    public static void drawNumber(final Graphics graphics, final Image image, final String s, final String s2, final int n, final int n2, final int n3, final int n4, int anchorOffset, final int dx, final int n5) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append(s);
        // Left-pads with zeros to at least n5 digits; longer strings are not cut. For example,
        // "42" with n5=4 becomes "0042".
        for (int length = sb.length(), i = 0; i < n5 - length; ++i) {
            sb.insert(0, "0");
        }
        final String string = sb.toString();
        final int length2 = string.length();
        // The anchor is applied to the whole string. Its width is length*glyphWidth+dx, and that
        // counts one more trailing gap than is drawn.
        anchorOffset = computeAnchorOffset(anchorOffset, 0, length2 * n3 + dx, n4);
        int n6 = n - ((anchorOffset & 0xFFFF0000) >> 16);
        final int n7 = n2 - (anchorOffset & 0xFFFF);
        for (int j = 0; j < length2; ++j) {
            final int index;
            // Glyph i of the strip is the i-th character of s2. Characters missing from s2 draw
            // nothing but still advance the pen.
            if ((index = s2.indexOf(string.charAt(j))) != -1) {
                drawRegionSprite(graphics, image, index * n3, 0, n3, n4, 0, n6, n7, 0, false, 0, 0);
            }
            n6 += n3 + dx;
        }
    }

    public static void fillScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        // The screen is assumed to be 240x320, and that size is hard-coded here.
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * n holds Graphics anchor flags (HCENTER=1, VCENTER=2, RIGHT=8, BOTTOM=32). Returns the shift
     * to subtract as (dx<<16)|dy. For example, a 20x10 box with HCENTER|BOTTOM gives (10<<16)|10.
     */
    private static int computeAnchorOffset(final int n, int n2, int n3, int n4) {
        int n5 = 0;
        int n6 = 0;
        // Transform bit 4 is the axis swap of the 90/270 rotations, so width and height trade
        // places before the anchor is resolved.
        if ((n2 & 0x4) != 0x0) {
            final int n7 = n3;
            n3 = n4;
            n4 = n7;
        }
        // BASELINE (64) has no meaning for an image region and is rejected.
        if ((n & 0x40) != 0x0) {
            throw new IllegalArgumentException();
        }
        if ((n & 0x1) != 0x0) {
            n5 = n3 >> 1;
        }
        else if ((n & 0x8) != 0x0) {
            n5 = n3;
        }
        if ((n & 0x2) != 0x0) {
            n6 = n4 >> 1;
        }
        else if ((n & 0x20) != 0x0) {
            n6 = n4;
        }
        return n5 << 16 | n6;
    }

    private static String[] stringW(final String s, final Font font, final int n, final char c) {
        final Vector<String> vector = new Vector<String>();
        try {
            // A trailing terminator c is appended so the last line is flushed by the same path as
            // the others.
            final String string = s + c;
            int n2 = 0;
            int j = 0;
            int n3 = 0;
            while (j < string.length()) {
                final char char1;
                final boolean b = (char1 = string.charAt(j)) == c;
                // Break candidates are a space or comma, the terminator, or any character of 255
                // and above (e.g. CJK), so wide text can break between any two glyphs.
                if (((char1 == ' ' || char1 == ',') && isUnicode(char1)) || b || !isUnicode(char1)) {
                    n3 = j;
                }
                final boolean tooWide = font.stringWidth(string.substring(n2, j + 1)) > n;
                if (tooWide || b) {
                    // When the text overflows, the break is forced at the current character, which
                    // then starts the next line. Earlier candidates are ignored.
                    if (tooWide) {
                        n3 = j;
                    }
                    vector.addElement(string.substring(n2, n3));
                    if (b) {
                        // After a terminator, that separator character is skipped; after a width
                        // break, nothing is dropped.
                        n2 = n3 + 1;
                    }
                    else {
                        n2 = n3;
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
        boolean b = false;
        if ((short) c < 255) {
            b = true;
        }
        return b;
    }

    private static String[] loadTextLines(final String s) {
        final StringBuffer sb = new StringBuffer();
        final Vector<String> vector = new Vector<String>();
        try {
            final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
            // Skips a 2-byte header (such as a byte-order mark). The rest is read as big-endian
            // UTF-16 chars.
            dataInputStream.skip(2L);
            char char1;
            // A char can never equal -1, so the loop ends only through EOFException.
            while ((char1 = dataInputStream.readChar()) != -1) {
                if (char1 == '\n') {
                    // Drops the character before each newline, which assumes CRLF line ends. An
                    // empty line with a bare LF would throw here.
                    sb.deleteCharAt(sb.length() - 1);
                    vector.addElement(sb.toString());
                    sb.delete(0, sb.length());
                }
                else {
                    sb.append(char1);
                }
            }
            dataInputStream.close();
        }
        catch (final EOFException ex) {}
        catch (final IOException ex2) {
            logError(s);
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
    
    private void sortSprites(final Sprite[] array, final int n) {
        if (n > 1) {
            // The array is split into halves copied out of it. After the recursive sort, merging
            // writes the result back into array.
            final Sprite[] array2 = new Sprite[n >> 1];
            final Sprite[] array3 = new Sprite[n - (n >> 1)];
            for (int i = 0; i < n >> 1; ++i) {
                array2[i] = array[i];
            }
            for (int j = n >> 1; j < n; ++j) {
                array3[j - (n >> 1)] = array[j];
            }
            this.sortSprites(array2, n >> 1);
            this.sortSprites(array3, n - (n >> 1));
            // In this mode the sorted halves are ignored, and a pairwise pass swaps any two
            // sprites whose screen boxes overlap in a set order. This is quadratic, with
            // cellIndexB positions unpacked as high=x, low=y.
            if (GameCanvas.sortInPlace) {
                for (int k = 0; k < n; ++k) {
                    for (int l = k + 1; l < n; ++l) {
                        final int n2 = cellIndexB(array[k].posX, array[k].posY * array[k].scale);
                        final short n3 = (short)(n2 & 0xFFFF);
                        final short n4 = (short)(n2 >> 16 & 0xFFFF);
                        final int n5 = n4 + array[k].bounds[2];
                        final int n6 = n3 + array[k].bounds[3];
                        final int n7 = cellIndexB(array[l].posX, array[l].posY * array[l].scale);
                        final short n8 = (short)(n7 & 0xFFFF);
                        final short n9 = (short)(n7 >> 16 & 0xFFFF);
                        final int n10 = n9 + array[l].bounds[2];
                        final int n11 = n8 + array[l].bounds[3];
                        if (n6 > n8 && n5 > n9 && (n3 >= n11 || n4 >= n10)) {
                            final Sprite sprite = array[l];
                            array[l] = array[k];
                            array[k] = sprite;
                        }
                    }
                }
            }
            else {
                mergeSprites(array, array2, array3, n >> 1, n - (n >> 1));
            }
        }
    }
    
    private static void mergeSprites(final Sprite[] array, final Sprite[] array2, final Sprite[] array3, final int n, final int n2) {
        int i = 0;
        int j = 0;
        int n3 = 0;
        while (i < n + n2) {
            // Sprites from the left half win when compareSpriteSize is true. Once one side is
            // empty, the other is copied through.
            if (j < n && n3 < n2 && compareSpriteSize(array2[j], array3[n3])) {
                array[i] = array2[j];
                ++j;
            }
            else if (j < n && n3 < n2 && !compareSpriteSize(array2[j], array3[n3])) {
                array[i] = array3[n3];
                ++n3;
            }
            else if (j >= n) {
                array[i] = array3[n3];
                ++n3;
            }
            else if (n3 >= n2) {
                array[i] = array2[j];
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
    
    private static Image createImageFromPixels(final int[] array, final int n, final int n2) {
        return Image.createRGBImage(array, n, n2, true);
    }
    
    private static Image invertImageColors(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] imagePixels = getImagePixels(image);
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                // Opaque white is made transparent black first, so it inverts to opaque white.
                if (imagePixels[i * width + j] == -1) {
                    imagePixels[i * width + j] = 16777215;
                }
                n = (0xFF & imagePixels[i * width + j] >> 16);
                n2 = (0xFF & imagePixels[i * width + j] >> 8);
                n3 = (0xFF & imagePixels[i * width + j]);
                n = 255 - n;
                n2 = 255 - n2;
                n3 = 255 - n3;
                // Alpha is kept unchanged; a signed shift gives -1 for opaque, which still packs
                // to 0xFF after <<24.
                n4 = ((imagePixels[i * width + j] & 0xFF000000) >> 24);
                imagePixels[i * width + j] = (n4 << 24 | n << 16 | n2 << 8 | n3);
            }
        }
        return createImageFromPixels(imagePixels, width, height);
    }
    
    private static boolean compareSpriteSize(final Sprite sprite, final Sprite sprite2) {
        final boolean b = false;
        boolean b2 = false;
        // Types 5-7 sort before type 4, 6-7 before 5, and 7 before 6 when depth*scale is equal or
        // smaller. Type 116 on the right always yields true. Otherwise only a strictly smaller
        // depth*scale comes first.
        if (sprite2.type == 4 && (sprite.type == 5 || sprite.type == 6 || sprite.type == 7)) {
            if (sprite.depth * sprite.scale == sprite2.depth * sprite2.scale) {
                b2 = true;
            }
            else if (sprite.depth * sprite.scale < sprite2.depth * sprite2.scale) {
                b2 = true;
            }
            else {
                b2 = false;
            }
        }
        else if (sprite2.type == 5 && (sprite.type == 6 || sprite.type == 7)) {
            if (sprite.depth * sprite.scale == sprite2.depth * sprite2.scale) {
                b2 = true;
            }
            else if (sprite.depth * sprite.scale < sprite2.depth * sprite2.scale) {
                b2 = true;
            }
            else {
                b2 = false;
            }
        }
        else if (sprite2.type == 6 && sprite.type == 7) {
            if (sprite.depth * sprite.scale == sprite2.depth * sprite2.scale) {
                b2 = true;
            }
            else if (sprite.depth * sprite.scale < sprite2.depth * sprite2.scale) {
                b2 = true;
            }
            else {
                b2 = false;
            }
        }
        else if (sprite2.type == 116) {
            b2 = true;
        }
        else if (sprite.depth * sprite.scale < sprite2.depth * sprite2.scale) {
            b2 = true;
        }
        else {
            b2 = b;
        }
        return b2;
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
        graphics.drawImage(this.backgroundImage2, 120, 160, 3);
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
        graphics.drawImage(this.backgroundImage2, 120, 160, 3);
        graphics.setColor(255, 255, 255);
        graphics.drawString("更多精彩游戏", 120, 106, 17);
        graphics.drawString("尽在游戏频道", 120, 126, 17);
        graphics.drawString("wap.gamechannel.example", 120, 146, 17);
        graphics.drawString("确定", 0, 295, 0);
        graphics.drawString("退出", 240 - graphics.getFont().stringWidth("退出"), 295, 0);
    }


    private void handleDialogKey(final int n) {
        // Bit 32 is the left soft key, which confirms; bit 64 is the right soft key, which goes
        // back.
        if (this.isKeyPressed(32)) {
            switch (n) {
                case 99: {
                    Main.openChannelOnExit = true;
                    // ready is set before exitGame on this path only.
                    this.ready = true;
                    this.game.exitGame();
                    break;
                }
                case 98: {
                    // Confirming the quit dialog moves to the 'a' screen rather than exiting at
                    // once.
                    this.enterScene((byte)97, 2);
                    break;
                }
                case 97: {
                    Main.openChannelOnExit = true;
                    this.game.exitGame();
                    break;
                }
            }
        }
        else if (this.isKeyPressed(64)) {
            switch (n) {
                case 99: {
                    this.enterScene((byte)4, 2);
                    break;
                }
                case 97: {
                    Main.openChannelOnExit = false;
                    this.game.exitGame();
                    break;
                }
                case 98: {
                    this.enterScene((byte)4, 2);
                    break;
                }
            }
        }
    }

    public static byte getDialogMode(final GameCanvas canvas) {
        return canvas.dialogMode;
    }

    public static byte getDialogOption(final GameCanvas canvas) {
        return canvas.dialogOption;
    }
}
