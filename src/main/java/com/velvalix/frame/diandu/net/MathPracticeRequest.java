/*
 * Fetches a book's math practice list on construction and hands the parsed MathPractice items to
 * onSuccess. Gson parses the response body into MathPracticeBean. A missing or empty practices
 * list and a transport failure end in onError with MATH_ERROR. Any exception, including the one
 * from a null body on an HTTP error, ends in onError with MATH_EXCEPTION.
 */
package com.velvalix.frame.diandu.net;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velvalix.frame.common.json.GsonHelper;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.api.TextbookApi;
import com.velvalix.frame.diandu.bean.MathPractice;
import com.velvalix.frame.diandu.bean.MathPracticeBean;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.config.PRStateCode;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

//数学  练习

public abstract class MathPracticeRequest {
    private String tag="MathPracticeRequest";

    public MathPracticeRequest(Context context,String userId,String bookId){

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        TextbookApi bookApi = retrofit.create(TextbookApi.class);

        // The bookId selects static/textbook/practice/<bookId>.json, and basePath and userId go as
        // the appkey and userID query parameters.
        Call<JsonObject> call = bookApi.getPractice(bookId,AppConfig.basePath,userId);//静态

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // Logs the Call object, not the response body.
                    LogManager.info(tag,call.toString());

                    MathPracticeBean bean = GsonHelper.getInstance().fromJson(response.body().toString() , MathPracticeBean.class);
                    // A null bean, a null list and an empty list are treated alike and reported as
                    // MATH_ERROR with a fixed message.
                    if (bean != null && bean.getPractices() != null && bean.getPractices().size() != 0) {
                        onSuccess(bean.getPractices());
                    }else {
                        onError(PRStateCode.MATH_ERROR, "视频列表为空");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(PRStateCode.MATH_EXCEPTION,e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                LogManager.info(tag, "获取失败");
                // Concatenating with "" turns a null exception message into the text "null"
                // instead of passing null to onError.
                onError(PRStateCode.MATH_ERROR, "" + t.getMessage());
            }
        });


    }

    public abstract void onSuccess(List<MathPractice> math_video_list);

    public abstract void onError(int code, String msg);

}
