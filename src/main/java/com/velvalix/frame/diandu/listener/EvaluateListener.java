/*
 * Reports evaluation progress, an error code, or a sentence result with its position.
 */
package com.velvalix.frame.diandu.listener;

import com.velvalix.frame.diandu.bean.EvaluateSentence;

public interface EvaluateListener {
    void onProgress(int progress);

    void onError(String code);

    void onResult(EvaluateSentence sentence, int position);
}
