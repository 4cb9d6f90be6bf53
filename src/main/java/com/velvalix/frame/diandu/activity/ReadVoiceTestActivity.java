/*
 * Test screen for point-reading voice recognition. It takes the first and last annotation of one
 * book page, feeds them to a VoiceTestThread, and lists each recognition result next to the words
 * it was matched against. Record-audio permission is requested on open, and the tester's pause,
 * resume and release follow the activity lifecycle.
 */
package com.velvalix.frame.diandu.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.foxit.sdk.pdf.annots.Annot;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.adapter.VoiceResultAdapter;
import com.velvalix.frame.diandu.bean.PlayData;
import com.velvalix.frame.diandu.bean.PlayMode;
import com.velvalix.frame.diandu.bean.VoiceTestResult;
import com.velvalix.frame.diandu.listener.PointReadListener;
import com.velvalix.frame.diandu.playback.VoiceTestThread;
import com.velvalix.frame.diandu.view.ToastUtils;
import com.velvalix.frame.pepbook.HttpClientHolder;

import java.util.ArrayList;
import java.util.List;

public class ReadVoiceTestActivity extends BaseActivity {


    /**
     * Page index taken from the intent, 5 when absent.
     */
    private int currentNum;
    private PlayData playData;
    private VoiceTestThread voiceTester;
    private RecyclerView recyclerView;
    private VoiceResultAdapter resultAdapter;
    /**
     * Results build up for the life of the screen, and the whole list is handed to the adapter
     * after each one.
     */
    private List<VoiceTestResult> results = new ArrayList<>();
    private PointReadListener recognitionListener = new PointReadListener() {

        @Override
        public void onRecognizeStart() {
            ToastUtils.makeToast(ReadVoiceTestActivity.this, "正在识别...", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onVolumeChanged(int volume) {

        }

        // Joins the screen words with no separator, e.g. ["red","apple"] gives "redapple", and
        // pairs that string with the recognized result.
        @Override
        public void onResult(String result, List<String> screentWords, List<String> allWords, String groupId,
                             String id) {
            String wordsTest = "";
            for (int i = 0; i < screentWords.size(); i++) {
                wordsTest += screentWords.get(i);
            }
            results.add(new VoiceTestResult(wordsTest, result));
            resultAdapter.setResults(results);
        }

        @Override
        public void onError(boolean b, String id) {
            LogManager.info("ReadVoiceTestActivity", "" + id);
        }
    };


    /**
     * Asks only when RECORD_AUDIO is not yet granted, and the answer arrives in
     * onRequestPermissionsResult. onCreate goes on to start the tester without waiting for it.
     */
    private void requestRecordPermission() {
        //检查权限
        int requestCode = 10001;
        int mReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (mReadPermission != PackageManager.PERMISSION_GRANTED) {
            LogManager.info("ReadVoiceTestActivity", "获取录音权限");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_test);
        recyclerView = (RecyclerView) findViewById(R.id.rclv_voice_test);
        requestRecordPermission();
        currentNum = getIntent().getIntExtra("currentNum", 5);
        playData = new PlayData(PlayMode.NORMAL);
        // The page must have at least one annotation. With exactly one, that annotation is added
        // twice, as both first and last.
        List<Annot> resList = HttpClientHolder.getInstance().getBookManager().getPageAnnots(currentNum);
        playData.addResData(resList.get(0));
        playData.addResData(resList.get(resList.size() - 1));
        voiceTester = new VoiceTestThread(this, playData);
        voiceTester.startThread();
        // The listener is set after startThread(), so any result sent before this line has no listener.
        voiceTester.setResultListener(recognitionListener);
        // The adapter and layout manager are attached after the tester has started.
        resultAdapter = new VoiceResultAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(resultAdapter);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release runs once, when the screen is destroyed.
        voiceTester.release();
    }


    @Override
    protected void onPause() {
        super.onPause();
        voiceTester.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request made by requestRecordPermission is handled here; other codes go to the
        // superclass.
        if (requestCode == 10001) {
            // Assumes one result for the single permission asked; an empty array, as on a
            // cancelled request, is ignored.
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogManager.info("ReadVoiceTestActivity", "获取录音权限成功");
            } else {
                LogManager.info("ReadVoiceTestActivity", "获取录音权限失败");
                // After a denial, a false rationale means the system will not show the request
                // again, so the user is offered the app's settings page. Declining or cancelling
                // that dialog closes the screen.
                boolean isTrue = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
                if (!isTrue) {
                    new AlertDialog.Builder(this)
                            .setMessage("获取录音权限失败,将导致部分功能无法正常使用，需要到设置页面手动授权")
                            .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();

                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();

                                }
                            })
                            .show();
                }
                // This toast shows on every denial, whether or not the settings dialog appears.
                ToastUtils.makeToast(getApplicationContext(), "请打开录音权限", Toast.LENGTH_SHORT).show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumePlay also runs on the first onResume, right after startThread in onCreate.
        voiceTester.resumePlay();
    }

}
