/*
 * Turns touch gestures on a paged document reader into page turns, note lookups, text selection
 * and freehand drawing, depending on a three-state mode. A tap first asks the displayed
 * YcanPDFView for a note at that point. If there is one, the tap reads that note's stored XML
 * through BookNoteDao for its points, text and color and hands them to the note-bar hooks;
 * otherwise it falls back to hit handling and edge-margin page turns. A long press enters
 * Selecting, where touch moves drag one end of the selection and lifting reports its corners,
 * while Drawing sends raw touches to startDraw, continueDraw and saveDraw. The empty protected
 * methods are hooks called at these points, and mMode, tapDisabled and bOneSelectEnd decide which
 * path each event takes.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.pelviro.digitallibrary.data.dao.BookNoteDao;
import com.zalratec.booknotes.ParseNoteXml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YcanPDFReaderView extends ReaderView {
    /**
     * Viewing lets scroll and fling move pages; Selecting and Drawing consume those gestures so a
     * drag acts on the selection or the stroke instead.
     */
    public enum Mode {Viewing, Selecting, Drawing}

    private final Context mContext;
    /**
     * When true, a tap that hits nothing neither turns a page nor reaches onTapMainDocArea; each
     * child also receives it as its link highlighting setting.
     */
    private boolean mLinksEnabled = false;
    private Mode mMode = Mode.Viewing;
    /**
     * Set when a pinch begins and cleared on the next ACTION_DOWN, so taps and onDocMotion are
     * ignored while a zoom is in progress.
     */
    private boolean tapDisabled = false;
    /**
     * Width in pixels of the edge band where a tap turns the page; computed once in setup.
     */
    private int tapPageMargin;
    private int ScreenW = 0;

    // draw
    protected long m_ldrawmode = -1;

    // select start point  0:other  1: left  2:right
    private int mdirection = 0;

    /**
     * Created in setup if still null and queried in onSingleTapUp for the notes stored on the
     * current page.
     */
    private BookNoteDao mBookNoteDao = null;
    /**
     * Book id used for every note query and passed to GetCommentByPoint.
     */
    private String strbookId = null;

    // must select one word
    private boolean bOneSelectEnd = false;

    /**
     * Both constructors store the book id before setup runs, which then builds the note DAO and
     * the tap margin from the display metrics.
     */
    public YcanPDFReaderView(Context context, String id) {
        super(context);
        mContext = context;
        strbookId = id;
        setup();
    }

    public YcanPDFReaderView(Context context, AttributeSet atts, String id) {
        super(context, atts);
        mContext = context;
        strbookId = id;
        setup();
    }

    public void setLinksEnabled(boolean b) {
        mLinksEnabled = b;
        resetupChildren();
    }

    /**
     * Only stores the mode; it takes effect from the next touch or gesture callback.
     */
    public void setMode(Mode m) {
        mMode = m;
    }

    // tap margin for page turning: screen dpi, at least 100px, at most a fifth of the screen width
    private void setup() {
        if (mBookNoteDao == null)
            mBookNoteDao = new BookNoteDao(mContext);

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        ScreenW = dm.widthPixels;
        // Worked example: xdpi 420 on a 1080-pixel-wide screen starts at 420 and is capped to 1080
        // / 5 = 216; xdpi 90 is raised to 100, which stays under the cap.
        tapPageMargin = (int) dm.xdpi;

        if (tapPageMargin < 100)
            tapPageMargin = 100;
        if (tapPageMargin > ScreenW / 5)
            tapPageMargin = ScreenW / 5;
    }


    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The page currently on screen; every lookup and selection call below works on this one
        // view.
        YcanPDFView pageView = (YcanPDFView) getDisplayedView();

        float zoom = pageView.GetZoom();
        // A non-empty result means the tap landed on a note mark. The part before the first '@' is
        // taken as the note's item id, e.g. 'abc@notetip' gives 'abc', and the whole string is
        // searched later for notetip or notebook.
        String clickType = pageView.GetCommentByPoint(e.getX(), e.getY(), strbookId);
        if (clickType.length() > 0) {

            String SelText = "";

            String noteContent = "";
            String ItemID = clickType.split("@")[0];
            Vector<Float> vPoint = new Vector<Float>();
            String id = "";
            String color = "";
            String type = "";

            // Every stored note for this book and page; the loop still re-checks pageNum and stops
            // at the first note whose NoteID equals ItemID, ignoring case.
            List<Map<String, Object>> iNoteRes = mBookNoteDao.findPageNumList(strbookId, String.valueOf(pageView.getPage()));
            Map<String, Object> map = new HashMap<String, Object>();
            for (int i = 0; i < iNoteRes.size(); i++) {
                map = iNoteRes.get(i);
                int iPageIndex = Integer.parseInt(String.valueOf(map.get("pageNum")));

                if (iPageIndex == pageView.getPage()) {
                    noteContent = map.get("context").toString();
                    ParseNoteXml mParseXml = new ParseNoteXml(getContext());
                    mParseXml.ParseNoteXmlData(noteContent);
                    String sXmlData = mParseXml.GetXmlData();
                    String strItemID = mParseXml.GetAttributeValue("NoteID");
                    if (ItemID.equalsIgnoreCase(strItemID)) {

                        String sNote = "";
                        // The notes text is cut off the XML before points are read, so Point
                        // elements inside it are not collected.
                        int pos = sXmlData.indexOf("<Notes>");
                        if (pos != -1) {
                            String sContent = sXmlData.substring(pos, sXmlData.length());
                            // Drops the 7-character opening <Notes> tag and the last 8 characters,
                            // the length of </Notes>, so '<Notes>hi</Notes>' becomes 'hi'.
                            sNote = sContent.substring(7, sContent.length() - 8);
                            sContent = sXmlData.substring(0, pos);
                            sXmlData = sContent;
                        }

                        // Each Point element adds its X and then its Y, so vPoint holds x0, y0,
                        // x1, y1 and so on in document order.
                        String sPattern = "<Point>(.*?)</Point>";
                        Pattern pattern = Pattern.compile(sPattern);
                        Matcher matcher = pattern.matcher(sXmlData);
                        while (matcher.find()) {
                            String strGroup = matcher.group(0);
                            Pattern pattern1 = Pattern.compile("<X>(.*?)(</X>)");
                            Matcher matcher1 = pattern1.matcher(strGroup);
                            if (matcher1.find())
                                vPoint.add(Float.parseFloat(matcher1.group(1)));

                            pattern1 = Pattern.compile("<Y>(.*?)(</Y>)");
                            matcher1 = pattern1.matcher(strGroup);
                            if (matcher1.find())
                                vPoint.add(Float.parseFloat(matcher1.group(1)));
                        }

                        SelText = mParseXml.GetAttributeValue("SelText");
                        id = map.get("id").toString();
                        color = mParseXml.GetAttributeValue("Color");
                        type = mParseXml.GetAttributeValue("Type");
                        noteContent = sNote;
                        break;
                    }
                }
            }

            // Takes the first two stored points scaled by the page zoom, e.g. X 100 at zoom 1.5
            // gives 150; fZoom and fTop hold the first point, fZoom1 and fTop1 the second.
            float fZoom = Float.parseFloat(String.valueOf(vPoint.get(0))) * zoom;
            float fTop = Float.parseFloat(String.valueOf(vPoint.get(1))) * zoom;
            float fZoom1 = Float.parseFloat(String.valueOf(vPoint.get(2))) * zoom;
            float fTop1 = Float.parseFloat(String.valueOf(vPoint.get(3))) * zoom;

            // A note tip passes on only the second point, already converted to view coordinates,
            // while a notebook mark hands both page-space points to ShowCompleteNoteBar. Either
            // way the tap returns true here and never reaches page turning or the superclass.
            if (clickType.contains("notetip")) {

                Vector<Float> vViewPoint = pageView.PageToClient(fZoom1, fTop1);
                float fClientX = vViewPoint.get(0);
                float fClientY = vViewPoint.get(1);
                onClickNoteTipBar(type, ItemID, noteContent, SelText, id, vViewPoint);
            } else if (clickType.contains("notebook")) {
                ShowCompleteNoteBar(type, ItemID, noteContent, SelText, id, color, fZoom, fTop, fZoom1, fTop1);
            }
            return true;
        }
        // Only in Viewing mode and not during a pinch; passClickEvent lets the page report what
        // the tap hit before edges are tested.
        if (mMode == Mode.Viewing && !tapDisabled) {
            Hit item = pageView.passClickEvent(e.getX(), e.getY());
            onHit(item);
            // Horizontal edges are tested before vertical ones, so a corner tap goes by X. With a
            // 216-pixel margin on a 1080-wide view, x 100 turns back, x 900 (over 864) turns
            // forward, and a tap in the middle calls onTapMainDocArea(true).
            if (item == Hit.Nothing && !mLinksEnabled) {
                if (e.getX() < tapPageMargin) {
                    super.smartMoveBackwards();
                } else if (e.getX() > super.getWidth() - tapPageMargin) {
                    super.smartMoveForwards();
                } else if (e.getY() < tapPageMargin) {
                    super.smartMoveBackwards();
                } else if (e.getY() > super.getHeight() - tapPageMargin) {
                    super.smartMoveForwards();
                } else {
                    onTapMainDocArea(true);
                }
            }
        }
        // Reached by every tap that did not land on a note, whether or not a page was turned.
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return super.onDown(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);

        // A selection is already active; the flag is cleared by invalidateSelectText or by a touch
        // down away from both handles.
        if (bOneSelectEnd)
            return;

        YcanPDFView pageView = (YcanPDFView) getDisplayedView();
        onTapMainDocArea(false);
        // Character index under the press; a negative value means no text there, so no selection
        // starts.
        int nIndex = pageView.getcharposfromptarr(e.getX(), e.getY());
        if (nIndex < 0)
            return;

        // mdirection 0:init  1:left  2: right
        pageView.SetSelectdirection(0);
        // Both ends are first reset to -1 and, after selectText, both set to the same index,
        // leaving a one-character selection that later moves can grow either way.
        pageView.refreshLeftIndex(-1, e.getX(), e.getY());
        pageView.refreshRightIndex(-1, e.getX(), e.getY());

        mMode = Mode.Selecting;
        bOneSelectEnd = true;

        // Feedback hook for the start of a selection; empty in this class.
        PalyShock();

        pageView.selectText(e.getX(), e.getY());

        // refresh       
        pageView.refreshRightIndex(nIndex, e.getX(), e.getY());
        pageView.refreshLeftIndex(nIndex, e.getX(), e.getY());

        pageView.SetBigGlassViewVisble(true);

        pageView.initsearchview();
    }

    protected void PalyShock() {

    }

    /**
     * Scrolling pans pages only in Viewing; in the other modes the gesture is consumed so the page
     * stays still under a selection drag or a stroke.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        switch (mMode) {
            case Viewing:
                if (!tapDisabled)
                    onDocMotion();
                return super.onScroll(e1, e2, distanceX, distanceY);

            case Selecting:
            case Drawing:
            default:
                return true;
        }
    }

    /**
     * Same rule as onScroll: a fling moves pages only in Viewing.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        switch (mMode) {
            case Viewing:
                return super.onFling(e1, e2, velocityX, velocityY);

            case Selecting:
            case Drawing:
            default:
                return true;
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
        // Blocks tap handling and onDocMotion until onTouchEvent sees the next ACTION_DOWN.
        tapDisabled = true;
        return super.onScaleBegin(d);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Called for every touch event, before any mode-specific handling.
        onTouchTimeListen();

        // drawing
        if (mMode == Mode.Drawing) {
            float x = event.getX();
            float y = event.getY();

            // Down starts a stroke, move extends it and up finishes it; other actions are ignored,
            // and the event still reaches the superclass below.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    break;
            }
        }

        // text selection
        if (mMode == Mode.Selecting) {
            YcanPDFView pageView = (YcanPDFView) getDisplayedView();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A result of 1 or 2 means a touch on the left or right handle, as listed at
                    // mdirection; any other value drops the selection.
                    mdirection = pageView.GetSelectPicPos(event.getX(), event.getY());

                    if (mdirection == 1 || mdirection == 2) {
                        pageView.SetBigGlassViewVisble(true);
                        // The selection bar is hidden while a handle is dragged and shown again
                        // from ACTION_UP.
                        onSelectTextBar(null, null, false);
                    } else {
                        bOneSelectEnd = false;
                        invalidateSelectText();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (pageView != null) {
                        // selectText returns the character index under the finger, or -1 when
                        // there is none, in which case the move is consumed unchanged.
                        int nIndex = pageView.selectText(event.getX(), event.getY());

                        int nleft = pageView.getLeftIndex();
                        int nright = pageView.getRightIndex();

                        if (nIndex == -1)
                            return true;

                        if (mdirection == 0) {
                            // Collapsed selection: the side the finger moves to decides which end
                            // moves. With left = right = 10, index 7 sets direction 1 and left 7,
                            // while index 14 sets direction 2 and right 14. Staying on the same
                            // character returns false without calling the superclass.
                            if (nleft == nright) {
                                if (nleft == nIndex)
                                    return false;

                                if (nleft > nIndex) {
                                    pageView.SetSelectdirection(1);
                                    pageView.refreshLeftIndex(nIndex, event.getX(), event.getY());
                                } else if (nleft < nIndex) {
                                    pageView.SetSelectdirection(2);
                                    pageView.refreshRightIndex(nIndex, event.getX(), event.getY());
                                }
                                pageView.initsearchview();
                            } else {
                                // With a range, getSelTextDir tells which end was being dragged.
                                // If the ends have crossed, the roles swap: while dragging left
                                // with left 12 and right 10, the right end becomes nIndex, the
                                // left end becomes the old right 10, and dragging continues as
                                // direction 2.
                                int ndir = pageView.getSelTextDir();

                                if (ndir == 1) {
                                    if (nleft > nright) {
                                        pageView.SetSelectdirection(2);
                                        pageView.refreshRightIndex(nIndex, event.getX(), event.getY());
                                        pageView.refreshLeftIndex(nright, event.getX(), event.getY());
                                    } else if (nleft < nright) {
                                        pageView.SetSelectdirection(1);
                                        pageView.refreshLeftIndex(nIndex, event.getX(), event.getY());
                                    }
                                } else if (ndir == 2) {
                                    if (nleft > nright) {
                                        pageView.SetSelectdirection(1);
                                        pageView.refreshLeftIndex(nIndex, event.getX(), event.getY());
                                        pageView.refreshRightIndex(nleft, event.getX(), event.getY());
                                    } else if (nleft < nright) {
                                        pageView.SetSelectdirection(2);
                                        pageView.refreshRightIndex(nIndex, event.getX(), event.getY());
                                    }
                                }
                                pageView.initsearchview();
                            }
                        } else if (mdirection == 1) {
                            pageView.refreshRightIndex(nright, event.getX(), event.getY());
                            pageView.SetSelectdirection(1);
                            mdirection = 0;
                        } else if (mdirection == 2) {
                            pageView.SetSelectdirection(2);
                            mdirection = 0;
                        }
                    }
                    // Moves in Selecting return here, so they never reach the superclass or the
                    // tapDisabled reset below.
                    return true;

                case MotionEvent.ACTION_UP:
                    int nleft = pageView.getLeftIndex();
                    int nright = pageView.getRightIndex();
                    // The bar spans from the top-left of the first selected character to the
                    // bottom-right of the last, in page coordinates that ShowSelectTextBar
                    // converts to view coordinates.
                    RectF rect = pageView.getTextIndexRect(nleft);
                    float x1 = rect.left;
                    float y1 = rect.top;

                    rect = pageView.getTextIndexRect(nright);
                    float x2 = rect.right;
                    float y2 = rect.bottom;
                    ShowSelectTextBar(false, x1, y1, x2, y2);
                    pageView.SetBigGlassViewVisble(false);
                    break;
            }
        }
        // Only ACTION_DOWN, whose value is 0, gives zero here: for any other action the masked
        // code is also the low byte of the action, so the AND returns it unchanged.
        if (0 == (event.getAction() & event.getActionMasked())) {
            tapDisabled = false;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Minimum change in pixels on either axis before a move adds a point to the stroke.
     */
    private static final float TOUCH_TOLERANCE = 2;

    /**
     * Last point passed to the page; updated only when a point is accepted, so a slow drag adds up
     * until it passes the tolerance.
     */
    private float mX, mY;

    private void touch_start(float x, float y) {
        YcanPDFView pageView = (YcanPDFView) getDisplayedView();
        if (pageView != null)
            pageView.startDraw(x, y);

        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        // E.g. from (10, 10), a move to (11, 11) is ignored, while a move to (12, 10.5) has dx 2
        // and is drawn.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            YcanPDFView pageView = (YcanPDFView) getDisplayedView();
            if (pageView != null)
                pageView.continueDraw(x, y);

            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        // With draw mode 13, a lift neither saves nor leaves Drawing, and pencildone can end it.
        // Any other mode saves the stroke through onSaveDraw, clears it from the page and returns
        // to Viewing after each lift.
        if (m_ldrawmode != 13) {
            YcanPDFView pageView = (YcanPDFView) getDisplayedView();
            if (pageView != null) {
                PointF[][] drawing = pageView.saveDraw();
                onSaveDraw(m_ldrawmode, drawing);
                pageView.cancelDraw();
            }
            setMode(Mode.Viewing);
        }
    }

    /**
     * Ends drawing outside the touch flow. True saves the current drawing through onSaveDraw
     * before clearing it, false discards it, and both paths leave the view in Viewing.
     */
    public void pencildone(boolean bdraw) {
        YcanPDFView pageView = (YcanPDFView) getDisplayedView();
        if (bdraw) {
            if (pageView != null) {
                PointF[][] drawing = pageView.saveDraw();
                onSaveDraw(m_ldrawmode, drawing);
                pageView.cancelDraw();
            }
            setMode(Mode.Viewing);
        } else {
            if (pageView != null) {
                pageView.cancelDraw();
            }
        }
        setMode(Mode.Viewing);
    }

    /**
     * No-op hooks: this class calls each one at the matching event and does nothing in it; onHit
     * gets the Hit returned by passClickEvent.
     */
    protected void onHit(Hit item) {
    }

    protected void onTapMainDocArea(boolean select) {
    }

    protected void onDocMotion() {
    }

    protected void onSaveDraw(long ldrawmode, PointF[][] drawing) {
    }

    /**
     * Stores the mode for touch_up and pencildone to read, then passes it to the displayed page.
     */
    protected void OnsetdrawMode(int mode) {
        YcanPDFView pageView = (YcanPDFView) getDisplayedView();
        m_ldrawmode = mode;
        pageView.setdrawMode(mode);
    }

    protected void onMoveToChild(int i) {
    }

    protected void onTouchTimeListen() {
    }

    @Override
    protected void onChildSetup(int i, View v) {
        // Search boxes go only to the child whose index equals SearchWordPage; every other child
        // gets null, which clears any earlier boxes.
        if (PDFViewShowActivity.mCurPDFTextRect != null && PDFViewShowActivity.SearchWordPage == i) {
            ((YcanPDFView) v).setSearchBoxes(PDFViewShowActivity.mCurPDFTextRect);
        } else {
            ((YcanPDFView) v).setSearchBoxes(null);
        }

        ((YcanPDFView) v).setLinkHighlighting(mLinksEnabled);
        // The flag is reset after the first child set up while it is true, so only that page gets
        // setAddBookMark.
        if (PDFViewShowActivity.bAddBookMark) {
            ((YcanPDFView) v).setAddBookMark();
            PDFViewShowActivity.bAddBookMark = false;
        }

        // Screen mode 2 when bDayMode is set, otherwise 0.
        if (PDFViewShowActivity.bDayMode) {
            ((YcanPDFView) v).setCsreenMode(2);
        } else {
            if (!PDFViewShowActivity.bDayMode) {
                ((YcanPDFView) v).setCsreenMode(0);
            }
        }

        ((YcanPDFView) v).setChangeReporter(new Runnable() {
            // A change reported by any one page makes every child page view update.
            public void run() {
                applyToChildren(new ReaderView.ViewMapper() {
                    void applyToView(View view) {
                        ((YcanPDFView) view).update();
                    }
                });
            }
        });
    }

    /**
     * Clears the selection and the one-selection guard, returns to Viewing and hides the selection
     * bar, so a long press can start a new selection.
     */
    public void invalidateSelectText() {
        YcanPDFView pageView = (YcanPDFView) getDisplayedView();
        bOneSelectEnd = false;
        mMode = Mode.Viewing;
        pageView.deselectText();
        onSelectTextBar(null, null, false);
    }

    /**
     * Calls deselectAnnotation on the page at index i, but only if a view still exists for it.
     */
    protected void onMoveOffChild(int i) {
        View v = getView(i);
        if (v != null)
            ((YcanPDFView) v).deselectAnnotation();
    }

    /**
     * updateHq(false) runs when a page settles, and removeHq runs when it unsettles.
     */
    protected void onSettle(View v) {
        ((YcanPDFView) v).updateHq(false);
    }

    protected void onUnsettle(View v) {
        ((YcanPDFView) v).removeHq();
    }

    protected void onNotInUse(View v) {
        ((YcanPDFView) v).releaseResources();
    }

    protected void onClickNoteTipBar(String type, String id, String noteContent, String selText,
                                     String id2, Vector<Float> vViewPoint) {
    }

    protected void onCompleteNoteBar(String type, String id, String noteContent, String selText, String id2, String color, Vector<Float> vViewPoint, Vector<Float> vViewPoint2) {
    }

    protected void onSelectTextBar(Vector<Float> vLeftPoint, Vector<Float> vRightPoint, boolean bEnable) {
    }

    protected void onScaleChild(View v, Float scale) {
        ((YcanPDFView) v).setScale(scale);
    }

    /**
     * The value passed is not read; only resetupChildren is called.
     */
    public void setCsreenMode(long nscreenmode) {
        resetupChildren();
    }

    public void setdrawMode(int nPointMode) {
        OnsetdrawMode(nPointMode);
    }

    /**
     * The arguments are two page-space corners, (x1, x2) and (x3, x4); both go through
     * PageToClient, so the bar hook receives view-space points.
     */
    public void ShowSelectTextBar(boolean bAddHighLight, float x1, float x2, float x3, float x4) {
        YcanPDFView pageView = (YcanPDFView) getDisplayedView();
        Vector<Float> vLeftViewPoint = pageView.PageToClient(x1, x2);
        Vector<Float> vRightViewPoint = pageView.PageToClient(x3, x4);
        float fCLeftX = vLeftViewPoint.get(0);
        float fCLeftY = vLeftViewPoint.get(1);
        float fCRightX = vRightViewPoint.get(0);
        float fCRightY = vRightViewPoint.get(1);
        onSelectTextBar(vLeftViewPoint, vRightViewPoint, true);
    }

    public void ShowCompleteNoteBar(String type, String id, String noteContent, String selText,
                                    String id2, String color, float x1, float x2, float x3, float x4) {
        // Any open selection bar is hidden before the note bar is shown.
        onSelectTextBar(null, null, false);

        YcanPDFView pageView = (YcanPDFView) getDisplayedView();
        Vector<Float> vLeftViewPoint = pageView.PageToClient(x1, x2);
        Vector<Float> vRightViewPoint = pageView.PageToClient(x3, x4);
        float fCLeftX = vLeftViewPoint.get(0);
        float fCLeftY = vLeftViewPoint.get(1);
        float fCRightX = vRightViewPoint.get(0);
        float fCRightY = vRightViewPoint.get(1);
        onCompleteNoteBar(type, id, noteContent, selText, id2, color, vLeftViewPoint, vRightViewPoint);
    }

    /**
     * Corners in page coordinates, unconverted: left and top of the first selected character, then
     * right and bottom of the last.
     */
    public Vector<Float> GetSelectTextPoint() {
        YcanPDFView pageView = (YcanPDFView) getDisplayedView();
        Vector<Float> vPoint = new Vector<Float>();
        int nleft = pageView.getLeftIndex();
        int nright = pageView.getRightIndex();
        RectF rect = pageView.getTextIndexRect(nleft);
        vPoint.add(rect.left);
        vPoint.add(rect.top);

        rect = pageView.getTextIndexRect(nright);
        vPoint.add(rect.right);
        vPoint.add(rect.bottom);
        return vPoint;
    }

    /**
     * Returns the left and right character indices, in that order, as held by the page view.
     */
    public Vector<Integer> GetSelectTextIndex() {
        YcanPDFView pageView = (YcanPDFView) getDisplayedView();
        Vector<Integer> vIndexRange = new Vector<Integer>();
        int nleft = pageView.getLeftIndex();
        int nright = pageView.getRightIndex();
        vIndexRange.add(nleft);
        vIndexRange.add(nright);
        return vIndexRange;
    }
}
