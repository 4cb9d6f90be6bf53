/*
 * Pairs a command name with one MP3 string through plain getters and setters, with no checks on
 * either value.
 */
package com.velvalix.frame.diandu.webview.bean;

public class MessageBean {

    private String command;
    private String MP3;

    public String getCommand() {
        return command;
    }

    public String getMP3() {
        return MP3;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setMP3(String MP3) {
        this.MP3 = MP3;
    }
}
