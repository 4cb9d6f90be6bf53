/*
 * Builds the library screen: a title bar with an avatar button, a search button and text tabs,
 * above a ViewPager of three or four child fragments. onCreateView reads once from the stored
 * config whether the tvTabLibraryClickLearn tab and its page exist. It does this before building
 * the title bar and the pager, so the tabs and pages agree. Tab clicks move the pager, and the
 * pager's listener restyles the tabs and records ViewIndex, which the search button passes to
 * SearchPageActivity. Two worker threads post strings to one handler: one reloads the portrait on
 * every resume, and the other, run only for logged-in users, may relabel the self-built resources
 * tab.
 */
package com.pelviro.digitallibrary.main.digitallibrary.Library;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelviro.digitallibrary.utils.MessageUtil;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.main.MainFragmentActivity;
import com.pelviro.digitallibrary.main.digitallibrary.ReaderFragmentPagerAdapter;
import com.pelviro.digitallibrary.main.digitallibrary.SearchPageActivity;
import com.pelviro.digitallibrary.utils.GloabFunc;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.LoginUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//阅读资源View - 主界面
public class LibraryMain extends Fragment{
    private View mainView = null;                              //阅读资源（主界面）
    private ViewPager mLibraryPager = null;                   //阅读分页
    private ArrayList<Fragment> fragmentsList = null;        //阅读资源（分页链表）
    private RelativeLayout rlyrestitlebar = null;            //阅读标题布局
    private TextView tvTabLibraryBook = null;                 //阅读资源Tab电子书籍
    private TextView tvTabLibraryAudio = null;               //阅读资源Tab电子音频
    private TextView tvTabLibrarySelfRes = null;             //阅读资源Tab自建资源
    private TextView tvTabLibraryClickLearn = null;           //阅读资源Tab点读学
    private Fragment mLibraryBook = null;                     //电子书籍
    private Fragment mLibraryMedia = null;                 //电子音频
    private Fragment mLibrarySelfRes = null;               //自建资源
    private Fragment mLibraryClickListen = null;               //点读学

    /**
     * Background shared by every unselected tab. It has no colour until SetWidgetStyle fills it
     * with the title bar colour, so unselected tabs blend into the bar.
     */
    private GradientDrawable drawabletext = null;
    /**
     * Background of the selected tab, shared, so setColor on it recolours whichever tab currently
     * holds it.
     */
    private GradientDrawable drawabletextcheck = null;

    private ImageView ivrestitlebarleft = null;                 //左侧按钮
    private ImageView ivrestitlebarRight = null;                 //右侧按钮 搜索
    private Bitmap bmpportrait = null;                    //用户头像数据
    private GloabFunc mGloabFunc = null;                    //端全局函数引用
    private int HeadPortraitBitmapW = 0;                    //头像Bitmap 宽
    private int HeadPortraitBitmapH = 0;                    //头像Bitmap 高
    private ImageView ivresexistmsg = null;                  //是否存在未读消息
    private int ViewIndex = 0;//获取当前是哪一个tab[书籍/音频/自建资源/点读]被选中，0为书籍被选中，1为音频被选中，2为自建资源被选中，3为点读被选中
    /**
     * Compared case-insensitively with "1"; any other value, including a missing entry, hides the
     * tab and leaves out its page.
     */
    private String strdiandustate = "0";                     //点读学是否开启默认为没有 1为开启 0为没有开启
    private boolean inkscreen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.fragment_librarymain, container, false);
        // Created only once per fragment instance, so it survives when the view is inflated again.
        if (mGloabFunc == null)
            mGloabFunc = new GloabFunc(getActivity());
        //获取点读学是否开启
        SysConfigDao mSysConfigDao = new SysConfigDao(getContext());
        Map<String, Object> mSysfinone = mSysConfigDao.findOne();
        // If the config row is missing or has no "diandustate" entry, the default value is kept.
        if (mSysfinone != null && mSysfinone.get("diandustate") != null)
            strdiandustate = mSysfinone.get("diandustate").toString();
        //获取头像资源图片信息，以及设置尺寸
        Bitmap decodeResource = BitmapFactory.decodeResource(getResources(),R.drawable.headportrait);
        // The default avatar's size becomes the target size for the downloaded portrait.
        HeadPortraitBitmapW = decodeResource.getWidth();
        HeadPortraitBitmapH = decodeResource.getHeight();
        // Both calls read strdiandustate, so it must be loaded above first. With "1" there are
        // four tabs and four pages; otherwise three pages, and the fourth tab is GONE.
        InitTitleBar(mainView);                 //初始化标题栏
        InitViewPager(mainView);               //初始化分页

        LoginUtil mLoginUtil = new LoginUtil(getContext());
        // The extra user info is requested only when logged in, once per onCreateView, with no
        // retry.
        if (mLoginUtil.isLogin(getContext()))//登录成功后，获取用户moreinfo信息，为了tab是否显示自建资源使用
            new Thread(getUserInfoMoreRun).start();
        return mainView;
    }

    /**
     * 初始化标题栏
     */
    private void InitTitleBar(View main)
    {
        rlyrestitlebar = (RelativeLayout) main.findViewById(R.id.rly_restitlebar);                   //阅读标题布局
        if (drawabletextcheck == null)
        {
            drawabletextcheck = new GradientDrawable();
            // Alpha 0x50 is 80 of 255, about 31% opaque white, with 4-pixel rounded corners.
            drawabletextcheck.setColor(Color.argb(0x50, 0xff, 0xff, 0xff));
            drawabletextcheck.setCornerRadius(4);
        }
        if (drawabletext == null)
            drawabletext = new GradientDrawable();

        ivresexistmsg = (ImageView) main.findViewById(R.id.iv_resexistmsg);                   //阅读是否存在未读消息
        ivrestitlebarleft = (ImageView) main.findViewById(R.id.iv_restitlebarleft);            //阅读左侧按钮
        ivrestitlebarleft.setOnClickListener(listener);
        SysSettingDao settingdao = new SysSettingDao(getActivity());
        String syscolor = settingdao.getSysColor();
        // Before any portrait arrives, the "#f8f8ff" colour picks the ink variant of the default
        // avatar.
        if (syscolor.equalsIgnoreCase("#f8f8ff"))
        {
            ivrestitlebarleft.setImageResource(R.drawable.headportraitink);
        }
        else
            ivrestitlebarleft.setImageResource(R.drawable.headportrait);


        tvTabLibraryBook = (TextView) main.findViewById(R.id.tv_book);                         //阅读资源Tab电子书籍
        tvTabLibraryAudio = (TextView) main.findViewById(R.id.tv_audio);                       //阅读资源Tab电子音频
        tvTabLibrarySelfRes = (TextView) main.findViewById(R.id.tv_selfres);                   //阅读资源Tab自建资源
        tvTabLibraryClickLearn = (TextView) main.findViewById(R.id.tv_clicklearnres);             //阅读资源Tab点读学
        //是否显示点读学tab
        if (strdiandustate.equalsIgnoreCase("1"))
            tvTabLibraryClickLearn.setVisibility(View.VISIBLE);
        else
            tvTabLibraryClickLearn.setVisibility(View.GONE);

        // On tablets all four tabs use 19sp text; otherwise they keep their layout size.
        if (mGloabFunc.isTabletDevice(this.getContext())) {
            tvTabLibraryBook.setTextSize(19);
            tvTabLibraryAudio.setTextSize(19);
            tvTabLibrarySelfRes.setTextSize(19);
            tvTabLibraryClickLearn.setTextSize(19);
        }

        // Sets the page-0 look directly, matching what onPageSelected(0) applies.
        tvTabLibraryBook.setSelected(true);
        tvTabLibraryBook.setBackgroundDrawable(drawabletextcheck);
        tvTabLibraryAudio.setBackgroundDrawable(drawabletext);
        tvTabLibrarySelfRes.setBackgroundDrawable(drawabletext);
        tvTabLibraryClickLearn.setBackgroundDrawable(drawabletext);
        // Each tab's index equals its pager position; index 3 leads somewhere only when the fourth
        // page was added.
        tvTabLibraryBook.setOnClickListener(new MyOnClickListener(0));
        tvTabLibraryAudio.setOnClickListener(new MyOnClickListener(1));
        tvTabLibrarySelfRes.setOnClickListener(new MyOnClickListener(2));
        tvTabLibraryClickLearn.setOnClickListener(new MyOnClickListener(3));
        ivrestitlebarRight = (ImageView) main.findViewById(R.id.iv_restitlebarright);             //阅读右侧按钮
        // inkScreenCol later replaces this icon with the ink variant when needed.
        ivrestitlebarRight.setImageResource(R.drawable.search);
        ivrestitlebarRight.setOnClickListener(listener);
    }

    /**
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        // The style is applied before super.onResume, and each resume starts a new portrait
        // thread.
        SetWidgetStyle();
        super.onResume();
    }

    /**
     * 设置样式
     */
    public void SetWidgetStyle()
    {
        new Thread(GetPortraitRun).start();

        //得到系统背景颜色
        SysSettingDao settingdao = new SysSettingDao(getActivity());
        String syscolor = settingdao.getSysColor();

        // Parses "#RRGGBB"; for "#f8f8ff" this gives iR=248, iG=248, iB=255. Unlike the feed
        // screen, the ink colour is still used for the bar. getSysColor must return at least seven
        // characters with hex digits at positions 1–6.
        int iR=Integer.valueOf(syscolor.substring(1,3),16);
        int iG=Integer.valueOf(syscolor.substring(3,5),16);
        int iB=Integer.valueOf(syscolor.substring(5,7),16);
        rlyrestitlebar.setBackgroundColor(Color.argb(0xff, iR, iG, iB));
        // Unselected tabs get the bar colour through the shared drawable.
        drawabletext.setColor(Color.argb(0xff, iR, iG, iB));
        if (syscolor.equalsIgnoreCase("#f8f8ff"))
            inkscreen = true;
        else
            inkscreen = false;

        // Must follow the inkscreen assignment above.
        inkScreenCol();
    }

    /**
     * 初始化分页
     */
    private void InitViewPager(View main)
    {
        mLibraryPager = (ViewPager) main.findViewById(R.id.v_librarymainpager);

        // A new list and new page fragments are built on every onCreateView. Positions are 0
        // books, 1 media, 2 self-built resources, 3 the optional tvTabLibraryClickLearn page.
        fragmentsList = new ArrayList<Fragment>();
        mLibraryBook = new LibraryBookFragment();
        mLibraryMedia = new LibraryMediaFragment();
        mLibrarySelfRes = new LibrarySelfResFragment();
        mLibraryClickListen = new LibraryClickLearnFragment();
        fragmentsList.add(mLibraryBook);
        fragmentsList.add(mLibraryMedia);
        fragmentsList.add(mLibrarySelfRes);
        if (strdiandustate.equalsIgnoreCase("1"))
            fragmentsList.add(mLibraryClickListen);

        // The child fragment manager is used because the pages are nested inside this fragment.
        mLibraryPager.setAdapter(new ReaderFragmentPagerAdapter(getChildFragmentManager(), fragmentsList));
        mLibraryPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mLibraryPager.setCurrentItem(0);
    }

    /**
     * ViewPage 监听事件处理
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
    {
        /**
         * Each case marks one tab selected with drawabletextcheck and gives the rest drawabletext.
         * An index outside 0–3 changes nothing but still re-runs inkScreenCol.
         */
        public void onPageSelected(int index)
        {
            switch (index)
            {
                case 0:
                    ViewIndex = 0;
                    //指定被选择tab样式
                    tvTabLibraryBook.setSelected(true);
                    tvTabLibraryAudio.setSelected(false);
                    tvTabLibrarySelfRes.setSelected(false);
                    tvTabLibraryClickLearn.setSelected(false);
                    //设置选择的图片
                    tvTabLibraryBook.setBackgroundDrawable(drawabletextcheck);
                    tvTabLibraryAudio.setBackgroundDrawable(drawabletext);
                    tvTabLibrarySelfRes.setBackgroundDrawable(drawabletext);
                    tvTabLibraryClickLearn.setBackgroundDrawable(drawabletext);
                    break;
                case 1:
                    ViewIndex = 1;
                    //指定被选择tab样式
                    tvTabLibraryBook.setSelected(false);
                    tvTabLibraryAudio.setSelected(true);
                    tvTabLibrarySelfRes.setSelected(false);
                    tvTabLibraryClickLearn.setSelected(false);
                    //设置选择的图片
                    tvTabLibraryBook.setBackgroundDrawable(drawabletext);
                    tvTabLibraryAudio.setBackgroundDrawable(drawabletextcheck);
                    tvTabLibrarySelfRes.setBackgroundDrawable(drawabletext);
                    tvTabLibraryClickLearn.setBackgroundDrawable(drawabletext);
                    break;
                case 2:
                    ViewIndex = 2;
                    //指定被选择tab样式
                    tvTabLibraryBook.setSelected(false);
                    tvTabLibraryAudio.setSelected(false);
                    tvTabLibrarySelfRes.setSelected(true);
                    tvTabLibraryClickLearn.setSelected(false);
                    //设置选择的图片
                    tvTabLibraryBook.setBackgroundDrawable(drawabletext);
                    tvTabLibraryAudio.setBackgroundDrawable(drawabletext);
                    tvTabLibrarySelfRes.setBackgroundDrawable(drawabletextcheck);
                    tvTabLibraryClickLearn.setBackgroundDrawable(drawabletext);
                    break;
                case 3:
                    ViewIndex = 3;
                    //指定被选择tab样式
                    tvTabLibraryBook.setSelected(false);
                    tvTabLibraryAudio.setSelected(false);
                    tvTabLibrarySelfRes.setSelected(false);
                    tvTabLibraryClickLearn.setSelected(true);
                    //设置选择的图片
                    tvTabLibraryBook.setBackgroundDrawable(drawabletext);
                    tvTabLibraryAudio.setBackgroundDrawable(drawabletext);
                    tvTabLibrarySelfRes.setBackgroundDrawable(drawabletext);
                    tvTabLibraryClickLearn.setBackgroundDrawable(drawabletextcheck);
                    break;
            }
            // Re-applies the ink or normal colours after the backgrounds are swapped.
            inkScreenCol();
        }
        /**
         * Empty bodies required by the listener interface.
         */
        public void onPageScrolled(int arg0, float arg1, int arg2){}
        public void onPageScrollStateChanged(int arg0){}
    }

    /**
     * Returns the last page reported by onPageSelected; it stays 0 until that callback fires.
     */
    public int getViewIndex()
    {
        return ViewIndex;
    }

    private Runnable getUserInfoMoreRun = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                HashMap<String, Object> newParams = new HashMap<String, Object>();
                // Calls the action with an empty parameter map. A null result posts nothing, so
                // the tab keeps its layout label.
                Map<String, Object> mapData = HttpUtil.getMapData(getContext(),"getUserInfoMore.action", newParams);
                if (mapData != null)
                {
                    // If the map has no "result" entry, toString throws; the catch below swallows
                    // it.
                    String result = mapData.get("result").toString();
                    if (result.equalsIgnoreCase("0"))//判断如果获取成功
                    {
                        //获取当前用户 mechanism 状态
                        Object mechanism = mapData.get("mechanism");
                        if (mechanism != null)
                        {
                            // Only mechanism "9" relabels the tab; any other value, or none,
                            // leaves the label unchanged.
                            if (mechanism.toString().equalsIgnoreCase("9"))
                                MessageUtil.sendMsg(handler, "result", "自建资源");
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };


    /**
     * 获取头像数据
     */
    private Runnable GetPortraitRun = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                SysConfigDao mSysConfigDao = new SysConfigDao(getActivity());
                Map<String, Object> findOne = mSysConfigDao.findOne();
                // A null map from findOne throws here, is caught below, and posts no message.
                Object value = findOne.get("portrait");

                if (value != null)
                {
                    String mUrl = value.toString();

                    if (!mUrl.equalsIgnoreCase("")) {
                        // Requested at the default drawable's size; the circle crop runs only when
                        // a bitmap came back.
                        bmpportrait = mGloabFunc.getHttpBitmap(mUrl, HeadPortraitBitmapW, HeadPortraitBitmapH);

                        if (bmpportrait != null)
                            bmpportrait = mGloabFunc.getCircleBitmap(bmpportrait);
                    }
                }

                // Because bmpportrait is never cleared, a run with no URL after an earlier success
                // still reports success.
                if (bmpportrait != null)
                    MessageUtil.sendMsg(handler,"result","头像数据获取成功");
                else
                    MessageUtil.sendMsg(handler,"result","头像数据获取失败");
            }
            catch(Exception e)
            {
                // Failures are only printed; no message is sent, so the avatar keeps its current
                // image.
                e.printStackTrace();
            }
        }
    };


    /**
     * 接收线程消息
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            //得到线程带过来的消息
            String result = (String) msg.getData().get("result");

            // Handles three strings: portrait success, portrait failure, and the self-built
            // resources label sent by getUserInfoMoreRun, which becomes the tab text.
            if (result.equals("头像数据获取成功"))
            {
                ivrestitlebarleft.setImageBitmap(bmpportrait);
            }
            else if (result.equals("头像数据获取失败"))
            {
                // On failure the fallback icon follows ink mode, the same as the choice in
                // InitTitleBar.
                if (inkscreen) {
                    ivrestitlebarleft.setImageResource(R.drawable.headportraitink);
                } else {
                    ivrestitlebarleft.setImageResource(R.drawable.headportrait);
                }
            }else if (result.equalsIgnoreCase("自建资源"))
                tvTabLibrarySelfRes.setText(result);
        }
    };
    /**
     * 设置点击事件监听
     */
    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.iv_restitlebarleft://阅读资源左侧，点击弹出侧滑窗体
                    MainFragmentActivity.sm.toggle();
                    break;
                case R.id.iv_restitlebarright://阅读资源右侧，点击进入搜索界面
                    // The current tab index goes to the search page as "viewindex", and the
                    // activity starts with FLAG_ACTIVITY_NEW_TASK.
                    Intent intent = new Intent(getActivity(),SearchPageActivity.class);
                    intent.putExtra("viewindex", ViewIndex);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * tab点击事件，点击切换对应的分页
     */
    public class MyOnClickListener implements View.OnClickListener
    {
        /**
         * Pager position this tab moves to.
         */
        private int index=0;

        public MyOnClickListener(int i){
            index=i;
        }

        @Override
        public void onClick(View v)
        {
            // When the position changes, ViewPager calls onPageSelected, which restyles the tabs;
            // clicking the current tab changes nothing.
            mLibraryPager.setCurrentItem(index);
        }
    }

    /**
     * 墨水屏颜色：设置tab文字颜色、选中tab背景及搜索图标
     */
    private void inkScreenCol()
    {
        // Ink mode uses the ink text colour, a grey selected background (alpha 0xc8=200, grey
        // 0xbe=190) and the ink search icon. Otherwise it restores white text and the 80-alpha
        // white background set in InitTitleBar.
        if (inkscreen)
        {
            tvTabLibraryBook.setTextColor(getResources().getColor(R.color.inktextcol));
            tvTabLibraryAudio.setTextColor(getResources().getColor(R.color.inktextcol));
            tvTabLibrarySelfRes.setTextColor(getResources().getColor(R.color.inktextcol));
            tvTabLibraryClickLearn.setTextColor(getResources().getColor(R.color.inktextcol));
            drawabletextcheck.setColor(Color.argb(0xc8, 0xbe, 0xbe, 0xbe));
            ivrestitlebarRight.setImageResource(R.drawable.searchink);
        }
        else
        {
            tvTabLibraryBook.setTextColor(Color.WHITE);
            tvTabLibraryAudio.setTextColor(Color.WHITE);
            tvTabLibrarySelfRes.setTextColor(Color.WHITE);
            tvTabLibraryClickLearn.setTextColor(Color.WHITE);
            drawabletextcheck.setColor(Color.argb(0x50, 0xff, 0xff, 0xff));
            ivrestitlebarRight.setImageResource(R.drawable.search);
        }
    }
}
