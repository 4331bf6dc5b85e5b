/*
 * Repository error tied to a path; it only forwards the path and message to RepositoryException.
 */
package com.almenia.sopa.data;

import java.nio.file.Path;

public class DoesNotExistException extends RepositoryException {

    public DoesNotExistException(Path path, String message) {
        super(path, message);
    }

}
