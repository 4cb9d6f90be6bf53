/*
 * Maps a book record or book id to locations under the configured book root and checks which of
 * them exist. Relative paths follow a fixed layout under pub_cloud, with the PDF, text info and
 * JSON of each book in the 52 folder. HD variants are chosen only when AppConfig.hdEnabled is set
 * and the record carries an HD URL. The read methods build on the path lookups, which return an
 * empty string when the file is absent.
 */
package com.velvalix.frame.diandu.utils;

import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.log.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ResourcePathUtils {
    private static String tag = "PRResourseUtils";

    /**
     * 根目录
     */
    public static String getRootDir() {
        // The root directory is the value of AppConfig.bookDir. Every path below is built from it.
        return AppConfig.bookDir;
    }

    public static String getBookUrl(BookList.TextbooksBean bookInfo) {
        String bookUrl = bookInfo.getBook_url();

        String bookUrlHd = bookInfo.getBook_url_hd();
        // HD wins only when the global switch is on and the HD URL is non-empty; otherwise the
        // plain URL is returned, even when it is empty.
        if (AppConfig.hdEnabled && !StringUtils2.isEmpty(bookUrlHd)) {
            return bookUrlHd;
        }
        return bookUrl;
    }

    public static String getDownloadUrl(BookList.TextbooksBean bookInfo) {
        String downUrl = bookInfo.download_url;

        String downUrlHd = bookInfo.download_url_hd;
        // Uses the same selection rule as getBookUrl, applied to the download fields.
        if (AppConfig.hdEnabled && !StringUtils2.isEmpty(downUrlHd)) {
            return downUrlHd;
        }

        return downUrl;
    }

    public static boolean deleteBookDirs(String bookId) {

        // Three folders of the book are removed, under pub_cloud/10, pub_cloud/23 and
        // pub_cloud/52.
        File boundLibraryBookDir = new File(getRootDir() + getCloud10Path(bookId));
        File boundBookDir = new File(getRootDir() + "/pub_cloud/23/" + bookId);

        File pdfBookDir = new File(getRootDir() + "/pub_cloud/52/" + bookId);

        // Each directory is deleted even when an earlier one is missing; true only if all three went.
        return PRFileUtil.deleteDir(boundLibraryBookDir)
                & PRFileUtil.deleteDir(boundBookDir)
                & PRFileUtil.deleteDir(pdfBookDir);
    }

    public static String getCloud10Path(String bookId) {
        return "/pub_cloud/10/" + bookId;
    }


    /**
     * Returns an absolute path; for book id 123 it ends in /pub_cloud/52/123/123.pdf, or in
     * /pub_cloud/52/123/123_hd.pdf when HD is enabled and book_url_hd is set. Whether the file
     * exists is not checked here.
     */
    public static String getBookPdfPath(BookList.TextbooksBean bookInfo) {

        //不支持高清
        if (!AppConfig.hdEnabled) {
            return getRootDir() + getPdfPath(bookInfo.book_id);
        }

        //支持高清，但是没有高清的。
        if (StringUtils2.isEmpty(bookInfo.book_url_hd)) {
            return getRootDir() + getPdfPath(bookInfo.book_id);
        }

        return getRootDir() + getHdPdfPath(bookInfo.book_id);
    }

    public static boolean isBookPdfExist(BookList.TextbooksBean bookInfo) {
        return isPdfExistByPath(getBookPdfPath(bookInfo));
    }

    public static boolean isPdfExistByPath(String path) {

        LogManager.info(tag, "isPdfExistByPath:" + path);

        return new File(path).exists();
    }

    /**
     * Returns a path relative to the root; callers prepend getRootDir().
     */
    public static String getHdPdfPath(String bookId) {
        return "/pub_cloud/52/" + bookId + "/" + bookId + "_hd.pdf";
    }

    public static String getPdfPath(String bookId) {
        return "/pub_cloud/52/" + bookId + "/" + bookId + ".pdf";
    }

    public static String getBookFilePath(BookList.TextbooksBean bookInfo) {
        return getRootDir() + getBookUrl(bookInfo);
    }

    /**
     * Checks for whatever file the chosen book URL names under the root, using the same existence
     * check as for PDFs.
     */
    public static boolean isBookFileExist(BookList.TextbooksBean bookInfo) {

        return isPdfExistByPath(getBookFilePath(bookInfo));
    }


    public static String getBookInfoPath(String bookId) {
        String path = getRootDir() + "/pub_cloud/52/" + bookId + "/" + bookId + ".txt";
        LogManager.info(tag, "getBookInfoPath:" + path);
        // An empty string, not null, signals a missing file; readBookInfo then tries to open that
        // empty path, the open fails, and it returns an empty string.
        if (new File(path).exists()) {
            return path;
        }
        return "";
    }

    public static String getBookJsonPath(String bookId) {
        String path = getRootDir() + "/pub_cloud/52/" + bookId + "/" + bookId + ".json";

        if (new File(path).exists()) {
            return path;
        }
        return "";
    }

    public static String readBookInfo(String bookId) {
        String result = "";

        try {
            File file = new File(getBookInfoPath(bookId));
            // The buffer is sized to the file length, and the bytes are decoded as UTF-8.
            byte[] buffer = new byte[(int) file.length()];

            FileInputStream fin = new FileInputStream(file);
            fin.read(buffer);
            fin.close();

            result = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String readBookJson(String bookId) {
        String result = "";

        try {
            File file = new File(getBookJsonPath(bookId));
            byte[] buffer = new byte[(int) file.length()];

            FileInputStream fin = new FileInputStream(file);
            fin.read(buffer);
            fin.close();
            result = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
