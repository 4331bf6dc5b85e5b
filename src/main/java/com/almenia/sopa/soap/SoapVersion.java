/*
 * Maps SOAP version labels to enum constants, which Jackson writes as their title and reads back
 * from a title.
 */
package com.almenia.sopa.soap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SoapVersion {
    ONE_ONE("1.1"), ONE_TWO("1.2");

    private final String title;

    SoapVersion(String title) {
        this.title = title;
    }

    @JsonValue
    public String getTitle() {
        return title;
    }

    @JsonCreator
    public static SoapVersion ofTitle(String title) {
        // A null title never matches and reaches the exception; " 1.2 " strips to "1.2" and
        // returns ONE_TWO.
        for (var version : values())
            if (version.title.equals(title == null ? null : title.strip()))
                return version;
        throw new IllegalArgumentException("SOAP version must be 1.1 or 1.2, not %s.".formatted(title));
    }
}
