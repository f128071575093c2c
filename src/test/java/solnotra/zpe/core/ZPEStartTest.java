package solnotra.zpe.core;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs scripts through the start class, as {@code java -jar zpe.jar FILE.yas arg} does.
 */
class ZPEStartTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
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
     * Writes a script and runs it with the arguments.
     *
     * @return the exit code
     */
    private int start(String code, String... args) throws Exception {
        Path file = dir.resolve("script.yas");
        Files.writeString(file, code);
        String[] command = new String[args.length + 1];
        command[0] = file.toString();
        System.arraycopy(args, 0, command, 1, args.length);
        return ZPE.run(command);
    }

    private String output() {
        return out.toString(StandardCharsets.UTF_8).replace("\r", "").trim();
    }

    @Test
    void runsTopLevelStatementsThenMainWithTheArguments() throws Exception {
        assertEquals(0, start(String.join("\n",
                "function add($a, $b) { return $a + $b }",
                "print(\"first\")",
                "function main($args) {",
                "  print(add(2, 3))",
                "  print($args[0] & \" \" & $args[1])",
                "}"), "hello", "there"));
        assertEquals("first\n5\nhello there", output());
    }

    @Test
    void compileErrorGivesItsLineAndExitStatusOne() throws Exception {
        assertEquals(1, start("function main() {\n  print(1\n}"));
        String message = err.toString(StandardCharsets.UTF_8).trim();
        assertEquals("Compile error: Line 3: expected ')' but found '}'", message);
        assertTrue(output().isEmpty());
    }

    @Test
    void exitEndsTheProgramWithItsCode() throws Exception {
        assertEquals(3, start("print(\"before\")\nexit(3)\nprint(\"after\")"));
        assertEquals("before", output());
    }
}
