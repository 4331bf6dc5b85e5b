/*
 * A bean for a project's settings: format version, name, endpoints with their SOAP versions, and
 * headers. Both maps are returned live, so callers edit them in place.
 */
package com.almenia.sopa.data.yaml;

import com.almenia.sopa.migrations.Migration;
import com.almenia.sopa.soap.SoapVersion;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contents of project.yml. A new project starts at the current format version, so it is never
 * migrated.
 */
public class Project {
    /**
     * Stored as the text of Migration.VERSION, so a value of 2 is kept as "2".
     */
    private String version = String.valueOf(Migration.VERSION);
    private String name = "";
    /**
     * LinkedHashMap keeps endpoints in the order they were added.
     */
    private Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private Map<String, String> headers = new LinkedHashMap<>();

    public Project() {
    }

    /**
     * Every endpoint given starts as SOAP 1.1.
     */
    public Project(String name, List<String> endpoints) {
        this.name = name;
        // Keys are stripped, so an endpoint given with surrounding spaces is stored without them;
        // a repeated endpoint keeps a single entry.
        endpoints.forEach(endpoint -> this.endpoints.put(endpoint.strip(), new Endpoint(SoapVersion.ONE_ONE)));
    }

    /**
     * The SOAP version recorded for the endpoint, or SOAP 1.1 when the project does not list it.
     */
    public SoapVersion versionOf(String endpoint) {
        // The lookup strips too, so padded input still matches. Keys put through getEndpoints
        // without stripping need an exact match.
        var listed = endpoints.get(endpoint.strip());
        return listed == null ? SoapVersion.ONE_ONE : listed.getVersion();
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Endpoint> getEndpoints() {
        return endpoints;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
