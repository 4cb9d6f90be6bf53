// Stand-in for the Foxit PDF SDK (UI extensions): the property bar's change listener (this stand-in
// shows no property bar).
package com.foxit.uiextensions.controls.propertybar;

public interface PropertyBar {
    interface PropertyChangeListener {
        void onValueChanged(long property, int value);

        void onValueChanged(long property, float value);

        void onValueChanged(long property, String value);
    }
}
