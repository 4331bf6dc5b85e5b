/*
 * Extends IOException, so code that already handles I/O failures catches it too; both constructors
 * keep the path for getPath, and the second also chains the underlying cause.
 */
package com.almenia.sopa.data;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Signals a failure reading or writing a project file or folder; carries the offending path.
 */
public class RepositoryException extends IOException {

    private final Path path;

    public RepositoryException(Path path, String message) {
        super(message);
        this.path = path;
    }

    public RepositoryException(Path path, String message, Throwable cause) {
        super(message, cause);
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

}
