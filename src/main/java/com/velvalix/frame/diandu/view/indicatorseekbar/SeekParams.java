/*
 * Carries one progress change from IndicatorSeekBar: rounded and exact progress, and whether a
 * touch caused it.
 */
package com.velvalix.frame.diandu.view.indicatorseekbar;

/**
 * What OnSeekChangeListener.onSeeking reports.
 */
public class SeekParams {

    public IndicatorSeekBar seekBar;
    public int progress;
    public float progressFloat;
    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
