/*
 * Fetches a book's knowledge-point videos from the knowledges file on construction and hands the
 * parsed MathVideoBean list to onSuccess. The flow matches MathPracticeRequest: Gson parses the
 * body into MathVideoData. An absent or empty book list or a transport failure gives MATH_ERROR.
 * Any exception in parsing or in the subclass's onSuccess gives MATH_EXCEPTION.
 */
package com.velvalix.frame.diandu.net;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velvalix.frame.common.json.GsonHelper;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.api.TextbookApi;
import com.velvalix.frame.diandu.bean.MathVideoBean;
import com.velvalix.frame.diandu.bean.MathVideoData;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.config.PRStateCode;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

//数学 视频 练习 请求

public abstract class MathVideosRequest {
    private String tag = "MathVideosRequest";

    public MathVideosRequest(Context context, String userId, String bookId) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        TextbookApi bookApi = retrofit.create(TextbookApi.class);

        // Requests static/textbook/knowledges/<bookId>.json, with basePath as the appkey query
        // value.
        Call<JsonObject> call = bookApi.getKnowledges(bookId, AppConfig.basePath, userId);//静态

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    LogManager.info(tag, call.toString());

                    // A null body on an HTTP error status makes toString throw, so such responses
                    // surface as MATH_EXCEPTION, not MATH_ERROR.
                    MathVideoData bean = GsonHelper.getInstance().fromJson(response.body().toString(), MathVideoData.class);
                    if (bean != null && bean.getBook() != null && bean.getBook().size() != 0) {
                        onSuccess(bean.getBook());
                    } else {
                        onError(PRStateCode.MATH_ERROR, "视频列表为空");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(PRStateCode.MATH_EXCEPTION, e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                LogManager.info(tag, "获取失败");
                // Prefixing "" gives onError the text "null" when the throwable carries no
                // message.
                onError(PRStateCode.MATH_ERROR, "" + t.getMessage());
            }
        });


    }

    public abstract void onSuccess(List<MathVideoBean> math_video_list);

    public abstract void onError(int code, String msg);

}
