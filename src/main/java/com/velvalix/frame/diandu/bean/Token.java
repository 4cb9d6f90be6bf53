/*
 * Holds an access token with active_time, plus errcode and errmsg.
 */
package com.velvalix.frame.diandu.bean;

public class Token {
    public String access_token;
    public long active_time;
    public int errcode;
    public String errmsg;
}
