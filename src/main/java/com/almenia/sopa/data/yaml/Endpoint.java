/*
 * Holds only the SOAP version used to call one endpoint; an instance made without arguments
 * defaults to SOAP 1.1, the same default Project uses.
 */
package com.almenia.sopa.data.yaml;

import com.almenia.sopa.soap.SoapVersion;

/**
 * One endpoint of a project, keyed by its URL in the project's endpoints map.
 */
public class Endpoint {
    private SoapVersion version = SoapVersion.ONE_ONE;

    public Endpoint() {
    }

    public Endpoint(SoapVersion version) {
        this.version = version;
    }

    public SoapVersion getVersion() {
        return version;
    }

    public void setVersion(SoapVersion version) {
        this.version = version;
    }
}
