package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads plug-in jars. A plug-in jar names what it offers in a file {@code zpe-plugin.properties}
 * at its root, one line per item: {@code command.NAME=CLASS} (a {@link ZPEPredefinedFunction}),
 * {@code module.NAME=CLASS} (a {@link ZPEModule}) and {@code structure.NAME=CLASS} (a
 * {@link ZPEObject} with a public {@code (ZPERuntimeEnvironment, ZPEPropertyWrapper)}
 * constructor). Each class needs a public constructor; commands and modules take no arguments.
 */
public class ZPEPluginManager {

    public static final Map<String, Class<?>> IMPORTED_STRUCTURES = new ConcurrentHashMap<>();
    public static final Map<String, ZPEModule> IMPORTED_MODULES = new ConcurrentHashMap<>();
    public static final Map<String, ZPEPredefinedFunction> IMPORTED_CUSTOM_COMMANDS = new ConcurrentHashMap<>();

    static boolean startupLoadDone = false;

    /**
     * Loads the items a plug-in jar offers.
     *
     * @param jar the jar file
     * @return the number of items loaded, 0 if there were none or the jar is not a plug-in
     */
    public static int getLibrary(File jar) {
        int count = 0;
        try {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ZPEPluginManager.class.getClassLoader());
            Properties offers = new Properties();
            try (InputStream in = loader.findResource("zpe-plugin.properties").openStream()) {
                offers.load(in);
            }
            for (String key : offers.stringPropertyNames()) {
                String name = key.substring(key.indexOf('.') + 1);
                Class<?> c = loader.loadClass(offers.getProperty(key).trim());
                if (key.startsWith("command.")) {
                    IMPORTED_CUSTOM_COMMANDS.put(name, (ZPEPredefinedFunction) c.getConstructor().newInstance());
                } else if (key.startsWith("module.")) {
                    IMPORTED_MODULES.put(name, (ZPEModule) c.getConstructor().newInstance());
                } else if (key.startsWith("structure.")) {
                    IMPORTED_STRUCTURES.put(name, c);
                } else {
                    continue;
                }
                count++;
            }
        } catch (Exception e) {
            ZPE.log("Could not load the plug-in " + jar + ": " + e);
        }
        return count;
    }

    /**
     * Lists the jars in the plug-in directory.
     *
     * @return the jars, or null if the directory cannot be listed
     */
    static File[] pluginJars() {
        return new File(ZPEInstance.PLUGIN_DIRECTORY).listFiles((dir, name) -> name.endsWith(".jar"));
    }

    /**
     * Loads every jar in the plug-in directory, once per process. The load no longer runs in the
     * background: it ends before this returns, so every item is there when the script starts. The
     * settings are read first, since they name the directory.
     */
    public static synchronized void startBackgroundPluginLoad() {
        if (startupLoadDone) {
            return;
        }
        startupLoadDone = true;
        ZPEStartup.loadSettings();
        File[] jars = pluginJars();
        if (jars == null) {
            return;
        }
        for (File jar : jars) {
            getLibrary(jar);
        }
    }
}
