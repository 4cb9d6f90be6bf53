/*
 * Introduces one evaluation group and, on the start button, opens EvaluateActivity for it, passing
 * on whether sharing is permitted. onCreate takes the group from the groupsBean extra or else the
 * first entry of the groups list, then fires an asynchronous share-permission request before
 * binding views. The Retrofit callback writes sharePermission and permissionChecked and onClick
 * reads them, so the start button does nothing until a reply or a failure has arrived.
 */
package com.velvalix.frame.diandu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.api.TextbookApi;
import com.velvalix.frame.diandu.bean.EvaluateGroup;
import com.velvalix.frame.diandu.bean.SharePermissionBean;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.net.UrlBuilder;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GuideReadActivity extends AppCompatActivity implements View.OnClickListener {

    private Button startButton;
    private int currentPage;
    private int page;
    private String chapterId;
    private String chapterName;
    private String bookId;
    private String bookInfo;
    /**
     * Group being introduced; onClick reads its id for the event log and forwards it to the
     * evaluation screen.
     */
    private EvaluateGroup group;
    private ImageView menuBackView;

    private ArrayList<EvaluateGroup> groups;
    // "0" until checked, then "1" or "2" depending on the server's answer
    private String sharePermission = "0";
    /**
     * Gate for the start button, set only inside the permission callback.
     */
    private boolean permissionChecked;

    private void bindViews() {
        startButton = (Button) findViewById(R.id.start_read);
        menuBackView = (ImageView) findViewById(R.id.iv_menu_back);
    }

    private void setListeners() {
        startButton.setOnClickListener(this);
        menuBackView.setOnClickListener(this);
    }

    /**
     * Builds a fresh Retrofit client on each call and enqueues the check, so it returns at once
     * and the result arrives later in the callback.
     */
    public void requestSharePermission() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        TextbookApi service = retrofit.create(TextbookApi.class);
        Call<JsonObject> call;
        boolean useLegacy = AppConfig.hasFlagF;
        // AppConfig.hasFlagF chooses between the two endpoints; both take AppConfig.basePath and
        // are handled by the same callback.
        if (useLegacy) {
            call = service.checkEvaluationLegacy(AppConfig.basePath);
        } else {
            call = service.checkEvaluation(AppConfig.basePath);
        }

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                permissionChecked = true;
                sharePermission = "2";
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.body() != null) {
                    try {
                        // The JsonObject body is turned back into a string and reparsed into
                        // SharePermissionBean.
                        String jsonStr = response.body().toString();
                        SharePermissionBean sharePermissionBean = new Gson().fromJson(jsonStr, SharePermissionBean.class);
                        // Only errcode "110" consults isInvalid: invalid gives "1", anything else
                        // "2". Every other errcode also gives "2".
                        if ("110".equals(sharePermissionBean.getErrcode())) {
                            permissionChecked = true;
                            if (sharePermissionBean.isInvalid()) {
                                sharePermission = "1";
                            } else {
                                sharePermission = "2";
                            }
                        } else {
                            sharePermission = "2";
                            permissionChecked = true;
                        }
                    } catch (Exception e) {
                        // A parse error leaves permissionChecked false,
                        // which keeps the start button inert.
                        e.printStackTrace();
                    }
                } else {
                    // An empty or error response still unlocks the start button, with permission "2".
                    permissionChecked = true;
                    sharePermission = "2";
                }
            }
        });
    }


    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.start_read) {
            // Taps are ignored until the permission callback has set the gate.
            if (!permissionChecked) return;
            String content = group.getG_id();
            EventLogger.logEvent("dd010035", content);
            // Finishing before starting the next activity takes this screen off the back stack, so
            // going back from the evaluation does not return here.
            finish();
            Intent intent = new Intent(this, EvaluateActivity.class);
            intent.putExtra("currentPage", currentPage);
            intent.putExtra("chapter_id", chapterId);
            intent.putExtra("chapter_name", chapterName);
            intent.putExtra("book_ID", bookId);
            intent.putExtra("groupsBean", group);
            intent.putExtra("book_info", bookInfo);
            intent.putExtra("index", 0);
            intent.putExtra("page", page);
            // Always "1" or "2" by this point: permissionChecked is only ever set together with
            // one of those values, so the initial "0" never reaches here.
            intent.putExtra("isCanSharePermission", sharePermission);
            startActivity(intent);

        } else if (view.getId() == R.id.iv_menu_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_cepin_about);
        currentPage = getIntent().getIntExtra("currentPage", 0);
        page = getIntent().getIntExtra("page", 0);
        chapterId = getIntent().getStringExtra("chapter_id");
        chapterName = getIntent().getStringExtra("chapter_name");
        bookId = getIntent().getStringExtra("book_ID");
        bookInfo = getIntent().getStringExtra("book_info");
        // A single group passed as groupsBean wins; otherwise the first entry of a non-empty
        // groups list is used, e.g. a three-entry list yields its first group.
        group = (EvaluateGroup) getIntent().getSerializableExtra("groupsBean");
        if (null == group) {
            groups = (ArrayList<EvaluateGroup>) getIntent().getSerializableExtra("groups");
            if (null != groups && groups.size() != 0) {
                group = groups.get(0);
            }
        }
        if (null == group) {
            finish();
        }

        requestSharePermission();
        bindViews();
        setListeners();
    }

}
