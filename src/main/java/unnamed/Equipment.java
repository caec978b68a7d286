/*
 * Holds the fields of one equipment entry: text, cost, type, users, stat modifiers, element and
 * weapon image. id and type start at -1, set both by their initializers and again in the constructor;
 * every other field starts at zero or null.
 */
package unnamed;

public final class Equipment
{
    public short id = -1;
    
    public String title = "";
    public String description = "";
    
    public int cost;
    
    public byte type = -1;
    
    public byte userCount;
    public byte[] users;
    public byte forSale;
    public byte quality;
    public byte defense;
    public short maxHpBonus;
    public short maxMpBonus;
    public short attackBonus;
    public short defenseBonus;
    public short intellectBonus;
    public short luck;
    public short speedBonus;
    public short strengthBonus;
    public short techniqueBonus;
    public byte element;
    public boolean equipped;
    public byte weaponImage;
    public int level;
    
    public Equipment() {
        id = -1;
        type = -1;
    }
}
