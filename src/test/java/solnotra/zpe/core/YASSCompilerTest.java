/*
 * Checks the YASS language end to end by compiling and running small programs and comparing
 * everything they print. Each test joins source lines with lines(), runs them through run(), and
 * compares the result with the expected output lines. run() sends the runtime's output into an
 * in-memory buffer. Compile failures are checked through the message of the thrown
 * CompileException. One test changes the static ZPEInstance.ERROR_LEVEL and restores it in a
 * finally block, so other code reading that static sees the changed value while that test runs.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Compiles YASS programs and runs them, checking what they print.
 */
class YASSCompilerTest {

    /**
     * Runs the code and returns its output, one printed line per line.
     */
    private static String run(String code) throws Exception {
        // Each call builds a fresh runtime and buffer, so no variables, structures or output carry
        // over from one program to the next.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        // Autoflush is on, so every print reaches the buffer before it is read back below.
        runtime.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // The program gets an empty argument array and an empty map, and both flags are false.
        ZPEKit.interpret(runtime, code, new ZPEType[0], false, new HashMap<>(), false);
        // Removing carriage returns and trimming makes the text match lines() on any platform. The
        // final newline disappears too, so printed "8\n512\n" compares as "8\n512".
        return bytes.toString(StandardCharsets.UTF_8).replace("\r", "").trim();
    }

    /**
     * Joins with "\n" and adds no trailing newline, which matches the trimmed output from run().
     * It also builds the multi-line programs.
     */
    private static String lines(String... lines) {
        return String.join("\n", lines);
    }

    @Test
    void compileErrorReportsItsLine() {
        CompileException e = assertThrows(CompileException.class,
                () -> new YASSCompiler().compile("print(1)\n\nif ($x > 1 {\n}"));
        assertEquals("Line 3: expected ')' but found '{'", e.getMessage());
        // The error sits inside a backtick template on the second line of code given to
        // validateCode. Only the line prefix is checked, not the rest of the message.
        e = assertThrows(CompileException.class, () -> ZPEKit.validateCode("$a = 1\n$b = `x {1 +}`"));
        assertTrue(e.getMessage().startsWith("Line 2: "), e.getMessage());
    }

    @Test
    void arithmeticGroupsConventionally() throws Exception {
        // Traced values: 10-6+4 gives 8, so * binds tighter than + and -. 2^3^2 gives 512, which
        // is 2^9, so ^ groups from the right. -2^2 gives -4, so unary minus binds looser than ^.
        // 10-3-2 gives 5, so - groups from the left. 6+20-3 gives 23.
        assertEquals(lines("8", "512", "-4", "9", "1", "5", "-5 5", "23"), run(lines(
                "print(10 - 2 * 3 + 4)",
                "print(2 ^ 3 ^ 2)",
                "print(-2 ^ 2)",
                "print((1 + 2) * 3)",
                "print(10 % 3)",
                "print(10 - 3 - 2)",
                "$x = 5; print(-$x, \" \", $x)",
                "print(2 * 3 + 4 * 5 - 6 / 2)")));
    }

    @Test
    void loopsStopAtBreak() throws Exception {
        // Trace: the while loop breaks at 3 (w3). The until loop counts down and breaks at 2 (u2).
        // The do-while adds up to 4 (d4). The for loop breaks at 3 before printing it, so it
        // prints f0 to f2. The bare 2 in the last for loop's third clause steps $s from 1 to 3,
        // giving s1 and s3.
        assertEquals(lines("w3", "u2", "d4", "f0", "f1", "f2", "t1", "t2", "e5", "e6", "s1", "s3"), run(lines(
                "$i = 0",
                "while (true) { $i++; if ($i == 3) { break } }",
                "print(\"w\" & $i)",
                "until ($i == 0) { $i--; if ($i < 3) { break } }",
                "print(\"u\" & $i)",
                "do { $i += 1 } while ($i < 4)",
                "print(\"d\" & $i)",
                "for ($j = 0; $j < 10; $j++) { if ($j == 3) { break } print(\"f\" & $j) }",
                "for ($k = 1 to 10) { print(\"t\" & $k); if ($k >= 2) { break } }",
                "for each ($v in [5, 6, 7]) { print(\"e\" & $v); if ($v == 6) { break } }",
                "for ($s = 1; $s < 9; 2) { print(\"s\" & $s); if ($s >= 3) { break } }")));
    }

    @Test
    void functions() throws Exception {
        // All calls sit inside main, which runs without being called. Expected values: the default
        // "Hello" greeting; total sums variadic 1+2+3=6; the arrow function gives (1+4.5)*2=11;
        // the two return values print as [1, 2]; "from 0 to 3 using" stops before 3, giving [0,
        // 10, 20].
        assertEquals(lines("Hello, Ann", "Hi, Bob", "6", "x4", "9", "18", "11", "[1, 2]", "[0, 10, 20]"), run(lines(
                "function greet($name, $greeting = \"Hello\") { return $greeting & \", \" & $name }",
                "function total(...$nums) { $t = 0; for each ($n in $nums) { $t += $n } return $t }",
                "function typed(number $a, string $b) : string { return $b & $a }",
                "function twice($f, $v) { return $f($v) * 2 }",
                "function pair() { return 1, 2 }",
                "function main() {",
                "  print(greet(\"Ann\"))",
                "  print(greet(\"Bob\", \"Hi\"))",
                "  print(total(1, 2, 3))",
                "  print(typed(4, \"x\"))",
                "  $square = function($v) { return $v * $v }",
                "  print($square(3))",
                "  print(twice($square, 3))",
                "  print(twice($v => $v + 4.5, 1))",
                "  print(pair())",
                "  print(from 0 to 3 using function($i) { return $i * 10 })",
                "}")));
    }

    @Test
    void argumentsBindAgainOnEachCall() throws Exception {
        // The second total() call prints [5, 6] rather than a list that kept 2 and 3, so rest
        // parameters are rebound on each call. The type error from g(5) is printed and the program
        // goes on. "from 1 to 4 using" gives [1, 4, 9], so 4 is excluded.
        assertEquals(lines("1+[2, 3]", "4+[5, 6]", "Incorrect type passed for parameter `$s` in function `g`", "1:[2, 3]", "4:[5]",
                "9", "[1, 4, 9]"), run(lines(
                "function total($first, ...$rest) { return $first & \"+\" & $rest }",
                "function g(string $s) { return 1 }",
                "function apply($f, $v) { return $f($v) }",
                "print(total(1, 2, 3)); print(total(4, 5, 6))",
                "g(5)",
                "$f = function($a, ...$r) { return $a & \":\" & $r }",
                "print($f(1, 2, 3))",
                "structure S { function f($a, ...$r) { return $a & \":\" & $r } }",
                "print((new S())->f(4, 5))",
                "$sq = function($x) { return $x * $x }",
                "print(apply($sq, 3))",
                "print(from 1 to 4 using $sq)")));
    }

    @Test
    void callsCarryOnAfterAFailedFunction() throws Exception {
        // The failed assertion inside chk is printed as a runtime message naming the function and
        // the assert text. The later calls to h() and the final print still run.
        assertEquals(lines("Runtime exception occurred in \"chk\" => \"Assertion failed: $v > 0 (must be positive)\"", "1", "1", "end"),
                run(lines(
                "function chk($v) { assert($v > 0, \"must be positive\") }",
                "function h() { return 1 }",
                "chk(-1); print(h()); print(h()); print(\"end\")")));
    }

    @Test
    void branchesAndErrors() throws Exception {
        // Trace: match on 9 has no case 9 and falls to default, giving "many". The index [5] on a
        // one-item list is caught. "$nothing ?? 1 + 1" prints 2, so ?? binds looser than +. goto
        // jumps over the "skipped" print. A passing assert prints nothing.
        assertEquals(lines("two", "elif", "w two", "many", "caught", "big", "4", "fallback", "2", "after", "block", "ok"), run(lines(
                "$w = 2",
                "if ($w == 1) { print(\"one\") } elif ($w == 2) { print(\"two\") } else { print(\"other\") }",
                "if ($w > 5) { } else if ($w > 1) { print(\"elif\") } else { print(\"else\") }",
                "when ($w) {",
                "  case 1 { print(\"w one\") }",
                "  case 2 { print(\"w two\") }",
                "  default { print(\"w other\") }",
                "}",
                "print(match ($w + 7) { 1 => \"one\", default => \"many\" })",
                "try { $q = [1][5] } catch ($w) { print(\"caught\") }",
                "print($w > 1 ? \"big\" : \"small\")",
                "print($w > 1 ? $w * 2 : 0)",
                "print($nothing ?? \"fallback\")",
                "print($nothing ?? 1 + 1)",
                "goto skip",
                "print(\"skipped\")",
                "skip:",
                "print(\"after\")",
                "{ print(\"block\") }",
                "assert($w == 2, \"w is two\")",
                "print(\"ok\")")));
    }

    @Test
    void valuesAndText() throws Exception {
        // Points the expected output bears out: append changes $s in place. A trailing comma is
        // allowed in a list. The slice [1 .. 3] excludes index 3, giving [2, 3]. Assigning 5 to
        // string $t prints a type error and leaves "typed". Inside the heredoc, {1} stays literal
        // while {$name & "!"} is filled in, and the leading spaces are kept.
        assertEquals(lines("abcdef 12", "10 [10, 2, 3]", "{a: 1, b: two, c: 3}", "[2, 3]", "15", "3 typed", "Incorrect type assigned to variable `$t` in function `Global`", "typed",
                "NUMBER STRING LIST", "5! 4 true", "truefalse", " false", "true 3", "Hello World, 3!", "Dear World,",
                "  {1} and World!", "(a, 1)"), run(lines(
                "$s = \"abc\"; $s.append(\"def\"); print($s, \" \", $s.length() * 2)",
                "$l = [1, 2, 3,]; $l[0] = 10; print($l[0], \" \", $l)",
                "$m = {\"a\": 1, \"b\": \"two\"}; $m[\"c\"] = 3; print($m)",
                "print([1, 2, 3, 4][1 .. 3])",
                "[$a, $b] = [7, 8]; print($a + $b)",
                "let $c = 3; string $t = \"typed\"; print($c, \" \", $t)",
                "$t = 5; print($t)",
                "print(typeof($c), \" \", typeof(\"s\"), \" \", typeof($l))",
                "print((string) 5 & \"!\", \" \", (number) \"3\" + 1, \" \", (boolean) 1)",
                "print(is_set($c), is_set($nope)); unset($c); print(\" \", is_set($c))",
                "print(empty([]), \" \", count(\"abc\"))",
                "$name = \"World\"",
                "print(`Hello {$name}, {1 + 2}!`)",
                "print(<<<END",
                "Dear {$name},",
                "  {1} and {$name & \"!\"}",
                "END",
                ")",
                "$tp = tuple(string, number); tuple $tp(\"a\", 1); print($tp)")));
    }

    @Test
    void structuresRecordsAndModules() throws Exception {
        // Bird inherits _construct and describe from Animal but its own $legs of 2 wins, giving
        // "has 2 legs". new Point(1) sets $x and keeps the default $y of 2. Record fields use '.',
        // structure fields use '->' and module members use '~'. An element inside a nested list
        // field can be assigned directly.
        assertEquals(lines("Rex has 4 legs", "Max", "Tweety flies, Tweety has 2 legs", "animal", "1 2", "5",
                "6cm", "1 9"), run(lines(
                "structure Animal {",
                "  $name = \"none\"",
                "  $legs = 4",
                "  function _construct($n) { this->$name = $n }",
                "  function describe() { return this->$name & \" has \" & this->$legs & \" legs\" }",
                "  function kind() { return \"animal\" }",
                "}",
                "structure Bird extends Animal {",
                "  $legs = 2",
                "  function fly() { return this->$name & \" flies\" }",
                "}",
                "record Point { $x $y = 2 }",
                "module Geo {",
                "  $unit = \"cm\"",
                "  function area($w, $h) { return $w * $h }",
                "}",
                "$a = new Animal(\"Rex\")",
                "print($a->describe())",
                "$a->$name = \"Max\"; print($a->$name)",
                "$b = new Bird(\"Tweety\"); print($b->fly(), \", \", $b->describe())",
                "Animal $t = new Animal(\"T\"); print($t->kind())",
                "$p = new Point(1); print($p.$x, \" \", $p.$y)",
                "$p.$x = 5; print($p.$x)",
                "print(Geo~area(2, 3), Geo~$unit)",
                "$o = object { $n = 1, $list = [1, 2] }",
                "$o->$list[1] = 9; print($o->$n, \" \", $o->$list[1])")));
    }

    @Test
    void runtimeChecksBuiltInsAndModuleEntryPoint() throws Exception {
        // The static level is shared by every runtime, so the old value is kept and put back in
        // the finally block below.
        int level = ZPEInstance.ERROR_LEVEL;
        ZPEInstance.ERROR_LEVEL = 2;
        String output;
        try {
            output = run(lines(
                    "structure Tool {",
                    "  function make($n) { return \"made \" & $n }",
                    "}",
                    "function half($n) : number { return $n / 2 }",
                    "function bad() : number { return \"text\" }",
                    "module App {",
                    "  function main() { print(\"module main\") }",
                    "}",
                    "$ref = &half",
                    "print(Tool::make(2), \" \", $ref(8), \" \", typeof(new Date()), \" \", is_set(SYSTEM[\"HOME_DIR\"]))",
                    "try { [$a, $b, $c] = [1, 2] } catch ($e) { print($e) }",
                    "try { missing(1) } catch ($e) { print($e) }",
                    "bad()"));
        } finally {
            ZPEInstance.ERROR_LEVEL = level;
        }
        // Top-level code runs first, and module App's main runs after it, so "module main" comes
        // last. The caught deconstruction and missing-function errors print their messages. The
        // wrong return type of bad() is reported nested inside a second runtime-exception message.
        assertEquals(lines("made 2 4 OBJECT true", "Not enough elements in deconstructor assignment",
                "No such function `missing` in function call.",
                "Runtime exception occurred in \"bad\" => \"Runtime exception occurred in 'bad' => \"Incorrect data type string returned.\"\"",
                "module main"), output);
        // An unknown structure only produces a warning, with no exception thrown.
        assertEquals("Warning: Structure Nope not found.", run("$n = new Nope()"));
        // exit() ends interpretation by throwing ExitHalt out of interpret, so the following print
        // never runs.
        assertThrows(solnotra.zpe.core.exceptions.ExitHalt.class, () -> run("exit(2)\nprint(\"not reached\")"));
    }
}
