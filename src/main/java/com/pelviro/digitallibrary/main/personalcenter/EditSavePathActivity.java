/*
 * Lets the user choose which writable storage root holds downloaded documents. onCreate builds the
 * title bar, tinted from the saved system color, and then the grid of roots. Each root becomes one
 * map holding a check flag, its path, and formatted free and total sizes. The root that prefixes
 * the saved file dir starts out checked. Tapping a root checks only that one, creates its
 * DigitalLibrary folder, and saves that folder as the new file dir through SysSettingDao.
 */
package com.pelviro.digitallibrary.main.personalcenter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.utils.GloabFunc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditSavePathActivity extends Activity {

    private GloabFunc mGloabFunc = null;
    private EditSavePathAdp mEditSavePathAdp = null;
    /**
     * One map per usable storage root. The adapter reads these same map objects, so changing a map
     * in place changes what the grid shows.
     */
    private List<Map<String, Object>> MapPathlist = null;

    private RelativeLayout rlytitlebar = null;
    private ImageView ivrestitlebarleft = null;
    private TextView tvtitlebarmid = null;
    private SysSettingDao mSysSettingDao = null;
   /**
    * Set by SetWidgetStyle; inkScreenCol reads it to pick the back icon and title color.
    */
   private boolean inkscreen = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editsavepath);
        if (mGloabFunc == null) {
            mGloabFunc = new GloabFunc(getApplicationContext());
        }
        if (MapPathlist == null) {
            MapPathlist = new ArrayList<Map<String, Object>>();
        }
        if (mSysSettingDao == null) {
            mSysSettingDao = new SysSettingDao(getApplicationContext());
        }
        // The title bar goes first; both steps read mSysSettingDao, which must already exist at
        // this point.
        InitTitleBar();
        InitPathList();
    }

    private void InitTitleBar() {
        rlytitlebar = (RelativeLayout) findViewById(R.id.rly_titlebar);
        ivrestitlebarleft = (ImageView) findViewById(R.id.iv_titlebarleft);
        ivrestitlebarleft.setImageResource(R.drawable.back);
        ivrestitlebarleft.setOnClickListener(listener);
        tvtitlebarmid = (TextView) findViewById(R.id.tv_titlebarmid);
        tvtitlebarmid.setTextColor(Color.WHITE);
        tvtitlebarmid.setText("选择储存位置");
        SetWidgetStyle();
    }

    /**
     * Parses the saved "#rrggbb" color string by hex pairs; for example, "#3a7bd5" gives
     * R=0x3a=58, G=0x7b=123, B=0xd5=213. The string needs at least seven characters, or substring
     * throws.
     */
    public void SetWidgetStyle() {
        String  syscol = mSysSettingDao.getSysColor();
        int R=Integer.valueOf(syscol.substring(1, 3),16);
        int G=Integer.valueOf(syscol.substring(3, 5),16);
        int B=Integer.valueOf(syscol.substring(5, 7),16);
        rlytitlebar.setBackgroundColor(Color.argb(255,R,G,B));// 标题栏颜色
        // That exact color string (case ignored) switches on the ink-screen look: a white bar,
        // plus the matching icon and text color applied in inkScreenCol.
        if(syscol.equalsIgnoreCase("#f8f8ff")==true) {
            inkscreen = true;
            rlytitlebar.setBackgroundColor(Color.WHITE);// 标题栏颜色
        }else {
            inkscreen = false;
            rlytitlebar.setBackgroundColor(Color.argb(255, R, G, B));// 标题栏颜色
        }
        inkScreenCol();
    }

    /**
     * Keeps only roots that are both readable and writable and that report a non-zero total size.
     */
    private void InitPathList(){
        String dateroot  =mSysSettingDao.getFileDir();
        List<String> listpath = mGloabFunc.getSDCardPathEx();

        for (int i=0;i<listpath.size();i++){
            File file =new File(listpath.get(i));

            if(file.canRead()==true&&file.canWrite()==true){
                Map<String, Object> map = new HashMap<String, Object>();
                String strpath = listpath.get(i);
                // This is a case-insensitive prefix test. With a saved dir of
                // "/storage/sdcard1/Android/data/x/DigitalLibrary/", the root "/storage/sdcard1"
                // is checked. If one root's path is a prefix of another's, both can start out
                // checked.
                if (dateroot.toLowerCase().startsWith(strpath.toLowerCase()) == true) {
                    map.put("check", true);
                } else {
                    map.put("check", false);
                }
                map.put("path", strpath);
                StatFs stat = new StatFs(file.getPath());
                long blockSize = stat.getBlockSize();
                // Free space is block size times available blocks, formatted for display. The
                // suffix joins onto the total in the row layout.
                String freDB = Formatter.formatFileSize(this, blockSize * stat.getAvailableBlocks());
                  map.put("available", freDB + "可用/");
                long allDB = blockSize * stat.getBlockCount();
                // A root reporting zero total blocks is dropped from the list entirely.
                if(allDB!=0) {
                    String strall = Formatter.formatFileSize(this, allDB);
                    map.put("total", strall);
                    MapPathlist.add(map);
                }
            }
        }
        GridView gridView_SavePath = (GridView) findViewById(R.id.grid_savepath);
        // When no root qualifies, no adapter or click listener is attached and the grid stays
        // empty.
        if (MapPathlist != null && MapPathlist.size() > 0) {
            mEditSavePathAdp = new EditSavePathAdp(this, MapPathlist, R.layout.activity_editsavepathitem,
                    new String[]{"check", "path","available","total"},
                    new int[]{R.id.iv_check, R.id.tv_name,R.id.tv_available,R.id.tv_total});
            gridView_SavePath.setAdapter(mEditSavePathAdp);
             gridView_SavePath.setSelector(new ColorDrawable(0));
            gridView_SavePath.setOnItemClickListener(PathItemListener);
        }
    }
    /**
     * Marks the tapped entry checked and all others unchecked. For the tapped root it builds
     * "<root>/Android/data/<package>/DigitalLibrary/", creates the folder if missing, and stores
     * that path as the file dir.
     */
    private AdapterView.OnItemClickListener PathItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            List<Map<String, Object>> listupdate = new ArrayList<>();
            for (int i = 0; i < MapPathlist.size(); i++) {
                Map<String, Object> recItem = MapPathlist.get(i);
                if (i == position) {
                    recItem.put("check", true);
                    String downpath = recItem.get("path").toString()+"/Android/data/"+getPackageName();
                    String downLaoddocPath =downpath+"/DigitalLibrary/";
                    File file =new File(downLaoddocPath);
                    if(file.exists()==false){
                        file.mkdirs();
                    }
                    mSysSettingDao.updateFileDir(downLaoddocPath);
                } else {
                    recItem.put("check", false);
                }
                listupdate.add(recItem);
            }
            // The new list holds the same map objects. The adapter still points at the first list,
            // but its maps were changed in place, so the redraw shows the new checks.
            MapPathlist = listupdate;
            mEditSavePathAdp.notifyDataSetChanged();
        }
    };
    private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_titlebarleft:
                    finish();
                    break;
            }
        }
    };

    /**
     * Swaps the back icon and the title text color between the ink-screen and normal themes.
     */
    private void inkScreenCol() {
        if (inkscreen == true) {
            ivrestitlebarleft.setImageResource(R.drawable.backink);
            tvtitlebarmid.setTextColor(getResources().getColor(R.color.inktextcol));
        } else {
            ivrestitlebarleft.setImageResource(R.drawable.back);
            tvtitlebarmid.setTextColor(Color.WHITE);
        }
    }
}
