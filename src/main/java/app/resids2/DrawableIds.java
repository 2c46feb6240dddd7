/*
 * Holds four fixed integer identifiers as public constants, assigned once in a static initializer
 * and read-only afterwards.
 */
package app.resids2;

public final class DrawableIds
{
    public static final int barActiveIcon;
    public static final int barIcon;
    public static final int circleActiveIcon;
    public static final int circleIcon;

    public DrawableIds()
    {
    }

    static 
    {
        circleIcon = 0x7f020001;
        circleActiveIcon = 0x7f020002;
        barIcon = 0x7f020017;
        barActiveIcon = 0x7f020018;
    }
}
