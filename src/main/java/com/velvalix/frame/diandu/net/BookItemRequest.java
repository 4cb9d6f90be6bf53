/*
 * Fetches one textbook's JSON as soon as an anonymous subclass is constructed, stores the returned
 * book in the local database and reports through the two abstract callbacks. The constructor
 * builds a Retrofit client on UrlBuilder.getBaseUrl() and enqueues getTextbook. The callback then
 * parses the body with Gson into BookList. A success code with bookinfo replaces the stored record
 * and calls onSuccess, and anything else ends in onError.
 */
package com.velvalix.frame.diandu.net;

import com.google.gson.JsonObject;
import com.velvalix.frame.common.json.GsonHelper;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.api.TextbookApi;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.cache.DatabaseManager;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.config.PRStateCode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

//请求教材通用类


public abstract class BookItemRequest {

    private String tag = "request_BookItem";

    /**
     * No reference to the Call is kept, so the request runs to completion once the constructor has
     * started it.
     */
    public BookItemRequest(String userId, String bookId) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        final TextbookApi bookApi = retrofit.create(TextbookApi.class);

        bookApi.getTextbook(bookId, AppConfig.basePath, userId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // On an HTTP error status the body is null, so toString throws and the catch
                    // reports BOOKITEM_EXCEPTION instead of a server code.
                    BookList bookList = GsonHelper.getInstance().fromJson(response.body().toString(), BookList.class);

                    LogManager.info(tag, response.body().toString());
                    int code = bookList.errcode;
                    String msg = bookList.errmsg;

                    // When bookinfo is null the server's error code is passed to onError.
                    if (bookList != null) {
                        if (PRStateCode.REQUEST_SUCCESS == code && bookList.bookinfo != null) {
                            //更新到数据库
                            DatabaseManager.getInstance().deleteBook(bookList.bookinfo.book_id);//先删除
                            DatabaseManager.getInstance().insertBook(bookList.bookinfo);
                            onSuccess(bookList.bookinfo);
                        } else {
                            //返回错误码
                            onError(code, msg);
                        }
                    }
                } catch (Exception e) {
                    // An exception thrown inside the subclass's onSuccess also lands here, so
                    // onError can follow onSuccess for the same response.
                    e.printStackTrace();
                    onError(PRStateCode.BOOKITEM_EXCEPTION, e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                LogManager.info(tag, "获取失败");
                // Transport failures such as no connection or a timeout arrive here as
                // BOOKITEM_ERROR, which is kept apart from the parse-time BOOKITEM_EXCEPTION.
                onError(PRStateCode.BOOKITEM_ERROR, t.getMessage());
            }
        });
    }

    public abstract void onSuccess(BookList.TextbooksBean book);

    public abstract void onError(int code, String msg);

}
