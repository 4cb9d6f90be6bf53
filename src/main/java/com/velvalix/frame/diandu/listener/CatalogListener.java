/*
 * Callback invoked with the catalog entry that was selected.
 */
package com.velvalix.frame.diandu.listener;

import com.velvalix.frame.diandu.bean.Catalog;

public interface CatalogListener {
    void onCatalogSelected(Catalog catalog);
}
