/*
 * Checks the bookmark DAO's round trip in Robolectric's database. A mark added for book b1 at page
 * 12 is found by book id and page, and a null createTime reads back as an empty string. Lookups
 * with no match return null rather than an empty result. Deleting by the stored id leaves the book
 * with no marks.
 */
package com.pelviro.digitallibrary.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BookMarkDaoTest {

    @Test
    public void bookmarkIsFoundByBookAndPageUntilDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        BookMarkDao dao = new BookMarkDao(app);
        Map<String, Object> mark = new HashMap<>();
        mark.put("bookId", "b1");
        // Stored as an int but looked up below with the string "12".
        mark.put("pageNum", 12);
        mark.put("content", "第一章");
        mark.put("createTime", null);
        dao.add(mark);

        Map<String, Object> found = dao.findOne("b1", "12");
        assertEquals("第一章", found.get("content"));
        assertEquals("", found.get("createTime"));
        assertNull(dao.findOne("b1", "13"));
        assertNull(dao.find("b2"));

        dao.delete(found.get("id").toString());
        assertNull(dao.find("b1"));
    }
}
