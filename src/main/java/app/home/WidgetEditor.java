/*
 * Holds a widget's editing state: initialState keeps the starting value, and currentState starts
 * equal to it and can be replaced. A null starting state is rejected.
 */
package app.home;

public final class WidgetEditor {
    public final OwnWidget initialState;
    public final AmbientListener store;
    public int version = 1;
    public OwnWidget currentState;

    public WidgetEditor(OwnWidget specValue, AmbientListener editorValue) {
        if (specValue == null) {
            throw new IllegalArgumentException("Missing widget editor state");
        }
        initialState = specValue;
        currentState = specValue;
        store = editorValue;
    }
}
