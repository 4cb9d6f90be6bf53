package com.velvalix.frame.diandu.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PRFileUtil {
    static final String APP_CACHE = "app_cache";
    public static final String APP_PAGE = "app_page";
    static final String LOCAL_APP_PAGE = "local_app_page";
    static final String STATIC_HTML_DIR = "static_html";
    private static final String TAG = "PRFileUtil";

    public static void StringToFile(String content, File outputFile, String encode) throws IOException {
        ByteArrayInputStream inputStream1 = new ByteArrayInputStream(content.getBytes(encode));
        inputStreamToFile(inputStream1, outputFile);
        inputStream1.close();
    }

    public static boolean deleteDir(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    if (!deleteDir(new File(file, child))) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    public static void deleteDirWihtFile(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteDirWihtFile(file);
                }
            }
            dir.delete();
        }
    }

    public static String encodeString(String source) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            char chr = source.charAt(i);
            if (chr == ' ') {
                sb.append("%20");
            } else {
                if (chr <= '\u0000' || chr > '~') {
                    byte[] byteArray;
                    try {
                        byteArray = Character.toString(chr).getBytes("UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                        byteArray = new byte[0];
                    }
                    for (byte byteValue : byteArray) {
                        int byteNumber = byteValue;
                        if (byteNumber < 0) {
                            byteNumber += 256;
                        }
                        sb.append('%');
                        sb.append(Integer.toHexString(byteNumber).toUpperCase());
                    }
                } else {
                    sb.append(chr);
                }
            }
        }
        return sb.toString();
    }

    public static String fileToString(File file, String charsetName) throws IOException {
        return inputStreamToString(new FileInputStream(file), charsetName);
    }

    public static String formatLengthString(long longNumber) {
        float num = (float) longNumber;
        if (num < 1000.0f) {
            return longNumber + "B";
        } else if (num < 1000000.0f) {
            return new DecimalFormat(".00").format((double) (num / 1000.0f)) + "K";
        } else if (num < 1.0E9f) {
            return new DecimalFormat(".00").format((double) (num / 1000000.0f)) + "M";
        } else {
            return new DecimalFormat(".00").format((double) (num / 1.0E9f)) + "G";
        }
    }

    public static long getDirSize(File dir) {
        if (dir == null) {
            return 0;
        }
        if (!dir.isDirectory()) {
            return 0;
        }
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else if (file.isDirectory()) {
                    size += getDirSize(file);
                }
            }
        }
        return size;
    }

    public static File getLocalAppPageDir(Context context) {
        File localAppPageDir = new File(getStaticHtmlDir(context), LOCAL_APP_PAGE);
        if (!localAppPageDir.exists() && !localAppPageDir.mkdirs()) {
            Log.e(TAG, "can't create dir: " + localAppPageDir.getAbsolutePath());
        }
        return localAppPageDir;
    }

    public static String getPage(File file, String url) {
        String httpUrl = "";
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (url.startsWith("https")) {
            httpUrl = url.replaceFirst("https", "http");
        }
        try {
            for (File dir : file.listFiles()) {
                if (dir.isDirectory()) {
                    File verFile = new File(dir, "ver.ini");
                    if (verFile.exists()) {
                        String values = new IniFile(verFile.getAbsolutePath()).getValues("SYSTEM", "URL").get(0);
                        if (url.equals(values) || httpUrl.equals(values)) {
                            return dir.getName();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static File getStaticAppPageDir(Context context) {
        File staticAppDir = new File(getStaticHtmlDir(context), APP_PAGE);
        if (!staticAppDir.exists() && !staticAppDir.mkdirs()) {
            Log.e(TAG, "can't create dir: " + staticAppDir.getAbsolutePath());
        }
        return staticAppDir;
    }

    public static File getStaticHtmlDir(Context context) {
        File staticHtmlDir = new File(context.getFilesDir(), STATIC_HTML_DIR);
        if (!staticHtmlDir.exists() && !staticHtmlDir.mkdirs()) {
            Log.e(TAG, "can't create dir: " + staticHtmlDir.getAbsolutePath());
        }
        return staticHtmlDir;
    }

    public static void inputStreamToFile(InputStream inputStream, File file) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        inputStreamToOutputStream(inputStream, fileOutputStream);
        fileOutputStream.close();
    }

    public static void inputStreamToOutputStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            int read = inputStream.read(buffer);
            if (read <= 0) {
                return;
            }
            outputStream.write(buffer, 0, read);
        }
    }

    public static String inputStreamToString(InputStream inputStream, String charsetName) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = inputStream.read(buffer, 0, buffer.length);
            if (read == -1) {
                String newOutStr = new String(byteArrayOutputStream.toByteArray(), charsetName);
                byteArrayOutputStream.close();
                return newOutStr;
            }
            byteArrayOutputStream.write(buffer, 0, read);
        }
    }

    public static <T> T parseJsonFile(File file, Class<T> clas) {
        try {
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "utf-8");
            return new Gson().fromJson(reader, clas);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> T parseJsonString(String json, Class<T> clas) {
        T t = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                t = new Gson().fromJson(json, clas);
            } catch (Exception e) {
                // invalid JSON yields null
            }
        }
        return t;
    }

    public static boolean renameFile(File file, File newFile) {
        String tip;
        if (file == null || !file.exists()) {
            tip = "rename fail, file not exists: " + file;
        } else if (newFile == null) {
            tip = "rename fail, new file is null";
        } else if (file.equals(newFile)) {
            tip = "rename fail, same file needn't rename: " + file;
        } else {
            if (!newFile.exists() || newFile.delete()) {
                return file.renameTo(newFile);
            }
            tip = "rename fail, new file exists and can't delete: " + newFile;
        }
        Log.e(TAG, tip);
        return false;
    }

    public static List<File> sortFilesList(File[] listFiles) {
        String str;
        List<File> btmList = new ArrayList<>();
        Map<String, String> sortMap = new TreeMap<>();
        for (File file : listFiles) {
            // Sort by the last number in the file name, zero-padded to five digits
            String[] split = file.getName().split("[\\D]+");
            str = split.length > 0 ? split[split.length - 1] : "";
            str = "00000".substring(0, Math.max(0, 5 - str.length())) + str;
            sortMap.put(str, file.getAbsolutePath());
        }
        for (String key : sortMap.keySet()) {
            String value = sortMap.get(key);
            File file = new File(value);
            btmList.add(file);
        }
        return btmList;
    }
}
