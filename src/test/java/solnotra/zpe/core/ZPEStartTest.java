/*
 * Runs the command-line entry point ZPE.run with argument arrays and checks both its returned exit
 * status and the combined text written to System.out and System.err. Both streams are swapped for
 * buffers before each test and restored afterwards. run() asserts the status, returns stdout
 * followed by stderr, and clears both buffers, so each call in a test sees only its own output.
 * Scripts are written into a temporary directory for each test. Tests that change process-wide
 * statics or system properties (plug-in directory, start-up flags, settings, System.in) put them
 * back in finally blocks. The debugger tests stand in for an IDE with a loopback socket server on
 * a separate thread.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the start class's command lines, as {@code java -jar zpe.jar …} does: scripts, compiled
 * applications, libraries, plug-ins, settings, debugging and transpiling.
 */
class ZPEStartTest {

    /**
     * Shared by the compile and passcode tests. main receives the command-line arguments after the
     * file, and twice(4) sets the point's $x, so running with "Ann" prints "Hello Ann 8".
     */
    private static final String PROGRAM = String.join("\n",
            "$greeting = \"Hello\"",
            "structure Point {",
            "  $x = 0",
            "  function _construct($x) { this->$x = $x }",
            "}",
            "function twice($n) { return $n * 2 }",
            "function main($args) {",
            "  $p = new Point(twice(4))",
            "  print($greeting & \" \" & $args[0] & \" \" & $p->$x)",
            "}");

    /**
     * JUnit creates this directory fresh for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * JUnit makes a new test instance for each test method by default, so each test starts with
     * empty buffers.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * The original streams are kept so restore() can put them back. Without that, later tests
     * would print into this test's buffers.
     */
    private PrintStream oldOut;
    private PrintStream oldErr;

    @BeforeEach
    void capture() {
        oldOut = System.out;
        oldErr = System.err;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restore() {
        System.setOut(oldOut);
        System.setErr(oldErr);
    }

    /**
     * Files.writeString truncates an existing file, so tests can reuse a name such as "d.yas"
     * within one test.
     */
    private String write(String name, String code) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, code);
        return file.toString();
    }

    /**
     * Runs a command line and gives its output; the captured output is then cleared.
     */
    private String run(int expectedStatus, String... args) {
        // The error output is used as the assertion message, so an unexpected status shows what
        // the program reported.
        assertEquals(expectedStatus, ZPE.run(args), err.toString(StandardCharsets.UTF_8));
        // stdout is placed before stderr, so the text follows that order rather than the order in
        // which lines were written.
        String text = (out.toString(StandardCharsets.UTF_8) + err.toString(StandardCharsets.UTF_8)).replace("\r", "").trim();
        // Clearing here keeps the next run() in the same test from seeing this call's text.
        out.reset();
        err.reset();
        return text;
    }

    @Test
    void runsTopLevelStatementsThenMainWithTheArguments() throws Exception {
        // "first" is printed by top-level code before main runs. The two arguments after the
        // script path reach main as $args[0] and $args[1].
        assertEquals("first\n5\nhello there", run(0, write("script.yas", String.join("\n",
                "function add($a, $b) { return $a + $b }",
                "print(\"first\")",
                "function main($args) {",
                "  print(add(2, 3))",
                "  print($args[0] & \" \" & $args[1])",
                "}")), "hello", "there"));
    }

    @Test
    void compileErrorGivesItsLineAndExitStatusOne() throws Exception {
        assertEquals("Compile error: Line 3: expected ')' but found '}'",
                run(1, write("script.yas", "function main() {\n  print(1\n}")));
    }

    @Test
    void exitEndsTheProgramWithItsCode() throws Exception {
        // The exit(3) code becomes ZPE.run's return value, and "after" is never printed.
        assertEquals("before", run(3, write("script.yas", "print(\"before\")\nexit(3)\nprint(\"after\")")));
    }

    @Test
    void compiledProgramRunsLikeItsSource() throws Exception {
        String source = write("app.yas", PROGRAM);
        String compiled = dir.resolve("out.yex").toString();
        assertEquals("Hello Ann 8", run(0, source, "Ann"));
        // --compile with -o writes the compiled application to the given path. Running that file
        // must print the same as running the source.
        run(0, "--compile", source, "-o", compiled);
        assertEquals("Hello Ann 8", run(0, compiled, "Ann"));
        assertEquals("Error: The file is not an executable compiled application.", run(1, write("junk.yex", "not compiled")));
        // Without -o, the compiled file is written beside the source with a .yex extension, which
        // is why empty.yex is read next.
        run(0, "--compile", write("empty.yas", "$a = 1"));
        assertEquals("Error: The program has no main or start function.", run(1, dir.resolve("empty.yex").toString()));
    }

    @Test
    void passcodeIsNeededToRunAProtectedProgram() throws Exception {
        String compiled = dir.resolve("secret.yex").toString();
        // A program compiled with --passcode will only run when the same passcode is given. A
        // missing passcode and a wrong one give the same error.
        run(0, "--compile", write("app.yas", PROGRAM), "-o", compiled, "--passcode", "opensesame");
        assertEquals("Error: The passcode is missing or incorrect.", run(1, compiled, "Ann"));
        assertEquals("Error: The passcode is missing or incorrect.", run(1, compiled, "--passcode", "wrong", "Ann"));
        assertEquals("Hello Ann 8", run(0, compiled, "--passcode", "opensesame", "Ann"));
        // Recompiling with a non-ASCII passcode overwrites secret.yex. The close ASCII spelling
        // "passwort" is rejected.
        run(0, "--compile", dir.resolve("app.yas").toString(), "-o", compiled, "--passcode", "pässwörd");
        assertEquals("Error: The passcode is missing or incorrect.", run(1, compiled, "--passcode", "passwort", "Ann"));
        assertEquals("Hello Ann 8", run(0, compiled, "--passcode", "pässwörd", "Ann"));
    }

    @Test
    void importedLibraryFunctionsAndStructuresCanBeUsed() throws Exception {
        String library = write("shapes.yas", "function area($w, $h) { return $w * $h }\nstructure Box {\n  $size = 3\n}");
        run(0, "--compile", library);
        // The import names the library by its path without the extension.
        String name = library.replace(".yas", "");
        assertEquals("12 3", run(0, write("use.yas", "import \"" + name + "\"\n$b = new Box()\nprint(area(3, 4), \" \", $b->$size)")));
        // The "as" form makes the library usable as a structure whose instance exposes the
        // library's functions.
        assertEquals("20", run(0, write("alias.yas", "import \"" + name + "\" as Shapes\n$s = new Shapes()\nprint($s->area(4, 5))")));
    }

    @Test
    void pluginJarItemsCanBeUsedAfterImportAndFromStartUp() throws Exception {
        // Plug-ins are looked up in the temporary directory. The old directory is restored in the
        // finally block.
        String oldDirectory = ZPEInstance.PLUGIN_DIRECTORY;
        ZPEInstance.PLUGIN_DIRECTORY = dir.toString();
        // The jar holds only zpe-plugin.properties, which maps a command, a module and a structure
        // name to classes already on the test classpath. try-with-resources closes the jar so it
        // is complete before any load.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("shouting.jar")))) {
            jar.putNextEntry(new JarEntry("zpe-plugin.properties"));
            jar.write(("command.upper=solnotra.zpe.core.PluginUpperCommand\nmodule.Calc=solnotra.zpe.core.PluginUpperCommand$Calc\n"
                    + "structure.Bag=solnotra.zpe.core.objects.PairObject\n").getBytes(StandardCharsets.UTF_8));
        }
        String uses = "function main() {\n  print(upper(\"quiet please\"))\n  print(Calc~cube(3))\n  print(new Bag())\n}";
        boolean loaded = ZPEPluginManager.startupLoadDone;
        try {
            // With start-up loading marked as done, the first run can only get the plug-in through
            // its import statement. After forgetPlugin() and setting the flag to false, the second
            // script has no import and must get the same items from start-up loading.
            ZPEPluginManager.startupLoadDone = true;
            assertEquals("QUIET PLEASE\n27\nOBJECT: {Pair}", run(0, write("p.yas", "import \"shouting\"\n" + uses)));
            forgetPlugin();
            ZPEPluginManager.startupLoadDone = false;
            assertEquals("QUIET PLEASE\n27\nOBJECT: {Pair}", run(0, write("s.yas", uses)));
        } finally {
            ZPEInstance.PLUGIN_DIRECTORY = oldDirectory;
            ZPEPluginManager.startupLoadDone = loaded;
            forgetPlugin();
        }
    }

    /**
     * Removes the plug-in's names from the static registries so neither the next run in the test
     * nor later tests find them already loaded.
     */
    private static void forgetPlugin() {
        ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.remove("upper");
        ZPEPluginManager.IMPORTED_MODULES.remove("Calc");
        ZPEPluginManager.IMPORTED_STRUCTURES.remove("Bag");
    }

    @Test
    void settingsFileIsReadAtStartUp() throws Exception {
        // The settings file path is passed through the zpe.settings system property.
        // IGNORE_STARTUP is set to false so start-up handling takes place, and BUILT_IN_STRUCTURES
        // is set to null before and after so no value from another run is used.
        String settings = write("settings.properties", "option_base_1=true\ndisabled_functions=exit\ndisabled_objects=Date\n");
        System.setProperty("zpe.settings", settings);
        ZPE.IGNORE_STARTUP = false;
        ZPEInstance.BUILT_IN_STRUCTURES = null;
        try {
            // With option_base_1, $s[1] is the first character "a". The disabled exit only prints
            // a warning, so the status stays 0 instead of 4.
            assertEquals("a\nWarning: The function `exit` is disabled by the system properties.", run(0, write("s.yas", "$s = \"abc\"\nprint($s[1])\nexit(4)")));
            // Pair is still available, but the disabled Date object is reported as not found.
            assertEquals("OBJECT: {Pair}\nWarning: Structure Date not found.", run(0, write("d.yas", "print(new Pair())\n$d = new Date()")));
        } finally {
            System.clearProperty("zpe.settings");
            // Resets each static the settings file changed, so later tests run with the defaults.
            ZPEInstance.OPTION_BASE_1 = false;
            ZPEInstance.DISABLED_FUNCTIONS.clear();
            ZPEInstance.DISABLED_OBJECTS.clear();
            ZPEInstance.BUILT_IN_STRUCTURES = null;
        }
    }

    /**
     * The breakpoint comes before $j is assigned, so each pause in an iteration sees $j from the
     * previous iteration or none at all.
     */
    private static final String LOOP = String.join("\n",
            "function main($args) {",
            "  for ($i = 0; $i < 3; $i++) {",
            "    breakpoint",
            "    $j = $i * 10",
            "    print(\"i is \" & $i)",
            "  }",
            "}");

    /**
     * Runs the script under a debugger that gives the answers in turn, checks the output and
     * status, and gives the events it received.
     */
    private List<String> debug(String script, int status, String output, String... answers) throws Exception {
        // The IDE thread adds events while the test thread reads them after run() returns, so a
        // thread-safe list is used.
        List<String> events = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port, with a backlog of one and a loopback address only.
        try (ServerSocket debugger = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread ide = new Thread(() -> {
                try (Socket program = debugger.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(program.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter reply = new PrintWriter(program.getOutputStream(), true);
                    for (String event; (event = in.readLine()) != null; ) {
                        events.add(event);
                        // Each line the program sends is one event, answered by the answer at the
                        // same position: the first event gets answers[0].
                        reply.println(answers[events.size() - 1]);
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread cannot keep the JVM alive if it is still blocked reading.
            ide.setDaemon(true);
            ide.start();
            // The port is passed as text after --debug. Closing the server when the try block ends
            // also ends the IDE thread's connection.
            assertEquals(output, run(status, "--debug", "" + debugger.getLocalPort(), script));
        }
        return events;
    }

    @Test
    void debuggerSeesBreakpointVariablesAndStepsResumesOrStops() throws Exception {
        // Trace: answer "1" steps, so the second event is still in iteration 0 with no $j. Answer
        // "0" resumes, "i is 0" is printed, and the third event has $i 1 and $j 0. Answer "2"
        // stops the program with status 3 before "i is 1".
        List<String> events = debug(write("d.yas", LOOP), 3, "i is 0", "1", "0", "2");
        assertEquals(3, events.size());
        // The step pauses before the next statement, so $j is not yet set
        for (String event : events.subList(0, 2)) {
            assertTrue(event.startsWith("breakpoint {variables : {$i: {id: $i, value: 0,"), event);
            assertFalse(event.contains("$j"), event);
        }
        assertTrue(events.get(2).contains("$i: {id: $i, value: 1,") && events.get(2).contains("$j: {id: $j, value: 0,"), events.get(2));
        int free;
        // Opening and closing a server gives a port with nothing listening, so the connection
        // attempt fails with status 1.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            free = closed.getLocalPort();
        }
        assertEquals("Error: The debugger on port " + free + " could not be reached.", run(1, "--debug", "" + free, write("d.yas", LOOP)));
    }

    @Test
    void breakpointInAStructureMethodSeesTheObjectsFields() throws Exception {
        String script = write("m.yas", String.join("\n", "structure Meter {", "  $level = 1",
                "  function raise($by) { this->$level = this->$level + $by; breakpoint; return this->$level }", "}",
                "function main() { $m = new Meter(); print($m->raise(4)) }"));
        // The preemptive timeout fails the test instead of letting it hang if the debugger
        // exchange stalls. Answer "0" resumes, and the event shows $level already at 1+4=5.
        List<String> events = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> debug(script, 0, "5", "0"));
        assertTrue(events.size() == 1 && events.get(0).contains("$level: {id: $level, value: 5,"), events.toString());
    }

    @Test
    void breakpointWaitsForEnterOnlyWhenDebugging() throws Exception {
        String script = write("b.yas", LOOP);
        InputStream oldIn = System.in;
        // One newline per breakpoint answers the three "Breakpoint hit" pauses under --debug with
        // no port. Without --debug, breakpoints neither print nor wait.
        System.setIn(new ByteArrayInputStream("\n\n\n".getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals("Breakpoint hit\ni is 0\nBreakpoint hit\ni is 1\nBreakpoint hit\ni is 2", run(0, "--debug", script));
            assertEquals("i is 0\ni is 1\ni is 2", run(0, script));
        } finally {
            System.setIn(oldIn);
        }
    }

    @Test
    void transpilerIsLoadedByNameAndWritesTheProgram() throws Exception {
        String script = write("t.yas", "$n = 2\nfunction twice($x) { return $x * $n }\nprint(twice(4))");
        // The transpiler class is loaded by its fully qualified name, and the last argument
        // "Doubler" becomes the name of the emitted class.
        assertEquals("class Doubler {\n    statement 16\n    function twice($x) {\n        statement 84\n    }\n    statement 3 print\n}",
                run(0, "--transpile", "solnotra.zpe.stubs.OutlineTranspiler", script, "Doubler"));
        assertEquals("Error: Transpiler missing.", run(1, "--transpile", "no.such.Transpiler", script));
    }
}
