/*
 * Click handler that steps one entry of a shared int array in place, wrapping within modulo, and
 * shows the new value as two digits.
 */
package app.home;

import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public final class CyclingClickListener implements View.OnClickListener {
    public final int[] values;
    public final int index;
    public final int step, modulo;
    public final TextView label;
    public CyclingClickListener(int[] values, int index, int step, int modulo, TextView label) {
        this.values = values; this.index = index; this.step = step; this.modulo = modulo; this.label = label;
    }
    @Override public void onClick(View v) {
        // floorMod keeps results in 0..modulo-1 even for a negative step: with modulo 24, 23+1
        // shows "00" and 0-1 shows "23".
        values[index] = Math.floorMod(values[index] + step, modulo);
        label.setText(String.format(Locale.ROOT, "%02d", values[index]));
    }
}
