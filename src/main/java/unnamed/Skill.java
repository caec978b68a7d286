/*
 * Holds one skill of /Skill.bin: its id, texts, the status it gives or cures, damage, heal, bonuses,
 * MP cost, targeting, frames, effect and flash. name and desc start empty, the rest zero or null.
 */
package unnamed;

public final class Skill
{
    public byte  id;
    public String name    = "";
    public String desc    = "";
    public byte  statusType;
    public short curedStatus;
    public short defenseBonus;
    public byte  targetMode;
    public byte  statusTurns;
    public short damage;
    public short heal;
    public short attackBonus;
    public byte  slot;
    public byte  tier;
    public short mpCost;
    public byte  area;
    public byte  castFrame;
    public byte  job;
    public short effectKind;
    public short effectAnimation;
    public byte  hits;
    public short returnMode;
    public short effectFrame;
    public String flashColor;
    public byte  flags;

}
