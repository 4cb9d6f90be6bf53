/*
 * okdownload download monitor whose four hooks all have empty bodies: task start, resume from
 * breakpoint, restart from the beginning and task end. The events are received, but nothing is
 * recorded or acted on.
 */
package com.velvalix.frame.download.download;

import com.liulishuo.okdownload.DownloadMonitor;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

public class PMonit implements DownloadMonitor {
    @Override
    public void taskStart(DownloadTask task) {

    }

    @Override
    public void taskDownloadFromBreakpoint(DownloadTask task, BreakpointInfo info) {

    }

    @Override
    public void taskDownloadFromBeginning(DownloadTask task, BreakpointInfo info, ResumeFailedCause cause) {

    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {

    }
}
