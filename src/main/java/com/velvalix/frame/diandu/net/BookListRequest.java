/*
 * Fetches the default textbook list on construction, saves it through DatabaseManager.saveBookList
 * and reports through onSuccess or onError. AppConfig.hasFlagF chooses between the versioned list
 * file and the legacy one, and the errcode of the Gson-parsed BookList then decides the outcome. A
 * null body, bad JSON or an exception from the subclass's callback lands in the catch as
 * BOOKLIST_EXCEPTION. A transport failure is reported as BOOKLIST_ERROR.
 */
package com.velvalix.frame.diandu.net;

import android.content.Context;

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

//教材列表（缺省教材）

public abstract class BookListRequest {

    private String tag = "request_BookList";

    public BookListRequest(final Context context, final String userId) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        TextbookApi bookApi = retrofit.create(TextbookApi.class);

        //静态
        Call<JsonObject> call_simple; //新版老版处理
        if (AppConfig.hasFlagF) {
            // With basePath "ak1" the flagged call requests
            // static/textbook/bookList_ak1_3_5.json?appkey=ak1&userID=<userId>. The legacy call
            // drops the _3_5 suffix but uses the same path pattern.
            call_simple = bookApi.getBookList(AppConfig.basePath + UrlBuilder.versionSuffix, AppConfig.basePath, userId);
        } else {
            call_simple = bookApi.getBookListLegacy(AppConfig.basePath, AppConfig.basePath, userId);
        }

        call_simple.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    BookList bookList = GsonHelper.getInstance().fromJson(response.body().toString(), BookList.class);
                    LogManager.info(tag, response.body().toString());
                    int code = bookList.errcode;
                    String msg = bookList.errmsg;

                    // Only errcode is checked here, so a success response is saved and passed on
                    // without any check of the rest of the BookList.
                    if (PRStateCode.REQUEST_SUCCESS == code) {          //处理成功
                        //更新到数据库
                        DatabaseManager.getInstance().saveBookList(bookList);
                        onSuccess(bookList);
                    } else {
                        //返回错误码
                        onError(code, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(PRStateCode.BOOKLIST_EXCEPTION, e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                LogManager.info(tag, "获取失败");
                onError(PRStateCode.BOOKLIST_ERROR, t.getMessage());
            }
        });

    }

    public abstract void onSuccess(BookList bookList);

    public abstract void onError(int code, String msg);


}
