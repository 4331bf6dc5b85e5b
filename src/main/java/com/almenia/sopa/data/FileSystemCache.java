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
     * Two threads missing at once may both read the file; the last put wins, which is harmless for
     * identical content.
     */
    public static String read(Path path) throws IOException {
        var content = files.get(path);
        if (content == null) {
            content = Files.readString(path);
            files.put(path, content);
        }
        return content;
    }

    public static void remove(Path path) {
        // Evicts the path and everything below it, so removing a folder drops all its cached
        // files.
        files.keySet().removeIf(cached -> cached.startsWith(path));
    }

}
