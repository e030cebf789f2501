/*
 * Shows one seek bar per band of a system equalizer on audio session 0 and applies each move
 * straight away. The Equalizer lives in a static field, so reopening the screen reuses the same
 * instance, and its current levels set the starting bar positions.
 */
package com.peltalio.laguremixdancel;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peltalio.laguremixdancel.util.AppUtils;
import com.peltalio.laguremixdancel.util.PlaybackPrefs;

/**
 * The device's equalizer on the output mix (audio session 0), a seek bar for each band. The effect
 * is kept after the screen closes so that the chosen levels stay in force.
 */
public class EqualizerActivity extends AppCompatActivity {

    /**
     * Created once per process and not released here, so the levels set stay active after the
     * screen closes.
     */
    private static Equalizer equalizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.setAppTheme(this, PlaybackPrefs.getTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        if (equalizer == null) {
            equalizer = new Equalizer(0, 0);
        }
        equalizer.setEnabled(true);

        LinearLayout bands = (LinearLayout) findViewById(R.id.myLayoutBands);
        // Bars start at 0, so each position is offset by the lowest band level: with a range of
        // -1500..1500 millibels the bar max is 3000, and position 1500 means level 0.
        final short minLevel = equalizer.getBandLevelRange()[0];
        short maxLevel = equalizer.getBandLevelRange()[1];
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            TextView label = new TextView(this);
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz.
            label.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
            bands.addView(label);

            final short bandIndex = band;
            SeekBar seekBar = new SeekBar(this);
            seekBar.setMax(maxLevel - minLevel);
            seekBar.setProgress(equalizer.getBandLevel(band) - minLevel);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Applies on every change, converting the bar position back to a level by
                    // adding the minimum.
                    equalizer.setBandLevel(bandIndex, (short) (progress + minLevel));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bands.addView(seekBar);
        }
    }
}
