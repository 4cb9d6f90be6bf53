package com.velvalix.frame.pepbook.api;

import com.foxit.sdk.PDFViewCtrl;

/**
 * 页码变化监听（Foxit 页面事件）
 */
public interface PageChangeListener extends PDFViewCtrl.IPageEventListener {
}
