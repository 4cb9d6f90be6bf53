/*
 * Declares the Retrofit endpoints for textbook data, upload and URL signatures, user
 * authorization, learning records and evaluation checks. Each method returns an unstarted Call,
 * and Gson parses its JSON body into a JsonObject. Most endpoints come in pairs that differ only
 * by a "jx_click_api/" path prefix, and callers choose one of each pair from AppConfig.hasFlagF,
 * as BookListRequest does. Request classes such as BookItemRequest create the proxy from a
 * Retrofit built on UrlBuilder.getBaseUrl() and then enqueue the call.
 */
package com.velvalix.frame.diandu.api;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TextbookApi {

    /**
     * The {appkey} segment takes whatever the caller passes. BookListRequest sends basePath plus
     * UrlBuilder.versionSuffix here and the plain basePath to the legacy twin, so for basePath
     * "ak1" the files are bookList_ak1_3_5.json and bookList_ak1.json. The query named appkey is
     * filled from the argument called basePath.
     */
    @GET("static/textbook/bookList_{appkey}.json")
    Call<JsonObject> getBookList(@Path("appkey") String appkey, @Query("appkey") String basePath, @Query("userID") String userID);

    @GET("jx_click_api/resources/ak/{ak}/user/{userId}/uploadSignature.json")
    Call<JsonObject> getUploadSignature(@Path("ak") String ak, @Path("userId") String userId, @Query("fileName") String fileName, @Query("access_token") String accessToken);

    @POST("user/{appkey}/{userId}/auth30000.json")
    @FormUrlEncoded
    Call<JsonObject> authUser(@Path("appkey") String appkey, @Path("userId") String userId, @FieldMap Map<String, String> postBody);

    /**
     * The RequestBody must already hold the JSON text. The Content-Type header only labels what
     * the caller built and does not serialize anything.
     */
    @POST("jx_click_api/learn/ak/{ak}/user/{userId}/saveLearnRecode.json")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<JsonObject> saveLearnRecord(@Body RequestBody postBody, @Path("ak") String ak, @Path("userId") String userId, @Query("access_token") String accessToken);

    /**
     * Retrofit resolves a path that starts with "/" against the host root of the base URL, so any
     * path segments in the base URL are dropped for this call, unlike the relative paths above.
     * The same holds for saveUserEnglish.
     */
    @POST("/learn/{ak}/is_evaluation.anys")
    Call<JsonObject> checkEvaluation(@Path("ak") String ak);

    /**
     * Here userId comes before ak in the parameter list, unlike the other signature calls, so
     * positional arguments must follow this order. UrlBuilder.getUrlSignatureUrl builds the same
     * address by hand for OkHttp.
     */
    @GET("resources/ak/{ak}/user/{userId}/urlSignature.json")
    Call<JsonObject> getUrlSignature(@Path("userId") String userId,@Path("ak") String ak,@Query("access_token")
            String access_token,@Query("fileNameUrl")String fileNameUrl,@Query("flag")String flag);

    @GET("static/textbook/bookList_{appkey}.json")
    Call<JsonObject> getBookListLegacy(@Path("appkey") String appkey, @Query("appkey") String basePath, @Query("userID") String userID);

    @GET("resources/ak/{ak}/user/{userId}/uploadSignature.json")
    Call<JsonObject> getUploadSignatureLegacy(@Path("ak") String ak, @Path("userId") String userId, @Query("fileName") String fileName, @Query("access_token") String accessToken);

    @POST("jx_click_api/user/{appkey}/{userId}/auth30000.json")
    @FormUrlEncoded
    Call<JsonObject> authUserLegacy(@Path("appkey") String appkey, @Path("userId") String userId, @FieldMap Map<String, String> postBody);

    @POST("learn/ak/{ak}/user/{userId}/saveLearnRecode.json")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<JsonObject> saveLearnRecordLegacy(@Body RequestBody postBody, @Path("ak") String ak, @Path("userId") String userId, @Query("access_token") String accessToken);

    @POST("jx_click_api/learn/{ak}/is_evaluation.anys")
    Call<JsonObject> checkEvaluationLegacy(@Path("ak") String ak);

    @GET("jx_click_api/resources/ak/{ak}/user/{userId}/urlSignature.json")
    Call<JsonObject> getUrlSignatureLegacy(@Path("userId") String userId,@Path("ak") String ak,@Query("access_token")
            String access_token,@Query("fileNameUrl")String fileNameUrl,@Query("flag")String flag);

    //获取课本
    @GET("static/textbook/{bookId}.json")
    Call<JsonObject> getTextbook(@Path("bookId") String bookId, @Query("appkey") String appkey, @Query("userID") String userID);
    //获取章节列表
    @GET("static/textbook/chapter/{bookId}.json")
    Call<JsonObject> getChapter(@Path("bookId") String bookId);

    @POST("/learn/ak/{ak}/user/{user_id}/save_user_english.json")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<JsonObject>saveUserEnglish(@Body RequestBody body, @Path("ak") String ak, @Path("user_id") String userId, @Query("access_token") String token);

    /**
     * The knowledges and practice files sit beside the book and chapter files under
     * static/textbook and are keyed by bookId. MathVideosRequest reads this one into
     * MathVideoData, and MathPracticeRequest reads getPractice into MathPracticeBean.
     */
    @GET("static/textbook/knowledges/{bookId}.json")
    Call<JsonObject> getKnowledges(@Path("bookId") String bookId, @Query("appkey") String appkey, @Query("userID") String userID);

    /**
     * 获取数学学习练习
     */
    @GET("static/textbook/practice/{bookId}.json")
    Call<JsonObject> getPractice(@Path("bookId") String bookId, @Query("appkey") String appkey, @Query("userID") String userID);


    //获取目录
    @POST("/learn/ak/{ak}/englishCatalog/{catalogid}.anys")
    Call<JsonObject>getEnglishCatalog(@Path("ak") String ak, @Path("catalogid") String bookid,@Query("access_token") String token);

}
