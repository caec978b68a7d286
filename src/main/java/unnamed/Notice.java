/*
 * Holds a notice's name, text, active and done flags, progress, type, goal, id and target id,
 * along with the three type numbers 0, 1 and 2.
 */
package unnamed;

public final class Notice
{
    public String  name;
    public boolean done        = false;
    public boolean active      = false;
    public int     progress    = 0;
    public byte    type        = 0;

    public byte    goal;
    public short   id;
    public short   targetId;
    public String  text;
    public static int TYPE_SCRIPT = 0;
    public static int TYPE_ITEM   = 1;
    public static int TYPE_DEFEAT = 2;

}
