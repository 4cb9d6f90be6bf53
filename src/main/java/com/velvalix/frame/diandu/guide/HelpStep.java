package com.velvalix.frame.diandu.guide;

/**
 * The text of one help step: its words, the colour behind them and their distance (dp) from
 * the target (below a target in the upper half of the screen, above one in the lower half).
 */
public class HelpStep {

    int color;
    String text;
    int offset;

    /**
     * Each setter returns this, so a step is built in one chain, such as new
     * HelpStep().setText(t).setColor(c).
     */
    public HelpStep setColor(int color) {
        this.color = color;
        return this;
    }

    public HelpStep setText(String text) {
        this.text = text;
        return this;
    }

    public HelpStep setOffset(int offset) {
        this.offset = offset;
        return this;
    }
}
