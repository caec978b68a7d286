/*
 * Names the animation frame images, one per frame id, without the leading "/". Its length also
 * sizes the frame image cache, so it must cover every frame id in /ai.bin.
 */
package unnamed;

public final class ImageTables
{
    public static String[] frameFiles = new String[]{"f0.png", "f1.png", "f2.png", "f3.png", "f4.png", "f5.png", "f6.png", "f7.png"};
}
