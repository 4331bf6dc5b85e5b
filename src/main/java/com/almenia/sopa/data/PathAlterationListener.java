/*
 * Adapts the commons-io file listener to Path-based callbacks. Directory events and observer start
 * and stop do nothing. Each File-based file callback converts its argument with toPath and calls
 * the matching Path overload. The Path overloads throw UnsupportedOperationException unless a
 * subclass overrides them, so a subclass must override each kind of file event its observer can
 * report.
 */
package com.almenia.sopa.data;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;

public abstract class PathAlterationListener implements FileAlterationListener {
    @Override
    public void onDirectoryChange(final File directory) {
        // Ignore directories
    }

    @Override
    public void onDirectoryCreate(final File directory) {
        // Ignore directories
    }

    @Override
    public void onDirectoryDelete(final File directory) {
        // Ignore directories
    }

    public void onFileChange(final Path file) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void onFileChange(final File file) {
        onFileChange(file.toPath());
    }

    public void onFileCreate(final Path file) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void onFileCreate(final File file) {
        onFileCreate(file.toPath());
    }

    public void onFileDelete(final Path file) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void onFileDelete(final File file) {
        onFileDelete(file.toPath());
    }

    /**
     * Subclasses can override this to act once at the end of every observer check.
     */
    @Override
    public void onStart(final FileAlterationObserver observer) {
        // Do nothing
    }

    @Override
    public void onStop(final FileAlterationObserver observer) {
        // Do nothing
    }
}
