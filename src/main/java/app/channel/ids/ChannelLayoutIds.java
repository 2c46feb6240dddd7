/*
 * Holds one layout resource identifier as a compile-time integer constant.
 */
package app.channel.ids;

public final class ChannelLayoutIds {
    public static final int LAYOUT_ID = 2130903259;
}
