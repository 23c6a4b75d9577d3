/*
 * Records one job run: when it was created, an error flag, and appended log lines.
 */
package com.zenretor.model.timer;

import com.zenretor.workflow.impl.util.Time;

import org.joda.time.LocalDateTime;

public class JobExecution {
    public Boolean error;
    public String logs;
    public LocalDateTime time = Time.now();
    public void log(String msg) {
        // A null log starts empty; log("a") then log("b") gives "a\nb\n".
        logs = (logs!=null ? logs : "") + msg + "\n";
    }
}
