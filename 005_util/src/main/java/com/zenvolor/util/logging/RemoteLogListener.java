/*
 * Connects as a client to localhost port 2345 and retries every 500 ms while the connection is
 * refused. It then reads lines from the socket into a queue that is trimmed to the newest 200. run
 * loops until the stream ends. getLogTail and getLastLoggedException read the same
 * ConcurrentLinkedQueue, so they may run on other threads while run is still adding lines.
 */
package com.zenvolor.util.logging;

import com.zenvolor.util.formatting.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads server log output from local port 2345 and keeps the last log entries, to return them or the last logged exception.
 * 
 */
public class RemoteLogListener implements Runnable {
    private static final int LOG_LINES_TO_KEEP = 200;
    private static final Logger LOG = LoggerFactory.getLogger(RemoteLogListener.class);
    private static final int PORT = 2345;

    /**
     * Only run writes to this queue; once more than LOG_LINES_TO_KEEP lines have arrived, lines
     * are dropped from the head.
     */
    private ConcurrentLinkedQueue<String> logBuffer = new ConcurrentLinkedQueue<String>();

    @Override
    public void run() {
        Socket s = null;
        while (true) {
            try {
	            try {
					s = new Socket("localhost", PORT);
					// The loop is left only after a connection succeeds. A refused connection is
					// retried without limit, while an unknown host or any other I/O error ends run
					// before anything is read.
					break;
				} catch (ConnectException e) {
					// Sleep 500 ms and try again
					try { Thread.sleep(500L); } catch (InterruptedException e1) {LOG.warn("Sleep interrupted", e1); }
					continue;
				}
            } catch (UnknownHostException e) {
                LOG.error("Cannot listen to server logs", e);
                return;
			} catch (IOException e) {
			    LOG.error("Cannot listen to server logs", e);
                return;
			}
        }

        LOG.warn("Listening for server log output on port " + PORT);
        int count = 0;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                LOG.trace("Receiving log lines");
                logBuffer.add(line);
                // count keeps growing, so from the 201st line on each new line evicts the oldest
                // and the queue holds 200 entries.
                if (++count > LOG_LINES_TO_KEEP) {
                    logBuffer.remove();
                }
            }
        } catch (IOException e) {
            LOG.error("Cannot listen to server logs anymore", e);
        } finally {
            try {
                LOG.debug("Closing listener socket");
                // s is non-null here because the connect loop exits only through break after a
                // successful connect.
                s.close();
            } catch (IOException e) {
                LOG.error("Error closing socket", e);
            }
        }
        LOG.trace("Exiting remote log listener");
    }

    public String getLogTail() {
        StringBuilder sb = new StringBuilder();
        for (String line : logBuffer) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    public String getLastLoggedException() {
        if (logBuffer.isEmpty()) {
            return "";
        }
        LinkedList<String> logTail = new LinkedList<String>(logBuffer);
        if (logTail.size() == 0) {
            return "";
        }
        // Starts before the last line, so the backward walk begins at the second-to-last line. It
        // stops just before the first blank line it meets, so the output includes that blank line
        // and everything after it. For ["a", "", "Ex", "at x", "last"] the result is "", "Ex", "at
        // x", "last". With no blank line, the whole buffer is returned.
        ListIterator<String> it = logTail.listIterator(logTail.size() - 1);
        // walk back until a blank line is passed
        while (it.hasPrevious()) {
            String line = it.previous();
            if (!StringUtil.isNonWhitespace(line)) {
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            sb.append(it.next()).append("\n");
        }
        return sb.toString();
    }
}
