/*
 * Holds two fixed integer identifiers as constants assigned once in a static initializer.
 */
package app.resids2;

public final class ViewIds
{
    public static final int contentViewId;
    public static final int powerButtonId;

    public ViewIds()
    {
    }

    static 
    {
        contentViewId = 0x7f090002;
        powerButtonId = 0x7f09000e;
    }
}
