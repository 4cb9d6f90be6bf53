/*
 * Integer status codes for download task states, kept as plain int constants so states compare
 * with ==. NONE through WAIT run one apart from 0x1000 to 0x1009, and DESTROY is 0x1010.
 */
package com.velvalix.frame.download.data;

public class Consts {
    public static final int NONE = 0x00001000;
    public static final int START = 0x00001001;
    public static final int PROGRESS = 0x00001002;
    public static final int PAUSE = 0x00001003;
    public static final int RESUME = 0x00001004;
    public static final int CANCEL = 0x00001005;
    public static final int RESTART = 0x00001006;
    public static final int FINISH = 0x00001007;
    public static final int ERROR = 0x00001008;
    public static final int WAIT = 0x00001009;

    public static final int DESTROY = 0x00001010;
}
