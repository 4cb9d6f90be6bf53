/*
 * Obtains a signed download URL for a file and reports it through the abstract onUrlReady, or a
 * code and message through onError; subclasses implement both, and the work starts in the
 * constructor. If no valid token is stored for the product, a TokenRequest fetches one first;
 * otherwise the stored token is used directly. The request goes through Retrofit to TextbookApi,
 * choosing the legacy or current signature endpoint by AppConfig.hasFlagF, and the URL is read
 * from the reply's url_signature field.
 */
package com.velvalix.frame.diandu.net;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velvalix.frame.diandu.api.TextbookApi;
import com.velvalix.frame.diandu.bean.Token;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.log.LogManager;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 文件下载 url获取抽象类 成功则调用 onUrlReady(String url)
 * 失败则调用 onError(String code,String errMsg)
 */

abstract public class SignedUrlLoader {
    private String tag="UrlRequest";

    /**
     * @param context      上下文
     * @param productName  产品名称
     * @param fileUrl      需要获取下载链接的文件url
     */
    public SignedUrlLoader(Context context, final String productName,final String fileUrl) {

        // An empty stored token means none is valid, so a TokenRequest is started and the
        // signature request waits for its success; otherwise the stored token is used at once.
        if (StringUtils2.isEmpty(PrefsUtils.getValidToken(context, productName))) {
            new TokenRequest(context,productName) {
                @Override
                public void onError(int errCode, String errMsg) {
                    // The token failure code is passed on as a string with a fixed message.
                    SignedUrlLoader.this.onError(errCode + "","获取签名失败");
                }

                @Override
                public void onSuccess(Token token) {
                    requestDownloadUrl(productName,token.access_token,fileUrl);
                }
            };
        } else {
            String accessToken = PrefsUtils.getValidToken(context, productName);
            requestDownloadUrl(productName,accessToken,fileUrl);
        }
    }

    /**
     * The file path is prefixed with UrlBuilder.getTestBaseUrl() and sent as a parameter, while
     * Retrofit itself targets getBaseUrl(); an empty productName falls back to "pr_android".
     */
    private void requestDownloadUrl(String productName,String accessToken,String fileUrl) {

        LogManager.info(tag,"fileUrl:"+fileUrl);
        String fileUrl2= UrlBuilder.getTestBaseUrl()+fileUrl;
        // A new Retrofit instance is built for each request.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        TextbookApi textbookApi = retrofit.create(TextbookApi.class);

       // AppConfig.hasFlagF picks the legacy endpoint; both branches send the same arguments and
       // handle replies the same way.
       if(AppConfig.hasFlagF){
           textbookApi.getUrlSignatureLegacy(StringUtils2.isEmpty(productName) ? "pr_android" : productName, AppConfig.basePath, accessToken, fileUrl2, "1").enqueue(new Callback<JsonObject>() {
               @Override
               public void onFailure(Call<JsonObject> call, Throwable t) {
                   // Transport failures report code "999", the same code used for empty or
                   // unparsable replies.
                   onError("999","获取签名下载地址失败");
                   LogManager.info(tag,"获取签名下载地址失败");
               }

               @Override
               public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                   try {
                       // A null body throws here and is reported as a parse failure; a body
                       // without "url_signature" gives an empty string, reported through onError.
                       String url = new JSONObject(response.body().toString()).optString("url_signature");
                       if (StringUtils2.isEmpty(url)) {
                           onError("999","获取签名下载地址失败");
                           return;
                       }
                       LogManager.info(tag,"获取下载地址成功"+url.toString());
                       // onUrlReady runs inside the try, so an exception thrown there by a
                       // subclass is caught and reported through onError as well.
                       onUrlReady(url);
                   } catch (Exception e) {
                       e.printStackTrace();
                       onError("999","获取签名解析失败");
                   }
               }
           });
       }else {
           textbookApi.getUrlSignature(StringUtils2.isEmpty(productName) ? "pr_android" : productName, AppConfig.basePath, accessToken, fileUrl2, "1").enqueue(new Callback<JsonObject>() {
               @Override
               public void onFailure(Call<JsonObject> call, Throwable t) {
                   onError("999","获取签名下载地址失败");
                   LogManager.info(tag,"获取签名下载地址失败");
               }

               @Override
               public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                   try {
                       // As in the legacy branch, a missing "url_signature" yields an empty URL
                       // reported through onError.
                       String url = new JSONObject(response.body().toString()).optString("url_signature");
                       if (StringUtils2.isEmpty(url)) {
                           onError("999","获取签名下载地址失败");
                           return;
                       }
                       LogManager.info(tag,"获取下载地址成功"+url.toString());
                       onUrlReady(url);
                   } catch (Exception e) {
                       e.printStackTrace();
                       onError("999","获取签名解析失败");
                   }
               }
           });
       }
    }

    /**
     * Receives the non-empty signed URL from either endpoint.
     */
    abstract public void onUrlReady(String url);

    abstract public void onError(String code,String errMsg);
}
