package com.almenia.sopa.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local file reading cache.
 */
public class FileSystemCache {

    /**
     * Entries stay until remove is called; nothing checks file timestamps, so callers must evict
     * on change.
     */
    private final static Map<Path, String> files = new ConcurrentHashMap<>();

    /**
     * Synchronized with remove, so an eviction never falls between reading a file and caching it.
     */
    public static synchronized String read(Path path) throws IOException {
        var content = files.get(path);
        if (content == null) {
            content = Files.readString(path);
            files.put(path, content);
        }
        return content;
    }

    public static synchronized void remove(Path path) {
        // Evicts the path and everything below it, so removing a folder drops all its cached
        // files.
        files.keySet().removeIf(cached -> cached.startsWith(path));
    }

}
