/*
 * Central entry point of the reading SDK: one init call fills AppConfig paths and ids and starts
 * the database, downloader, speech engine, optional native-library loading and analytics, and
 * later calls read those AppConfig values. Account calls (syncOrder, removeDevices) first take a
 * cached valid token from PrefsUtils or fetch one with TokenRequest. They then send a Retrofit
 * request whose JSON reply becomes a ReqCallBack success or a failure with a numeric code.
 * Successful authorisation stores devices and bought books in DatabaseManager, which getDevices
 * and hasBuy read later. The remaining methods manage local book and cache files and set AppConfig
 * switches.
 */
package com.velvalix.frame.diandu;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.iflytek.cloud.SpeechUtility;
import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.log.AndroidLogger;
import com.velvalix.frame.common.log.ContextLogger;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.api.TextbookApi;
import com.velvalix.frame.diandu.api.TokenApi;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.CataLogBean;
import com.velvalix.frame.diandu.bean.DevAndBooks;
import com.velvalix.frame.diandu.bean.DeviceInfo;
import com.velvalix.frame.diandu.bean.PRConfig;
import com.velvalix.frame.diandu.bean.Token;
import com.velvalix.frame.diandu.cache.DatabaseManager;
import com.velvalix.frame.diandu.callback.ReqCallBack;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.config.PRStateCode;
import com.velvalix.frame.diandu.listener.PRSoLoadListener;
import com.velvalix.frame.diandu.net.BookItemRequest;
import com.velvalix.frame.diandu.net.BookListRequest;
import com.velvalix.frame.diandu.net.CatalogParser;
import com.velvalix.frame.diandu.net.TokenRequest;
import com.velvalix.frame.diandu.net.UrlBuilder;
import com.velvalix.frame.diandu.utils.DeviceUuidFactory;
import com.velvalix.frame.diandu.utils.Md5Utils;
import com.velvalix.frame.diandu.utils.PRFileUtil;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.diandu.utils.ResourcePathUtils;
import com.velvalix.frame.pepbook.PathConfig;
import com.velvalix.frame.pepbook.net.HttpClientProvider;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PRSDKManager {


    private static String TAG = "PRSDKManager";

    /**
     * Bits 0, 2 and 3 are set, so the value is 1 + 4 + 8 = 13.
     */
    private static int defaultFlag = 1 | 1 << 2 | 1 << 3;

    public static boolean logSwitch = true;


    //创建单例对象
    private static PRSDKManager instance;
    /**
     * Set true by syncOrder and otherwise changed only by setLogin; isLogin reports it.
     */
    private boolean loggedIn;
    private Application application;
    private OkHttpClient okHttpClient;
    /**
     * Cleared after each successful authorisation reply; nothing in this class adds entries.
     */
    HashMap<String, String> pendingParams = new HashMap<>();

    public static PRSDKManager getInstance() {
        if (instance == null) {
            synchronized (PRSDKManager.class) {
                if (instance == null) {
                    instance = new PRSDKManager();
                }
            }
        }
        return instance;
    }


    /**
     * 入口方法
     */
    public void init(Application application, String basePath) {
        // Short form: no native-library loading and no load listener.
        init(application, basePath, false, null);
    }

    /**
     * 入口方法
     * @param basePath    应用标识
     */
    public void init(Application application, String basePath, boolean needLoadSo, PRSoLoadListener listener) {
        // Fixed directories under the app's internal files dir overwrite anything set earlier
        // through setBookDir or setCacheDir.
        AppConfig.needLoadSo = needLoadSo;
        this.application = application;
        AppConfig.bookDir = application.getFilesDir() + File.separator + "book";
        AppConfig.cacheDir = application.getFilesDir() + File.separator + "cache";
        AppConfig.basePath = basePath;
        initSdk(listener);
    }

    /**
     * 初始化 SDK
     */
    private void initSdk(final PRSoLoadListener listener) {
        // Uses AppConfig.bookDir as it is at this moment; a later setBookDir changes AppConfig but
        // not this root.
        PathConfig.getInstance().setRootDir(AppConfig.bookDir);
        DatabaseManager.getInstance().open(application);
        LogManager.info(TAG, "book_dir____>" + AppConfig.bookDir + "_________cache_dir_________>" + AppConfig.cacheDir);

        PRDownloaderManager.getInstance().init(application);
        // AppConfig.xunfeiAppId is read here, so setXunFeiId only has an effect when it is called
        // before init.
        SpeechUtility.createUtility(application, "appid=" + AppConfig.xunfeiAppId);
        // The listener is used only here, so with needLoadSo false it is never called.
        if (AppConfig.needLoadSo) {
            PRSoManager.getInstance().loadSo(application, listener);
        }
        // Analytics is set up with AppConfig.basePath and fixed channel and app-type values,
        // unless AppConfig.analyticsDisabled was set before init.
        if (!AppConfig.analyticsDisabled) {
            EventLogger.init(application, AppConfig.basePath, "", "", false);
            EventLogger.setChannel("1213");
            EventLogger.setAppType("2");
        }
    }


    /**
     * 获取书本列表
     */
    public void getAllBookList(final String uid, final ReqCallBack callBack) {
        // The request object is not kept; its result reaches the caller only through the two
        // overrides, which forward it to callBack unchanged.
        new BookListRequest(application, uid) {
            @Override
            public void onSuccess(BookList bookList) {
                LogManager.info(TAG, "获取书本列表成功——>" + bookList);
                callBack.onReqSuccess(bookList);
            }

            @Override
            public void onError(int code, String msg) {
                callBack.onReqFailed(code, msg);
            }
        };
    }

    /**
     * Marks the user as logged in: uid becomes AppConfig.channel, which hasBuy and getBookItemById
     * read, and also the analytics user id.
     */
    public void syncOrder(final String uid, final ReqCallBack callBack) {
        try {
            AppConfig.channel = uid;
            loggedIn = true;
            EventLogger.setUserId(uid);
            // Reuses a stored valid token when PrefsUtils has one. Otherwise the authorised-book
            // request runs only from TokenRequest's onSuccess, and a token failure goes straight
            // to callBack.
            if (TextUtils.isEmpty(PrefsUtils.getValidToken(application, uid))) {
                new TokenRequest(application, uid) {
                    @Override
                    public void onSuccess(Token token) {
                        requestAuthorizedBooks(uid, token.access_token, callBack);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        callBack.onReqFailed(code, msg);
                    }
                };
            } else {
                requestAuthorizedBooks(uid, PrefsUtils.getValidToken(application, uid), callBack);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取已授权的书籍
     */
    private void requestAuthorizedBooks(final String uid, String token, final ReqCallBack callback) {

        // With an empty uid and a callback, fails at once with 918 and sends nothing.
        if (StringUtils2.isEmpty(uid) && callback != null) {
            callback.onReqFailed(918, "用户未登录");
            return;
        }

        // A fresh Retrofit client is built on every call, with the base URL from UrlBuilder and a
        // Gson converter.
        TextbookApi loadDateService = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TextbookApi.class);

        Map<String, String> params = new HashMap<>();
        params.put("access_token", token);
        // The device is identified by the UUID from DeviceUuidFactory plus the model name from
        // Build.MODEL.
        params.put("device_id", new DeviceUuidFactory(application).getDeviceUuid().toString());
        params.put("device_name", Build.MODEL);

        Call<JsonObject> call;
        // AppConfig.hasFlagF picks the legacy endpoint; both endpoints take the same path value,
        // uid and form values.
        if (AppConfig.hasFlagF) {
            call = loadDateService.authUserLegacy(AppConfig.basePath, uid, params);
        } else {
            call = loadDateService.authUser(AppConfig.basePath, uid, params);
        }
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A missing response or body reports 911 without parsing.
                if (null != response && null != response.body()) {
                    try {
                        // 解析 Json 获取对象
                        String result = response.body().toString();
                        JSONObject jsonObject = new JSONObject(result);
                        // errcode defaults to 0 when absent. A missing errmsg makes getString
                        // throw, and the catch below reports that as 912.
                        int errcode = jsonObject.optInt("errcode");
                        String errmsg = jsonObject.getString("errmsg");
                        Gson gson = new Gson();
                        // The reply is parsed twice: org.json reads the status fields, and Gson
                        // builds DevAndBooks. The caller receives DevAndBooks re-serialised, not
                        // the raw text.
                        DevAndBooks devAndBooks = gson.fromJson(result, DevAndBooks.class);
                        String json = gson.toJson(devAndBooks);
                        // 110 marks success. The device list and bought books go to the database,
                        // the raw reply is written to a cache file named by the MD5 of a fixed
                        // key, and only then is the callback called. A failure in any of those
                        // steps lands in the 912 branch instead.
                        if (110 == errcode) {
                            DatabaseManager.getInstance().saveDevices(devAndBooks.getDevlist());
                            DatabaseManager.getInstance().saveBuyBooks(devAndBooks.getBooks());
                            File cacheDir = application.getCacheDir();
                            File cacheFile = new File(cacheDir, Md5Utils.md5("authbook"));
                            PRFileUtil.StringToFile(result, cacheFile, "utf-8");
                            pendingParams.clear();
                            callback.onReqSuccess(json);
                        } else {
                            callback.onReqFailed(errcode, errmsg);
                        }
                    } catch (Exception e) {
                        callback.onReqFailed(912, e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    callback.onReqFailed(911, "无返回信息");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or conversion failures share code 911 with the empty-body case.
                callback.onReqFailed(911, t.getMessage());
            }
        });
    }


    /**
     * 删除设备
     */
    public void removeDevices(final String uid, final List<String> devList, final ReqCallBack callBack) {
        // Same token flow as syncOrder, but AppConfig.channel and the login state are left
        // unchanged.
        if (TextUtils.isEmpty(PrefsUtils.getValidToken(application, uid))) {
            new TokenRequest(application, uid) {
                @Override
                public void onSuccess(Token token) {
                    requestRemoveDevices(uid, token.access_token, devList, callBack);
                }

                @Override
                public void onError(int code, String msg) {
                    callBack.onReqFailed(code, msg);
                }
            };
        } else {
            requestRemoveDevices(uid, PrefsUtils.getValidToken(application, uid), devList, callBack);
        }
    }


    /**
     * 发送方解绑请求
     */
    private void requestRemoveDevices(final String uid, String token, final List<String> devList, final ReqCallBack callback) {

        // An empty uid fails with 918, while a null or empty device list below returns without any
        // callback.
        if (StringUtils2.isEmpty(uid)) {
            callback.onReqFailed(918, "用户未登录");
            return;
        }
        StringBuffer sb = new StringBuffer();
        if (null == devList || devList.size() == 0) {
            return;

        } else {

            TokenApi loadDateService = new Retrofit.Builder()
                    .baseUrl(UrlBuilder.getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(TokenApi.class);
            String deviceInfo = new DeviceUuidFactory(application).getDeviceUuid().toString();

            HashMap<String, String> params = new HashMap<>();
            params.put("access_token", token);
            params.put("device_id", deviceInfo);
            // Joins the ids with commas and then drops the last character; for example, [a, b]
            // builds "a,b," and sends "a,b". The list is known to be non-empty here, so the
            // substring end never goes negative.
            for (int i = 0; i < devList.size(); i++) {
                sb.append(devList.get(i) + ",");
            }
            String idArray = sb.toString();
            params.put("device_ids", idArray.substring(0, idArray.length() - 1));
            Call<JsonObject> call;
            if (AppConfig.hasFlagF) {
                call = loadDateService.unbindUserLegacy(AppConfig.basePath, uid, params);
            } else {
                call = loadDateService.unbindUser(AppConfig.basePath, uid, params);
            }
            call.enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        // A null body throws NullPointerException, which the handler below reports
                        // as 914.
                        String result = response.body().toString();
                        JSONObject json = new JSONObject(result);
                        int errcode = json.optInt("errcode");
                        String errmsg = json.getString("errmsg");
                        // Unlike the authorisation reply, success here passes the raw JSON text to
                        // the callback.
                        if (110 == errcode) {
                            callback.onReqSuccess(result);
                        } else {
                            callback.onReqFailed(errcode, errmsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onReqFailed(914, e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Transport failures use 913; parse or missing-field failures use 914.
                    callback.onReqFailed(913, t.getMessage());
                }
            });
        }

    }


    /**
     * 获取又点读章节目录
     */
    public void getBookCatalogById(String mbookId, final ReqCallBack callBack) {
        // No token or user id is needed; the catalogue is fetched by book id alone.
        Retrofit loadDateService = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        TextbookApi loadDateServiceInterFace = loadDateService.create(TextbookApi.class);
        // 对 发送请求 进行封装
        Call<JsonObject> call = loadDateServiceInterFace.getChapter(mbookId);
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {
                    //解析数据
                    CataLogBean catalogBean = CatalogParser.parseCatalogBean(response.body().toString());


                    int errcode = catalogBean.getErrcode();
                    String errmsg = catalogBean.getErrmsg();

                    // Success is judged by the parsed errcode matching
                    // PRStateCode.REQUEST_SUCCESS, and the whole parsed bean is handed on.
                    if (PRStateCode.REQUEST_SUCCESS == errcode) {
                        callBack.onReqSuccess(catalogBean);
                    } else {
                        callBack.onReqFailed(errcode, errmsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onReqFailed(PRStateCode.CATALOG_EXCEPTION, e.getMessage());
                }


            }


            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                callBack.onReqFailed(PRStateCode.CATALOG_ERROR, throwable.getMessage());
            }
        });
    }


    /**
     * 获取某个教材的详细内容
     */
    public void getBookItemById(final String bookId, String chapter_id, final ReqCallBack callBack) {

        // Keyed by bookId and by AppConfig.channel, which syncOrder sets to the user id and
        // setLogin(false) empties.
        new BookItemRequest(AppConfig.channel, bookId) {
            @Override
            public void onSuccess(BookList.TextbooksBean textbooksBean) {
                callBack.onReqSuccess(textbooksBean);
            }

            @Override
            public void onError(int code, String msg) {
                callBack.onReqFailed(code, msg);
            }
        };
    }

    /**
     * 删除本地图片
     */
    public boolean deleteCacheDir(Context context) {
        boolean isSuccess = false;
        File file = new File(AppConfig.bookDir + "/pub_cloud/");
        // Download records are cleared before the files, even when the pub_cloud directory is
        // absent; in that case false is returned.
        DatabaseManager.getInstance().clearDownloads();
        if (file.isDirectory()) {
            isSuccess = PRFileUtil.deleteDir(file);

        }

        return isSuccess;
    }

    /**
     * 取本地图片目录大小
     */
    public long getCacheDirSize(Context context) {
        File file = new File(AppConfig.bookDir + "/pub_cloud/");
        // Measures the same pub_cloud directory under AppConfig.bookDir that deleteCacheDir
        // removes.
        return PRFileUtil.getDirSize(file);

    }


    public OkHttpClient getOkHttpClient() {
        // Built once on first use from the stored Application, so init must have run first; later
        // calls return the same client.
        if (okHttpClient == null) {
            okHttpClient = HttpClientProvider.createClient(application);
        }

        return okHttpClient;
    }


    /**
     * 删除对应的书本文件
     */
    public boolean deleteBookFile(String book_id) {
        // The download record is removed even when deleting the directories fails; only the result
        // of the directory deletion is returned.
        DatabaseManager.getInstance().deleteDownload(book_id);
        return ResourcePathUtils.deleteBookDirs(book_id);
    }

    /**
     * 获取绑定的设备
     */
    public List<DeviceInfo> getDevices() {
        return DatabaseManager.getInstance().getDevices();
    }


    /**
     * 查看是否已购买该书本
     */
    public boolean hasBuy(String book_id) {
        // Returns false without a book id or when AppConfig.channel holds no user. Otherwise the
        // answer comes from the bought-book list stored by a successful syncOrder.
        if (TextUtils.isEmpty(book_id) || StringUtils2.isEmpty(AppConfig.channel)) {
            return false;
        } else {
            return DatabaseManager.getInstance().isBookPurchased(book_id);
        }
    }

    /**
     * 获取缓存目录
     */
    public File getCacheDir() {
        // Creates book_cache under AppConfig.cacheDir on demand, so callers can write into the
        // returned directory at once.
        File cacheFile = new File(AppConfig.cacheDir, "book_cache");
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        return cacheFile;
    }


    /**
     * 获取缓存文件
     */
    public File getCacheFile(String pattern) {
        // The MD5 of pattern becomes the file name, so the same pattern always maps to the same
        // file and any text gives a fixed-length name.
        return new File(getCacheDir(), Md5Utils.md5(pattern));
    }

    /**
     * 输出服务器模式日志
     */
    public static void setServerMode(boolean isServerMode) {
        // Only logs the flag; no setting changes.
        LogManager.info(TAG, "setServerMode__" + isServerMode);
    }

    /**
     * 修改 讯飞 id
     */
    public void setXunFeiId(String appKey) {
        // Empty keys are ignored, which keeps the previous id.
        if (!StringUtils2.isEmpty(appKey))
            AppConfig.xunfeiAppId = appKey;
    }

    /**
     * 修改 书本 目录
     */
    public void setBookDir(String bookId) {
        // Stores the argument as the book root. Both init methods overwrite it, and a call after
        // init leaves unchanged the PathConfig root that initSdk set.
        AppConfig.bookDir = bookId;
    }

    /**
     * 修改 缓存目录
     */
    public void setCacheDir(String deviceId) {
        // Stores the argument as the cache root, which getCacheDir reads on each call; both init
        // methods overwrite it.
        AppConfig.cacheDir = deviceId;
    }

    /**
     * 设置是否可旋转
     */
    public void setCanRotate(Boolean canRotate) {
        AppConfig.canRotate = canRotate;
    }

    /**
     * 是否是平板
     */
    public void setIsPad(boolean isPad) {
        AppConfig.isPad = isPad;
    }

    /**
     * 显示 自定义弹框
     */
    public void setIsShowCustomBuyTip(Boolean isShowCustomBuyTip) {
        AppConfig.externalPurchase = isShowCustomBuyTip;
    }

    /**
     * 显示练习
     */
    public void setShowPractice(Boolean isShowPractice) {
        AppConfig.practiceOpen = isShowPractice;
    }


    public void init(Application application, PRConfig prSDKConfig) {
        init(application, prSDKConfig, null);
    }

    /**
     * Same start-up as the path-based init, with values taken from PRConfig.
     */
    public void init(Application application, PRConfig prSDKConfig, PRSoLoadListener listener) {
        this.application = application;

        // Config booleans are copied only when true, so a false value leaves whatever AppConfig
        // already holds. appkey and xunfeiId are copied only when non-empty.
        if (prSDKConfig.isShowCustomDialog) {
            AppConfig.externalPurchase = prSDKConfig.isShowCustomDialog;
        }
        if (prSDKConfig.isShowPractice) {
            AppConfig.practiceOpen = prSDKConfig.isShowPractice;
        }
        if (prSDKConfig.isPad) {
            AppConfig.isPad = prSDKConfig.isPad;
        }
        if (!TextUtils.isEmpty(prSDKConfig.appkey)) {
            AppConfig.basePath = prSDKConfig.appkey;

        }
        if (!TextUtils.isEmpty(prSDKConfig.xunfeiId)) {
            AppConfig.xunfeiAppId = prSDKConfig.xunfeiId;
        }

        // Empty directory settings fall back to the same files/book and files/cache defaults as
        // the other init.
        AppConfig.bookDir = TextUtils.isEmpty(prSDKConfig.book_dir) ? application.getFilesDir() + File.separator + "book" : prSDKConfig.book_dir;
        AppConfig.cacheDir = TextUtils.isEmpty(prSDKConfig.cache_dir) ? application.getFilesDir() + File.separator + "cache" : prSDKConfig.cache_dir;
        // needLoadSo is copied whether it is true or false.
        AppConfig.needLoadSo = prSDKConfig.needLoadSo;
        initSdk(listener);
    }

    /**
     * 设置日志开关
     */
    public void setLogSwitch(boolean isShow) {
        // Turning logging on registers the two loggers (LogManager keeps one per class, so
        // repeated calls add nothing); turning it off only sets the enabled flag.
        if (isShow){
            // ContextLogger is built from the stored Application, so this needs init to have run.
            LogManager.register(new ContextLogger(application));
            LogManager.register(new AndroidLogger());
        }else{
            LogManager.enabled = false;
        }
    }

    /**
     * 设置登录状态
     */
    public void setLogin(boolean isLogin) {
        // Logging out also empties AppConfig.channel, so hasBuy returns false until syncOrder sets
        // a user again.
        if (!isLogin) {
            AppConfig.channel = "";
        }
        this.loggedIn = isLogin;
    }

    public boolean isLogin() {
        return loggedIn;
    }
}
