/*
 * A mutable rectangle made of four public long fields, all set to zero by the constructor.
 */
package com.pelviro;

public class SerChCRect {
    public long left;
    public long top;
    public long right;
    public long bottom;

    public SerChCRect() {
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
    }
}
