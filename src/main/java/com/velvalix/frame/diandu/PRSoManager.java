/*
 * Fetches and installs a native library bundle matched to the device CPU, and reports progress to
 * one shared listener. loadSo is the entry point: it stores the listener and returns early while a
 * download is running. It then reports success if NativeLibInstaller already finds the libraries,
 * reports an error when there is no network, and otherwise starts downloadSo. downloadSo picks an
 * archive URL from getCpuAbi, hands it to AppHolder's downloader and turns the downloader's
 * callbacks into listener events, with installation done in onUnzipFinish. The static soState and
 * loadListener are shared by all callers, so the state left by one download is what later loadSo
 * calls see.
 */
package com.velvalix.frame.diandu;

import android.content.Context;
import android.os.Build;

import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.config.PRStateCode;
import com.velvalix.frame.diandu.listener.PRSoLoadListener;
import com.velvalix.frame.diandu.utils.NativeLibInstaller;
import com.velvalix.frame.diandu.config.Settings;
import com.velvalix.frame.diandu.utils.NetworkUtils;
import com.velvalix.frame.pepbook.AppHolder;
import com.velvalix.frame.pepbook.DownloadEventListener;

public class PRSoManager {
    private static String TAG = "PRSoManager";

    /**
     * Shared progress flag read by loadSo. downloadSo sets it to 2 at the start, and after that
     * only the download callbacks change it: to STATE_SO_NONE on a download error or failed
     * install, or to STATE_SO_SUCCESS after a successful install.
     */
    public static int soState = PRStateCode.STATE_SO_NONE;//2：正在下载，10：未升级，13：升级完成
    private static PRSoManager instance;

    /**
     * Single listener for all callers; because it is static, downloadSo's anonymous callbacks
     * reach whichever listener loadSo stored last.
     */
    private static PRSoLoadListener loadListener;

    /**
     * Created lazily under a class lock, with a second null check so that racing first calls still
     * create one instance.
     */
    public static PRSoManager getInstance() {
        if (instance == null) {
            synchronized (PRSoManager.class) {
                if (instance == null) {
                    instance = new PRSoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Every callback checks loadListener for null, so events are only seen if a listener was
     * stored first. The URL is chosen by substring tests on the lowercased ABI string:
     * "___armeabi-v7a" contains both armeabi and v7 and gets the v7a archive; "___arm64-v8a" fails
     * the armeabi test and matches arm64-v8a; an empty string from getCpuAbi falls through to the
     * armeabi archive.
     */
    public static void downloadSo(final Context context) {
        // Set before the download starts, so a loadSo call arriving meanwhile returns early
        // instead of starting a second download.
        soState = 2;//开始下载
        String downPath;
        String cpu = getCpuAbi().toLowerCase();
        if (cpu.contains("armeabi")) {
            if (cpu.contains("v7")) {
                downPath = Settings.host("https://sdkres.example/fxsdk/readjniLibs6.0/armeabi-v7a/librdk.zip");
            } else {
                downPath = Settings.host("https://sdkres.example/fxsdk/readjniLibs6.0/armeabi/librdk.zip");
            }
        } else {
            if (cpu.contains("arm64-v8a")) {
                downPath = Settings.host("https://sdkres.example/fxsdk/readjniLibs6.0/arm64-v8a/librdk.zip");
            } else if (cpu.contains("x86")) {
                downPath = Settings.host("https://sdkres.example/fxsdk/readjniLibs6.0/x86/librdk.zip");
            } else {
                downPath = Settings.host("https://sdkres.example/fxsdk/readjniLibs6.0/armeabi/librdk.zip");
            }
        }

        LogManager.info(TAG, "cpu_" + cpu + "_____url_" + downPath);
        // The first argument is a fixed id handed to the downloader; all callbacks below come from
        // this download.
        AppHolder.getInstance().download(
                "001",
                downPath,
                new DownloadEventListener() {

                    @Override
                    public void onDownloadWait(String s) {

                    }

                    @Override
                    public void onDownloadStart(String s, long currentSize, long totalSize, float progress) {
                        LogManager.info(TAG, "onStart");
                        if (loadListener != null)
                            loadListener.onDownloadEvent(PRStateCode.STATE_SO_DOWN, 0);
                    }

                    @Override
                    public void onDownloadProgress(String s, float progress, String speed) {
                        LogManager.info(TAG, "onProgerss____" + progress);
                        if (loadListener != null)
                            loadListener.onDownloadEvent(PRStateCode.STATE_SO_DOWN, (int) progress);
                    }

                    @Override
                    public void onDownloadError(String s, String errorMessage) {
                        LogManager.info(TAG, "onError————————" + errorMessage);
                        if (loadListener != null)
                            loadListener.onError(PRStateCode.STATE_SO_ERROR, errorMessage);
                        // Resetting to STATE_SO_NONE lets the next loadSo try again instead of
                        // stopping at its downloading check.
                        soState = PRStateCode.STATE_SO_NONE;
                    }

                    @Override
                    public boolean canInterceptZip(String s, String zipPath, String targetDir) {
                        LogManager.info(TAG, "canInterceptZip");
                        return false;
                    }

                    @Override
                    public void onDownloadFinish(String s) {
                        LogManager.info(TAG, "onFinish" + s);
                    }

                    @Override
                    public void onUnzipStart(String s) {
                        LogManager.info(TAG, "onUnzip");
                        if(loadListener != null)
                            loadListener.onDownloadEvent(PRStateCode.STATE_SO_UNZIP, 0);
                    }

                    @Override
                    public void onUnzipFinish(String s) {
                        LogManager.info(TAG, "onZipSuccess");
                        // Installs from AppConfig.bookDir; only -1 counts as failure, and any
                        // other return value counts as success.
                        int isSuccess = NativeLibInstaller.installNativeLibs(context, AppConfig.bookDir);
                        if (isSuccess == -1) {//安装不成功
                            soState = PRStateCode.STATE_SO_NONE;
                            if (loadListener != null)
                                loadListener.onError(PRStateCode.STATE_SO_ERROR, "unzip or copy error!");
                        } else {
                            soState = PRStateCode.STATE_SO_SUCCESS;
                            if (loadListener != null)
                                loadListener.onDownloadEvent(PRStateCode.STATE_SO_SUCCESS, 100);
                        }
                    }
                }
        );
    }

    public static String getCpuAbi() {
        // Takes the first three characters of os.arch in upper case, e.g. "aarch64" gives "AAR"
        // and "x86_64" gives "X86". For the recognised prefixes it returns Build.CPU_ABI behind
        // three underscores, otherwise an empty string.
        String arch = System.getProperty("os.arch").substring(0, 3).toUpperCase();
        if (arch.equals("ARM") || arch.equals("AAR")) {
            return "___" + Build.CPU_ABI;
        } else if (arch.equals("MIP")) {
            return "___" + Build.CPU_ABI;
        } else if (arch.equals("X86")) {
            return "___" + Build.CPU_ABI;
        }
        return "";
    }

    public void loadSo(Context context, PRSoLoadListener listener) {
        // A null listener keeps the one stored earlier, so events keep going to the earlier
        // caller.
        if (listener != null)
            loadListener = listener;

        LogManager.info(TAG, "loadSo_1");
        // During a running download the new listener is still stored, but nothing is reported now;
        // it receives the remaining events of that download.
        if (soState == 2) {//正在下载
            LogManager.info(TAG, "loadSo_2");
            return;
        }

        LogManager.info(TAG, "loadSo_3");
        // Libraries already present skip the download and report success with progress 0, not the
        // 100 that the install path reports.
        if (NativeLibInstaller.hasNativeLibs(context)) {//已存在so
            soState = PRStateCode.STATE_SO_SUCCESS;
            if (loadListener != null)
                loadListener.onDownloadEvent(PRStateCode.STATE_SO_SUCCESS, 0);
        } else {
            // Without network an error is reported and soState is left as it was.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                if (loadListener != null)
                    loadListener.onError(PRStateCode.STATE_SO_ERROR, "net error");
            } else {//有网络  去下载
                if (loadListener != null)
                    loadListener.onDownloadEvent(PRStateCode.STATE_SO_NONE, 0);

                downloadSo(context);
            }
        }

    }


}
