/*
 * Holds a record of byte, short and String fields, including rank, stats, slot, element, race,
 * job, rewards and display ids. name and desc start empty; the rest start at zero or null.
 */
package unnamed;

public final class Skill
{
    public byte  kind;
    public String name    = "";
    public String desc    = "";
    public byte  rank;
    public short hpMax;
    public short mpMax;
    public byte  str;
    public byte  agi;
    public short intel;
    public short vit;
    public short spirit;
    public byte  slot;
    public byte  tier;
    public short weight;
    public byte  element;
    public byte  race;
    public byte  job;
    public short exp;
    public short gold;
    public byte  flag;
    public short portrait;
    public short sprite;
    public String icon;
    public byte  flags;

}
