package solnotra.zpe.core;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the compiled trees of script files so that a file run again in the same process is not
 * compiled again. An entry is dropped when its file changes.
 */
public class ZPEPerformanceEnhancedCache {

    private static ZPEPerformanceEnhancedCache cache = null;

    private final Map<String, IAST> trees = new HashMap<>();
    private final Map<String, Long> modified = new HashMap<>();

    public static synchronized ZPEPerformanceEnhancedCache getCache() {
        if (cache == null) {
            cache = new ZPEPerformanceEnhancedCache();
        }
        return cache;
    }

    private static String key(String path) throws IOException {
        return new File(path).getCanonicalPath();
    }

    public synchronized boolean contains(String path) throws IOException {
        String key = key(path);
        Long time = modified.get(key);
        return time != null && time == new File(key).lastModified();
    }

    public synchronized IAST get(String path) throws IOException {
        return trees.get(key(path));
    }

    public synchronized void add(String path, IAST code) throws IOException {
        String key = key(path);
        trees.put(key, code);
        modified.put(key, new File(key).lastModified());
    }
}
