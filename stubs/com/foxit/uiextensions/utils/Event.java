// Stand-in for the Foxit PDF SDK (UI extensions): the result callback of an annotation edit.
package com.foxit.uiextensions.utils;

public class Event {
    public interface Callback {
    }
}
