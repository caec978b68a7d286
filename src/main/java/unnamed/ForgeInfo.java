/*
 * One forge recipe read from /Forge.bin: its index, name and description, the equipment it is made
 * from, two materials (goods ids) with the amount of each, and the equipment it yields.
 */
package unnamed;

public final class ForgeInfo
{
    public byte   id;
    public String name;
    public String description;
    public byte   equipmentId;
    public byte   materialId1;
    public short  materialCount1;
    public byte   materialId2;
    public short  materialCount2;
    public byte   resultId;
}
