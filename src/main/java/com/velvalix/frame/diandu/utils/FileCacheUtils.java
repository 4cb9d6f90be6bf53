/*
 * Maps URLs to files in a file_cache folder under the app cache directory, each named by the URL's
 * MD5 hex, and reads such files back as JSON lists with Gson.
 */
package com.velvalix.frame.diandu.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 文件缓存工具
 */
public class FileCacheUtils {

    /***
     * 文件缓存根目录
     */
    public static File getCacheDirectory(Context context) {
        File file = new File(context.getApplicationContext().getCacheDir(), "file_cache");
        if (!file.exists()) {
            boolean b = file.mkdirs();
            // A failed mkdirs is only logged; the directory is still returned, so later writes
            // into it may fail.
            if (!b) {
                Log.e("FileUtil", "can't create dir: " + file.getAbsolutePath());
            }
        }
        return file;
    }

    /**
     * 获取URL地址对应的文件
     *
     * @param url     URL地址
     */
    public static File getCacheFile(Context context, String url) {
        // The same URL always gives the same name, so this locates an earlier cached copy.
        return new File(getCacheDirectory(context), Md5Utils.md5(url));
    }

    /**
     * 读取缓存目录指定文件
     *
     * @param file 缓存的文件
     * @param type 列表元素的类型
     */
    public static <T> List<T> readJsonList(File file, Class<T> type) {
        InputStreamReader isr = null;
        List<T> list = null;
        try {
            isr = new InputStreamReader(new FileInputStream(file), "utf-8");
            Gson gson = new Gson();
            // T is erased at run time, so the element type is given as a class.
            list = gson.fromJson(isr, TypeToken.getParameterized(List.class, type).getType());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            // A missing file is only logged and null is returned; Gson parse errors are unchecked
            // and not caught here, so they reach the caller.
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
}
