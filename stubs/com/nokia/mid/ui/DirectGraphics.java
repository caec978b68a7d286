/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves. Only what the game
 * calls is here: drawImage with a flip or a counter-clockwise rotation in degrees.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
