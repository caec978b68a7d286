/*
 * Shows a short-lived battle label at a fixed spot. It shakes vertically near the end of its life,
 * then flags itself done. draw both renders it and advances its timer, so it must be called
 * exactly once per frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusMarker
{
    public int x;
    public int y;
    public int offsetY;
    public int kind;
    public String label;
    public int timer;
    public boolean done;
    public int amplitude;

    public StatusMarker(Battle battle, String text, int startX, int startY, int extraFrames, int type)
    {
        offsetY = 0;
        // The lifetime is 8 plus extraFrames draw calls. With extraFrames 0, offsets run -5, +4,
        // -3, +2, -1, +1 over the last six, and done is set on the ninth call.
        timer = 8;
        amplitude = 5;
        label = text;
        x = startX;
        y = startY;
        timer += extraFrames;
        done = false;
        kind = type;
    }

    public final void draw(Graphics g)
    {
        // These two exact labels draw fixed images instead of text; any other label is drawn in
        // the style chosen by kind.
        if (label.equals("\u672a\u51fb\u4e2d"))
        {
            g.drawImage(GameCanvas.getImage(45), x, y + offsetY, 20);
        }
        else if (label.equals("\u514d\u75ab"))
        {
            GameCanvas.drawTileFrame(g, 3, GameCanvas.getImage(111), x, y + offsetY, 0, 0, 33, 17);
        }
        else if (kind == 1)
        {
            GameCanvas.drawText(g, GameCanvas.getImage(47), label, x, y + offsetY, 8, 0);
        }
        else if (kind == 2)
        {
            GameCanvas.drawText(g, GameCanvas.getImage(79), label, x, y + offsetY, 12, 0);
        }
        else if (kind == 3)
        {
            GameCanvas.drawText(g, GameCanvas.getImage(46), label, x, y + offsetY, 12, 0);
        }
        // The offset is set after drawing, so it takes effect on the next frame.
        if (timer > 0)
        {
            if (timer < 7)
            {
                if (timer % 2 == 0)
                {
                    offsetY = -amplitude;
                }
                else
                {
                    offsetY = amplitude;
                }
                if (amplitude > 1)
                {
                    --amplitude;
                }
            }
            --timer;
        }
        else
        {
            done = true;
        }
    }
}
