/*
 * Holds the display state of one menu item: a name, an int type, whether the name is shown, two
 * int values for the normal and pressed states, and a selection flag. The constructor sets
 * everything except the selection flag. Every field can be changed later through its setter.
 */
package com.velvalix.frame.diandu.bean;

public class ClickMenuItem {

    private String itemName;

    private boolean isShowName;

    private int normalResc;

    private int pressedResc;

    private boolean isSelected;

    private int itemType;


    /**
     * Arguments come in the order name, type, show-name flag, normal, pressed, which differs from
     * the field order. isSelected starts false.
     */
    public ClickMenuItem(String itemName, int itemType,boolean isShowName, int normalResc, int pressedResc) {
        this.itemType = itemType;
        this.itemName = itemName;
        this.isShowName = isShowName;
        this.normalResc = normalResc;
        this.pressedResc = pressedResc;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public boolean isShowName() {
        return isShowName;
    }

    public void setShowName(boolean showName) {
        isShowName = showName;
    }

    public int getNormalResc() {
        return normalResc;
    }

    public void setNormalResc(int normalResc) {
        this.normalResc = normalResc;
    }

    public int getPressedResc() {
        return pressedResc;
    }

    public void setPressedResc(int pressedResc) {
        this.pressedResc = pressedResc;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
