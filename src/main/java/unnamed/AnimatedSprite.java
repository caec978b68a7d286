/*
 * Plays one animation at a time from an AnimationData over a frame image array, and draws its
 * current frame where the caller says. setFrame picks an animation and rewinds it. update then
 * advances it once per tick through AnimationData.advanceFrame, and draw renders the result. The
 * frameState array holds the whole playback position and is handed to AnimationData, which reads
 * and writes it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
    public Image[] frames;
    public int      offsetX;
    public int      offsetY;
    public int      layer;
    public boolean  buffered;

    /**
     * Slot 0 is the frame id to draw, slot 1 the selected animation index and slot 2 the sub-index
     * within it. Slot 3 is zeroed with them and otherwise left to AnimationData.
     */
    private int[]  frameState = new int[4];
    public int      effectCycle;
    public int      delay;
    public int      plainTicks;
    /**
     * Any value other than -1 is drawn in place of frameState[0].
     */
    private int    queuedFrame = -1;
    private boolean frameChanged;
    
    public int      boxWidth;
    public int      boxHeight;
    public AnimationData animation;
    public boolean  looping = true;
    public boolean  animationDone;
    public boolean  blocked;
    public boolean  hidden;
    private short[] hitBox = new short[4];
    private short[] anchorBox = new short[4];

    public final void setFrame(int anim, boolean force, boolean loop)
    {
        // The bitwise | evaluates both sides. Selecting the animation that is already playing
        // restarts it only when force is set.
        if (force | (anim != frameState[1]))
        {
            frameState[1] = anim;
            frameState[3] = frameState[2] = 0;
            frameState[0] = animation.getFrameIndex(frameState[1], frameState[2]);
            animationDone = false;
            queuedFrame = -1;
            looping = loop;
            // Makes the next update skip advancing, so the first frame of the new animation stays
            // up for one full tick.
            frameChanged = true;
        }
    }

    public final void update()
    {
        if (frameChanged)
        {
            frameChanged = false;
            return;
        }
        // animationDone holds whatever advanceFrame reports each tick, and setFrame clears it.
        animationDone = animation.advanceFrame(frameState, looping);
    }

    public final void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, boolean toBuffer)
    {
        if (hidden)
        {
            return;
        }
        drawFrame(g, x, y, queuedFrame != -1 ? queuedFrame : frameState[0], flipX, flipY, toBuffer);
    }

    public final void drawFrame(Graphics g, int x, int y, int frameId, boolean flipX, boolean flipY, boolean toBuffer)
    {
        if (hidden)
        {
            return;
        }
        animation.drawFrame(g, frames, x, y, frameId, flipX, flipY, toBuffer);
    }

    public final int getIndex()
    {
        return frameState[1];
    }

    public final int getSubIndex()
    {
        return frameState[2];
    }

    public final int getFrameId()
    {
        return frameState[0];
    }

    /**
     * Every call returns the same array, so a later call overwrites the earlier result; copy it to
     * keep two boxes at once.
     */
    public final short[] getHitBox(boolean flip)
    {
        int frameId = frameState[0];
        hitBox[0] = (short) (offsetX + animation.getOffset(frameId, 0, flip));
        hitBox[1] = (short) (offsetY + animation.getOffset(frameId, 1, flip));
        hitBox[2] = (short) (offsetX + animation.getOffset(frameId, 2, flip));
        hitBox[3] = (short) (offsetY + animation.getOffset(frameId, 3, flip));
        return hitBox;
    }

    public final short[] getAnchorBox(boolean flip)
    {
        int frameId = frameState[0];
        anchorBox[0] = (short) (offsetX + animation.getAnchor(frameId, 0, flip));
        anchorBox[1] = (short) (offsetY + animation.getAnchor(frameId, 1, flip));
        anchorBox[2] = (short) (offsetX + animation.getAnchor(frameId, 2, flip));
        anchorBox[3] = (short) (offsetY + animation.getAnchor(frameId, 3, flip));
        return anchorBox;
    }

    /**
     * Box A spans (x1,y1)-(x2,y2) and box B spans (x3,y3)-(x4,y4). A box whose two corners
     * coincide never overlaps. Strict comparisons exclude touching edges: on x, 0..10 against
     * 10..20 fails 10 < 10.
     */
    public final boolean isOverlapping(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        if (blocked || hidden)
        {
            return false;
        }
        if (x1 != x2 || y1 != y2)
        {
            if (x3 != x4 || y3 != y4)
            {
                if (x3 < x2 && y3 < y2 && x4 > x1 && y4 > y1)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inclusive comparisons count touching edges. A box at x 0 with width 10 and one at x 10
     * passes the test 10 <= 0 + 10.
     */
    public static boolean rectsOverlap(int xMin, int yMin, int width, int height, int otherXMin, int otherYMin, int otherWidth, int otherHeight)
    {
        if (otherYMin + otherHeight >= yMin && otherYMin <= yMin + height && otherXMin + otherWidth >= xMin && otherXMin <= xMin + width)
        {
            return true;
        }
        return false;
    }

    /**
     * Leaves queuedFrame, looping and animationDone as they are.
     */
    public final void reset()
    {
        frameState[3] = frameState[2] = frameState[1] = frameState[0] = 0;
        frameChanged = false;
    }
}
