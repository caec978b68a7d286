/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves. The drawing is done
 * with MIDP 2.0's Graphics.drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Offers only getDirectGraphics, unlike the Nokia class, which also has createImage methods; its
 * drawImage draws the whole image through Graphics.drawRegion with the matching MIDP transform.
 */
public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    // A flip is applied before the counter-clockwise rotation.
    static int transform(int manipulation) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int degrees = manipulation & 0x1FFF;
        if (flipH && flipV) {
            flipH = flipV = false;
            degrees += 180;
        }
        switch (degrees % 360) {
            case 90:
                return flipH ? Sprite.TRANS_MIRROR_ROT270 : flipV ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            case 180:
                return flipH ? Sprite.TRANS_MIRROR_ROT180 : flipV ? Sprite.TRANS_MIRROR : Sprite.TRANS_ROT180;
            case 270:
                return flipH ? Sprite.TRANS_MIRROR_ROT90 : flipV ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            default:
                return flipH ? Sprite.TRANS_MIRROR : flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        }
    }
}
