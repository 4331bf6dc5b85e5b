/*
 * Checked exception for a placeholder key that has no value in the property map; getMissingKey
 * returns that key.
 */
package com.almenia.sopa.soap;

public class PropertyMissingException extends Exception {
    private String missingKey;

    public PropertyMissingException(String message, String missingKey) {
        super(message);
        this.missingKey = missingKey;
    }

    public String getMissingKey() {
        return missingKey;
    }
}
