/*
 * Holds the fields of one equipment entry: text, cost, type, rarity, stat modifiers, element and
 * target. group and type start at -1, set both by their initializers and again in the constructor;
 * every other field starts at zero or null.
 */
package unnamed;

public final class Equipment
{
    public short group = -1;
    
    public String title = "";
    public String description = "";
    
    public int cost;
    
    public byte type = -1;
    
    public byte rarity;
    public byte[] data;
    public byte tier;
    public byte attack;
    public byte defense;
    public short atk;
    public short def;
    public short spd;
    public short mag;
    public short res;
    public short luck;
    public short hitRate;
    public short evade;
    public short critRate;
    public byte element;
    public boolean consumable;
    public byte target;
    public int level;
    
    public Equipment() {
        group = -1;
        type = -1;
    }
}
