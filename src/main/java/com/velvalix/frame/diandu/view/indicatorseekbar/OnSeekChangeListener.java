package com.velvalix.frame.diandu.view.indicatorseekbar;

/**
 * Callbacks of an IndicatorSeekBar while the user drags its thumb.
 */
public interface OnSeekChangeListener {

    /** The progress changed (by the user or by setProgress). */
    void onSeeking(SeekParams seekParams);

    /**
     * Called on touch down, before the first onSeeking of that touch.
     */
    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    /**
     * Called on release or cancel, after the snapped value has been reported.
     */
    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
