/*
 * Holds three strings and one boolean as public fields, and each field can also be read and
 * written through a getter and setter. The strings start as null and the flag starts as false
 * until they are set.
 */
package com.velvalix.frame.diandu.event;

public class UploadSignEvent {

    public String sentence;
    public String item_translate;
    public String des;
    public boolean isFromPcbg;

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public String getItem_translate() {
        return item_translate;
    }

    public void setItem_translate(String item_translate) {
        this.item_translate = item_translate;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public boolean isFromPcbg() {
        return isFromPcbg;
    }

    public void setFromPcbg(boolean fromPcbg) {
        isFromPcbg = fromPcbg;
    }
}
