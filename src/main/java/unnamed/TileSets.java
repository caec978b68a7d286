/*
 * Names the tile sheet images, without the leading "/", and lists for each map id the tile sets of
 * its layers: slots 0 and 1 for the two ground layers, slot 2 for the overlay.
 */
package unnamed;

public final class TileSets
{
    public static String[] imageNames = new String[]{"tile0.png"};
    public static int[][]  mapTileSets = new int[][]{{0, 0, 0}};
}
