/*
 * Holds sixteen int pairs, eight labels with eight short values, and a count.
 */
package unnamed;

public final class RoleInfo
{
    public int[][]  slots   = new int[16][2];
    public String[] labels  = new String[8];
    public short[]  values  = new short[8];
    public byte     count;
}
