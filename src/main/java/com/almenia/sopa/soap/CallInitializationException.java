/*
 * Checked exception raised when a call cannot be built, tagging through MissingField which
 * required input was absent; each constant carries a Spanish title for display.
 */
package com.almenia.sopa.soap;

public class CallInitializationException extends Exception {
    public enum MissingField {
        None("error de programa"),
        Endpoint("endpoint"),
        ActionAndBody("accion y cuerpo");
        private final String title;

        MissingField(String title) {this.title = title;}
        public String getTitle() {return title;}
    }

    private MissingField missingField;

    public CallInitializationException(String message, MissingField missingField) {
        super(message);
        this.missingField = missingField;
    }

    public MissingField getMissingField() {
        return missingField;
    }
}
