/*
 * Gets the SDK's textbook list by calling getAllBookList only after syncOrder succeeds. The result
 * is passed out through a one-element array, and Await runs the main looper until it is filled.
 * first and get then search the nested grade and term lists.
 */
package testutil;

import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.callback.ReqCallBack;

/** Textbooks of the stub's list, after the order sync that signs the user in, as the app does it. */
public final class Textbooks {

    private Textbooks() {
    }

    /** The first textbook of the list. */
    public static BookList.TextbooksBean first(final String uid) throws Exception {
        // Takes the first entry at each level of the list, so an empty level throws
        // IndexOutOfBoundsException.
        return list(uid).booklist.get(0).grade.get(0).textbooks.get(0);
    }

    /** The textbook bookId of the list. */
    public static BookList.TextbooksBean get(String uid, String bookId) throws Exception {
        for (BookList.GradeBean grade : list(uid).booklist) {
            for (BookList.TermBean term : grade.grade) {
                for (BookList.TextbooksBean book : term.textbooks) {
                    // Calling equals on bookId means a book without an id never matches and does
                    // not throw.
                    if (bookId.equals(book.book_id)) {
                        return book;
                    }
                }
            }
        }
        throw new AssertionError("no textbook " + bookId);
    }

    private static BookList list(final String uid) throws Exception {
        final PRSDKManager sdk = PRSDKManager.getInstance();
        // An anonymous class cannot assign a local variable, so the callback writes into this
        // array instead.
        final BookList[] list = new BookList[1];
        sdk.syncOrder(uid, new ReqCallBack<String>() {
            public void onReqSuccess(String data) {
                sdk.getAllBookList(uid, new ReqCallBack<BookList>() {
                    public void onReqSuccess(BookList data) {
                        list[0] = data;
                    }

                    // A failure leaves list[0] null, so the wait ends only when Await fails at its
                    // 20-second limit.
                    public void onReqFailed(int state, String msg) {
                    }
                });
            }

            public void onReqFailed(int state, String msg) {
            }
        });
        Await.until(() -> list[0] != null);
        return list[0];
    }
}
