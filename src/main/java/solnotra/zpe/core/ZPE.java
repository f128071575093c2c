package solnotra.zpe.core;

import org.mindrot.jbcrypt.BCrypt;
import solnotra.generic.JBPair;
import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.zen.YASSExecutablePage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Properties;

/**
 * The start class of the interpreter and the place its messages are printed from.
 * <p>
 * Usage: {@code java -jar zpe.jar FILE.yas [arg ...]}, {@code --compile FILE.yas [-o OUT.yex]
 * [--passcode P]}, {@code FILE.yex [--passcode P] [arg ...]}, {@code --debug [PORT] FILE.yas
 * [arg ...]} and {@code --transpile TRANSPILER_CLASS FILE.yas [CLASS_NAME]}
 */
public class ZPE {

    /**
     * The value of anything undefined
     */
    public static final ZPEType UNDEFINED = new Undefined();

    /**
     * Set by a host that handles the start-up itself; settings are then not loaded again
     */
    public static boolean IGNORE_STARTUP = false;

    private static final ThreadLocal<ZPERuntimeEnvironment> ACTIVE_RUNTIME = new ThreadLocal<>();

    /**
     * Sends the messages printed on this thread to the output of the given runtime.
     */
    static void setActiveRuntime(ZPERuntimeEnvironment runtime) {
        ACTIVE_RUNTIME.set(runtime);
    }

    private static PrintStream out() {
        ZPERuntimeEnvironment runtime = ACTIVE_RUNTIME.get();
        return runtime == null ? System.out : runtime.getOut();
    }

    /**
     * Error messages go to standard error unless the runtime's output has been redirected.
     */
    private static PrintStream err() {
        PrintStream out = out();
        return out == System.out ? System.err : out;
    }

    public static void print(String text) {
        out().println(text);
        out().flush();
    }

    public static void print() {
        print("");
    }

    /**
     * Prints a warning. From error level 2 a warning is raised as a runtime error instead.
     */
    public static void printWarning(String text) {
        if (ZPEInstance.ERROR_LEVEL >= 2) {
            throw new ZPERuntimeException(text);
        }
        if (ZPEInstance.ERROR_LEVEL >= 1) {
            err().println("Warning: " + text);
        }
    }

    public static void printWarning(String text, String detail) {
        printWarning(text);
        log(detail);
    }

    public static void printError(String text) {
        err().println(text);
        err().flush();
    }

    /**
     * Writes a diagnostic line to standard error at error level 3.
     */
    public static void log(String text) {
        if (ZPEInstance.ERROR_LEVEL >= 3) {
            System.err.println("[log] " + text);
        }
    }

    public static String getBuildVersion() {
        return "1.0";
    }

    public static String getVersionName() {
        return "Solnotra";
    }

    /**
     * The date and time the jar was built, as "yyyy-MM-dd HH:mm", from the resource the Maven build
     * fills in.
     */
    private static String[] built() {
        Properties properties = new Properties();
        try (InputStream in = ZPE.class.getResourceAsStream("build.properties")) {
            properties.load(in);
        } catch (Exception e) {
            log("No build date: " + e);
        }
        return properties.getProperty("built", "unknown unknown").split(" ");
    }

    public static String getBuildDate() {
        return built()[0];
    }

    public static String getBuildTime() {
        return built()[1];
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * True when the command line lacks its file, or the transpiler class and file.
     */
    private static boolean missingArguments(String[] args) {
        if (args.length == 0) {
            return true;
        }
        switch (args[0]) {
            case "--compile":
                return args.length < 2;
            case "--transpile":
                return args.length < 3;
            case "--debug":
                return args.length < (args.length > 1 && args[1].matches("\\d+") ? 3 : 2);
            default:
                return false;
        }
    }

    /**
     * Runs the command line and gives the process exit code.
     */
    static int run(String[] args) {
        if (missingArguments(args)) {
            System.err.println("Usage: java -jar zpe.jar FILE.yas [arg ...]");
            System.err.println("       java -jar zpe.jar --compile FILE.yas [-o OUT.yex] [--passcode P]");
            System.err.println("       java -jar zpe.jar --compile page.ywp");
            System.err.println("       java -jar zpe.jar FILE.yex [--passcode P] [arg ...]");
            System.err.println("       java -jar zpe.jar --debug [PORT] FILE.yas [arg ...]");
            System.err.println("       java -jar zpe.jar --transpile TRANSPILER_CLASS FILE.yas [CLASS_NAME]");
            return 2;
        }
        try {
            ZPEInstance.EXECUTABLE_PATH = new File(ZPE.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
        } catch (Exception ignored) {
        }
        try {
            if (args[0].equals("--compile")) {
                return compile(args);
            }
            if (args[0].equals("--transpile")) {
                return transpile(args);
            }
            boolean debugging = args[0].equals("--debug");
            int port = debugging && args[1].matches("\\d+") ? Integer.parseInt(args[1]) : -1;
            int first = debugging ? (port < 0 ? 1 : 2) : 0;
            String file = args[first++];
            String passcode = null;
            if (args.length > first + 1 && args[first].equals("--passcode")) {
                passcode = args[first + 1];
                first += 2;
            }
            ZPEInstance.SCRIPT_PATH = new File(file);
            ZPEString[] parameters = Arrays.stream(args, first, args.length).map(ZPEString::new).toArray(ZPEString[]::new);
            ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
            setActiveRuntime(runtime);
            if (file.endsWith(".yex")) {
                runtime.runApplication(file, parameters, passcode);
            } else if (port >= 0) {
                runtime.debug(FileHelperFunctions.readFileAsString(file), parameters, true, port);
            } else {
                if (debugging) {
                    // Without a debugger a breakpoint waits for Enter on the console
                    ZPEInstance.USE_ZPE_EVENTS = false;
                    runtime.isDebugging = true;
                }
                runtime.interpret(FileHelperFunctions.readFileAsString(file), parameters);
            }
            return 0;
        } catch (ExitHalt e) {
            return e.code;
        } catch (IOException e) {
            System.err.println("Cannot read the file " + e.getMessage());
        } catch (CompileException e) {
            System.err.println("Compile error: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        }
        return 1;
    }

    /**
     * Runs {@code --transpile TRANSPILER_CLASS FILE.yas [CLASS_NAME]} and prints the result. The
     * transpiler class is loaded from the class path or from a jar in the plug-in directory.
     */
    private static int transpile(String[] args) throws Exception {
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        setActiveRuntime(runtime);
        File[] jars = ZPEPluginManager.pluginJars();
        URL[] urls = new URL[jars == null ? 0 : jars.length];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = jars[i].toURI().toURL();
        }
        ZPESyntaxTranspiler transpiler = null;
        try {
            ClassLoader loader = new URLClassLoader(urls, ZPE.class.getClassLoader());
            transpiler = (ZPESyntaxTranspiler) loader.loadClass(args[1]).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            log("Could not load the transpiler " + args[1] + ": " + e);
        }
        String className = args.length > 3 ? args[3] : new File(args[2]).getName().replaceAll("\\.[^.]*$", "");
        print(runtime.convertCode(FileHelperFunctions.readFileAsString(args[2]), className, transpiler));
        return 0;
    }

    /**
     * Runs {@code --compile FILE [-o OUT] [--passcode P]}; a web page {@code page.ywp} is
     * compiled to {@code page.yep}.
     */
    private static int compile(String[] args) throws Exception {
        String file = args[1];
        if (file.endsWith(".ywp")) {
            print("Compiled " + file + " to " + YASSExecutablePage.compile(file));
            return 0;
        }
        String output = file.replaceAll("\\.[^.\\/]*$", "") + ".yex";
        String passcode = null;
        for (int i = 2; i + 1 < args.length; i += 2) {
            if (args[i].equals("-o")) {
                output = args[i + 1];
            } else if (args[i].equals("--passcode")) {
                passcode = args[i + 1];
            }
        }
        YASSCompiler.YASSCompiledExecutable executable = compileApplication(FileHelperFunctions.readFileAsString(file), passcode);
        try (ObjectOutputStream writer = new ObjectOutputStream(new FileOutputStream(output))) {
            writer.writeObject(executable);
        } catch (IOException e) {
            System.err.println("Cannot write the file " + e.getMessage());
            return 1;
        }
        print("Compiled " + file + " to " + output);
        return 0;
    }

    /**
     * Compiles a program into the form {@link ZPERuntimeEnvironment#openCompiledFile} reads: its
     * functions, structures, records, global variables (with their values) and modules. With a
     * passcode the program is encrypted and only the passcode's hash is kept.
     *
     * @param code     the YASS code
     * @param passcode the passcode, or null
     * @return the compiled application
     */
    static YASSCompiler.YASSCompiledExecutable compileApplication(String code, String passcode) throws Exception {
        IAST root = new YASSCompiler().compile(code);
        YASSCompiledProgram program = new YASSCompiledProgram();
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        runtime.pushToCallStack(runtime.globalFunction);
        for (IAST node = root.next; node != null; node = node.next) {
            if (node.type == 12) {
                IAST wrapper = new IAST();
                wrapper.scope = node.scope;
                wrapper.next = detach(node);
                program.functions.add(new JBPair<>(node.id, wrapper));
            } else if (node.type == 64) {
                program.structures.add(new JBPair<>(node.id, new AbstractStructure(null, node.id, (IAST) node.value, node.scope, node.middle != null ? node.middle.id : "")));
            } else if (node.type == 110) {
                program.record_structures.add(new JBPair<>(node.id, new AbstractRecord(node.id, (IAST) node.value, node.scope)));
            } else if (node.type == 16) {
                ZPEType value = node.value instanceof IAST ? runtime.evaluateExpression((IAST) node.value, runtime.globalFunction) : new ZPEString(String.valueOf(node.value));
                program.variables.add(new JBPair<>(node.middle.id, value));
            } else if (node.type == -17) {
                program.modules.add(new JBPair<>(node.id, (IAST) node.value));
            }
        }
        YASSCompiler.YASSCompiledExecutable executable = new YASSCompiler.YASSCompiledExecutable();
        if (passcode == null) {
            executable.program = program;
        } else {
            executable.passcode = BCrypt.hashpw(passcode, BCrypt.gensalt());
            executable.program = HelperFunctions.writeEncryptedObject(program, HelperFunctions.padString(passcode, passcode.length() > 16 ? 32 : 16));
        }
        return executable;
    }

    /**
     * Copies a statement without the statements that follow it.
     */
    private static IAST detach(IAST node) {
        IAST copy = new IAST(node.type);
        copy.id = node.id;
        copy.value = node.value;
        copy.scope = node.scope;
        copy.returnTypes = node.returnTypes;
        copy.left = node.left;
        copy.middle = node.middle;
        return copy;
    }
}
