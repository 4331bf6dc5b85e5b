/*
 * A read-only record of one step call: its time, HTTP status, outcome and response body, all set
 * once by the full constructor. The no-argument constructor leaves time and result null and status
 * zero.
 */
package com.almenia.sopa.data.yaml;

import java.nio.file.Path;
import java.time.LocalDateTime;

/**
 * One response of a step, kept as response-*.yml in the step's folder, which names the step.
 */
public class CallLog {
    public enum Result { success, assertionsFailed, extractionsFailed, notCalled, exception }

    private LocalDateTime time;
    private int status;
    private Result result;
    /**
     * Defaults to empty, so a no-argument instance returns an empty body rather than null.
     */
    private String body = "";

    public CallLog() {
    }

    /**
     * Timed now, when the call is made.
     */
    public CallLog(Path stepPath, String body, int status, Result result) {
        this.time = LocalDateTime.now();
        this.body = body;
        this.status = status;
        this.result = result;
    }

    public LocalDateTime getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }

    public Result getResult() {
        return result;
    }

    public String getBody() {
        return body;
    }
}
