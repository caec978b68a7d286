/*
 * Builds a scrolling, perspective-warped copy of an image. load must run first: it captures the
 * pixels into a source and a working buffer. Each update scrolls the buffer six rows, wrapping
 * around, then remaps each row horizontally into the output. render draws that output with alpha.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Panel
{
    private int[] waveSource;
    private int[] waveBuffer;
    private int[] waveOutput;
    private int   width;
    private int   height;
    private int   waveOffset;
    
    public final void load(Image image)
    {
        width = image.getWidth();
        height = image.getHeight();
        waveSource = new int[width * height];
        waveBuffer = new int[width * height];
        waveOutput = new int[width * height];
        image.getRGB(waveSource, 0, width, 0, 0, width, height);
        image.getRGB(waveBuffer, 0, width, 0, 0, width, height);
        waveOffset = 0;
    }

    public final void render(Graphics g)
    {
        g.drawRGB(waveOutput, 0, width, 0, 0, width, height, true);
    }
    
    public final void update()
    {
        waveOffset -= 6;
        // The offset steps 0, -6, -12 and so on. It resets once it passes -height, so the positive
        // offset stays within 0..height.
        if (waveOffset < -(this.height))
        {
            waveOffset = 0;
        }
        int offset = -waveOffset;
        // The two copies rotate the rows. With height 100 and offset 30, buffer rows 0-69 come
        // from source rows 30-99 and rows 70-99 from rows 0-29.
        copyRows(waveSource, offset, waveBuffer, 0, (this.height - offset), width);
        copyRows(waveSource, 0, waveBuffer, (this.height - offset), this.height, width);
        int halfWidth = width >> 1;
        for (int row = (this.height - 1); row >= 0; --row)
        {
            for (int col = (halfWidth - 1); col >= 0; --col)
            {
                int scale;
                // This works out to halfWidth + 80*(col-halfWidth)/scale, and scale shrinks toward
                // the bottom rows. With height 100 and width 100: at row 0 the scale is 100 and
                // column 0 samples x 10; at row 99 the scale is 10 and the sample falls out of
                // range.
                int srcX = ((scale = ((-row * 10) / 11 + this.height)) * halfWidth + 80 * col - 80 * halfWidth) / scale;
                int srcX2 = (scale * halfWidth + 80 * ((width - 1) - col) - 80 * halfWidth) / scale;
                // Out-of-range samples are skipped, so those output pixels keep their previous
                // values, which are zero before the first update.
                if (srcX >= 0 && srcX < width && srcX2 >= 0 && srcX2 < width)
                {
                    waveOutput[col + row * width] = waveBuffer[srcX + row * width];
                    waveOutput[width - 1 - col + row * width] = waveBuffer[srcX2 + row * width];
                }
            }
        }
    }

    /**
     * Copies whole rows into destination rows dstStart up to dstEnd - 1.
     */
    private static void copyRows(int[] src, int srcStart, int[] dst, int dstStart, int dstEnd, int rowWidth)
    {
        System.arraycopy(src, srcStart * rowWidth, dst, dstStart * rowWidth, (dstEnd - dstStart) * rowWidth);
    }
}
