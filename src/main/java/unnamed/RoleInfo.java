/*
 * Holds a role's sixteen skills with the level or star level each needs, eight labels with eight
 * short values, and the highest star level.
 */
package unnamed;

public final class RoleInfo
{
    public int[][]  skills  = new int[16][2];
    public String[] labels  = new String[8];
    public short[]  values  = new short[8];
    public byte     maxStarLevel;
}
