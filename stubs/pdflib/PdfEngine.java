// Part of the stand-in for the native PDF library "com_pelviro_PDFLib" (stubs/native/com_pelviro_PDFLib.c):
// the C side of com.pelviro.PDFLib hands each call on to these static methods, which read the PDF with
// PDFBox. One engine per handle from newHandle; calls on one handle are serialised on its engine.
// Pages are 1-based; page units are PDF points with a top-left origin.
package pdflib;

import android.graphics.Bitmap;

import com.pelviro.OutlineItem;
import com.pelviro.PDFText;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PdfEngine {

    private static final Map<Long, PdfEngine> ENGINES = new ConcurrentHashMap<Long, PdfEngine>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    private PDDocument document;
    private PDFRenderer renderer;
    private ArrayList<OutlineItem> outline = new ArrayList<OutlineItem>();
    /** Pixels per page unit of the last render; 1 until a page is drawn. */
    private float zoom = 1.0f;

    private static PdfEngine get(long handle) {
        PdfEngine engine = ENGINES.get(handle);
        if (engine == null)
            throw new IllegalStateException("no PDF handle " + handle);
        return engine;
    }

    public static long newHandle() {
        long handle = NEXT.getAndIncrement();
        ENGINES.put(handle, new PdfEngine());
        return handle;
    }

    /** Opens the file with the password; 0 on success, -1 when it cannot be read. */
    public static long openFile(long handle, String path, String password) {
        PdfEngine e = get(handle);
        synchronized (e) {
            try {
                if (e.document != null)
                    e.document.close();
                e.document = PDDocument.load(new File(path), password == null ? "" : password);
                e.renderer = new PDFRenderer(e.document);
                e.outline = new ArrayList<OutlineItem>();
                return 0;
            } catch (IOException ex) {
                e.document = null;
                e.renderer = null;
                return -1;
            }
        }
    }

    /** Closes the handle's document; 0 on success, -1 when closing fails. */
    public static long closeFile(long handle) {
        PdfEngine e = get(handle);
        synchronized (e) {
            try {
                if (e.document != null)
                    e.document.close();
                return 0;
            } catch (IOException ex) {
                return -1;
            } finally {
                e.document = null;
                e.renderer = null;
            }
        }
    }

    /** Forgets the handle; later calls with it fail. */
    public static void freeHandle(long handle) {
        ENGINES.remove(handle);
    }

    public static long getMaxPage(long handle) {
        PdfEngine e = get(handle);
        synchronized (e) {
            return e.document == null ? 0 : e.document.getNumberOfPages();
        }
    }

    /** The page as shown: the crop box, turned by the page's rotation. */
    private float[] size(int page) {
        PDPage p = document.getPage(page - 1);
        PDRectangle box = p.getCropBox();
        boolean turned = p.getRotation() % 180 != 0;
        return new float[] {turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight()};
    }

    public static long getOriPageWidth(long handle, int page) {
        PdfEngine e = get(handle);
        synchronized (e) {
            return Math.max(1, Math.round(e.size(page)[0]));
        }
    }

    public static long getOriPageHeight(long handle, int page) {
        PdfEngine e = get(handle);
        synchronized (e) {
            return Math.max(1, Math.round(e.size(page)[1]));
        }
    }

    public static float getZoom(long handle) {
        PdfEngine e = get(handle);
        synchronized (e) {
            return e.zoom;
        }
    }

    /**
     * Draws page `page` scaled to fullW x fullH pixels and copies its area (x, y, w, h) into the
     * bitmap at (0, 0). 0 on success.
     */
    public static int displayPatch(long handle, Bitmap bitmap, int page, int fullW, int fullH,
                                   int x, int y, int w, int h) {
        PdfEngine e = get(handle);
        synchronized (e) {
            if (e.document == null || page < 1 || page > e.document.getNumberOfPages())
                return -1;
            w = Math.min(w, bitmap.getWidth());
            h = Math.min(h, bitmap.getHeight());
            if (w <= 0 || h <= 0 || fullW <= 0 || fullH <= 0)
                return -1;
            float[] size = e.size(page);
            float sx = fullW / size[0], sy = fullH / size[1];
            e.zoom = sx;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            try {
                g.setColor(Color.WHITE);
                g.setBackground(Color.WHITE);
                g.fillRect(0, 0, w, h);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.translate(-x, -y);
                e.renderer.renderPageToGraphics(page - 1, g, sx, sy);
            } catch (IOException ex) {
                return -1;
            } finally {
                g.dispose();
            }
            int[] pixels = new int[w * h];
            image.getRGB(0, 0, w, h, pixels, 0, w);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return 0;
        }
    }

    /** Reads the document outline into a flat list, parents before their children. */
    public static boolean setupOutline(long handle) {
        PdfEngine e = get(handle);
        synchronized (e) {
            ArrayList<OutlineItem> items = new ArrayList<OutlineItem>();
            if (e.document != null) {
                PDDocumentOutline root = e.document.getDocumentCatalog().getDocumentOutline();
                if (root != null)
                    e.addOutline(root, 0, 1, items);
            }
            e.outline = items;
            return true;
        }
    }

    private void addOutline(PDOutlineNode node, int parentId, int level, ArrayList<OutlineItem> items) {
        for (PDOutlineItem item : node.children()) {
            int id = items.size() + 1;
            int page = 1;
            try {
                PDPage target = item.findDestinationPage(document);
                if (target != null && document.getPages().indexOf(target) >= 0)
                    page = document.getPages().indexOf(target) + 1;
            } catch (IOException ex) {
                // an entry without a usable destination opens page 1
            }
            String title = item.getTitle() == null ? "" : item.getTitle();
            items.add(new OutlineItem(id, parentId, level, parentId != 0, item.hasChildren(), page, title));
            addOutline(item, id, level + 1, items);
        }
    }

    public static ArrayList<OutlineItem> getOutlineItemlist(long handle) {
        PdfEngine e = get(handle);
        synchronized (e) {
            return new ArrayList<OutlineItem>(e.outline);
        }
    }

    /** One box per character of the page, in reading order. */
    public static ArrayList<PDFText> getCharArr(long handle, int page) {
        PdfEngine e = get(handle);
        synchronized (e) {
            final ArrayList<PDFText> chars = new ArrayList<PDFText>();
            if (e.document == null || page < 1 || page > e.document.getNumberOfPages())
                return chars;
            try {
                PDFTextStripper stripper = new PDFTextStripper() {
                    @Override
                    protected void writeString(String text, List<TextPosition> positions) {
                        for (TextPosition t : positions) {
                            String s = t.getUnicode();
                            if (s == null || s.length() == 0)
                                continue;
                            // A ligature gives several characters; they share its width.
                            float each = t.getWidthDirAdj() / s.length();
                            double bottom = t.getYDirAdj();
                            double top = bottom - Math.max(t.getHeightDir(), 1f);
                            for (int i = 0; i < s.length(); i++) {
                                double left = t.getXDirAdj() + each * i;
                                chars.add(new PDFText(s.substring(i, i + 1), left, top, left + each, bottom));
                            }
                        }
                    }
                };
                stripper.setSortByPosition(true);
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                stripper.writeText(e.document, new StringWriter());
            } catch (IOException ex) {
                chars.clear();
            }
            return chars;
        }
    }
}
