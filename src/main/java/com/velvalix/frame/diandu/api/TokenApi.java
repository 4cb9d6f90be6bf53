/*
 * Declares the Retrofit calls that fetch an access token into a Token bean and unbind a user, each
 * in a plain form and a "jx_click_api/"-prefixed form. TokenRequest picks getAccessTokenLegacy
 * when AppConfig.hasFlagF is set and getAccessToken otherwise.
 */
package com.velvalix.frame.diandu.api;

import com.google.gson.JsonObject;
import com.velvalix.frame.diandu.bean.Token;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface TokenApi {

    @POST("user/{appkey}/{userId}/access_token.json")
    Call<Token> getAccessToken(@Path("appkey") String appkey, @Path("userId") String userId);

    /**
     * The unbind request sends the entries of postBody as form fields.
     */
    @POST("user/{appkey}/{userId}/unbind.json")
    @FormUrlEncoded
    Call<JsonObject> unbindUser(@Path("appkey") String appkey, @Path("userId") String userId, @FieldMap HashMap<String, String> postBody);

    @POST("jx_click_api/user/{appkey}/{userId}/access_token.json")
    Call<Token> getAccessTokenLegacy(@Path("appkey") String appkey,@Path("userId") String userId);

    @POST("jx_click_api/user/{appkey}/{userId}/unbind.json")
    @FormUrlEncoded
    Call<JsonObject> unbindUserLegacy(@Path("appkey") String appkey, @Path("userId") String userId, @FieldMap HashMap<String, String> postBody);

}
