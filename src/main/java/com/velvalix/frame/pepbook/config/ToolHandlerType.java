/*
 * Names each annotation and selection tool with a display string, most of the form "Name Tool",
 * set through the constructor and read back with getType; NULL carries an empty string.
 */
package com.velvalix.frame.pepbook.config;

public enum ToolHandlerType {
    TextSelect("TextSelect Tool"),
    BlankSelect("BlankSelect Tool"),
    Highlight("Highlight Tool"),
    Underline("Underline Tool"),
    Strikeout("Strikeout Tool"),
    Squiggly("Squiggly Tool"),

    Note("Note Tool"),
    Circle("Circle Tool"),
    Square("Square Tool"),
    Textbox("Textbox Tool"),
    Typewriter("Typewriter Tool"),
    InsetText("InsetText Tool"),
    Replace("Replace Tool"),
    Eraser("Eraser Tool"),

    Line("Line Tool"),
    Ink("Ink Tool"),
    Stamp("Stamp Tool"),
    Arrow("Arrow Tool"),
    Distance("Distance Tool"),
    FormFiller("FormFiller Tool"),
    FileAttachment("FileAttachment Tool"),
    Signature("Signature Tool"),
    PDFImage("PDFImage Tool"),
    /**
     * Unlike the others, these two strings start in lower case, and string comparison is
     * case-sensitive, so a match against them must use that exact case.
     */
    Polygon("polygon Tool"),
    PolygonCloud("polygon cloud Tool"),


    /**
     * Its type string is empty, so it is the one constant whose getType() result is empty.
     */
    NULL("");

    private String type;

    ToolHandlerType(String type){
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
