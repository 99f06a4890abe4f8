/*
 * Immutable record of one channel: a title, a link, an image link and three flags, all set once
 * from the constructor in argument order.
 */
package app.home;

public final class ChannelInfo {
    public final String title;
    public final String url;
    public final String imageUrl;
    public final boolean enabled;
    public final boolean visible;
    public final boolean locked;

    public ChannelInfo(String ct, String cu, String ci, boolean e, boolean v, boolean l) {
        title = ct;
        url = cu;
        imageUrl = ci;
        enabled = e;
        visible = v;
        locked = l;
    }
}
