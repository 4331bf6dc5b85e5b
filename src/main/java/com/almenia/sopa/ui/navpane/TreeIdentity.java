package com.almenia.sopa.ui.navpane;

import com.almenia.sopa.data.yaml.Kind;

import java.nio.file.Path;

/**
 * Identifies a tree item by its kind and file path. Equality is by value.
 */
public record TreeIdentity(Kind kind, Path path) {

    /**
     * The form is "kind:path". fromString reverses it, splitting at the first ':'.
     */
    public String toString() {
        return kind.name() + ":" + path.toString();
    }

    public static TreeIdentity fromString(String string) {
        // limit the split so paths containing ':' (e.g. drive letters) stay whole
        var split = string.split(":", 2);
        return new TreeIdentity(Kind.valueOf(split[0]), Path.of(split[1]));
    }
}
