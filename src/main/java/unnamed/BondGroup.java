/*
 * One enemy entry of the monster list read from /NpcList.bin: its index, its grade (tier 0, 1 or 2
 * sets the experience and point rates of a fight), the battle sprite kind, the map it belongs to and
 * a 16 by 2 byte skill table. level is set for each fight before the battle rows are built.
 */
package unnamed;

public final class BondGroup
{
    public byte     id;
    public byte     tier;
    public short    spriteId;
    public short    mapId;
    public byte[][] skills = new byte[16][2];
    public int      level;
}
