/*
 * Callback that receives an on/off state together with an int value.
 */
package app.home;

public interface StateListener {
    public void onToggle(boolean enabled, int value);
}
