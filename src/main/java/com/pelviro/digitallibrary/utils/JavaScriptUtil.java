/*
 * Bridges page JavaScript to the app. Each annotated method either queries a DAO and returns JSON
 * or a status code synchronously, or builds an Intent or broadcast and hands UI work to the main
 * thread. Books and self-built resources share openPdf and startReader, which put the path, cover,
 * page, author, account and key into one reader Intent. openSelfRes passes a LibHttpOperate
 * subclass that records progress in the self-resource table instead. List results go through
 * toJson, which copies each row without its key column before serialising.
 */
package com.pelviro.digitallibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviro.digitallibrary.data.dao.BaseDianDuBookInfoDao;
import com.pelviro.digitallibrary.data.dao.BaseResourceDao;
import com.pelviro.digitallibrary.data.dao.BookInfoDao;
import com.pelviro.digitallibrary.data.dao.MediaInfoDao;
import com.pelviro.digitallibrary.data.dao.PersonageMessageDao;
import com.pelviro.digitallibrary.data.dao.SelfResInfoDao;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.login.LoginPage;
import com.pelviro.digitallibrary.main.MainFragmentActivity;
import com.pelviro.digitallibrary.main.SubpageActivity;
import com.pelviro.digitallibrary.main.digitallibrary.Library.DianduBookDetails;
import com.pelviro.digitallibrary.main.digitallibrary.Library.LibraryClickLearnFragment;
import com.pelviro.digitallibrary.main.digitallibrary.Mine.MyDevice;
import com.pelviro.digitallibrary.main.digitallibrary.SearchPageActivity;
import com.pelviro.digitallibrary.main.personalcenter.EditSavePathActivity;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.config.Settings;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ycan.ycanmediaplay.MediaServiceControl;

/**
 * 页面调用的 js 接口 "ycan"（WebViewUtil.initWebView 注册到每个 WebView）。
 * 方法在 WebView 的 JavaBridge 线程上执行：数据库和网络请求直接做，界面操作转到主线程。
 * 列表和对象以 JSON 字符串返回；type 取 "book"（图书）、"media"（音视频）、"selfRes"（自建资源）、"diandu"（点读教材）。
 */
public class JavaScriptUtil {

    /**
     * Can be an Activity or not; several methods check its type and do nothing for other contexts.
     */
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One mapper serves every call, both for parsing params and for writing results.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /** 注册本接口的 WebView（加载动画画在它上面） */
    private WebView webView;

    public JavaScriptUtil(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    // ---------- 界面 ----------

    /** 打开/关闭左侧个人中心菜单（标题栏头像） */
    @JavascriptInterface
    public void toggleMenu() {
        // Always posted, unlike onMain, so the toggle runs after this call returns even on the
        // main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (MainFragmentActivity.sm != null) {
                    MainFragmentActivity.sm.toggle();
                }
            }
        });
    }

    /** 打开登录页 */
    @JavascriptInterface
    public void openLogin() {
        Intent intent = new Intent(context, LoginPage.class);
        // With CLEAR_TOP, an existing LoginPage in the task is brought forward and the activities
        // above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /** 搜索结果页把关键字写回搜索框 */
    @JavascriptInterface
    public void setKeyWord(String keyWord) {
        // Ignored unless the page runs inside a SearchPageActivity.
        if (context instanceof SearchPageActivity) {
            ((SearchPageActivity) context).setKeyWord(keyWord);
        }
    }

    /** 搜索结果中打开点读教材 */
    @JavascriptInterface
    public void openDianduBook(final String bookId) {
        if (context instanceof SearchPageActivity) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    ((SearchPageActivity) context).OpenDianduBook(bookId);
                }
            });
        }
    }

    /** 显示页面加载动画（common/ycan.js 在页面开始加载时调用） */
    @JavascriptInterface
    public void startAnimation() {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    WebViewUtil.StartAnimation(webView);
                }
            }
        });
    }

    /** 隐藏页面加载动画（ycan.js 在页面 onload 之后调用），url 为页面地址，决定隐藏前的等待 */
    @JavascriptInterface
    public void stopAnimation(final String url) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // A null url is passed on as "".
                    WebViewUtil.StopAnimation(webView, url == null ? "" : url);
                }
            }
        });
    }

    /** 分享图书 */
    @JavascriptInterface
    public void shareBook(final String bookName, final String des, final String logo, final String webUrl) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ShareUtil.shareBook(context, bookName, des, logo, webUrl);
            }
        });
    }

    /** 分享当前画面 */
    @JavascriptInterface
    public void shareView() {
        // Only an Activity has a decor view to capture; with any other context nothing happens.
        if (context instanceof Activity) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ShareUtil.shareView(context, ((Activity) context).getWindow().getDecorView());
                }
            });
        }
    }

    /**
     * 打开子页面 SubpageActivity（requestCode 10，返回后 MainFragmentActivity/SubpageActivity 刷新列表）
     * @param url 本地页面为 pages 下的路径，如 "/bookshelf/mediaDetail.html?mediaId=1"；http(s) 开头为在线页面
     */
    @JavascriptInterface
    public void openSubpage(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        boolean isOnline = url.startsWith("http://") || url.startsWith("https://");
        final Intent intent = new Intent(context, SubpageActivity.class);
        intent.putExtra("subpageurl", isOnline || url.startsWith("/") ? url : "/" + url);
        intent.putExtra("isOnline", isOnline);
        onMain(new Runnable() {
            @Override
            public void run() {
                // A result can only be requested from an Activity; any other context needs
                // NEW_TASK to start an activity at all.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 10);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }

    /** 关闭当前子页面（只对 SubpageActivity 有效） */
    @JavascriptInterface
    public void closePage() {
        if (context instanceof SubpageActivity) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    ((SubpageActivity) context).finish();
                }
            });
        }
    }

    /** 我的设备 */
    @JavascriptInterface
    public void openMyDevice() {
        startActivity(new Intent(context, MyDevice.class));
    }

    /** 修改存储路径 */
    @JavascriptInterface
    public void openSavePath() {
        startActivity(new Intent(context, EditSavePathActivity.class));
    }

    /**
     * 点读教材详情页；详情取自 LibraryClickLearnFragment.termBeansListCache（图书城点读页加载教材列表后才有）
     * @return 列表中没有这本教材，或点读状态有错误编码（与图书城点读页下载前的检查相同）时返回 false，不打开
     */
    @JavascriptInterface
    public boolean openDianduBookDetails(String bookId) {
        // This static cache is null until the library's diandu page has loaded the textbook list,
        // and then every call returns false.
        List<Map<String, Object>> termList = LibraryClickLearnFragment.termBeansListCache;
        if (bookId == null || termList == null) {
            return false;
        }
        Map<String, Object> config = new SysConfigDao(context).findOne();
        Object errorcodes = config == null ? null : config.get("dianduerrorcode");
        // Every comma-separated code must be "0": "0,0" passes, while "0,5" returns false. A
        // missing config or value becomes "null" and also returns false.
        for (String errorcode : String.valueOf(errorcodes).split(",")) {
            if (!errorcode.equalsIgnoreCase("0")) {
                return false;
            }
        }
        for (Map<String, Object> term : termList) {
            // Each term map holds its TermBean under "item"; entries without textbooks are
            // skipped.
            BookList.TermBean termBean = (BookList.TermBean) term.get("item");
            if (termBean == null || termBean.textbooks == null) {
                continue;
            }
            for (BookList.TextbooksBean book : termBean.textbooks) {
                // Ids compare case-insensitively, and the first matching textbook opens the
                // details page.
                if (bookId.equalsIgnoreCase(book.book_id)) {
                    Intent intent = new Intent(context, DianduBookDetails.class);
                    intent.putExtra("bookId", bookId);
                    startActivity(intent);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 打开书架上的电子书（PDF / TXT 阅读器）；只有已下载且未过期（getBookState 为 2）的书才打开
     * @return 图书状态，同 getBookState
     */
    @JavascriptInterface
    public int openBook(String bookId) {
        BookInfoDao bookInfoDao = new BookInfoDao(context);
        int state = bookInfoDao.getBookState(bookId);
        // Any other state is returned unchanged, so the page can show progress or expiry instead.
        if (state != BookInfoDao.BOOK_STATE_DOWNLOADED) {
            return state;
        }
        Map<String, Object> book = bookInfoDao.findOne(bookId);
        // A file type other than pdf or txt opens nothing but still returns the downloaded state.
        String fileType = String.valueOf(book.get("fileType"));
        LibHttpOperate libHttpOperate = new LibHttpOperate(context.getApplicationContext());
        String key = book.get("key") == null ? "" : book.get("key").toString();
        if ("pdf".equalsIgnoreCase(fileType)) {
            openPdf(libHttpOperate, bookId, book.get("bookName"), book, key);
        } else if ("txt".equalsIgnoreCase(fileType)) {
            // The TXT reader receives its LibHttpOperate through a static setter, which must
            // happen before the activity starts.
            BookReadViewShow.SetLibHttpOperate(libHttpOperate);
            startReader(BookReadViewShow.class, bookId, book.get("bookName"), book, key);
        }
        return state;
    }

    private void openPdf(LibHttpOperate libHttpOperate, String id, Object name, Map<String, Object> item, String key) {
        // 屏幕显示模式：墨水屏主题为 1
        long screenMode = "#f8f8ff".equalsIgnoreCase(new SysSettingDao(context).getSysColor()) ? 1 : 0;
        PDFViewShowActivity.SetLibHttpOperate(libHttpOperate, screenMode);
        startReader(PDFViewShowActivity.class, id, name, item, key);
    }

    /** 打开阅读器；路径、封面、页码和作者取自书（或自建资源）的记录 */
    private void startReader(Class<?> reader, String id, Object name, Map<String, Object> item, String key) {
        Map<String, Object> config = new SysConfigDao(context).findOne();
        String userName = "";
        // Without a config row the account name is "".
        if (config != null) {
            userName = config.get("account") == null ? "" : config.get("account").toString();
        }
        // 头像的本地副本（BookShelfMain 保存）；分享图写在它旁边，没有时阅读器用默认头像
        String portrait = new SysSettingDao(context).getFileDir() + "portrait.jpg";
        Intent intent = new Intent(context, reader);
        intent.putExtra("username", userName);
        intent.putExtra("path", String.valueOf(item.get("path")));
        intent.putExtra("coverpath", item.get("coverPath") == null ? "" : item.get("coverPath").toString());
        intent.putExtra("portraitpath", portrait);
        // A missing page number is sent as "-1".
        intent.putExtra("pageNum", item.get("pageNum") == null ? "-1" : item.get("pageNum").toString());
        intent.putExtra("bookId", id);
        intent.putExtra("bookName", name == null ? "" : name.toString());
        intent.putExtra("author", item.get("author") == null ? "" : item.get("author").toString());
        intent.putExtra("key", key);
        startActivity(intent);
    }

    // ---------- 音视频（bookshelf/mediaDetail.html，在 SubpageActivity 中） ----------

    /** 音视频的文件列表（按加入顺序） */
    @JavascriptInterface
    public String findMediaFiles(String mediaId) {
        // toJson removes each row's key before the list reaches the page.
        return toJson(new MediaInfoDao(context).findMediaFiles(mediaId, null));
    }

    /**
     * 播放音视频：发 media.play 广播，由 SubpageActivity 交给 MediaServiceControl（音频）或 VideoPlayActivity（视频）
     * @param index 从第几个文件开始播放（findMediaFiles 中的位置）
     */
    @JavascriptInterface
    public void playMedia(String mediaId, int index) {
        MediaInfoDao mediaInfoDao = new MediaInfoDao(context);
        Map<String, Object> media = mediaInfoDao.findOne(mediaId);
        List<Map<String, Object>> files = mediaInfoDao.findMediaFiles(mediaId, null);
        // Returns silently when the media record is missing or has no files.
        if (media == null || files == null || files.isEmpty()) {
            return;
        }
        String author = media.get("author") == null ? "" : media.get("author").toString();
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<String> authors = new ArrayList<String>();
        ArrayList<String> fileIds = new ArrayList<String>();
        // The four lists stay index-aligned; each file uses the media's author, and its id is
        // taken from the file row's mediaId column.
        for (Map<String, Object> file : files) {
            paths.add(String.valueOf(file.get("path")));
            titles.add(String.valueOf(file.get("title")));
            authors.add(author);
            fileIds.add(String.valueOf(file.get("mediaId")));
        }
        Intent intent = new Intent("com.pelviro.digitallibrary.media.play");
        // index is passed on without a range check against the file list.
        intent.putExtra("mediaIndex", index);
        intent.putExtra("mediatype", String.valueOf(media.get("type")));
        intent.putStringArrayListExtra("mediapath", paths);
        intent.putStringArrayListExtra("mediatitle", titles);
        intent.putStringArrayListExtra("mediaauthor", authors);
        intent.putStringArrayListExtra("mediaFileId", fileIds);
        intent.putExtra("mediaId", mediaId);
        context.sendBroadcast(intent);
    }

    /**
     * 音频控制：发 audio.control 广播给 SubpageActivity
     * @param type 0 播放/暂停，1 下一首，2 上一首，3 跳到 time
     * @param time 毫秒（type 为 3 时）
     */
    @JavascriptInterface
    public void audioControl(int type, long time) {
        Intent intent = new Intent("com.pelviro.digitallibrary.audio.control");
        intent.putExtra("type", type);
        intent.putExtra("time", time);
        context.sendBroadcast(intent);
    }

    // ---------- 用户与设置 ----------

    /** 当前用户：isLogin、userId、userType、account、portrait、server */
    @JavascriptInterface
    public String getUserInfo() {
        SysConfigDao dao = new SysConfigDao(context);
        Map<String, Object> config = dao.findOne();
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        // isLogin is always present; the other fields appear only when a config row exists, and
        // account is "" rather than null. LinkedHashMap keeps this field order in the JSON.
        user.put("isLogin", new LoginUtil(context).isLogin(context));
        if (config != null) {
            user.put("userId", config.get("userId"));
            user.put("userType", config.get("userType"));
            user.put("account", config.get("account") == null ? "" : config.get("account"));
            user.put("portrait", config.get("portrait"));
            user.put("server", config.get("server"));
        }
        return toJson(user);
    }

    /** 注销（服务器 appLogout 后清空本地登录信息，保留书籍） */
    @JavascriptInterface
    public boolean logout() {
        return new LoginUtil(context).logout(context);
    }

    @JavascriptInterface
    public String getSysColor() {
        return new SysSettingDao(context).getSysColor();
    }

    /** 修改系统主色调（"#f8f8ff" 为墨水屏） */
    @JavascriptInterface
    public void updateSysColor(String sysColor) {
        // "#1a2b3c" is stored, while "red" or "#fff" is ignored without error.
        if (sysColor != null && sysColor.matches("#[0-9a-fA-F]{6}")) {
            new SysSettingDao(context).updateSysColor(sysColor);
        }
    }

    @JavascriptInterface
    public boolean isNetworkAvailable() {
        return PhoneUtil.isNetworkAvailable(context);
    }

    /** 设置页换头像：拍照（SubpageActivity.takePhotoMain），裁剪后上传，成功后调用页面的 changePhoto(path) */
    @JavascriptInterface
    public void takePhoto() {
        if (context instanceof SubpageActivity) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    ((SubpageActivity) context).takePhotoMain();
                }
            });
        }
    }

    /** 设置页换头像：从相册选图（SubpageActivity.onActivityResult 的 1），之后同拍照 */
    @JavascriptInterface
    public void choosePhoto() {
        if (context instanceof SubpageActivity) {
            // ACTION_PICK on the external image collection; the result comes back to
            // SubpageActivity with request code 1.
            final Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            onMain(new Runnable() {
                @Override
                public void run() {
                    ((SubpageActivity) context).startActivityForResult(intent, 1);
                }
            });
        }
    }

    // ---------- 书架（本地资源） ----------

    /** 书架列表，orderBy 如 "lastReadTime desc"，空则按加入顺序 */
    @JavascriptInterface
    public String findListWithOrder(String type, String orderBy) {
        // Only one column name, optionally followed by asc or desc in any case, passes;
        // "lastReadTime desc" is kept, while "a, b" or anything with punctuation becomes "". A
        // null orderBy is passed on as null.
        if (orderBy != null && !orderBy.matches("\\s*([A-Za-z]+(\\s+(?i:asc|desc))?)?\\s*")) {
            orderBy = "";
        }
        if ("media".equals(type)) {
            return toJson(new MediaInfoDao(context).findListWithOrder(orderBy));
        } else if ("selfRes".equals(type)) {
            return toJson(new SelfResInfoDao(context).findListWithOrder(orderBy));
        } else if ("diandu".equals(type)) {
            // The diandu shelf ignores orderBy.
            return toJson(new BaseDianDuBookInfoDao(context).findShelfDataList());
        }
        // Any other type, including null, reads books.
        return toJson(new BookInfoDao(context).findListWithOrder(orderBy));
    }

    /** 最近一次阅读/播放的资源（0 或 1 条） */
    @JavascriptInterface
    public String findLastRead(String type) {
        if ("media".equals(type)) {
            return toJson(new MediaInfoDao(context).findLastRead());
        } else if ("selfRes".equals(type)) {
            return toJson(new SelfResInfoDao(context).findLastRead());
        }
        return toJson(new BookInfoDao(context).findLastRead());
    }

    /** 按 id 列表（逗号分隔）取资源 */
    @JavascriptInterface
    public String findListByIds(String type, String ids) {
        List<String> idList = new ArrayList<String>();
        // " 1, ,2" yields ["1","2"]; a null or blank ids string gives an empty list.
        for (String id : Arrays.asList((ids == null ? "" : ids).split(","))) {
            if (id.trim().length() > 0) {
                idList.add(id.trim());
            }
        }
        if ("media".equals(type)) {
            return toJson(new MediaInfoDao(context).findListByIds(idList));
        } else if ("selfRes".equals(type)) {
            return toJson(new SelfResInfoDao(context).findListByIds(idList));
        }
        return toJson(new BookInfoDao(context).findListByIds(idList));
    }

    /** 按名称搜索本地资源 */
    @JavascriptInterface
    public String searchLocal(String type, String keyWord) {
        // A null keyword searches with "".
        String key = keyWord == null ? "" : keyWord;
        if ("media".equals(type)) {
            return toJson(new MediaInfoDao(context).findList(key));
        } else if ("selfRes".equals(type)) {
            return toJson(new SelfResInfoDao(context).findList(key));
        } else if ("diandu".equals(type)) {
            return toJson(new BaseDianDuBookInfoDao(context).findList(key));
        }
        return toJson(new BookInfoDao(context).findList(key));
    }

    /** 0 不存在，1 未开始下载，2 已下载，3 已过期，负数为下载百分比 */
    @JavascriptInterface
    public int getBookState(String bookId) {
        return new BookInfoDao(context).getBookState(bookId);
    }

    /** {mediaId:[状态(0 无,1 下载中,2 已下载), 下载百分比, 播放进度]}，没有则 "null" */
    @JavascriptInterface
    public String getMediaState(String parentId) {
        Map<String, List<Object>> state = new MediaInfoDao(context).getMediaState(parentId);
        try {
            // A null map is written by Jackson as "null", which matches the value returned on
            // failure.
            return mapper.writeValueAsString(state);
        } catch (Exception e) {
            return "null";
        }
    }

    /** 0 不存在，1 下载中，2 已下载 */
    @JavascriptInterface
    public int getSelfResState(String selfResId) {
        return new SelfResInfoDao(context).getselfResState(selfResId);
    }

    /**
     * 打开已下载的自建资源（自建资源详情页）：PDF 用 PDF 阅读器，音频（mp3）交给播放器（播放控制由详情页所在的 SubpageActivity 显示）；
     * 保存了授权的，到期后（或授权解不开）不再打开。阅读器暂停时记下时间和页码，播放器同步进度时记下时间（findLastRead）
     * @return 资源状态，同 getSelfResState；授权过期为 3
     */
    @JavascriptInterface
    public int openSelfRes(final String selfResId) {
        final SelfResInfoDao selfResInfoDao = new SelfResInfoDao(context);
        int state = selfResInfoDao.getselfResState(selfResId);
        // Only a downloaded resource goes on to the license check.
        if (state != BaseResourceDao.BOOK_STATE_DOWNLOADED) {
            return state;
        }
        // 授权与图书相同：到期时间（yyyy-MM-dd HH:mm:ss）和密钥加密保存
        Map<String, Object> license = selfResInfoDao.findLicense(selfResId);
        String key = "";
        // Without a stored expiry the resource opens with key "".
        if (license.get("expiredDate") != null) {
            try {
                // The stored expiry is decrypted with the key from Settings and compared with the
                // current time in yyyy-MM-dd HH:mm:ss format.
                String expiredDate = AESEncryptUtil.decrypt(license.get("expiredDate").toString(), Settings.key("YOUR_LICENSE_AES_KEY"));
                if (new BookInfoDao(context).isExpired(expiredDate, new Date(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))) {
                    return BaseResourceDao.BOOK_STATE_EXPIRED;
                }
                key = AESEncryptUtil.decrypt(String.valueOf(license.get("key")), Settings.key("YOUR_LICENSE_AES_KEY"));
            } catch (Exception e) {
                return BaseResourceDao.BOOK_STATE_EXPIRED;
            }
        }
        // 阅读器和播放器的记录写入自建资源表；笔记和阅读时长同图书
        final LibHttpOperate libHttpOperate = new LibHttpOperate(context.getApplicationContext()) {
            @Override
            public void SynchReadSchedule(Map<String, Object> params) {
                // The reader must pass numeric pageNum and maxPage values.
                selfResInfoDao.updateReadRecord(selfResId, new Date().getTime(),
                        Integer.valueOf(params.get("pageNum").toString()), Integer.valueOf(params.get("maxPage").toString()));
            }

            @Override
            public void SynchMediaPlaySchedule(Map<String, Object> params) {
                // Audio progress only updates the last-read time.
                selfResInfoDao.updateReadTime(selfResId, new Date().getTime());
            }
        };
        Map<String, Object> selfRes = selfResInfoDao.findOne(selfResId);
        String type = String.valueOf(selfRes.get("type"));
        final String path = String.valueOf(selfRes.get("path"));
        final String title = String.valueOf(selfRes.get("title"));
        final String author = selfRes.get("author") == null ? "" : selfRes.get("author").toString();
        final String coverPath = selfRes.get("coverPath") == null ? "" : selfRes.get("coverPath").toString();
        // pdf opens the PDF reader with the recording LibHttpOperate and mp3 starts the audio
        // service. Any other type opens nothing and still returns the downloaded state.
        if ("pdf".equalsIgnoreCase(type)) {
            openPdf(libHttpOperate, selfResId, title, selfRes, key);
        } else if ("mp3".equalsIgnoreCase(type)) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // The service gets single-item lists with media type "audio", starts at index
                    // 0 and uses selfResId as both the parent id and the one file id.
                    MediaServiceControl.getInstance().newService(context.getApplicationContext(), libHttpOperate,
                            new ArrayList<String>(Arrays.asList(path)), new ArrayList<String>(Arrays.asList(title)),
                            new ArrayList<String>(Arrays.asList(author)), "audio", 0, selfResId,
                            new ArrayList<String>(Arrays.asList(selfResId)), coverPath);
                }
            });
        }
        return state;
    }

    // ---------- 消息 ----------

    /** 记下已读的个人消息 */
    @JavascriptInterface
    public void addReadMessage(String messageId) {
        // The read check comes first, so a message is added at most once per call sequence.
        if (!isMessageRead(messageId)) {
            new PersonageMessageDao(context).add("messageId", messageId);
        }
    }

    @JavascriptInterface
    public boolean isMessageRead(String messageId) {
        List<Map<String, Object>> list = new PersonageMessageDao(context).find(messageId);
        // A null or empty lookup result counts as unread.
        return list != null && !list.isEmpty();
    }

    // ---------- 服务器 ----------

    /**
     * 请求图书馆服务器 &lt;server&gt;/v2/&lt;action&gt;（参数加密、带 token，见 HttpUtil），返回解密后的 JSON，失败返回 ""
     * @param action 如 "getUserInfoMore.action"
     * @param params JSON 对象字符串，可为空
     */
    @JavascriptInterface
    public String getData(String action, String params) {
        // The action must be letters followed by ".action"; something like "a/b.action" or
        // "x.action?y=1" returns "".
        if (action == null || !action.matches("[A-Za-z]+\\.action")) {
            return "";
        }
        try {
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            if (params != null && params.trim().length() > 0) {
                // params must be a JSON object; an array or invalid JSON throws and returns "".
                paramsMap.putAll(mapper.readValue(params, Map.class));
            }
            Map<String, Object> result = HttpUtil.getMapData(context, action, paramsMap);
            // A null server result is returned as "".
            return result == null ? "" : mapper.writeValueAsString(result);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // ---------- 内部 ----------

    private void startActivity(final Intent intent) {
        // A non-Activity context can only start an activity with NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
    }

    /** 已在主线程（如测试直接调用）时立即执行，否则转到主线程 */
    private void onMain(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** 列表转 JSON；授权密钥（key）不交给页面 */
    private String toJson(List<Map<String, Object>> list) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (list != null) {
            for (Map<String, Object> row : list) {
                // The row is copied so that removing key leaves the DAO's map unchanged.
                Map<String, Object> copy = new LinkedHashMap<String, Object>(row);
                copy.remove("key");
                rows.add(copy);
            }
        }
        try {
            return mapper.writeValueAsString(rows);
        } catch (Exception e) {
            // A null list gives "[]" through the empty rows list, and a serialisation failure also
            // gives "[]".
            return "[]";
        }
    }

    private String toJson(Map<String, Object> map) {
        try {
            return mapper.writeValueAsString(map);
        } catch (Exception e) {
            // A null map is written as "null", and a serialisation failure gives "{}".
            return "{}";
        }
    }
}
