/*
 * Holds one entry of a document outline as a serializable value: its id, its parent's id, its
 * nesting level, whether it has a parent or children, its title and its page number. All of these
 * are fixed at construction, and the two flags are read back as 1 or 0 rather than as booleans.
 * Only the expand state can change; it starts at 0.
 */
package com.pelviro;

import java.io.Serializable;

public class OutlineItem implements Serializable {
    private int mitemId;
    private int mparent;
    private int mlevel;
    private boolean mhasParent;
    private boolean mhasChild;
    private String mtitle;
    private int mExpand;
    private int mPageNum;

    public OutlineItem(int itemId, int parent, int level, boolean hasParent,
                       boolean hasChild, int pageIndex, String title) {
        this.mitemId = itemId;
        this.mparent = parent;
        this.mlevel = level;
        this.mhasParent = hasParent;
        this.mhasChild = hasChild;
        this.mtitle = title;
        this.mExpand = 0;
        this.mPageNum = pageIndex;
    }

    public int getItemId() {
        return mitemId;
    }

    public int getParent() {
        return mparent;
    }

    public int getLevel() {
        return mlevel;
    }

    /**
     * True maps to 1 and false to 0; hasChild follows the same rule.
     */
    public int hasParent() {
        return (mhasParent == true) ? 1 : 0;
    }

    public int hasChild() {
        return (mhasChild == true) ? 1 : 0;
    }

    public String getTitle() {
        return mtitle;
    }

    public int isExpand() {
        return mExpand;
    }

    /**
     * Any int is stored without checks, and the stored value is returned.
     */
    public int setExpand(int flag) {
        mExpand = flag;
        return mExpand;
    }

    public int getPageNum() {
        return mPageNum;
    }

}
