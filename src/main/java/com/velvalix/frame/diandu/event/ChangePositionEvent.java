package com.velvalix.frame.diandu.event;

/**
 * Posted by CarouselController when the card carousel settles on another position.
 */
public class ChangePositionEvent {

    /**
     * The carousel position settled on; it is zero until setPosition is called.
     */
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
