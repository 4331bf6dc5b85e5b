/*
 * Declares three lower-case constants: project, testcase and step.
 */
package com.almenia.sopa.data.yaml;

public enum Kind {
    project, testcase, step
}
