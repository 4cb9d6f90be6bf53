/*
 * Holds two boolean flags, both false until set through their setters. The class keeps no rule
 * linking one flag to the other.
 */
package com.velvalix.frame.diandu.event;

public class ChangeTitleEvent {
    private boolean isChangeTitle;
    private boolean isCompleted;

    public boolean isChangeTitle() {
        return isChangeTitle;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setChangeTitle(boolean changeTitle) {
        isChangeTitle = changeTitle;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }
}
