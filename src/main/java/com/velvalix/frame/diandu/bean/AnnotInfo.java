/*
 * Holds one annotation record: the book's identity and name, a page, resource ids, format, type
 * and path, an original word and its translation, plus two values typed as Object. Every field
 * starts null and changes only through its setter. Each setter stores its argument as given, with
 * no checks and no copying. Each getter returns exactly what was last set.
 */
package com.velvalix.frame.diandu.bean;

public class AnnotInfo {
    private String bookName;

    private String bookid;

    private String conFlag;

    /**
     * Typed as Object rather than String, so a reader must check the runtime type before casting.
     * The setter accepts any value, including null.
     */
    private Object ex_turnpage;

    /**
     * Also an Object, so the bean enforces no type or range. Convert or cast it explicitly before
     * any numeric use.
     */
    private Object gotopageindex;

    private String nextResInfo;

    private String oriWord;

    /**
     * The page is kept as a String, so a caller comparing pages must parse it first. A null or
     * non-numeric value is not rejected here.
     */
    private String page;

    private String resFormat;

    private String resName;

    private String resOnPath;

    private String resid;

    private String restype;

    private String transWord;

    public String getBookName()
    {
        return bookName;
    }

    public String getBookid()
    {
        return bookid;
    }

    public String getConFlag()
    {
        return conFlag;
    }

    public Object getEx_turnpage()
    {
        return ex_turnpage;
    }

    public Object getGotopageindex()
    {
        return gotopageindex;
    }

    public String getNextResInfo()
    {
        return nextResInfo;
    }

    public String getOriWord()
    {
        return oriWord;
    }

    public String getPage()
    {
        return page;
    }

    public String getResFormat()
    {
        return resFormat;
    }

    public String getResName()
    {
        return resName;
    }

    public String getResOnPath()
    {
        return resOnPath;
    }

    public String getResid()
    {
        return resid;
    }

    public String getRestype()
    {
        return restype;
    }

    public String getTransWord()
    {
        return transWord;
    }

    public void setBookName(String bookName)
    {
        this.bookName = bookName;
    }

    public void setBookid(String bookid)
    {
        this.bookid = bookid;
    }

    public void setConFlag(String conFlag)
    {
        this.conFlag = conFlag;
    }

    /**
     * Stores the reference itself, so a mutable object passed in stays shared with the caller.
     */
    public void setEx_turnpage(Object ex_turnpage)
    {
        this.ex_turnpage = ex_turnpage;
    }

    public void setGotopageindex(Object gotopageindex)
    {
        this.gotopageindex = gotopageindex;
    }

    public void setNextResInfo(String nextResInfo)
    {
        this.nextResInfo = nextResInfo;
    }

    public void setOriWord(String oriWord)
    {
        this.oriWord = oriWord;
    }

    public void setPage(String page)
    {
        this.page = page;
    }

    public void setResFormat(String resFormat)
    {
        this.resFormat = resFormat;
    }

    public void setResName(String resName)
    {
        this.resName = resName;
    }

    public void setResOnPath(String resOnPath)
    {
        this.resOnPath = resOnPath;
    }

    public void setResid(String resid)
    {
        this.resid = resid;
    }

    public void setRestype(String restype)
    {
        this.restype = restype;
    }

    public void setTransWord(String transWord)
    {
        this.transWord = transWord;
    }
}
