package com.almenia.sopa.ui.navpane.context;

import javafx.scene.control.SeparatorMenuItem;

/**
 * Leaves a vertical gap without line (for delete)
 */
public class TransparentSeparatorMenuItem extends SeparatorMenuItem {
    
    public TransparentSeparatorMenuItem() {
        super();
        // Hiding only the line keeps the separator's height, so the gap stays.
        this.getContent().setOpacity(0.0);
    }
}
