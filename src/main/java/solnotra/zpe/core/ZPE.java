package solnotra.zpe.core;

import solnotra.helpers.FileHelperFunctions;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEString;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * The start class of the interpreter and the place its messages are printed from.
 * <p>
 * Usage: {@code java -jar zpe.jar FILE.yas [arg ...]}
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

    public static String getBuildDate() {
        return "2026-12-18";
    }

    public static String getBuildTime() {
        return "12:00";
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("Usage: java -jar zpe.jar FILE.yas [arg ...]");
            System.exit(2);
        }
        System.exit(run(args));
    }

    /**
     * Runs the command line and gives the process exit code.
     */
    static int run(String[] args) {
        String file = args[0];
        ZPEInstance.SCRIPT_PATH = new File(file);
        try {
            ZPEInstance.EXECUTABLE_PATH = new File(ZPE.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
        } catch (Exception ignored) {
        }
        ZPEString[] parameters = Arrays.stream(args, 1, args.length).map(ZPEString::new).toArray(ZPEString[]::new);
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        setActiveRuntime(runtime);
        try {
            runtime.interpret(FileHelperFunctions.readFileAsString(file), parameters);
            return 0;
        } catch (IOException e) {
            System.err.println("Cannot read " + file + ": " + e.getMessage());
        } catch (CompileException e) {
            System.err.println("Compile error: " + e.getMessage());
        } catch (ExitHalt e) {
            return e.code;
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        }
        return 1;
    }
}
