// Stand-in for the Foxit PDF SDK (UI extensions): a feature module registered with the
// UIExtensionsManager under its name.
package com.foxit.uiextensions;

public interface Module {
    String getName();

    boolean loadModule();

    boolean unloadModule();
}
