/*
 * Five public String fields and no methods, so callers set and read them directly.
 */
package com.velvalix.frame.diandu.bean;

public class WXShare {
    public String grouptitile;
    public String groupcontent;
    public String imgurl;
    public String doclink;
    public String friendtitile;
}
