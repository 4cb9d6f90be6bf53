/*
 * Small working replacement for DSBridge (wendu.dsbridge, X5 build), which no registry serves: the
 * handle a Java method called from JavaScript gets to answer the page (see DWebView).
 */
package wendu.dsbridge;

public interface CompletionHandler<T> {
    /** Answers the call with a value; the call is then over. */
    void complete(T retValue);

    /** Ends the call without a value. */
    void complete();

    /** Sends an intermediate value; the call stays open. */
    void setProgressData(T value);
}
