package com.velvalix.frame.pepbook.api;

import com.foxit.sdk.Task;

/**
 * A reader task queued on the PDF view, removed again when the document closes.
 */
public abstract class PepTask extends Task {
}
