/*
 * A bean for a test case: name, active flag, default endpoint and action, and headers. All start
 * empty rather than null, and the case is active by default.
 */
package com.almenia.sopa.data.yaml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contents of testcase.yml; a blank endpoint or action leaves the steps to set their own.
 */
public class TestCase {
    private String name = "";
    private boolean active = true;
    /**
     * Empty by default, which means no endpoint is set at this level.
     */
    private String endpoint = "";
    private String action = "";
    /**
     * Returned live by getHeaders, with no setter; LinkedHashMap keeps entries in insertion order.
     */
    private Map<String, String> headers = new LinkedHashMap<>();

    public TestCase() {
    }

    public TestCase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
