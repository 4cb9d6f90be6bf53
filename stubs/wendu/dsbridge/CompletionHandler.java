/*
 * Small working replacement for DSBridge (wendu.dsbridge, X5 build), which no registry serves: the
 * handle a Java method called from the page through DWebView gets (the app's methods answer nothing
 * through it).
 */
package wendu.dsbridge;

/**
 * Empty here, unlike DSBridge's handler, which has complete methods.
 */
public interface CompletionHandler<T> {
}
