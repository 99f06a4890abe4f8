/*
 * Keeps a TextView showing a SeekBar's progress as a percent, and ignores the start and stop of
 * touch tracking.
 */
package app.home;

import android.widget.SeekBar;
import android.widget.TextView;

public final class PercentSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;

    public PercentSeekListener(TextView label) {
        this.label = label;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // The raw progress is shown, so 40 becomes "40%", for user and programmatic changes alike.
        this.label.setText(value + "%");
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
