/*
 * A bean for one step: name, active flag, endpoint, SOAP action, headers, payload, assertions and
 * extractions. Every field starts as an empty value rather than null, and a new step is active.
 */
package com.almenia.sopa.data.yaml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contents of step.yml: one SOAP call, with the checks made on its response and the properties
 * extracted from it (property name to XPath).
 */
public class Step {
    private String name = "";
    private boolean active = true;
    private String endpoint = "";
    private String action = "";
    /**
     * LinkedHashMap keeps headers in the order they were added.
     */
    private Map<String, String> headers = new LinkedHashMap<>();
    private String payload = "";
    /**
     * Returned live by getAssertions and has no setter, so assertions are added or removed on this
     * very list.
     */
    private List<Assertion> assertions = new ArrayList<>();
    /**
     * Maps property name to XPath in insertion order; unlike headers and assertions, it can be
     * replaced whole through setExtractions.
     */
    private Map<String, String> extractions = new LinkedHashMap<>();

    public Step() {
    }

    public Step(String name) {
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

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public List<Assertion> getAssertions() {
        return assertions;
    }

    public Map<String, String> getExtractions() {
        return extractions;
    }

    /**
     * Keeps a reference to the given map, not a copy, so later changes made through that map show
     * up in the step.
     */
    public void setExtractions(Map<String, String> extractions) {
        this.extractions = extractions;
    }
}
