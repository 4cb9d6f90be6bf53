// Stand-in for the Foxit PDF SDK: a job queued on the view. This stand-in loads and renders pages on
// the main thread and queues no tasks of its own.
package com.foxit.sdk;

public abstract class Task {
}
