/*
 * Plain mutable holder: public fields with no methods or checks, so callers read and write them
 * directly.
 */
package app.home;

public final class CardData {
    public String title;
    public boolean enabled;
    public String host;
    public int port;
    public String uuid;
    public String path;
    public int retries;
    public int timeout;
    public boolean secure;
    public String password;
    public Forecast proxy;
    public int lastUsed;
}
