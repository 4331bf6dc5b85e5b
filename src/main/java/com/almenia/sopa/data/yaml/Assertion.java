/*
 * A plain bean for one response check, made of a type and two strings. The no-argument constructor
 * and setters let it be filled bean-style, and the full constructor builds it from code.
 */
package com.almenia.sopa.data.yaml;

/**
 * A check on a step's response: the value is what is expected, the expression what selects it
 * (an XPath or a regular expression); each type uses one, both or neither.
 */
public class Assertion {
    public enum Type { httpStatus, contains, xPath, regex, validPerWsdl, notSoapFault, soapFault }

    /**
     * An Assertion made with no arguments is an httpStatus check whose value and expression are
     * empty strings rather than null.
     */
    private Type type = Type.httpStatus;
    private String value = "";
    private String expression = "";

    public Assertion() {
    }

    public Assertion(Type type, String value, String expression) {
        this.type = type;
        this.value = value;
        this.expression = expression;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
