/*
 * Runs a four-tab bottom menu (library, bookshelf, dynamic, mine) and swaps the matching page
 * fragment into R.id.content. onCreateView inflates the layout, shows the bookshelf page first and
 * creates the config DAO. onResume reads the system color, picks ink-screen mode and calls
 * InitBottomMenu, which rebinds the tab views and repaints the highlight from curPageid. The
 * shared click listener clears the back stack, requires a login token for every tab except
 * bookshelf, recolors the tabs and commits a replace. curPageid is the state that both the
 * listener and InitBottomMenu read and write.
 */
package com.pelviro.digitallibrary.main.digitallibrary;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.login.LoginPage;
import com.pelviro.digitallibrary.main.digitallibrary.BookShelf.BookShelfMain;
import com.pelviro.digitallibrary.main.digitallibrary.Dynamic.DynamicMain;
import com.pelviro.digitallibrary.main.digitallibrary.Library.LibraryMain;
import com.pelviro.digitallibrary.main.digitallibrary.Mine.MineMain;
import com.pelviro.digitallibrary.utils.GloabFunc;

import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class DigitalLibrarymain extends Fragment{
    private View mainView = null;
    private GloabFunc gloabFunc = null;
    /**
     * The activity's support fragment manager, not a child manager, so popping its back stack
     * affects the whole activity.
     */
    private FragmentManager fragmentManager = null;
    /**
     * Reassigned by each click and by onCreateView; a transaction is only valid for one commit, so
     * it is never reused.
     */
    private FragmentTransaction transaction = null;

    private ImageView ivlibrary = null;
    private TextView tvlibrary = null;
    private LinearLayout llylibrary = null;

    private ImageView ivbookshelf = null;
    private TextView tvbookshelf = null;
    private LinearLayout llybookshelf = null;

    private ImageView ivdynamic = null;
    private TextView tvdynamic = null;
    private LinearLayout llydynamic = null;


    private ImageView ivmine = null;
    private TextView tvmine = null;
    private LinearLayout llymine = null;
    /**
     * Layout id of the selected tab's LinearLayout; 0 until InitBottomMenu's default branch sets
     * it to the bookshelf id.
     */
    private int curPageid = 0;

    /**
     * Unselected tab tint, chosen in InitBottomMenu from inkscreen.
     */
    private int defaultColor = 0;
    /**
     * Selected tab tint, parsed from the system color in onResume.
     */
    private int selectedColr = 0;

    private SysConfigDao config = null;

    /**
     * True only when the stored system color is "#f8f8ff", compared case-insensitively; switches
     * tabs to the ink drawables.
     */
    private boolean inkscreen = false;
    /**
     * Computed once, on the first onCreateView, and enlarges tab labels in InitBottomMenu.
     */
    private boolean isPad =false;


    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            // Popping every entry immediately, before building the new transaction, keeps pages
            // pushed on top of the old tab from staying above the new tab's fragment.
            while(fragmentManager.getBackStackEntryCount()>0){
                fragmentManager.popBackStackImmediate();
            }

            transaction = fragmentManager.beginTransaction();
            int id = v.getId();
            // A missing map, a missing "token" key or an empty token all count as logged out.
            Map map = config.findOne();
            // every tab except the bookshelf requires a login token
            if (id!=R.id.lly_bookshelf&&(map==null||map.get("token")==null||map.get("token").equals(""))){
                // The back stack is already cleared at this point; returning leaves the begun
                // transaction uncommitted and curPageid unchanged.
                Intent intent = new Intent(getActivity(), LoginPage.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing LoginPage in the task forward and
                // finishes the activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return;
            }

            switch (id){
                case R.id.lly_library:
                    // A click on the tab already shown returns before any repaint or commit.
                    if (curPageid==R.id.lly_library) return;
                    // In ink mode the selected tab gets its ink drawable and the other three are
                    // reset to their defaults, since the previous selection may still show its ink
                    // image.
                    if (inkscreen){
                        ivlibrary.setImageResource(R.drawable.librarydefaultink);
                        ivbookshelf.setImageResource(R.drawable.bookshelfdefault);
                        ivdynamic.setImageResource(R.drawable.dynamicdefault);
                        ivmine.setImageResource(R.drawable.mydefault);
                    }
                    ivlibrary.setColorFilter(selectedColr);
                    tvlibrary.setTextColor(selectedColr);
                    ivbookshelf.setColorFilter(defaultColor);
                    tvbookshelf.setTextColor(defaultColor);
                    ivdynamic.setColorFilter(defaultColor);
                    tvdynamic.setTextColor(defaultColor);
                    ivmine.setColorFilter(defaultColor);
                    tvmine.setTextColor(defaultColor);
                    LibraryMain library = new LibraryMain();
                    // replace without addToBackStack, so tab switches are not undone by Back.
                    transaction.replace(R.id.content, library);
                    // Recorded here so InitBottomMenu can restore the same highlight on the next
                    // resume.
                    curPageid = R.id.lly_library;
                break;
                case R.id.lly_bookshelf:
                    if (curPageid==R.id.lly_bookshelf) return;
                    if (inkscreen){
                        ivlibrary.setImageResource(R.drawable.librarydefault);
                        ivbookshelf.setImageResource(R.drawable.bookshelfdefaultink);
                        ivdynamic.setImageResource(R.drawable.dynamicdefault);
                        ivmine.setImageResource(R.drawable.mydefault);
                    }
                    ivlibrary.setColorFilter(defaultColor);
                    tvlibrary.setTextColor(defaultColor);
                    ivbookshelf.setColorFilter(selectedColr);
                    tvbookshelf.setTextColor(selectedColr);
                    ivdynamic.setColorFilter(defaultColor);
                    tvdynamic.setTextColor(defaultColor);
                    ivmine.setColorFilter(defaultColor);
                    tvmine.setTextColor(defaultColor);
                    BookShelfMain main = new BookShelfMain();
                    transaction.replace(R.id.content, main);
                    curPageid = R.id.lly_bookshelf;
                    break;

                case R.id.lly_dynamic:
                    if (curPageid==R.id.lly_dynamic) return;
                    if (inkscreen){
                        ivlibrary.setImageResource(R.drawable.librarydefault);
                        ivbookshelf.setImageResource(R.drawable.bookshelfdefault);
                        ivdynamic.setImageResource(R.drawable.dynamicdefaultink);
                        ivmine.setImageResource(R.drawable.mydefault);
                    }
                    ivlibrary.setColorFilter(defaultColor);
                    tvlibrary.setTextColor(defaultColor);
                    ivbookshelf.setColorFilter(defaultColor);
                    tvbookshelf.setTextColor(defaultColor);
                    ivdynamic.setColorFilter(selectedColr);
                    tvdynamic.setTextColor(selectedColr);
                    ivmine.setColorFilter(defaultColor);
                    tvmine.setTextColor(defaultColor);
                    DynamicMain dynamic = new DynamicMain();
                    transaction.replace(R.id.content, dynamic);
                    curPageid = R.id.lly_dynamic;
                    break;

                case R.id.lly_mine:
                    if (curPageid==R.id.lly_mine) return;
                    if (inkscreen){
                        ivlibrary.setImageResource(R.drawable.librarydefault);
                        ivbookshelf.setImageResource(R.drawable.bookshelfdefault);
                        ivdynamic.setImageResource(R.drawable.dynamicdefault);
                        ivmine.setImageResource(R.drawable.mydefaultink);
                    }
                    ivlibrary.setColorFilter(defaultColor);
                    tvlibrary.setTextColor(defaultColor);
                    ivbookshelf.setColorFilter(defaultColor);
                    tvbookshelf.setTextColor(defaultColor);
                    ivdynamic.setColorFilter(defaultColor);
                    tvdynamic.setTextColor(defaultColor);
                    ivmine.setColorFilter(selectedColr);
                    tvmine.setTextColor(selectedColr);
                    MineMain mine = new MineMain();
                    transaction.replace(R.id.content, mine);
                    curPageid = R.id.lly_mine;
                    break;

                // An unknown id falls through to commit an empty transaction.
                default:
                    break;
            }
            // Plain commit throws if the activity has already saved its state, unlike the
            // commitAllowingStateLoss in onCreateView.
            transaction.commit();
        }
    } ;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.fragment_digitallibrarymain, container, false);
        fragmentManager = this.getActivity().getSupportFragmentManager();
        // Every new view starts on the bookshelf page, matching the highlight that
        // InitBottomMenu's default branch gives when curPageid is 0.
        transaction = fragmentManager.beginTransaction();
        BookShelfMain main = new BookShelfMain();
        transaction.replace(R.id.content, main);
        // Allowing state loss lets this first replace go through even if the activity's state has
        // already been saved.
        transaction.commitAllowingStateLoss();
        config = new SysConfigDao(getActivity());
        // The null check keeps the helper and the tablet check to one run per fragment instance,
        // even if the view is recreated.
        if (gloabFunc==null) {
            gloabFunc = new GloabFunc(this.getContext());
            isPad =gloabFunc.isTabletDevice(this.getContext());
        }
        return mainView;
    }

    @Override
    public void onResume() {
        // Read on every resume so a color changed on another screen takes effect on return.
        SysSettingDao dao = new SysSettingDao(getActivity());
        String BKGCOL = dao.getSysColor();
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; it runs
        // before the ink check, so the ink color is parsed first and then replaced.
        selectedColr = Color.parseColor(BKGCOL);
        // For example "#F8F8FF" matches, selectedColr becomes R.color.inktextcol and inkscreen is
        // true; "#3f51b5" keeps the parsed color with inkscreen false.
        if (BKGCOL.equalsIgnoreCase("#f8f8ff")){
            selectedColr = getResources().getColor(R.color.inktextcol);
            inkscreen = true;
        }else{
            inkscreen = false;
        }
        // Must follow the inkscreen and selectedColr updates, because InitBottomMenu picks the
        // default color and drawables from them.
        InitBottomMenu(mainView);
        super.onResume();
    }

    /**
     * Looks up all twelve views again and attaches the shared listener on each call, then paints
     * every tab as unselected before highlighting the one in curPageid.
     */
    private void InitBottomMenu(View view){
        ivlibrary = (ImageView)view.findViewById(R.id.iv_library);
        tvlibrary = (TextView)view.findViewById(R.id.tv_library);
        llylibrary = (LinearLayout)view.findViewById(R.id.lly_library);
        llylibrary.setOnClickListener(listener);

        ivbookshelf = (ImageView)view.findViewById(R.id.iv_bookshelf);
        tvbookshelf = (TextView)view.findViewById(R.id.tv_bookshelf);
        llybookshelf = (LinearLayout)view.findViewById(R.id.lly_bookshelf);
        llybookshelf.setOnClickListener(listener);

        ivdynamic = (ImageView)view.findViewById(R.id.iv_dynamic);
        tvdynamic = (TextView)view.findViewById(R.id.tv_dynamic);
        llydynamic = (LinearLayout)view.findViewById(R.id.lly_dynamic);
        llydynamic.setOnClickListener(listener);

        ivmine = (ImageView)view.findViewById(R.id.iv_mine);
        tvmine = (TextView)view.findViewById(R.id.tv_mine);
        llymine = (LinearLayout)view.findViewById(R.id.lly_mine);
        llymine.setOnClickListener(listener);

        // Darker gray on ink screens, lighter gray otherwise.
        if (inkscreen){
            defaultColor = Color.parseColor("#333333");
        }else{
            defaultColor = Color.parseColor("#a0a0a0");
        }

        if (isPad){
            // setTextSize(float) uses scaled-pixel units, so labels are 20sp on tablets and keep
            // the layout's size elsewhere.
            tvlibrary.setTextSize(20);
            tvbookshelf.setTextSize(20);
            tvdynamic.setTextSize(20);
            tvmine.setTextSize(20);
        }

        // Resets drawables first so an ink image from an earlier resume does not stick when ink
        // mode is now off.
        ivlibrary.setImageResource(R.drawable.librarydefault);
        ivbookshelf.setImageResource(R.drawable.bookshelfdefault);
        ivdynamic.setImageResource(R.drawable.dynamicdefault);
        ivmine.setImageResource(R.drawable.mydefault);

        ivlibrary.setColorFilter(defaultColor);
        tvlibrary.setTextColor(defaultColor);
        ivbookshelf.setColorFilter(defaultColor);
        tvbookshelf.setTextColor(defaultColor);
        ivdynamic.setColorFilter(defaultColor);
        tvdynamic.setTextColor(defaultColor);
        ivmine.setColorFilter(defaultColor);
        tvmine.setTextColor(defaultColor);

        // Only the tab matching curPageid is repainted with the selected color and, in ink mode,
        // with its ink drawable.
        switch (curPageid){
            case R.id.lly_library:
                if (inkscreen){
                    ivlibrary.setImageResource(R.drawable.librarydefaultink);
                }
                ivlibrary.setColorFilter(selectedColr);
                tvlibrary.setTextColor(selectedColr);
                break;
            case R.id.lly_bookshelf:
                if (inkscreen){
                    ivbookshelf.setImageResource(R.drawable.bookshelfdefaultink);
                }
                ivbookshelf.setColorFilter(selectedColr);
                tvbookshelf.setTextColor(selectedColr);
                break;
            case R.id.lly_dynamic:
                if (inkscreen){
                    ivdynamic.setImageResource(R.drawable.dynamicdefaultink);
                }
                ivdynamic.setColorFilter(selectedColr);
                tvdynamic.setTextColor(selectedColr);
                break;
            case R.id.lly_mine:
                if (inkscreen){
                    ivmine.setImageResource(R.drawable.mydefaultink);
                }
                ivmine.setColorFilter(selectedColr);
                tvmine.setTextColor(selectedColr);
                break;
            // Reached on the first resume, when curPageid is still 0; it highlights bookshelf to
            // match the fragment from onCreateView and records it, so a later bookshelf click is a
            // no-op.
            default:
                if (inkscreen){
                    ivbookshelf.setImageResource(R.drawable.bookshelfdefaultink);
                }
                ivbookshelf.setColorFilter(selectedColr);
                tvbookshelf.setTextColor(selectedColr);
                curPageid = R.id.lly_bookshelf;
                break;
        }
    }
}
