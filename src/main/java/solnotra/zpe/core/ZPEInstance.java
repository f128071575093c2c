package solnotra.zpe.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * The settings and shared state of the interpreter. {@link ZPEStartup#loadSettings()} fills the
 * settings from the settings file.
 */
public class ZPEInstance {

    /**
     * How much the runtime reports: 0 nothing, 1 warnings, 2 warnings are raised as errors, 3 also
     * Java stack traces
     */
    public static int ERROR_LEVEL = 1;
    public static boolean EXPERIMENTAL = false;
    public static boolean CASE_INSENSITIVE = false;
    public static boolean SHOW_COMPILE_COMPLETE_MESSAGE = false;
    public static boolean USE_ZPE_EVENTS = false;
    public static boolean OPTION_BASE_1 = false;
    public static String CHATGPT_MODEL = "gpt-4o-mini";

    public static boolean USE_FILE_CACHE = true;
    public static boolean DISABLE_FILE_CACHE = false;
    public static long FILE_CACHE_MAX_MEMORY = 64L * 1024 * 1024;
    public static int FILE_CACHE_MAX_COUNT = 256;

    public static Collection<String> DISABLED_OBJECTS = new ArrayList<>();
    public static Collection<String> DISABLED_FUNCTIONS = new ArrayList<>();
    public static Collection<String> DISABLED_MODULES = new ArrayList<>();
    public static Collection<String> IMPORTED_YASS_LIBRARIES = new ArrayList<>();

    public static String PLUGIN_DIRECTORY = System.getProperty("user.home") + "/.zpe/plugins";
    /**
     * Where libraries are looked for; it ends with a separator
     */
    public static String ZPE_LIBRARY_IMPORT_DIRECTORY = System.getProperty("user.home") + "/.zpe/libraries/";

    public static String EXECUTABLE_PATH = "";
    public static String CWD = System.getProperty("user.dir");
    public static String DOCUMENT_ROOT = "";
    public static File SCRIPT_PATH = new File("");
    public static Date StartTime = new Date();

    public static Map<String, Class<? extends ZPEStructure>> BUILT_IN_STRUCTURES = null;
    public static YASSPredefinedFunctions BUILT_IN_COMMANDS = null;
    /**
     * Statements run before every program, or null
     */
    public static IAST AUTO_PREPEND = null;

    public static boolean getOptionBase1Property() {
        return OPTION_BASE_1;
    }

    public static String getChatGPTModel() {
        return CHATGPT_MODEL;
    }
}
