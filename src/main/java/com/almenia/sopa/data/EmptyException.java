/*
 * Path-bound repository error that adds no state and forwards its path and message to
 * RepositoryException.
 */
package com.almenia.sopa.data;

import java.nio.file.Path;

public class EmptyException extends RepositoryException {

    public EmptyException(Path path, String message) {
        super(path, message);
    }

}
