package com.velvalix.frame.diandu.listener;

import java.util.List;

/**
 * Callbacks for one point-read run: start, progress, result and completion.
 */
public interface PointReadListener {
    void onStart();

    void onProgress(int immediateParam);

    void onResult(String code, List<String> imageUrls, List<String> recSentenceList, String tangshi, String mode);

    void onComplete(boolean urls, String kn2Info);
}
