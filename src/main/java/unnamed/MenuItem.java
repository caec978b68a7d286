/*
 * Holds a message label, or the place, rising speed and image type of a floating screen item.
 */
package unnamed;

public final class MenuItem
{
    public int x;
    public int y;
    public int speed;
    public int type;
    public String label;
}
