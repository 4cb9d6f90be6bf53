/*
 * Declares hooks to show an outcome: image, score, failure text.
 */
package com.velvalix.frame.diandu.XunFei.callback;

public interface EvaluateResult {
    void setDialogImg(int resId);

    void showResult(float score);

    void setEvaluateFailerText(String Failershow);
}
