/*
 * Obtains an access token for a user when an anonymous subclass is constructed, caches the user id
 * and token in preferences, and reports through onSuccess or onError. An empty userId fails at
 * once with NOLOGIN. Otherwise AppConfig.hasFlagF chooses the TokenApi variant, and the Token
 * body's errcode decides the result. UrlSignatureRequest uses this class to get a token when no
 * valid one is stored.
 */
package com.velvalix.frame.diandu.net;

import android.content.Context;

import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.diandu.api.TokenApi;
import com.velvalix.frame.diandu.bean.Token;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.config.PRStateCode;
import com.velvalix.frame.diandu.utils.PrefsUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 获取 access token
 */

public abstract class TokenRequest {

    private String tag = "request_Token";

    public TokenRequest(final Context context, final String userId) {

        // This onError runs synchronously inside the superclass constructor, before the subclass's
        // field initializers. An anonymous subclass must not rely on its own fields in it.
        if (StringUtils2.isEmpty(userId)) {
            onError(PRStateCode.NOLOGIN, "用户未登录");
            return ;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        TokenApi tokenApi = retrofit.create(TokenApi.class);
        Call<Token> call;

        // With hasFlagF set, the "jx_click_api/"-prefixed path is used, the same rule
        // UrlBuilder.getUrlSignatureUrl follows.
        if (AppConfig.hasFlagF) {
            call = tokenApi.getAccessTokenLegacy(AppConfig.basePath, userId);
        }else {
            call = tokenApi.getAccessToken(AppConfig.basePath, userId);
        }

        call.enqueue(new Callback<Token>() {
            @Override
            public void onResponse(Call<Token> call, Response<Token> response) {
                // The body is null on an HTTP error status, which is reported through onError.
                Token token = response.body();
                if (token == null) {
                    onError(response.code(), response.message());
                    return;
                }
                if (PRStateCode.REQUEST_SUCCESS == token.errcode) {
                    LogManager.info(tag, "获取成功");
                    // 缓存用户
                    PrefsUtils.savePrefString(context, "user_id", userId);
                    //保存access token
                    PrefsUtils.saveTokenWithTime(context, userId, token.access_token, token.active_time);

                    onSuccess(token);

                } else {
                    LogManager.info(tag, "获取失败" + token.errmsg);
                    onError(token.errcode, token.errmsg);
                }
            }

            @Override
            public void onFailure(Call<Token> call, Throwable t) {
                // Transport failures report TOKEN_ERROR. HTTP error statuses instead pass the HTTP
                // code and message from the null-body branch above.
                onError(PRStateCode.TOKEN_ERROR, t.getMessage());

            }

        });
    }


    public abstract void onSuccess(Token token);

    public abstract void onError(int code, String msg);


}
