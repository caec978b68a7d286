/*
 * The first screen the MIDlet shows. It keeps the MIDlet and the game canvas, paints black, and as
 * soon as it is shown hands the display to the game canvas, which draws its own title menu.
 */
package unnamed;

import game.Main;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenu extends Canvas
{
    private final Main midlet;
    private final GameCanvas canvas;

    public MainMenu(Main midlet, GameCanvas canvas)
    {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    protected final void showNotify()
    {
        midlet.showScreen(canvas);
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
