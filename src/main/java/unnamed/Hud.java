/*
 * A rippling screen effect over an image. The constructor takes the size of the image it will
 * cover. paint draws a picture of that size in bands, each band pushed sideways (mode 0) or up and
 * down (any other mode) along a triangle wave; tick moves the wave on by scrollSpeed. The mode is
 * shared by every instance and set from the scripts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud
{
    public int width;
    public int height;
    public int scrollSpeed = 1;
    private int phase;
    private static short scrollMode;

    public Hud(Image image)
    {
        width = image.getWidth();
        height = image.getHeight();
        phase = 0;
    }

    public static void setScrollMode(short mode)
    {
        scrollMode = mode;
    }

    public final void paint(Graphics g, Image image, int x, int y)
    {
        int w = Math.min(width, image.getWidth());
        int h = Math.min(height, image.getHeight());
        if (scrollMode == 0)
        {
            // Rows of two pixels, each shifted horizontally by the wave at its row.
            for (int row = 0; row < h; row += 2)
            {
                g.drawRegion(image, 0, row, w, Math.min(2, h - row), 0, x + wave(row), y + row, 0);
            }
        }
        else
        {
            // Columns of two pixels, each shifted vertically by the wave at its column.
            for (int col = 0; col < w; col += 2)
            {
                g.drawRegion(image, col, 0, Math.min(2, w - col), h, 0, x + col, y + wave(col), 0);
            }
        }
    }

    public final void tick()
    {
        phase += scrollSpeed;
    }

    /**
     * A triangle wave with a period of 32 pixels and a swing of -4 to 4 pixels. For example, with
     * phase 0 position 0 gives -4, position 16 gives 4 and position 24 gives 0.
     */
    private int wave(int pos)
    {
        int t = (pos + phase) & 31;
        return (t < 16 ? t : 32 - t) / 2 - 4;
    }
}
