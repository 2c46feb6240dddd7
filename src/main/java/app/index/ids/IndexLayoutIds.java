/*
 * Holds a single layout resource id as a compile-time integer constant.
 */
package app.index.ids;

public final class IndexLayoutIds {
    public static final int LAYOUT_ID = 2130903813;
}
