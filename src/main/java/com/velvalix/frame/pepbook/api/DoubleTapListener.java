package com.velvalix.frame.pepbook.api;

import com.foxit.sdk.PDFViewCtrl;

/**
 * 单击、双击事件监听（Foxit 双击事件）
 */
public interface DoubleTapListener extends PDFViewCtrl.IDoubleTapEventListener {
}
