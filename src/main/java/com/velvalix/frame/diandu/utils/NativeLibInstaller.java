/*
 * Copies .so files from a package library folder into the app's private jniLibs directory, and
 * checks for or removes the librdk copy there. The install entry point first deletes old librdk
 * copies when the package folder holds librdk.so, then copies every .so file; the copy steps
 * report 0 for success and -1 for failure.
 */
package com.velvalix.frame.diandu.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class NativeLibInstaller {
    static private String libName="librdk";


    public static int installNativeLibs(Context context, String pkgLibDirPath) {
        File libDir = context.getDir("jniLibs", Context.MODE_PRIVATE);
        String libPathBuf=pkgLibDirPath + "/" + libName+".so";
        File dstLibFile=new File(libPathBuf);
        // deleteOutdatedLibs returns true only when the last librdk file it tried could not be
        // deleted, and then copying is skipped and 0 is returned; if the package folder has no
        // librdk.so, nothing is deleted and the copy still runs.
        if(!deleteOutdatedLibs(libDir,dstLibFile.exists())){
            return copySoLibs(pkgLibDirPath,libDir.getAbsolutePath());
        }else{
            return 0;
        }
    }

    public static int copySoLibs(String pkgLibDirPath, String dirPath) {
        File scrFile = new File(pkgLibDirPath);
        if (!scrFile.exists())return -1;
        File[] files = scrFile.listFiles();
        if (files == null)return -1;
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // Stays -1 when no file name contains ".so"; otherwise it holds only the last copy's
        // result, so an earlier failed copy is not reported.
        int copyRes = -1;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String sub = file.getName();
            if (sub.contains(".so")) {
                String oldPath = file.getPath();
                String newPath = dirPath + File.separator + file.getName();
                copyRes = copyFile(oldPath, newPath);
            }
        }
        return copyRes;

    }

    public static boolean hasNativeLibs(Context context) {
        File libDir = context.getDir("jniLibs", Context.MODE_PRIVATE);
        File[] files = libDir.listFiles();
        if (files == null)return false;
        boolean hasLib = false;
        for (File subFile : files) {
            if (subFile.getName().contains(libName)) {
                hasLib = true;
            }
        }
        return hasLib;
    }

    public static boolean deleteOutdatedLibs(File libDir,Boolean isExist){
        File[] files = libDir.listFiles();
        if (files == null){
            return false;
        }
        boolean deleteRes=false;
        for (File subFile : files) {
            if (subFile.getName().contains(libName)) {
                if(isExist){
                    deleteRes=!subFile.delete();
                }else {
                    deleteRes=false;
                }
            }
        }
        return deleteRes;
    }

    public static int copyFile(String oldPath, String newPath) {
        int copyRes = 0;
        try {
            FileInputStream fis = new FileInputStream(oldPath);
            FileOutputStream fos = new FileOutputStream(newPath);
            // The whole file is read into memory and written in one call; any exception, such as a
            // missing source, gives -1.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[1024];
            while ((len = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            fos.write(baos.toByteArray());
            baos.close();
            fos.close();
            fis.close();
            copyRes = 0;
        } catch (Exception e) {
            copyRes = -1;
        }
        return copyRes;
    }

    public static boolean deleteNativeLib(Context context) {
        boolean deleted = false;
        File libDir = context.getDir("jniLibs", Context.MODE_PRIVATE);
        File[] files = libDir.listFiles();
        if (files == null)return deleted;

        for (File subFile : files) {
            if (subFile.getName().contains(libName)) {
                // Only the first match is deleted; the result tells whether that delete worked,
                // and is false when no name contains librdk.
                deleted = subFile.delete();
                break;
            }
        }
        return deleted;
    }
}
