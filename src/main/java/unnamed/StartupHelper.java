/*
 * Built once while the canvas starts up. It holds nothing and does nothing.
 */
package unnamed;

public final class StartupHelper
{
    public StartupHelper()
    {
    }
}
