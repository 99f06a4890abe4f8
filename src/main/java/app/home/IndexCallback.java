/*
 * Receives the position chosen in a list or menu.
 */
package app.home;

public interface IndexCallback {
    void onIndexSelected(int index);
}
