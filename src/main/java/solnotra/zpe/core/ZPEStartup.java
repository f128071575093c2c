/*
 * Reads a properties file and copies any recognised keys onto static fields of ZPEInstance. Each
 * field's current value is the default, so a key that is absent changes nothing. loadSettings runs
 * the work: readSettings finds and parses the file, each scalar is parsed from a trimmed string,
 * and list turns comma-separated keys into collections. The static loaded flag is shared between
 * calls, so when ZPE.IGNORE_STARTUP is set only the first call reads the file.
 */
package solnotra.zpe.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

/**
 * Reads the settings file into {@link ZPEInstance}. The file is
 * {@code ~/.zpe/settings.properties}, or the one named by the system property
 * {@code zpe.settings}; a missing file or key leaves the current value.
 */
public class ZPEStartup {

    /**
     * Set by the first loadSettings call and never cleared; it has an effect only while
     * ZPE.IGNORE_STARTUP is true.
     */
    private static boolean loaded = false;

    static Properties readSettings() {
        Properties settings = new Properties();
        // The zpe.settings system property takes precedence; otherwise the path is built from
        // user.home. A missing file gives empty Properties, so every key falls back to its current
        // value.
        File file = new File(System.getProperty("zpe.settings", System.getProperty("user.home") + "/.zpe/settings.properties"));
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                // A read failure is only logged, so loading continues with whatever settings
                // holds.
                ZPE.log("Could not read the settings file " + file + ": " + e.getMessage());
            }
        }
        return settings;
    }

    /**
     * Loads the settings. A host that set {@link ZPE#IGNORE_STARTUP} keeps the settings loaded
     * the first time.
     */
    public static void loadSettings() {
        if (ZPE.IGNORE_STARTUP && loaded) {
            return;
        }
        // Set before reading, so a later call with IGNORE_STARTUP set returns early even if this
        // read found no file.
        loaded = true;
        Properties settings = readSettings();
        // The current value, as a string, is the default, so a missing key parses back to itself.
        // A present but non-numeric value makes parseInt throw NumberFormatException, and the
        // fields after it are left unassigned.
        ZPEInstance.ERROR_LEVEL = Integer.parseInt(settings.getProperty("error_level", "" + ZPEInstance.ERROR_LEVEL).trim());
        ZPEInstance.PLUGIN_DIRECTORY = settings.getProperty("plugin_directory", ZPEInstance.PLUGIN_DIRECTORY).trim();
        ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY = settings.getProperty("library_directory", ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY).trim();
        // A present key replaces the whole collection rather than adding to it.
        ZPEInstance.DISABLED_FUNCTIONS = list(settings, "disabled_functions", ZPEInstance.DISABLED_FUNCTIONS);
        ZPEInstance.DISABLED_OBJECTS = list(settings, "disabled_objects", ZPEInstance.DISABLED_OBJECTS);
        ZPEInstance.DISABLED_MODULES = list(settings, "disabled_modules", ZPEInstance.DISABLED_MODULES);
        ZPEInstance.USE_FILE_CACHE = Boolean.parseBoolean(settings.getProperty("file_cache", "" + ZPEInstance.USE_FILE_CACHE).trim());
        ZPEInstance.FILE_CACHE_MAX_MEMORY = Long.parseLong(settings.getProperty("file_cache_max_memory", "" + ZPEInstance.FILE_CACHE_MAX_MEMORY).trim());
        ZPEInstance.FILE_CACHE_MAX_COUNT = Integer.parseInt(settings.getProperty("file_cache_max_count", "" + ZPEInstance.FILE_CACHE_MAX_COUNT).trim());
        ZPEInstance.OPTION_BASE_1 = Boolean.parseBoolean(settings.getProperty("option_base_1", "" + ZPEInstance.OPTION_BASE_1).trim());
        ZPEInstance.EXPERIMENTAL = Boolean.parseBoolean(settings.getProperty("experimental", "" + ZPEInstance.EXPERIMENTAL).trim());
        ZPEInstance.CHATGPT_MODEL = settings.getProperty("chatgpt_model", ZPEInstance.CHATGPT_MODEL).trim();
    }

    private static Collection<String> list(Properties settings, String key, Collection<String> current) {
        String value = settings.getProperty(key);
        if (value == null) {
            return current;
        }
        Collection<String> output = new ArrayList<>();
        // Splits on commas and keeps the trimmed non-empty items, so " a, ,b " gives [a, b]; a key
        // set to an empty string yields an empty list, which clears the current one.
        for (String item : Arrays.asList(value.split(","))) {
            if (!item.trim().isEmpty()) {
                output.add(item.trim());
            }
        }
        return output;
    }
}
