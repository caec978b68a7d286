/*
 * Holds a label with the four edge coordinates of its rectangle.
 */
package unnamed;

public final class MenuItem
{
    public int left;
    public int top;
    public int right;
    public int bottom;
    public String label;
}
