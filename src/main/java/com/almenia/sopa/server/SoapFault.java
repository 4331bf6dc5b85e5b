/*
 * An unchecked exception that carries a SOAP fault code and an HTTP status, where a status of 0
 * lets the server choose one from the SOAP version and the code; client builds a CLIENT fault with
 * status 0.
 */
package com.almenia.sopa.server;

public class SoapFault extends RuntimeException {

    public enum Code {CLIENT, SERVER, VERSION_MISMATCH}

    private final Code code;
    private final int httpStatus;

    public SoapFault(Code code, String message, int httpStatus) {
        super(message);
        this.code = code;
        this.httpStatus = httpStatus;
    }

    public static SoapFault client(String message) {
        return new SoapFault(Code.CLIENT, message, 0);
    }

    public Code getCode() {
        return code;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
