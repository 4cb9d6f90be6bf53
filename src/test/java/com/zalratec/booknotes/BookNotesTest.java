/*
 * Tests the local book note table and the note edit screen of the text reader. A note row's
 * context holds an XML Comments element with the note body in a CDATA section, and stored() parses
 * that back into the Color attribute and the inner data. Edit screens are built from an intent
 * naming the book and the note, and then save or cancel is clicked. Saving an uploaded note also
 * sends an update through the HTTP operator that is set statically on BookReadViewShow; a Recorder
 * replaces it in one test, and teardown clears it. The last test deletes an uploaded note from the
 * text catalogue against a stub server.
 */
package com.zalratec.booknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.jalriria.BookReadHttpOperate;
import com.pelviro.digitallibrary.data.dao.BookNoteDao;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.LibHttpOperate;
import com.zalratec.bookreadtxt.bookreadinfoview.BookReadinfoShow;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import com.zalratec.ycanbookreader.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StubServer;
import testutil.Await;
import testutil.Library;

@RunWith(RobolectricTestRunner.class)
public class BookNotesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BookNoteDao dao = new BookNoteDao(app);
    /**
     * Filled only by the Recorder's UpdateUserBookNote, so it counts the server updates a save
     * sends.
     */
    private final List<Map<String, Object>> updates = new ArrayList<>();
    /** The app keeps one database helper per process, so each test uses a book of its own. */
    private final String book = "b" + System.nanoTime();

    @After
    public void tearDown() {
        // The HTTP operator is static on BookReadViewShow, so clearing it keeps one test's
        // operator from reaching the others.
        BookReadViewShow.SetLibHttpOperate(null);
    }

    private Map<String, Object> addNote(String noteId, String serverId) {
        Map<String, Object> note = new HashMap<>();
        note.put("bookId", book);
        note.put("pageNum", "5");
        note.put("serverId", serverId);
        note.put("annotationIndex", noteId);
        note.put("context", "<Comments><Comment PageNum=\"5\" Type=\"9\" Color=\"130,145,44,238\" NoteID=\"" + noteId
                + "\" SelText=\"abc\"><![CDATA[<Point><X>1</X><Y>2</Y></Point><Notes>old</Notes>]]></Comment></Comments>");
        note.put("addTime", "2024-01-01 10:00:00"); // a server field: no column for it
        dao.add(note);
        // Returns the row as read back from the table, which carries the generated id that the
        // tests use.
        return dao.findListByServerid(book, serverId).get(0);
    }

    private BookNoteEdit edit(String noteId, String text, int button) {
        Intent in = new Intent(app, BookNoteEdit.class);
        in.putExtra("bookId", book);
        in.putExtra("noteid", noteId);
        in.putExtra("filetype", "1");
        in.putExtra("seltext", "abc");
        // setup takes the screen through create, start and resume, so its views exist before the
        // text is entered.
        BookNoteEdit screen = Robolectric.buildActivity(BookNoteEdit.class, in).setup().get();
        ((EditText) screen.findViewById(R.id.et_booknoteedit)).setText(text);
        screen.findViewById(button).performClick();
        // Both save and cancel are expected to finish the screen with GoPageNum -1 in the result
        // intent.
        assertTrue(screen.isFinishing());
        assertEquals(-1, Shadows.shadowOf(screen).getResultIntent().getIntExtra("GoPageNum", 0));
        return screen;
    }

    private String stored(String noteId) {
        ParseNoteXml parse = new ParseNoteXml(app);
        parse.ParseNoteXmlData(parse.FindNote(book, noteId, "").get("context").toString());
        // Joins the colour and the CDATA body with "|", so a single assertEquals checks both.
        return parse.GetAttributeValue("Color") + "|" + parse.GetXmlData();
    }

    @Test
    public void noteIsAddedFoundByPageUploadedEditedAndRecoloured() {
        Map<String, Object> row = addNote("1", "-1");
        assertEquals(1, dao.findPageNumList(book, "5").size());
        // Changing the server id from -1 to 77 makes the row findable by 77. The id comparison
        // confirms it is the same row, not a new one.
        dao.updataServerId(row.get("id").toString(), "77");
        assertEquals(row.get("id"), dao.findListByServerid(book, "77").get(0).get("id"));

        edit("1", "我的笔记", R.id.tv_booknoteeditsave);
        // Recolours note 1 through EditBookNotes. The expected string shows the new colour along
        // with the text the edit screen saved just before.
        new ParseNoteXml(app).EditBookNotes(book, "1", "", "", "130,34,139,34", 0, 1);
        assertEquals("130,34,139,34|<Point><X>1</X><Y>2</Y></Point><Notes>我的笔记</Notes>", stored("1"));
    }

    @Test
    public void addKeepsOnlyColumnsAndEmptyPagesGiveAnEmptyList() {
        addNote("1", "-1");
        assertEquals(1, dao.findist(book).size());
        // The table has no column for addTime, so the key is dropped on add and is absent from the
        // row read back.
        assertFalse(dao.findist(book).get(0).containsKey("addTime"));
        // A page without notes gives an empty list, whereas findListByServerid for a missing
        // server id gives null.
        assertTrue(dao.findPageNumList(book, "6").isEmpty());
    }

    @Test
    public void notesWithoutAServerIdAreTheUnuploadedOnes() {
        addNote("1", "-1");
        addNote("2", "");
        addNote("3", "77");
        // Both "-1" and an empty server id count as not uploaded; here the rows come back in
        // insertion order.
        List<Map<String, Object>> local = dao.findListNoServerid(book);
        assertEquals(2, local.size());
        assertEquals("1", local.get(0).get("annotationIndex"));
        assertEquals("2", local.get(1).get("annotationIndex"));
        // Removes the note that has server id 77 and keeps the two local notes.
        dao.DeleteByServerid(book);
        assertEquals(2, dao.findist(book).size());
        assertNull(dao.findListByServerid(book, "77"));
    }

    @Test
    public void editingAnUploadedNoteUpdatesTheServerAndAnEmptyTextDropsTheNotes() {
        BookReadViewShow.SetLibHttpOperate(new Recorder());
        addNote("1", "-1");
        addNote("2", "77");
        // Note 1 has server id -1, so saving it sends no update.
        edit("1", "x", R.id.tv_booknoteeditsave);
        assertTrue(updates.isEmpty());

        // Saving empty text for note 2 removes its Notes element but keeps the colour and the
        // Point. It sends exactly one update, with server id 77 as noteId, type "2" and page 5.
        edit("2", "", R.id.tv_booknoteeditsave);
        assertEquals("130,145,44,238|<Point><X>1</X><Y>2</Y></Point>", stored("2"));
        assertEquals(1, updates.size());
        assertEquals("77", updates.get(0).get("noteId"));
        assertEquals("2", updates.get(0).get("type"));
        assertEquals("5", updates.get(0).get("pageNum"));
    }

    @Test
    public void cancelAndAMissingNoteChangeNothing() {
        // Cancelling, saving a note id that does not exist, and recolouring that id must all leave
        // note 1 as it was, without throwing.
        addNote("1", "-1");
        String before = stored("1");
        edit("1", "new", R.id.tv_booknoteeditcancel);
        edit("9", "new", R.id.tv_booknoteeditsave);
        new ParseNoteXml(app).EditBookNotes(book, "9", "", "", "1,2,3,4", 1, 1);
        assertEquals(before, stored("1"));
    }

    @Test
    public void aNoteDeletedFromTheTxtCatalogueIsDeletedOnTheServer() throws Exception {
        StubServer server = Library.start();
        try {
            // Logs in on the stub server, so the add and delete actions are made as that user.
            Library.login(server, "reader", "reader123");
            BookNoteDao notes = new BookNoteDao(app);
            // Two uploaded notes; their note ids (NoteID) are not their local row ids.
            for (String noteId : new String[] {"31", "32"}) {
                Map<String, Object> upload = new HashMap<>();
                upload.put("bookId", "2002");
                upload.put("pageNum", "1");
                upload.put("annotationIndex", noteId);
                upload.put("addTime", "2024-01-01 10:00:00");
                upload.put("type", "2");
                upload.put("annotation", "<Comments><Comment PageNum=\"1\" Type=\"9\" NoteID=\"" + noteId
                        + "\" SelText=\"abc\" SelTextPos=\"0,3\" Time=\"2024-01-01 10:00:00\"><![CDATA[<Notes>n" + noteId
                        + "</Notes>]]></Comment></Comments>");
                upload.put("bookdaoId", noteId);
                Map<String, Object> note = new HashMap<>();
                note.put("bookId", "2002");
                note.put("pageNum", "1");
                // Each note is uploaded through addUserBookNote.action first, and the id the
                // server returns becomes the local row's serverId, which links the two.
                note.put("serverId", HttpUtil.getMapData(app, "addUserBookNote.action", upload).get("id").toString());
                note.put("annotationIndex", noteId);
                note.put("context", upload.get("annotation"));
                notes.add(note);
            }
            // A snapshot of the server's notes for book 2002 and type 2, keyed by note id, taken
            // before the delete.
            Map<String, String> before = Library.serverNotes("2002", "2");

            // A real LibHttpOperate, so the catalogue's delete reaches the stub server.
            BookReadViewShow.SetLibHttpOperate(new LibHttpOperate(app));
            BookReadinfoShow catalogue = Robolectric.buildActivity(BookReadinfoShow.class,
                    new Intent(app, BookReadinfoShow.class).putExtra("bookId", "2002").putExtra("bookname", "B")).setup().get();
            // The pager's adapter is set once the catalogue has loaded.
            Await.until(() -> ((ViewPager) catalogue.findViewById(R.id.vPDFViewInfoPager)).getAdapter() != null);
            // The notes tab: a long press on the second note, then its menu's delete.
            AdapterView<?> list = ((View) Library.field(BookReadinfoShow.class, catalogue, "ViewPDFbooknote")).findViewById(R.id.gv_BookInfoList);
            // Finds note 32's position by its noteid, because the test does not fix the order of
            // the list.
            int second = 0;
            while (!"32".equals(((Map<?, ?>) list.getItemAtPosition(second)).get("noteid"))) {
                second++;
            }
            // Calls the long-click listener directly, with a null view, to bring up the note's
            // menu.
            list.getOnItemLongClickListener().onItemLongClick(list, null, second, 0);
            ((View) Library.field(BookReadinfoShow.class, catalogue, "llyDelData")).performClick();

            // The delete reaches the server asynchronously. Once one note remains there, note 31
            // must be unchanged and the local table and the list must each be down to one.
            Await.until(() -> Library.serverNotes("2002", "2").size() == 1);
            assertEquals(before.get("31"), Library.serverNotes("2002", "2").get("31"));
            assertEquals(1, notes.findist("2002").size());
            assertEquals(1, list.getAdapter().getCount());
        } finally {
            Library.stop(server);
        }
    }

    private class Recorder implements BookReadHttpOperate {
        public void UpdateUserBookNote(Map<String, Object> m) { updates.add(m); }
        public void GetBookNoteDetails(Map<String, Object> m) { }
        public void AddUserBookNote(Map<String, Object> m) { }
        public void DeleteUserBookNote(Map<String, Object> m) { }
        public void SyncUserBookNote(Map<String, Object> m) { }
        public void AddUserReadBookTime(String uid, String bookId) { }
        public void SynchReadSchedule(Map<String, Object> m) { }
        public void ShareNote(String path) { }
    }
}
