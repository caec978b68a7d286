/*
 * Holds a notice's name, text, active and done flags, progress, priority, phase and timing values,
 * along with three static state numbers 0, 1 and 2.
 */
package unnamed;

public final class Notice
{
    public String  name;
    public boolean done        = false;
    public boolean active      = false;
    public int     progress    = 0;
    public byte    priority    = 0;

    public byte    phase;
    public short   timer;
    public short   delay;
    public String  text;
    public static int STATE_IDLE   = 0;
    public static int STATE_ACTIVE = 1;
    public static int STATE_DONE   = 2;

}
