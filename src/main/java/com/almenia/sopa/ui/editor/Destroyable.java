package com.almenia.sopa.ui.editor;

/** Tears down a node's event listeners before it is replaced in the viewer. */
public interface Destroyable {

    /**
     * Called by the editor pane on the old content just before it is swapped out.
     */
    void destroy();
}
