package com.velvalix.frame.pepbook.api;

import com.velvalix.frame.pepbook.bean.PepBook;

/**
 * 书籍打开状态监听
 */
public interface BookOpenListener {
    /**
     * Each callback carries the book it is about, so one listener can serve several books.
     */
    void onBookOpened(PepBook pepBook);

    void onBookOpenFailed(PepBook pepBook, String msg);

    void onBookLoading(PepBook pepBook);

    /** Reported when the reader closes the document; most listeners need not care. */
    default void onBookClosed(PepBook pepBook) {
    }
}
