package solnotra.zpe.zen;

import solnotra.vws.VelocityHandlerData;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.YASSCompiler;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPEPluginManager;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs YASS web pages. A page is HTML with YASS code between {@code <?yas} and {@code ?>}: the
 * text outside these delimiters is sent as it is and what the code prints lands in its place.
 * Each {@code @@NAME} entry of the variables given to a page is seen by its code as
 * {@code $_NAME}. Page code has three more built-ins: {@code echo(value, ...)} prints its
 * arguments without a new line, {@code set_header(name, value)} adds a response header and
 * {@code set_cookie(name, value)} sets a cookie.
 */
public class ZENWebParser {

    static final String OPEN_TAG = "<?yas";
    static final String CLOSE_TAG = "?>";

    /**
     * The module that holds the page built-ins. A compiled page calls each built-in as a method of
     * this module, because the runtime evaluates the arguments of module methods, while it hands
     * custom commands their arguments unevaluated and keeps their evaluation to its own package.
     */
    private static final String MODULE = "ZENWeb";
    private static final Set<String> BUILT_INS = Set.of("echo", "set_header", "set_cookie");

    /**
     * The parser of each runtime that is running a page, so the built-ins can find it
     */
    private static final Map<ZPERuntimeEnvironment, ZENWebParser> RUNNING = new ConcurrentHashMap<>();

    static {
        ZPEModule module = new ZPEModule();
        ZPEModule.addMethod(module, "echo", (values, runtime) -> {
            for (ZPEType value : values) {
                runtime.getOut().print(value);
            }
            runtime.getOut().flush();
            return null;
        });
        ZPEModule.addMethod(module, "set_header", (values, runtime) -> {
            pageOf(runtime, values, "set_header").headers.add(new VelocityHandlerData.Header(values[0].toString(), values[1].toString()));
            return null;
        });
        ZPEModule.addMethod(module, "set_cookie", (values, runtime) -> {
            pageOf(runtime, values, "set_cookie").cookies.put(values[0].toString(), values[1].toString());
            return null;
        });
        ZPEPluginManager.IMPORTED_MODULES.put(MODULE, module);
    }

    private final int permissionLevel;
    private final List<VelocityHandlerData.Header> headers = new ArrayList<>();
    private final HashMap<String, String> cookies = new HashMap<>();
    private ZPEMap session = new ZPEMap();

    /**
     * @param permissionLevel the permission level of the runtime that runs the pages
     */
    public ZENWebParser(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /**
     * Runs a page.
     *
     * @param content   the page source
     * @param variables the values the page sees, keyed {@code @@NAME} for {@code $_NAME}
     * @return what the page outputs
     */
    public String parse(String content, HashMap<String, ZPEType> variables) throws CompileException, BreakPointHalt {
        return runCompiledWebpage(compilePage(content), variables);
    }

    /**
     * Runs a compiled page. An error or {@code exit()} ends the page; what it printed until then is
     * sent, followed by the error message.
     *
     * @param structure the page's tree, as {@link YASSExecutablePage#getStructure()} gives it
     * @param variables the values the page sees, keyed {@code @@NAME} for {@code $_NAME}
     * @return what the page outputs
     */
    public String runCompiledWebpage(IAST structure, HashMap<String, ZPEType> variables) throws BreakPointHalt {
        headers.clear();
        cookies.clear();
        Map<String, ZPEType> globals = new HashMap<>();
        for (Map.Entry<String, ZPEType> entry : variables.entrySet()) {
            String name = entry.getKey();
            globals.put(name.startsWith("@@") ? "$_" + name.substring(2) : name, entry.getValue());
        }
        // Assignments to $_SESSION["name"] change this map in place.
        if (variables.get("@@SESSION") instanceof ZPEMap) {
            session = (ZPEMap) variables.get("@@SESSION");
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(permissionLevel);
        runtime.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        RUNNING.put(runtime, this);
        try {
            ZPEKit.runCompiled(runtime, structure, globals);
        } catch (ExitHalt e) {
            // exit() ends the page
        } catch (ZPERuntimeException e) {
            runtime.getOut().println("Error: " + e.getMessage());
        } finally {
            RUNNING.remove(runtime);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * @return the headers the last page set
     */
    public List<VelocityHandlerData.Header> getHeaders() {
        return headers;
    }

    /**
     * @return the cookies the last page set, name to value
     */
    public HashMap<String, String> getCookies() {
        return cookies;
    }

    /**
     * @return the session map after the last page ran
     */
    public ZPEMap getSession() {
        return session;
    }

    /**
     * Compiles a page into one tree: each code part is compiled and each text part becomes a call
     * of the echo command with the text as a string literal, all chained in page order.
     *
     * @param content the page source
     * @return the root node, whose next is the first statement
     */
    static IAST compilePage(String content) throws CompileException {
        IAST root = new IAST();
        IAST last = root;
        int position = 0;
        while (position < content.length()) {
            int open = content.indexOf(OPEN_TAG, position);
            String text = content.substring(position, open < 0 ? content.length() : open);
            if (!text.isEmpty()) {
                IAST literal = new IAST((byte) 8);
                literal.value = text;
                IAST call = new IAST((byte) 3);
                call.id = MODULE + "~echo";
                call.value = literal;
                last.next = call;
                last = call;
            }
            if (open < 0) {
                break;
            }
            int start = open + OPEN_TAG.length();
            int close = content.indexOf(CLOSE_TAG, start);
            int end = close < 0 ? content.length() : close;
            String code = content.substring(start, end);
            if (!code.isBlank()) {
                IAST compiled = new YASSCompiler().compile(code);
                if (compiled.next != null) {
                    callBuiltInsThroughModule(compiled.next);
                    last.next = compiled.next;
                    last = IAST.getLast(compiled.next);
                }
            }
            position = close < 0 ? end : end + CLOSE_TAG.length();
        }
        return root;
    }

    private static ZENWebParser pageOf(ZPERuntimeEnvironment runtime, ZPEType[] values, String command) {
        ZENWebParser page = RUNNING.get(runtime);
        if (page == null) {
            throw new ZPERuntimeException(command + " can only be used in a web page");
        }
        if (values.length != 2) {
            throw new ZPERuntimeException(command + " needs a name and a value");
        }
        return page;
    }

    /**
     * Renames every call of a page built-in in a tree to a call of the module method of that name.
     */
    private static void callBuiltInsThroughModule(IAST node) {
        for (; node != null; node = node.next) {
            if (node.type == 3 && BUILT_INS.contains(node.id)) {
                node.id = MODULE + "~" + node.id;
            }
            callBuiltInsThroughModule(node.left);
            callBuiltInsThroughModule(node.middle);
            if (node.value instanceof IAST) {
                callBuiltInsThroughModule((IAST) node.value);
            }
        }
    }
}
