/*
 * Runs Zenith programs: initiateProgram compiles source text into an IAST chain held by the global
 * ZPEFunction, and a function named main or start, or a module's main, is then run with the
 * caller's arguments bound to $args. Statement nodes are dispatched by constructTraverse to the
 * static handle* methods. Expression nodes go through evaluateExpression, which hands the node
 * types accepted by isExpression to the LAMEX3 evaluator. Both paths resolve names against
 * currentFunctionCache, which pushToCallStack and removeFromCallStack keep equal to the top of
 * callStack, so pushes and pops must come in pairs. Two static LRU caches of file text and file
 * lines are shared by all instances and used through synchronized static methods; they are keyed
 * by canonical path plus type and dropped when a file's modification time or length changes. The
 * built-in command table, built-in structure table and static modules are static tables created
 * only while they are still null, so later instances reuse them.
 */
package solnotra.zpe.core;

import org.mindrot.jbcrypt.BCrypt;

import solnotra.generic.JBPair;
import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.AssertionHalt;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.NoEntryPointException;
import solnotra.zpe.core.exceptions.NonExecutableFileException;
import solnotra.zpe.core.exceptions.PasswordException;
import solnotra.zpe.core.exceptions.StackFrameDepthExceeded;
import solnotra.zpe.core.exceptions.TranspilerNotFoundException;
import solnotra.zpe.core.exceptions.UnacceptableTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.modules.CLIModule;
import solnotra.zpe.core.modules.CryptographyModule;
import solnotra.zpe.core.modules.HTMLBuilderModule;
import solnotra.zpe.core.modules.InputModule;
import solnotra.zpe.core.modules.MathModule;
import solnotra.zpe.core.modules.SystemModule;
import solnotra.zpe.core.modules.UtilitiesModule;
import solnotra.zpe.core.modules.WindowsModule;
import solnotra.zpe.core.modules.ZPEInfoModule;
import solnotra.zpe.core.objects.CalculatorObject;
import solnotra.zpe.core.objects.ChatGPTObject;
import solnotra.zpe.core.objects.ColourObject;
import solnotra.zpe.core.objects.DateObject;
import solnotra.zpe.core.objects.ImageObject;
import solnotra.zpe.core.objects.PairObject;
import solnotra.zpe.core.objects.ParserObject;
import solnotra.zpe.core.objects.SQLite;
import solnotra.zpe.core.objects.SequentialFileObject;
import solnotra.zpe.core.objects.SocketObject;
import solnotra.zpe.core.objects.ZENClientObject;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEArray;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedAssociativeArray;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.core.types.ZPETuple;
import solnotra.zpe.parser.v5.ZenithByteCodes;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The class has all the heavy lifting for a ZPE interpreter. It can be used to
 * control Zenith scripts in Java If you want to embed Zenith into your programs
 * and harness its power you can use this class to do that.
 *
 */
public class ZPERuntimeEnvironment {

    /**
     * Upper bound on {@link #currentStackDepth} before
     * {@link solnotra.zpe.core.exceptions.StackFrameDepthExceeded} is thrown.
     */
    public static final int MAX_STACK_DEPTH = 1024;

    /**
     * Shared empty argument array returned by {@link #generateArguments} when no
     * arguments are supplied. Callers must not mutate it.
     */
    private static final ZPEType[] NO_ARGS = new ZPEType[0];

    /**
     * Access-ordered LinkedHashMap (third constructor argument true), so iteration starts at the
     * least recently used entry and a successful get moves an entry to the end;
     * evictLeastRecentlyUsed relies on this order. Keys are "canonical path::type" and values hold
     * decoded text.
     */
    public static final Map<String, CachedFileRead> FILE_READ_CACHE = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Same access-ordered layout as FILE_READ_CACHE, but the values hold split lines; it is
     * evicted independently with its own size counter.
     */
    public static final Map<String, CachedFileLines> FILE_LINES_CACHE = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Running total of the size fields of the entries in FILE_READ_CACHE. For this cache, size is
     * the file length in bytes, not the memory used by the decoded string. It is raised on put and
     * lowered on removal or eviction, and clamped at zero.
     */
    public static long FILE_READ_CACHE_SIZE = 0L;
    /**
     * Running total of estimateLinesSize for the entries in FILE_LINES_CACHE; it is compared
     * against the same FILE_CACHE_MAX_MEMORY budget as the text cache, but is tracked separately.
     */
    public static long FILE_LINES_CACHE_SIZE = 0L;

    /**
     * A single daemon worker named ZPE-Background: tasks run one at a time in submission order,
     * and the daemon flag means a queued task does not keep the JVM alive once other threads
     * finish.
     */
    final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ZPE-Background");
        t.setDaemon(true);
        return t;
    });

    /**
     * Immutable cache entry. lastModified and fileLength together form the validity stamp that is
     * checked on lookup, and size is the amount charged to FILE_READ_CACHE_SIZE. A file that was
     * missing when cached is stamped with lastModified 0.
     */
    public static final class CachedFileRead {
        public final String path;
        public final String type;
        public final String contents;
        public final long size;
        public final long lastModified;
        public final long fileLength;

        public CachedFileRead(String path, String type, String contents, long size, long lastModified, long fileLength) {
            this.path = path;
            this.type = type;
            this.contents = contents;
            this.size = size;
            this.lastModified = lastModified;
            this.fileLength = fileLength;
        }
    }

    /**
     * Immutable line-cache entry with the same stamp fields as CachedFileRead. The lines array
     * belongs to the cache: it is filled with a clone, and hits return a clone, so no caller holds
     * the stored array.
     */
    public static final class CachedFileLines {
        public final String path;
        public final String type;
        public final String[] lines;
        public final long size;
        public final long lastModified;
        public final long fileLength;

        public CachedFileLines(String path, String type, String[] lines, long size, long lastModified, long fileLength) {
            this.path = path;
            this.type = type;
            this.lines = lines;
            this.size = size;
            this.lastModified = lastModified;
            this.fileLength = fileLength;
        }
    }

    /**
     * The byte codes for the interpreter session
     */
    private final YASSByteCodes byteCodes = new YASSByteCodes();
    /**
     * Root scope of a program. It holds the top-level functions, variables, structures, records
     * and the compiled statement chain in code, and it becomes the parent of the main function.
     * initiateProgram and runCode clear parts of it between runs.
     */
    protected ZPEFunction globalFunction = new ZPEFunction(this, "Global", new IAST(), true);

    /**
     * The instance of the lame expression evaluator
     */
    LAMEX3 LAME = new LAMEX3(this);

    /**
     * The function to monitor for debugging purposes
     */
    String monitorFunction = null;
    /**
     * The variable to watch for debugging purposes
     */
    String monitorVar = null;
    /**
     * A list of the variables which have global scope
     */
    Map<String, ZPEType> globalVariables = null;
    /**
     * Boolean which determines whether calling the interpret function resets the
     * variable state back to default or not
     */
    boolean retainVariableState = false;
    /**
     * Hash Map of modules added to the runtime environment
     */
    HashMap<String, ZPEModule> modules = new HashMap<>();
    /**
     * Hash Map of labels added to the runtime environment
     */
    HashMap<String, IAST> labels = new HashMap<>();
    /**
     * A Runnable that is executed on the traverse.
     */
    Runnable traverseAction = null;
    /**
     * Execution state for the debugger; resume resets it to RUNNING.
     */
    ExecutionState state = ExecutionState.RUNNING;
    /**
     * A boolean to say if function depth guards are on
     */
    boolean DEPTH_GUARD_ON = false;
    /**
     * A static list of modules
     */
    static HashMap<String, ZPEModule> staticModules = null;
    /**
     * Cache of structure constructors keyed by Zenith type name, so that
     * reflection lookups are not repeated on every object instantiation.
     */
    Map<String, Constructor<? extends ZPEObject>> structureConstructors = new HashMap<>();
    /**
     * Call stack of executing functions; removeFromCallStack sets currentFunctionCache to its top
     * after each pop, or to null once it is empty.
     */
    Stack<ZPEFunction> callStack = new Stack<>();

    /**
     * A map containing system data such as the home directory and the working
     * directory of the interpreter.
     */
    ZPEMap SYSTEM;

    /**
     * The current stack depth of the interpretation
     */
    private int currentStackDepth = 0;
    /**
     * The Print stream
     */
    private PrintStream out = System.out;

    /**
     * The permission level of the code. Some functions cannot work unless
     * permission levels are more restrictive.
     */
    private int permission_level;

    boolean isDebugging = false;
    boolean useZPEEvents = false;

    /**
     * The reference to the ZPEDebugger instance
     */
    ZPEDebugger debugger;

    /**
     * Scope that evaluateExpression and getCurrentFunction resolve against. It changes through
     * pushToCallStack and removeFromCallStack, and globalTraverse sets it to globalFunction
     * temporarily and restores the previous value in a finally block.
     */
    private ZPEFunction currentFunctionCache = null;

    /**
     * This is the default constructor for a runtime environment and loads the
     * built in functions and core objects.
     */
    public ZPERuntimeEnvironment() {
        // runStartup is declared to throw a checked exception, so it is wrapped in an unchecked
        // RuntimeException to keep the constructor's signature free of checked exceptions.
        try {
            runStartup();
        } catch (ZPERuntimeException e) {
            throw new RuntimeException(e);
        }
        // Default permission level is 5; includeLibrary builds its helper interpreter with the
        // other constructor so that imported code runs at the importer's level.
        permission_level = 5;
        addStaticVariables();
    }

    /**
     * Same start-up sequence as the default constructor, but the caller sets the permission level;
     * includeLibrary uses this to pass its own level to the runtime that loads a library.
     */
    public ZPERuntimeEnvironment(int permissionLevel) {
        try {
            runStartup();
        } catch (ZPERuntimeException e) {
            throw new RuntimeException(e);
        }
        permission_level = permissionLevel;
        addStaticVariables();
    }

    /**
     * Returns a file's decoded text, reusing a cached copy while the file's modification time and
     * length are unchanged. On a miss it reads the file, evicts least recently used entries until
     * the new one fits both the count and memory limits, and stores it. The method is synchronized
     * on the class, so the map and the size counter are updated together.
     */
    public static synchronized String readFileAsStringCached(String fileName, String type) throws IOException {
        // getCanonicalFile resolves relative parts and links, so different spellings of one file
        // share a cache key; it can throw IOException, which propagates to the caller.
        File file = new File(fileName).getCanonicalFile();
        // The type is part of the key because the same file read with a different type argument
        // can yield different text; for example "a.txt::utf-8" and "a.txt::ascii" are separate
        // entries.
        String cacheKey = file.getAbsolutePath() + "::" + type;

        // With caching off, the file is read straight through and the map and counter are left
        // untouched.
        if (!ZPEInstance.USE_FILE_CACHE || ZPEInstance.DISABLE_FILE_CACHE) {
            return FileHelperFunctions.readFileAsString(fileName, type);
        }

        // Because the map is access-ordered, this lookup also marks the entry as most recently
        // used.
        CachedFileRead cached = FILE_READ_CACHE.get(cacheKey);
        if (cached != null) {
            // An entry is reused only if the file still exists and both its modification time and
            // its length match the stored stamp.
            if (file.exists()
                    && file.lastModified() == cached.lastModified
                    && file.length() == cached.fileLength) {
                return cached.contents;
            }
            // The stale entry is removed through removeCacheEntry so that its size is subtracted
            // from the running total before the file is read again.
            removeCacheEntry(cacheKey);
        }

        // The file is read by the name the caller gave, while the key uses the canonical path.
        String s = FileHelperFunctions.readFileAsString(fileName, type);

        if (ZPEInstance.USE_FILE_CACHE && !ZPEInstance.DISABLE_FILE_CACHE) {
            // When the file no longer exists, the string length in characters is used instead of a
            // byte length.
            long fileLength = file.exists() ? file.length() : s.length();
            long estimatedSize = fileLength;

            // A single file larger than the whole memory budget is returned uncached, and no
            // entries are evicted for it; for example, with a 10 MB budget a 12 MB file is read
            // each time.
            if (estimatedSize > ZPEInstance.FILE_CACHE_MAX_MEMORY) {
                return s;
            }

            // Evicts the oldest entries until there is room for one more entry and the new size
            // fits the budget; the isEmpty test ends the loop even if the limits are set to zero.
            // For example, with a limit of 3 and three entries held, one eviction is made before
            // this put.
            while (!FILE_READ_CACHE.isEmpty()
                    && (FILE_READ_CACHE.size() >= ZPEInstance.FILE_CACHE_MAX_COUNT
                    || FILE_READ_CACHE_SIZE + estimatedSize > ZPEInstance.FILE_CACHE_MAX_MEMORY)) {
                evictLeastRecentlyUsed();
            }

            CachedFileRead entry = new CachedFileRead(
                    file.getAbsolutePath(),
                    type,
                    s,
                    estimatedSize,
                    file.exists() ? file.lastModified() : 0L,
                    fileLength
            );

            // The key is absent at this point, because a valid hit returned early and a stale
            // entry was removed, so adding estimatedSize does not count the same file twice.
            FILE_READ_CACHE.put(cacheKey, entry);
            FILE_READ_CACHE_SIZE += estimatedSize;
            return s;
        }

        return s;
    }

    /**
     * Subtracts the removed entry's size and clamps the total at zero, so the counter cannot go
     * negative even if the two drift apart.
     */
    private static void removeCacheEntry(String key) {
        CachedFileRead removed = FILE_READ_CACHE.remove(key);
        if (removed != null) {
            FILE_READ_CACHE_SIZE -= removed.size;
            if (FILE_READ_CACHE_SIZE < 0) {
                FILE_READ_CACHE_SIZE = 0;
            }
        }
    }

    /**
     * The first entry of an access-ordered LinkedHashMap is the least recently used one; removing
     * it through the iterator keeps the map and the size total consistent.
     */
    private static void evictLeastRecentlyUsed() {
        Iterator<Map.Entry<String, CachedFileRead>> it = FILE_READ_CACHE.entrySet().iterator();
        if (it.hasNext()) {
            Map.Entry<String, CachedFileRead> eldest = it.next();
            FILE_READ_CACHE_SIZE -= eldest.getValue().size;
            it.remove();
            if (FILE_READ_CACHE_SIZE < 0) {
                FILE_READ_CACHE_SIZE = 0;
            }
        }
    }

    /**
     * Cached file-line read that returns the lines of a file as a
     * <code>String[]</code>.
     *
     * <p>Always returns a fresh <code>String[]</code> — either a new split result
     * on a cache miss, or a {@code clone()} of the cached array on a hit. Callers
     * can therefore safely modify the returned array.
     *
     * <p>{@code synchronized} protects the shared cache maps when several threads
     * read files at the same time.
     */
    public static synchronized String[] readFileAsLinesCached(String fileName, String type) throws IOException {
        File file = new File(fileName).getCanonicalFile();
        String cacheKey = file.getAbsolutePath() + "::" + type;

        // The line cache is consulted only when USE_FILE_CACHE is on; a validated hit also
        // refreshes the entry's recency.
        if (ZPEInstance.USE_FILE_CACHE) {
            CachedFileLines cached = FILE_LINES_CACHE.get(cacheKey);
            if (cached != null) {
                if (file.exists()
                        && file.lastModified() == cached.lastModified
                        && file.length() == cached.fileLength) {
                    // A clone is returned so that changes made by the caller cannot alter the
                    // cached lines.
                    return cached.lines.clone();
                }
                removeLineCacheEntry(cacheKey);
            }
        }

        // The text comes through readFileAsStringCached, so a miss in the line cache can still be
        // a hit in the text cache, and the same file may be held by both caches at once.
        String content = readFileAsStringCached(fileName, type);
        // Splits on LF or CRLF; the -1 limit keeps trailing empty strings, so "a\nb\n" gives ["a",
        // "b", ""] and empty content gives [""].
        String[] lines = content.split("\\r?\\n", -1);

        if (!ZPEInstance.USE_FILE_CACHE) {
            return lines;
        }

        long fileLength = file.exists() ? file.length() : content.length();
        // The line cache charges an estimate of memory use rather than the file length used by the
        // text cache.
        long estimatedSize = estimateLinesSize(lines);

        if (estimatedSize > ZPEInstance.FILE_CACHE_MAX_MEMORY) {
            return lines;
        }

        // Same eviction rule as the text cache, applied to the line cache and its own running
        // total.
        while (!FILE_LINES_CACHE.isEmpty()
                && (FILE_LINES_CACHE.size() >= ZPEInstance.FILE_CACHE_MAX_COUNT
                || FILE_LINES_CACHE_SIZE + estimatedSize > ZPEInstance.FILE_CACHE_MAX_MEMORY)) {
            evictLeastRecentlyUsedLineEntry();
        }

        CachedFileLines entry = new CachedFileLines(
                file.getAbsolutePath(),
                type,
                lines.clone(),   // cached copy is isolated from any future callers
                estimatedSize,
                file.exists() ? file.lastModified() : 0L,
                fileLength
        );

        FILE_LINES_CACHE.put(cacheKey, entry);
        FILE_LINES_CACHE_SIZE += estimatedSize;
        // The caller gets the original split array while the cache holds the clone, so the two
        // never share an array.
        return lines;
    }

    /**
     * Approximates memory as two bytes per character plus eight bytes per array slot; for ["ab",
     * "c"] that is (2 + 1) * 2 + 2 * 8 = 22. Null elements add only the slot cost.
     */
    private static long estimateLinesSize(String[] lines) {
        long total = 0L;
        for (String line : lines) {
            if (line != null) total += line.length() * 2L;
        }
        total += lines.length * 8L; // array slot overhead approximation
        return total;
    }

    /**
     * Line-cache counterpart of removeCacheEntry, including the clamp at zero.
     */
    private static void removeLineCacheEntry(String key) {
        CachedFileLines removed = FILE_LINES_CACHE.remove(key);
        if (removed != null) {
            FILE_LINES_CACHE_SIZE -= removed.size;
            if (FILE_LINES_CACHE_SIZE < 0) FILE_LINES_CACHE_SIZE = 0;
        }
    }

    /**
     * Line-cache counterpart of evictLeastRecentlyUsed; it removes the first, least recently used,
     * entry.
     */
    private static void evictLeastRecentlyUsedLineEntry() {
        Iterator<Map.Entry<String, CachedFileLines>> it = FILE_LINES_CACHE.entrySet().iterator();
        if (it.hasNext()) {
            Map.Entry<String, CachedFileLines> eldest = it.next();
            FILE_LINES_CACHE_SIZE -= eldest.getValue().size;
            it.remove();
            if (FILE_LINES_CACHE_SIZE < 0) FILE_LINES_CACHE_SIZE = 0;
        }
    }

    /**
     * Index into a compound value (list, map, string, or tuple) with a
     * Zenith value. When the index is a {@link JBPair} and the container is a
     * {@link ZPEList}, returns the range of the list between the two values.
     *
     * @param value the container (list, map, string, tuple, …)
     * @param index the index or key to access
     * @return the element or range
     * @throws UnacceptableTypeException if the container type does not support index access
     */
    static ZPEType getIndex(ZPEType value, ZPEType index) throws UnacceptableTypeException {
        if (value instanceof ZPEList) {
            // A JBPair index comes from evaluateIndexAccessor for a range. Both ends are turned
            // into text and parsed with stringToInteger, so numeric values of any representation
            // are accepted.
            if (index instanceof JBPair) {
                JBPair z = (JBPair) index;
                return ((ZPEList) value).getRange(HelperFunctions.stringToInteger(z.getName().toString()), HelperFunctions.stringToInteger(z.getValue().toString()));
            } else {
                // Any index that is not a pair is cast to ZPENumber, so a non-numeric index raises
                // ClassCastException rather than UnacceptableTypeException.
                return ((ZPEList) value).get((ZPENumber) index);
            }
        } else if (value instanceof ZPEMap) {
            return ((ZPEMap) value).get(index);
        } else if (value instanceof ZPEString) {
            // Indexing a string yields a new one-character ZPEString.
            return new ZPEString(((ZPEString) value).charAt((ZPENumber) index));
        } else if (value instanceof ZPETuple) {
            return (ZPEType) ((ZPETuple) value).getIndex((ZPENumber) index);
        } else {
            // evaluateIndexAccessor and evaluateFunction catch this exception and turn it into a
            // printed warning.
            throw new UnacceptableTypeException(
                    "Cannot get index of value from the given value (index access).");
        }
    }

    /**
     * Assign a value into a compound value at the given index, returning the
     * (mutated) container on success.
     *
     * @param current the container
     * @param index   the index or key (as a {@link ZPEType})
     * @param value   the value to store
     * @return the mutated container, or {@code null} if the container type is
     *         unsupported for index assignment
     */
    static ZPEType setIndex(ZPEType current, ZPEType index, ZPEType value) {
        if (current instanceof ZPEList) {
            ZPEList z = (ZPEList) current;
            z.set((ZPENumber) index, value);
            return z;
        } else if (current instanceof ZPEOrderedAssociativeArray) {
            ZPEOrderedAssociativeArray assoc = (ZPEOrderedAssociativeArray) current;
            assoc.put(index, value);
            return assoc;
        } else if (current instanceof ZPEMap) {
            ZPEMap assoc = (ZPEMap) current;
            assoc.put(index, value);
            return assoc;
        } else if (current instanceof ZPEString) {
            // Rebuilds the string with one character replaced, using only the first character of
            // the new value; for example "cat" with index 1 and value "oak" becomes "cot". An
            // index outside the string, or an empty value, makes substring or charAt throw.
            String s = current.toString();
            int ch_index = ((ZPENumber) index).intValue();
            String output = s.substring(0, ch_index) + value.toString().charAt(0) + s.substring(ch_index + 1);
            ((ZPEString) current).set(output);
            return current;
        } else if (current instanceof ZPETuple) {
            ((ZPETuple) current).setValue(value, (ZPENumber) index);
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns true only for the fixed pairs of type and value codes tested below, and for any
     * value when type is 125; every other combination returns false.
     */
    static boolean isAssignedValueOfType(byte type, byte value) {
        if (type == 119 && value == 8) {
            return true;
        } else if (type == 120 && (value == 5 || value == 6)) {
            return true;
        } else if (type == 121 && value == 7) {
            return true;
        } else if (type == 122 && value == 10) {
            return true;
        } else if (type == 122 && value == 11) {
            return true;
        } else if (type == 124 && value == 12) {
            return true;
        } else return type == 125;
    }


    /**
     * Copies the first {@code len} values from {@code args} into a new array.
     */
    private static ZPEType[] truncateArguments(ZPEType[] args, int len) {
        // len must not exceed args.length, or arraycopy throws. Callers pass the parameter count
        // only after checking that there are more arguments than that; for example, five arguments
        // and three parameter names keep the first three arguments.
        ZPEType[] duplicate = new ZPEType[len];
        System.arraycopy(args, 0, duplicate, 0, len);
        return duplicate;
    }

    /**
     * Walk one top-level traversal node, dispatching each statement-level
     * node type to its handler.
     */
    static ZPEType constructTraverse(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Once a return is pending, every further statement yields the pending value without
        // executing, which is how a return unwinds through nested traversal.
        if (func.mustReturn) {
            return func.currentReturnValue;
        }
        switch (node.type) {
            case -20:
                handleBlock(node, runtime);
                return null;
            case -19:
                return null;
            case -17:
                // The module is built and handed back to the caller; unlike globalTraverse, this
                // path does not add it to modules.
                return new ZPEModule(runtime, node.id, (IAST) node.value);
            case 3:
                runtime.evaluateFunction(node);
                return null;
            case 12:
            case 112:
                // Both declaration node types are built the same way by defineFunction.
                defineFunction(node, func, runtime);
                return null;
            case 15:
                return new ZPEBoolean(runtime.unset(node));
            case 16: {
                // The two assignment node types (16 here, 105 below) differ only in the boolean
                // passed to assignVariable.
                func.assignVariable(node, false);
                return null;
            }
            case 21:
                handleIf(node, func, runtime);
                return null;
            case 24:
                handleWhen(node, func, runtime);
                return null;
            case 30:
                handleWhile(node, func, runtime);
                return null;
            case 31:
                handleUntil(node, func, runtime);
                return null;
            case 32:
                handleFor(node, func, runtime);
                return null;

            case 33:
                handleForTo(node, func, runtime);
                return null;
            case 44:
            case 45:
                // As statements, the two increment forms behave alike because no value is
                // produced; the pre/post distinction matters only on the expression path in
                // evaluateExpression.
                applyUnitIncrement(func, node.id, 1.0);
                return null;
            case 46:
            case 47:
                applyUnitIncrement(func, node.id, -1.0);
                return null;
            case 48:
                applyNumericTraverseAssignment(node, func, runtime, NumericTraverseOp.ADD);
                return null;
            case 49:
                applyNumericTraverseAssignment(node, func, runtime, NumericTraverseOp.SUBTRACT);
                return null;
            case 52:
                handleDo(node, func, runtime);
                return null;

            case 61:
                handleEach(node, func, runtime);
                return null;
            case 64:
                handleStructure(node, func, runtime);
                return null;
            case 66:
                runtime.accessorEvaluate(node);
                return null;
            case 67:
                handleDot(node, func, runtime);
                return null;
            case 71:
                handleLambdaCall(node, func, runtime);
                return null;
            case 75:
                handleTry(node, func);
                return null;
            case 82:
                // The optional object id is carried as node.value, and the boolean result reports
                // whether a library was found and loaded.
                return new ZPEBoolean(runtime.importLib(node.id, node.value != null ? node.value.toString() : null));

            case 85:
                // Sets the breakBubbles counter on the current function; the loop handlers in this
                // file check func.mustBreak() to stop.
                func.breakBubbles = 1;
                return null;
            case 86:
                handleNegation(node, runtime);
                return null;
            case 89:
                handleDeconstructingAssignment(node, func, runtime);
                return null;
            case 93:
                handleAssert(node, runtime);
                return null;
            case 102:
                applyNumericTraverseAssignment(node, func, runtime, NumericTraverseOp.MULTIPLY);
                return null;
            case 103:
                applyNumericTraverseAssignment(node, func, runtime, NumericTraverseOp.DIVIDE);
                return null;
            case 104:
                applyNumericTraverseAssignment(node, func, runtime, NumericTraverseOp.POWER);
                return null;
            case 105:
                func.assignVariable(node, true);
                return null;

            case 110:
                handleRecord(node, func);
                return null;
            case 113:
                return handleScopeResolution(node, func, runtime);
            case 114:
                handleGlobal(node, func, runtime);
                return null;
            // An unrecognised node type yields FALSE instead of raising an error.
            default:
                return ZPEBoolean.FALSE();
        }
    }

    private static void handleDeconstructingAssignment(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // The right-hand side must be Iterable; all its items are collected first, then handed out
        // to the targets in order.
        ZPEType value = runtime.evaluateExpression((IAST) node.value, func);
        if (!(value instanceof Iterable)) {
            throw new ZPERuntimeException("Not type iterable");
        }
        int tupleSize = 0;
        // Counts the target names in the linked list so that a short source can be rejected before
        // any variable is assigned.
        for (IAST cur = node.left; cur != null; cur = cur.next) {
            tupleSize++;
        }
        ArrayList<ZPEType> items = new ArrayList<>();
        for (ZPEType o : (Iterable<ZPEType>) value) {
            items.add(o);
        }
        // Extra items are ignored: targets a, b with the list [1, 2, 3] give a = 1 and b = 2.
        if (items.size() < tupleSize) {
            throw new ZPERuntimeException("Not enough elements in deconstructor assignment");
        }
        int i = 0;
        for (IAST cur = node.left; cur != null; cur = cur.next) {
            ZPEType o = items.get(i++);
            // With a map as the source, each target receives a new single-entry map that pairs the
            // iterated item with the value map.get returns for it.
            if (value instanceof ZPEMap) {
                ZPEMap tmp = new ZPEMap();
                tmp.put(o, ((ZPEMap) value).get(o));
                func.setProperty(cur.id, tmp);
            } else {
                func.setProperty(cur.id, o);
            }
        }
    }

    /**
     * Hoist a variable from the current function's variables into the
     * global function's variable map so it becomes visible to other functions.
     *
     * @param node    current AST node ({@code id} is the variable name)
     * @param func    currently executing function
     * @param runtime the runtime environment that owns the globalFunction
     */
    private static void handleGlobal(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) {
        // The same ZPEVariable object is put into the global map, without copying, so both scopes
        // refer to one variable. An undefined name only prints an error; nothing is thrown.
        ZPEVariable variable = func.variableMap.get(node.id);
        if (variable != null) {
            runtime.globalFunction.variableMap.put(node.id, variable);
        } else {
            ZPE.printError(node.id + " not previously defined");
        }
    }

    /**
     * Resolve a static call on an abstract structure (C++-style scope
     * resolution, e.g {@code Foo::bar(args)}).
     *
     * @param node    AST node whose {@code id} is the structure name and whose
     *                {@code left.id} is the method name
     * @param func    currently executing function
     * @param runtime the runtime environment used for evaluation
     * @return the static method's return value
     */
    private static ZPEType handleScopeResolution(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        AbstractStructure s = func.getAbstractStructure(node.id);
        if (s.hasStaticFunction(node.left.id)) {
            ZPEFunction f = s.getStaticFunction(node.left.id);
            // Arguments come from the method node's value; runFunction then drops any beyond the
            // method's declared parameters.
            ZPEType[] parameters = runtime.generateArguments((IAST) node.left.value);
            return runtime.runFunction(f, parameters);
        } else {
            throw new ZPERuntimeException("No static function " + node.id + "::" + node.left.id + " defined ");
        }
    }

    /**
     * Register a structure declaration with the current function, supporting
     * optional inheritance via the {@code middle} parent identifier.
     *
     * @param node    AST node whose {@code id} is the structure name and whose
     *                {@code middle} optionally names a parent structure
     * @param func    the currently executing function
     * @param runtime the runtime environment used while constructing the
     *                abstract structure's static code
     */
    private static void handleStructure(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) {
        // An empty string means no parent structure.
        String inherits = (node.middle != null ? node.middle.id : "");
        // The structure body comes from node.value here, whereas globalTraverse passes node.left
        // as the body and stores node.value separately as code.
        AbstractStructure s = new AbstractStructure(runtime, node.id, (IAST) node.value, node.scope, inherits);
        s.access = (byte) node.scope;
        func.abstractStructureMap.put(node.id, s);
    }

    /**
     * Register a record declaration with the current function.
     *
     * @param node the declaration node; {@code id} is the record name
     * @param func the currently executing function
     */
    private static void handleRecord(IAST node, ZPEFunction func) {
        // The record is registered on the executing function, so evaluateNew finds it only while
        // walking up from this scope.
        AbstractRecord s = new AbstractRecord(node.id, (IAST) node.value, node.scope);
        func.abstractRecordMap.put(node.id, s);
    }

    /**
     * Apply a {@code ++}/{@code --} step to a numeric variable looked up by id,
     * used when an increment or decrement appears as a statement.
     */
    private static void applyUnitIncrement(ZPEFunction func, String id, double delta) {
        // The ZPENumber is changed in place and then written back; a non-numeric variable fails
        // with a ClassCastException from the cast.
        ZPENumber value = (ZPENumber) func.getVariable(id);
        if (delta >= 0) {
            value.increment(delta);
        } else {
            value.decrement(-delta);
        }
        func.setProperty(id, value);
    }

    /**
     * Apply a {@code +=}/{@code -=}/{@code *=}/{@code /=}/{@code ^=} statement-form
     * assignment by directly manipulating the LHS variable.
     */
    private static void applyNumericTraverseAssignment(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime, NumericTraverseOp op) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // ADD and SUBTRACT change the stored ZPENumber in place, while MULTIPLY, DIVIDE and POWER
        // store a new ZPENumber; for example x = 6 followed by x /= 4 stores a new 1.5. Division
        // by zero follows double arithmetic and gives Infinity or NaN.
        String id = node.id;
        ZPEType current = func.getVariable(id);
        if (!(current instanceof ZPENumber)) {
            throw new ZPERuntimeException("Cannot apply numeric assignment to non-numeric value");
        }
        ZPENumber left = (ZPENumber) current;
        ZPENumber right = extractNumericRhs(node, func, runtime);
        switch (op) {
            case ADD:
                left.increment(right);
                func.setProperty(id, left);
                return;
            case SUBTRACT:
                left.decrement(right);
                func.setProperty(id, left);
                return;
            case MULTIPLY:
                func.setProperty(id, new ZPENumber(left.doubleValue() * right.doubleValue()));
                return;
            case DIVIDE:
                func.setProperty(id, new ZPENumber(left.doubleValue() / right.doubleValue()));
                return;
            case POWER:
                func.setProperty(id, new ZPENumber(Math.pow(left.doubleValue(), right.doubleValue())));
                return;
        }
    }

    /**
     * Resolve the RHS of a numeric assignment to a {@link ZPENumber}, taking a
     * literal fast path when the AST node is already a number literal.
     */
    private static ZPENumber extractNumericRhs(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST val = (IAST) node.value;
        // Node types 5 and 6 are the ones evaluateExpression itself turns directly into a
        // ZPENumber, so the evaluator call can be skipped.
        if (val.type == 5 || val.type == 6) {
            return new ZPENumber((Number) val.value);
        }
        ZPEType evaluated = runtime.evaluateExpression(val, func);
        if (!(evaluated instanceof ZPENumber)) {
            throw new IncorrectDataTypeException("ZPENumber", "numeric assignment");
        }
        return (ZPENumber) evaluated;
    }

    /**
     * Operations for the statement path (applyNumericTraverseAssignment).
     */
    private enum NumericTraverseOp {ADD, SUBTRACT, MULTIPLY, DIVIDE, POWER}

    /**
     * Operations for the expression path (applyNumericAssignment), which changes the target in
     * place for every operation and returns it.
     */
    private enum NumericAssignmentOp {ADD, SUBTRACT, MULTIPLY, DIVIDE, POWER}

    /**
     * Traversal handler for a {@code DOT} node. If the thing to the left of the
     * dot evaluates to a {@link ZPERecord}, the named field is assigned; for
     * other chainable values the native method is run via the standard
     * {@code runNative} path.
     */
    private static void handleDot(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST thisCall = (IAST) node.value;

        // Treat a plain identifier on the left as a direct variable lookup
        if (node.left.type == 4) {
            // This rewrites the shared AST node for good. Type 4 is read through evaluateVar,
            // which hands back copyOfMe for core types, whereas type 87 reads scope.getVariable
            // directly; the native method therefore acts on the stored value rather than on a
            // copy.
            node.left.type = 87;
        }

        ZPEType v = runtime.evaluateExpression(node.left, func);
        // For a record the call node is treated as a field assignment: the field name is in
        // thisCall.middle.id and the value expression is nested two levels down in thisCall.value.
        // A left value that is neither a record nor a member type is ignored without error.
        if (v instanceof ZPERecord) {
            ZPERecord record = (ZPERecord) v;
            IAST valObj = (IAST) thisCall.value;
            ZPEType val = runtime.evaluateExpression((IAST) valObj.value, func);
            record.setField(thisCall.middle.id, val);
        } else if (v instanceof ZPEMemberType) {
            ZPEMemberType value = (ZPEMemberType) v;

            ZPEType[] arguments = runtime.generateArguments((IAST) thisCall.value);

            value.runNative(thisCall, arguments);
        }
    }

    /**
     * Traversal handler for a function declaration: builds a
     * {@link ZPEFunction} from the AST and registers it on the current
     * function (or globally if the declaration scope is global).
     */
    private static void defineFunction(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) {
        ZPEFunction f = new ZPEFunction(runtime, node.id, node, false);
        // The parent link lets resolveFunctionUncached find functions of enclosing scopes from
        // inside the new function.
        f.parent = func;

        for (IAST currentNode = (IAST) node.value; currentNode != null; currentNode = currentNode.next) {
            String id = currentNode.id;

            // A -7 node sets acceptInfiniteParams, so its name collects the leftover arguments; a
            // -13 node carries its name in left and its declared type in middle.
            if (currentNode.type == -7) {
                f.acceptInfiniteParams = true;
                f.addParameter(id);
            } else if (currentNode.type == -13) {
                f.addParameter(currentNode.left.id, currentNode.middle.type);
            } else {
                f.addParameter(id);
            }
        }

        if (node.returnTypes != null) {
            f.returnTypes = node.returnTypes;
        }

        // Declarations whose scope is 114 go to the global function of the runtime that owns func;
        // all others stay local to func.
        if (node.scope == 114) {
            func.ownerRuntime.globalFunction.putFunction(node.id, f);
        } else {
            func.putFunction(node.id, f);
        }
    }

    private static void handleTry(IAST node, ZPEFunction func) throws ExitHalt, BreakPointHalt, InternalException, ZPEException {
        IAST goodPath = node.left;
        IAST badPath = node.middle;
        // If a variable with the exception name already holds a value, it is saved so that it can
        // be put back once the handler has run.
        String id = node.value != null ? node.value.toString() : "";

        ZPEType tempValue = null;
        boolean resetAfter = false;
        if (!ZPEHelperFunctions.isUndefined(func.getVariable(id))) {
            tempValue = func.getVariable(id);
            resetAfter = true;
        }
        // Only ZPEException, ZPERuntimeException and IndexOutOfBoundsException are caught; halts,
        // InternalException and other runtime exceptions pass through unchanged.
        try {
            if (goodPath != null) {
                func.traverse(goodPath);
            }
        } catch (ZPEException | ZPERuntimeException |
                 IndexOutOfBoundsException e) {
            // The exception message is wrapped in an ExceptionObject and bound under the handler's
            // name while the handler runs.
            func.setProperty(id, new ExceptionObject(func.ownerRuntime, func, e.getMessage()));
            if (badPath != null) {
                func.traverse(badPath);
            }
            // Restores the previous value, or removes the binding when none existed.
            if (resetAfter) {
                func.setProperty(id, tempValue);
            } else {
                func.removeProperty(id);
            }
        }
    }

    /**
     * Traversal handler for a bare {@code CLOSE_CURLY} block scope (a {@code {...}}
     * statement outside any other construct).
     */
    private static void handleBlock(IAST node, ZPERuntimeEnvironment runtime) throws ExitHalt, BreakPointHalt, InternalException {
        // The block body runs in a fresh ZPEBlockScope bound to the runtime.
        ZPEBlockScope block = new ZPEBlockScope((IAST) node.value, runtime);
        block.run();
    }

    /**
     * If / elif / else chain handler. Evaluates the initial condition, runs
     * the matching branch, and falls through {@code ELSEIF} nodes until one
     * matches or the {@code ELSE} branch runs.
     */
    private static void handleIf(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Conditions here go through LAMEX3 directly rather than through evaluateExpression.
        if (ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions((IAST) node.value))) {
            if (node.left != null) {
                func.traverse(node.left);
            }
            return;
        }
        // The else-if chain hangs off node.middle; type 23 nodes carry their own condition, and
        // the first node of any other type runs as an unconditional else. For example, if false,
        // then an else-if that is true, runs that else-if's body and stops.
        for (IAST cur = node.middle; cur != null; cur = cur.next) {
            if (cur.type != 23) {
                func.traverse(cur.left);
                return;
            }
            if (ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions((IAST) cur.value)) && cur.left != null) {
                func.traverse(cur.left);
                return;
            }
        }
    }

    /**
     * Traversal handler for a {@code WHEN} (match-like) statement. Looks up
     * the stringified condition in the branch list and runs the matching
     * branch, or the default branch if no match is found.
     */
    private static void handleWhen(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // node.id names a variable; its value is turned into text and passed through
        // removeExcessDecimalPoints before it is compared with the branch labels.
        String c = HelperFunctions.removeExcessDecimalPoints(runtime.substitute(node.id).toString());
        IAST branch = null;
        for (IAST current = (IAST) node.value; current != null; current = current.next) {
            // The first branch whose label equals the text wins; later duplicates are never
            // reached.
            if (current.value.equals(c)) {
                branch = current.left;
                break;
            }
        }
        if (branch != null) {
            func.traverse(branch);
        } else if (node.middle != null) {
            func.traverse(node.middle);
        }
    }

    /**
     * Traversal handler for a {@code WHILE} loop. Runs the body as long as
     * the pre-tested condition remains true. Honours {@code mustReturn} and
     * {@code mustBreak} traversal flags.
     */
    private static void handleWhile(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST condition = (IAST) node.value;
        // mustReturn and mustBreak are checked before the condition, so a return or break in the
        // body ends the loop without evaluating the condition again.
        while (!func.mustReturn && !func.mustBreak()
                && ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(condition))) {
            if (node.left != null) {
                func.traverse(node.left);
            }
        }
    }

    /**
     * Traversal handler for a {@code DO} loop. Runs the body at least once,
     * then repeats while the post-tested condition remains true.
     */
    private static void handleDo(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST condition = (IAST) node.value;
        // The body runs once before the condition is evaluated, even if the condition is false
        // from the start.
        do {
            if (node.left != null) {
                func.traverse(node.left);
            }
        } while (!func.mustReturn && !func.mustBreak()
                && ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(condition)));
    }

    /**
     * Traversal handler for an {@code UNTIL} loop. Runs the body while the
     * pre-tested condition remains false.
     */
    private static void handleUntil(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST condition = (IAST) node.value;
        // The negated condition makes this loop run while the condition is false, with the same
        // return and break checks as handleWhile.
        while (!func.mustReturn && !func.mustBreak()
                && !ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(condition))) {
            if (node.left != null) {
                func.traverse(node.left);
            }
        }
    }

    /**
     * for loop that only increments and decrements by 1 at a step. After it is completed then the variable is removed from the scope
     * if it was not defined before the loop.
     */
    private static void handleForTo(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST initialiser = node.middle.left;
        IAST body = node.left.next;

        // The name is taken from the declaration node when there is one, so the loop variable can
        // be removed afterwards.
        String id = extractVariableId(initialiser);
        // Records whether the variable existed before the loop, which decides whether it is
        // removed at the end.
        boolean variableAlreadyDefined = func.variableMap.containsKey(id);

        if (initialiser.type == 16) {
            func.traverse(initialiser);
        } else {
            func.setProperty(id, runtime.evaluateExpression(initialiser, func));
        }

        // This ZPENumber object is updated with setValue on each step, so the body sees the new
        // counter through the same stored object.
        ZPENumber loopValue = (ZPENumber) func.getRawVariable(id).getValue();
        // Fractional starting values are truncated by longValue.
        long currentValue = loopValue.longValue();

        long maxValue;
        if (node.value instanceof IAST) {
            IAST limitNode = (IAST) node.value;
            // The limit is evaluated once, before the first pass, and parsed as a long.
            maxValue = HelperFunctions.stringToLong(runtime.evaluateExpression((IAST) limitNode.value, func).toString());
        } else {
            maxValue = HelperFunctions.stringToLong(node.value.toString());
        }

        // The direction is fixed from the start and limit. The limit is exclusive: 1 to 5 runs
        // with 1, 2, 3, 4; 5 to 1 runs with 5, 4, 3, 2; equal values run zero times.
        boolean ascending = currentValue < maxValue;
        long step = ascending ? 1L : -1L;

        while (!func.mustReturn && (ascending ? currentValue < maxValue : currentValue > maxValue)) {
            if (body != null) {
                func.traverse(body);
            }

            if (func.mustBreak()) {
                break;
            }

            // The local currentValue drives the loop, so assignments the body makes to the
            // variable do not change how many passes occur.
            currentValue += step;
            loopValue.setValue(currentValue);
        }

        // Only a variable created by the loop is removed; one that existed before keeps its final
        // value.
        if (!variableAlreadyDefined) {
            func.variableMap.remove(id);
        }
    }

    /**
     * Traversal handler for a C-style {@code for} loop. When the increment
     * is a plain number literal, the step is evaluated once and applied
     * directly to the loop variable; otherwise the increment node is
     * traversed on each iteration.
     */
    private static void handleFor(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST initialiser = node.middle.left;
        IAST incrementWrapper = (IAST) node.middle.value;
        IAST incrementNode = (IAST) incrementWrapper.value;
        IAST condition = (IAST) node.value;
        IAST body = node.left.next;

        String id = initialiser.id;

        // A declaration initialiser keeps the variable name in middle.id rather than in its own
        // id.
        if (initialiser.type == 16 && initialiser.middle != null) {
            id = initialiser.middle.id;
        }

        // The variable is removed after the loop only if the loop created it.
        boolean deleteAfter = !func.variableMap.containsKey(id);

        if (initialiser.type == 16) {
            func.traverse(initialiser);
        } else {
            func.setProperty(id, runtime.evaluateExpression(initialiser, func));
        }

        boolean singleNumberIncrement = incrementNode.type == 5 || incrementNode.type == 6;
        // assessBefore is true for the wrapper types 45 and 47, the same types evaluateExpression
        // sends to applyPreIncrement; the increment then runs before the body and the condition is
        // tested again.
        boolean assessBefore = incrementWrapper.type == 47 || incrementWrapper.type == 45;

        double incrementAmount = 0;
        ZPENumber cachedLoopValue = null;
        if (singleNumberIncrement) {
            ZPENumber inc = (ZPENumber) runtime.evaluateExpression(incrementWrapper, func);
            incrementAmount = inc.currentValue().doubleValue();
            cachedLoopValue = (ZPENumber) func.getVariable(id);
        }

        while (!func.mustReturn && ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(condition))) {
            if (assessBefore) {
                func.traverse(incrementNode);
                if (!ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(condition))) {
                    break;
                }
            }

            if (body != null) {
                func.traverse(body);
            }

            if (func.mustBreak()) {
                break;
            }

            // With a literal step, cachedLoopValue, the stored loop variable object, is increased
            // in place and the increment node is not traversed.
            if (singleNumberIncrement) {
                cachedLoopValue.increment(incrementAmount);
                continue;
            }
            // Otherwise the increment node is traversed after the body, unless it already ran
            // before the body.
            if (!assessBefore) {
                func.traverse(incrementNode);
            }
        }

        if (deleteAfter) {
            func.variableMap.remove(id);
        }
    }

    /**
     * Traversal handler for {@code for each} loops. Supports an optional stop
     * value that ends the loop once a variable equals it, as well as the
     * key/value form over maps and objects.
     */
    private static void handleEach(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST assign = node.left;
        IAST assignmentTarget = assign.middle;
        IAST body = node.middle;

        String id1;
        String id2 = null;
        // A target of type 11 holds two names, bound to the key and the value; any other target
        // holds a single name.
        if (assignmentTarget.type == 11) {
            id1 = assignmentTarget.left.value.toString();
            id2 = assignmentTarget.middle.value.toString();
        } else {
            id1 = assignmentTarget.value.toString();
        }

        ZPEType stop = null;
        String stopid = null;
        // When present, the stop clause names a variable and a value; that value is evaluated
        // once, before the loop starts.
        if (node.value instanceof IAST) {
            IAST stopNode = (IAST) node.value;
            stopid = stopNode.id;
            stop = runtime.evaluateExpression((IAST) stopNode.value, func);
        }

        ZPEType iterableValue = runtime.evaluateNode(assign.left);
        // A value that is not Iterable ends the statement silently, without running the body.
        if (!(iterableValue instanceof Iterable)) {
            return;
        }
        Iterable<ZPEType> iterable = (Iterable<ZPEType>) iterableValue;
        ZPEMap mapValue = iterableValue instanceof ZPEMap ? (ZPEMap) iterableValue : null;
        ZPEObject objectValue = iterableValue instanceof ZPEObject ? (ZPEObject) iterableValue : null;
        boolean hasSecondVariable = id2 != null;
        boolean hasStopCondition = stop != null && stopid != null;

        for (ZPEType value : iterable) {
            // mustBreak is checked at the top of each pass, so a break in the body takes effect
            // before the next item is bound.
            if (func.mustBreak()) {
                break;
            }
            if (hasSecondVariable) {
                func.setProperty(id1, value);
                // In the two-name form the first name gets the iterated item and the second the
                // map value, or the object property, for that item.
                if (mapValue != null) {
                    func.setProperty(id2, mapValue.get(value));
                } else if (objectValue != null) {
                    func.setProperty(id2, objectValue.properties.get(value.toString()).value);
                }
            } else if (mapValue != null) {
                func.setProperty(id1, mapValue.get(value));
            } else if (objectValue != null) {
                func.setProperty(id1, objectValue.properties.get(value.toString()).value);
            } else {
                func.setProperty(id1, value);
            }

            // The check follows the assignment, so the body does not run for the item that
            // matches. For example, with stop variable x, stop value 3 and items [1, 2, 3, 4], the
            // body runs for 1 and 2 only.
            if (hasStopCondition && stop.equals(func.getVariable(stopid))) {
                break;
            }

            if (body != null) {
                func.traverse(body);
            }
        }
        // Both loop variables are removed afterwards, whether or not they existed before the loop.
        func.removeProperty(id1);
        if (id2 != null) {
            func.removeProperty(id2);
        }
    }

    /**
     * Traversal handler for a lambda / function-reference call encountered
     * directly in the traverse stream (as opposed to the expression path).
     */
    private static void handleLambdaCall(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEType v = func.getVariable(node.left.id);
        // A FunctionReference receives the raw argument AST and evaluates it itself; a ZPEFunction
        // gets evaluated arguments through runFunction. The result is discarded in both cases.
        if (v instanceof FunctionReference) {
            ((FunctionReference) v).execute((IAST) node.value);
        } else if (!(v instanceof ZPEFunction)) {
            throw new ZPERuntimeException("Variable not of type FUNCTION in LAMBDA_CALL");
        } else {
            ZPEFunction f = (ZPEFunction) v;
            ZPEType[] q = runtime.generateArguments((IAST) node.value);
            runtime.runFunction(f, q);
        }
    }
    /**
     * Handler for unary negation ({@code -x} / {@code !x}) evaluated as a
     * statement. Flips the sign / toggles the boolean on the current value
     * from a function call or expression.
     */
    private static void handleNegation(IAST node, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // The call result is negated or inverted in place and then discarded; values of other
        // types are left unchanged.
        ZPEType value = runtime.evaluateFunction(node);
        if (value instanceof ZPENumber) {
            ((ZPENumber) value).negate();
        } else if (value instanceof ZPEBoolean) {
            ((ZPEBoolean) value).invert();
        }
    }

    private static void handleAssert(IAST node, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // The condition's result is compared with TRUE through LAMEX3's equality; on failure the
        // two text parts stored in node.left and node.middle become the AssertionHalt's arguments.
        ZPEType v1 = runtime.LAME.evaluateExpressions((IAST) node.value);
        boolean out = runtime.LAME.evaluateEquality(v1, ZPEBoolean.TRUE());
        if (!out) {
            throw new AssertionHalt(node.left.value.toString(), node.middle.value.toString());
        }
    }

    /**
     * Extract a variable id from an AST node, accounting for the case where a
     * declaration is represented by a {@code VAR_DECLARATION} wrapping an
     * {@code ID}.
     */
    private static String extractVariableId(IAST node) {
        if (node.type == 16 && node.middle != null) {
            return node.middle.id;
        }
        return node.id;
    }

    public void setTraverseAction(Runnable traverseAction) {
        this.traverseAction = traverseAction;
    }

    public PrintStream getOut() {
        return out;
    }

    public void setOut(PrintStream out) {
        this.out = out;
    }

    /**
     * The level of trust that the program has available to it
     *
     * @return the permission level for the code
     */
    public int getPermissionLevel() {
        return permission_level;
    }

    /**
     * Package-private, so only code in this package can change the level after construction.
     */
    void setPermissionLevel(int permissionLevel) {
        this.permission_level = permissionLevel;
    }

    /**
     * A name listed in DISABLED_OBJECTS is not registered, so new with that name does not find a
     * built-in class and checkForStructure moves on to plugin structures.
     */
    private void addInternalObject(String id, Class<? extends ZPEStructure> c) {
        if (!ZPEInstance.DISABLED_OBJECTS.contains(id)) {
            ZPEInstance.BUILT_IN_STRUCTURES.put(id, c);
        }
    }

    /**
     * Loads the settings and the plug-ins, then sets up the built in commands
     * and structures
     */
    void runStartup() throws ZPERuntimeException {
        try {
            // Background plugin loading is skipped when running as a native image.
            if (!HelperFunctions.isNativeImage()) {
                ZPEPluginManager.startBackgroundPluginLoad();
            }
            ZPEStartup.loadSettings();

            // The command table is shared through ZPEInstance and created only while it is still
            // null.
            if (ZPEInstance.BUILT_IN_COMMANDS == null) {
                ZPEInstance.BUILT_IN_COMMANDS = new YASSPredefinedFunctions();
            }
            
            //Add the built in structures
            if (ZPEInstance.BUILT_IN_STRUCTURES == null) {
                ZPEInstance.BUILT_IN_STRUCTURES = new HashMap<>();
                addInternalObject("Calculator", CalculatorObject.class);
                addInternalObject("ChatGPT", ChatGPTObject.class);
                addInternalObject("Colour", ColourObject.class);
                addInternalObject("Converter", ColourObject.class);
                addInternalObject("Date", DateObject.class);
                addInternalObject("Exception", ExceptionObject.class);
                addInternalObject("Image", ImageObject.class);
                addInternalObject("Pair", PairObject.class);
                addInternalObject("Parser", ParserObject.class);
                addInternalObject("Point", ParserObject.class);
                addInternalObject("SequentialFile", SequentialFileObject.class);
                addInternalObject("SQLite", SQLite.class);
                addInternalObject("Socket", SocketObject.class);
                addInternalObject("ZENClient", ZENClientObject.class);
            }
        } catch (Exception e) {
            ZPE.log(e.getMessage());
        }
    }

    YASSCompiler.YASSCompiledExecutable readCompiledApplication(String file) {
        // Deserialises the executable; any failure, including a missing file or a class mismatch,
        // returns null.
        try (ObjectInputStream reader = new ObjectInputStream(new FileInputStream(file))) {
            return (YASSCompiler.YASSCompiledExecutable) reader.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    ZPEType runApplication(String file, ZPEString[] parameters) throws PasswordException, IOException, ZPERuntimeException, BreakPointHalt, ExitHalt {
        return runApplication(file, parameters, null);
    }

    ZPEType runApplication(String file, ZPEString[] parameters, String passcode) throws PasswordException, IOException, ZPERuntimeException, BreakPointHalt, ExitHalt {
        // A missing file fails early with IOException. Password errors are rethrown as a new
        // PasswordException, and any other failure to open becomes NonExecutableFileException.
        if (!(new File(file).exists())) {
            throw new IOException("Application file not found");
        }
        try {
            openCompiledFile(file, passcode);
        } catch (PasswordException e) {
            throw new PasswordException();
        } catch (Exception e) {
            throw new NonExecutableFileException();
        }
        return runApplication(parameters);
    }

    /**
     * A program must already have been loaded, for example by openCompiledFile through the
     * overload above.
     */
    ZPEType runApplication(ZPEString[] parameters) throws ZPERuntimeException, BreakPointHalt, ExitHalt {
        if (ZPEInstance.EXPERIMENTAL) {
            ZPE.print("Running in *experimental mode*");
            ZPE.print();
        }

        ZPEFunction f = getMainFunction();

        if (f == null) {
            throw new NoEntryPointException();
        } else {
            f.setParent(globalFunction);
            ZPEList zl = new ZPEList();
            zl.addAll(Arrays.asList(parameters));
            // SYSTEM and the modules are refreshed before main runs; main is given a $args list
            // built from the string parameters.
            addStaticVariables();
            f.addParameter("$args");
            f.setParameter("$args", zl);
            return f.run();
        }
    }

    void openCompiledFile(String file, String passcode) throws Exception {

        FileInputStream fileInput = new FileInputStream(file);
        ObjectInputStream reader = new ObjectInputStream(fileInput);
        try {
            YASSCompiler.YASSCompiledExecutable executable = (YASSCompiler.YASSCompiledExecutable) reader.readObject();

            YASSCompiledProgram program;

            // A stored passcode is a BCrypt hash; a missing passcode is rejected at once,
            // otherwise BCrypt.checkpw verifies it.
            if (executable.passcode != null && !executable.passcode.isEmpty()) {
                if (passcode == null) {
                    reader.close();
                    throw new PasswordException();
                } else {
                    if (!BCrypt.checkpw(passcode, executable.passcode)) {
                        reader.close();
                        throw new PasswordException();
                    } else {
                        String paddedKey = passcode;

                        // The decryption key is the passcode padded to 16 characters, or to 32 if
                        // it is longer than 16; a 10-character passcode is padded to 16 and a
                        // 20-character one to 32.
                        if (paddedKey.length() > 16) {
                            paddedKey = HelperFunctions.padString(paddedKey, 32);
                        } else {
                            paddedKey = HelperFunctions.padString(paddedKey, 16);
                        }
                        // Bundled files are written to disk under their stored names before the
                        // program is decrypted.
                        if (executable.files != null) {
                            for (Map.Entry<String, byte[]> e : executable.files.entrySet()) {
                                FileHelperFunctions.writeByteFile(e.getKey(), e.getValue());
                            }
                        }
                        program = (YASSCompiledProgram) HelperFunctions.readEncryptedObject((byte[]) executable.program, paddedKey);
                    }
                }
            } else {
                program = (YASSCompiledProgram) executable.program;
            }

            // AUTO_PREPEND is a static setting, so clearing it also affects later compilations in
            // the same process.
            if (executable.prevent_auto_includes) {
                ZPEInstance.AUTO_PREPEND = null;
            }

            loadProgram(program);

            reader.close();

            // The program is loaded before this check, so the message is printed but loading still
            // succeeds.
            if (executable.experimental && !ZPEInstance.EXPERIMENTAL) {
                ZPE.printError("This compiled script requires experimental flag to be enabled.");
            }

        } catch (ClassNotFoundException cnf) {
            reader.close();
            throw new Exception("There was a problem reading the file `" + file + "`. It might not be compiled with a valid/newer version of ZPE.");
        } finally {
            reader.close();
        }
    }

    void loadProgram(YASSCompiledProgram program) throws ExitHalt, BreakPointHalt, ZPEException {
        if (program.functions != null) {
            for (JBPair m : program.functions) {
                // Each function entry's value is a wrapper node whose next node is the actual
                // function declaration, and the scope is copied from the wrapper.
                ZPEFunction f = astToFunction(((IAST) m.getValue()).next);
                f.scope = ((IAST) m.getValue()).scope;
                addFunction(m.getName().toString(), f);
            }
        }
        if (program.record_structures != null) {
            for (JBPair m : program.record_structures) {
                globalFunction.abstractRecordMap.put(m.getName().toString(), (AbstractRecord) m.getValue());
            }
        }
        if (program.structures != null) {
            for (JBPair m : program.structures) {
                globalFunction.abstractStructureMap.put(m.getName().toString(), (AbstractStructure) m.getValue());
            }
        }
        if (program.variables != null) {
            for (JBPair m : program.variables) {
                // Loaded variables are created with scope -1 and the mixed type; names that
                // already exist keep their variable and get the new value.
                addGlobalVariable(m.getName().toString(), (ZPEType) m.getValue(), -1, YASSByteCodes.TYPE_MIXED);
            }
        }
        if (program.modules != null) {
            for (JBPair m : program.modules) {
                modules.put(m.getName().toString(), new ZPEModule(this, m.getName().toString(), (IAST) m.getValue()));
            }
        }
    }

    /**
     * Makes a single pass over the top-level chain and registers declarations only: functions,
     * variables, structures, records and modules. Node types that are not listed in the switch are
     * skipped, so no ordinary statements run here.
     */
    void globalTraverse(IAST start) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        Map<String, ZPEFunction> functionMap = globalFunction.functionMap;
        Map<String, AbstractStructure> structureMap = globalFunction.abstractStructureMap;
        Map<String, AbstractRecord> recordMap = globalFunction.abstractRecordMap;
        ZPEFunction previousFunction = currentFunctionCache;
        currentFunctionCache = globalFunction;
        try {
            for (IAST node = start; node != null; node = node.next) {
                byte nodeType = node.type;
                String nodeId = node.id;

                switch (nodeType) {
                    case 12:
                        // astToFunction evaluates default parameter values now, while the global
                        // function is current.
                        functionMap.put(nodeId, astToFunction(node));
                        break;
                    case 16: {
                        // Variable initialisers are evaluated in source order, so a declaration
                        // can use variables declared above it but not below.
                        ZPEType value = evaluateExpression((IAST) node.value, globalFunction);
                        byte type = YASSByteCodes.TYPE_MIXED;
                        // A type node (type 62) on the left supplies the declared type; without
                        // one the variable is mixed.
                        if (node.left != null && node.left.type == 62) {
                            type = (byte) node.left.value;
                        }
                        addGlobalVariable(node.middle.id, value, node.scope, type);
                        break;
                    }
                    case 64: {
                        String inherits = (node.middle != null ? node.middle.id : "");
                        // Here the structure body is node.left and node.value is stored separately
                        // as code, unlike handleStructure.
                        AbstractStructure structure = new AbstractStructure(this, nodeId, node.left, node.scope, inherits);
                        structure.code = (IAST) node.value;
                        structure.access = (byte) node.scope;
                        structureMap.put(nodeId, structure);
                        break;
                    }
                    case 110: {
                        AbstractRecord record = new AbstractRecord(nodeId, node.left, node.scope);
                        record.code = (IAST) node.value;
                        record.access = (byte) node.scope;
                        recordMap.put(nodeId, record);
                        break;
                    }
                    case -17:
                        modules.put(nodeId, new ZPEModule(this, nodeId, (IAST) node.value));
                        break;
                }
            }
        } finally {
            // Restored even when evaluation throws, so the caller's current function survives a
            // failed declaration.
            currentFunctionCache = previousFunction;
        }
    }

    /**
     * Convert Zenith code to another language using the transpiler. For full use the
     * code should be a program but it can be simple instructions
     *
     * @param code      the code to convert
     * @param className the class name of the parent component
     * @param transpiler the transpiler instance to use
     * @return the transpiled code
     */
    String convertCode(String code, String className, ZPESyntaxTranspiler transpiler) throws ZPEException, InternalException {
        // A missing transpiler is rejected before any runtime state is changed.
        if (transpiler == null) {
            throw new TranspilerNotFoundException("Transpiler missing.");
        }
        globalFunction.functionMap.clear();
        // Empty code leaves the previous globalFunction.code in place, so the transpiler then sees
        // the program compiled before.
        initiateProgram(code);
        try {
            // Only declarations are registered; main is not run, and halts raised while evaluating
            // initialisers are ignored.
            globalTraverse(globalFunction.code);
        } catch (BreakPointHalt | ExitHalt ignored) {
        }
        return transpiler.transpile(globalFunction.code, className);
    }

    /**
     * Debug a Zenith program.
     * <p>
     * The method sends debug events to a debugger so you can connect an IDE
     *
     * @param code    the Zenith code to debug
     * @param params  the parameter list for the main function
     * @param debugPort   the port of the debugger
     * @throws CompileException    if the code cannot compile
     * @throws ZPERuntimeException if the code has a runtime error
     * @throws ExitHalt            if an exit halt occurs which stops the program
     * @throws BreakPointHalt      if a break point occurs between the halted and
     *                             running state
     */
    ZPEType debug(String code, ZPEType[] params, boolean useZPEEvents, int debugPort) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {

        // USE_ZPE_EVENTS is a static setting, so it also applies to other runtimes in the process.
        ZPEInstance.USE_ZPE_EVENTS = useZPEEvents;
        try {
            // A debugger is connected on the given port before interpretation starts; a failure is
            // reported to it as a "failure" event and FALSE is returned.
            debugger = new ZPEDebugger(this, "localhost", debugPort);
            return interpret(code, params);
        } catch (ZPEException | IOException e) {
            assert (debugger != null);
            debugger.sendDebugEvent("failure", "message : \"" + e.getMessage() + "\"");
            return ZPEBoolean.FALSE();
        }
    }
    
    ZPEType runOrCacheFile(String filepath, ZPEString[] params) throws ExitHalt, BreakPointHalt, IOException, CompileException {
        // The compiled tree is cached per path and reused without checking whether the file has
        // changed; requireNonNull raises NullPointerException if the shared cache does not exist.
        if (Objects.requireNonNull(ZPEPerformanceEnhancedCache.getCache()).contains(filepath)) {
            IAST code = ZPEPerformanceEnhancedCache.getCache().get(filepath);
            return runCode(code, params);
        } else {
            String code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
            YASSCompiler c = new YASSCompiler();
            IAST res = c.compile(code);
            ZPEPerformanceEnhancedCache.getCache().add(filepath, res);
            return runCode(res, params);
        }
    }
    
    /**
     * Interpret a string of Zenith code
     *
     * @param code the code to execute as a String object
     * @throws CompileException    if the code cannot compile
     * @throws ZPERuntimeException if the code has a runtime error
     * @throws ExitHalt            if an exit halt occurs which stops the program
     * @throws BreakPointHalt      if a break point occurs between the halted and
     *                             running state
     */
    ZPEType interpret(String code) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        // Runs with no main arguments and case sensitivity on.
        ZPEType[] parameters = new ZPEType[0];
        return interpret(code, parameters, false);
    }

    /**
     * Interpret a string of Zenith code
     *
     * @param code   the code to execute as a String object
     * @param parameters the parameter list for the main function
     * @throws CompileException    if the code cannot compile
     * @throws ZPERuntimeException if the code has a runtime error
     * @throws ExitHalt            if an exit halt occurs which stops the program
     * @throws BreakPointHalt      if a break point occurs between the halted and
     *                             running state
     */
    ZPEType interpret(String code, ZPEType[] parameters) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        return interpret(code, parameters, false);
    }

    /**
     * Interpret a string of Zenith code
     *
     * @param code    the code to execute as a String object
     * @param parameters  the parameter list for the main function
     * @throws CompileException    if the code cannot compile
     * @throws ZPERuntimeException if the code has a runtime error
     * @throws ExitHalt            if an exit halt occurs which stops the program
     * @throws BreakPointHalt      if a break point occurs between the halted and
     *                             running state
     */
    ZPEType interpret(String code, ZPEType[] parameters, boolean caseInsensitive) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        // CASE_INSENSITIVE is static, so the setting also governs later compilations and
        // addFunction in this process.
        ZPEInstance.CASE_INSENSITIVE = caseInsensitive;
        initiateProgram(code);
        // Top-level statements run first; main, if present, runs afterwards with the parameters as
        // a $args list, and null is returned when there is no main.
        globalFunction.run();
        ZPEFunction mainFunction = getMainFunction();

        if (mainFunction != null) {
            ZPEList params = new ZPEList();
            mainFunction.setParent(globalFunction);
            params.addAll(Arrays.asList(parameters));
            mainFunction.addParameter("$args");
            mainFunction.setParameter("$args", params);
            return mainFunction.run();
        }
        return null;
    }

    /**
     * Gets an internal function implemented in Java by name
     *
     * @param s the name of the function
     * @return the command helper object for the given function
     */
    ZPEPredefinedFunction getInternalMethod(String s) {
        // Looks the name up in the static instantiated command table; absent names give null.
        return YASSPredefinedFunctions.instantiatedCommands.get(s);
    }

    @Override
    public String toString() {
        return "" + hashCode();
    }

    /**
     * Tokenises without building a tree: symbols are collected until END, which is not included; a
     * boxed list is used because the count is unknown until the end.
     */
    byte[] parseToBytes(String code) {
        ZenithParsingEngine parser = new ZenithParsingEngine(code, ZPEInstance.CASE_INSENSITIVE, byteCodes);
        ArrayList<Byte> out = new ArrayList<>();
        parser.getNextSymbol();
        int pos = 0;
        while (parser.getCurrentSymbol() != ZenithByteCodes.END) {
            out.add(parser.getCurrentSymbol());
            parser.getNextSymbol();
        }
        byte[] arr = new byte[out.size()];
        for (byte s : out) {
            arr[pos++] = s;
        }
        return arr;
    }

    ZPEType runInternalFunction(String name, IAST parameters) throws ZPEException, ExitHalt, BreakPointHalt, InternalException, IOException {
        // These four names are refused here even though they exist as commands; every other name
        // goes through the same lookup as an ordinary call, user functions included.
        if (name.equals("return") || name.equals("is_set") || name.equals("unset") || name.equals("!")) {
            throw new ZPERuntimeException("Internal function " + name + " cannot be accessed.");
        } else {
            return evaluateFunction(name, parameters);
        }
    }

    ZPEType runCode(IAST code, HashMap<String, ZPEType> params) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
        // Re-runs start-up, then clears the global variables and functions but not structures or
        // records, before the new tree is registered.
        runStartup();
        globalFunction.variableMap.clear();
        globalFunction.functionMap.clear();
        addStaticVariables();
        globalFunction.code = code;
        try {
            // Only declarations are registered, then main runs, or the global function itself when
            // no main exists. Each map entry becomes a named parameter, so a key "x" is available
            // as x inside the program.
            globalTraverse(code);
            ZPEFunction main = getMainFunction();
            if (main == null) {
                main = globalFunction;
            }
            main.setParent(globalFunction);
            if (params != null) {
                for (Map.Entry<String, ZPEType> e : params.entrySet()) {
                    main.addParameter(e.getKey());
                    main.setParameter(e.getKey(), e.getValue());
                }
            }
            return main.run();
        } catch (ZPEException e) {
            // Script errors reach the caller wrapped in an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    ZPEType runCode(IAST code, ZPEType[] params) throws ZPERuntimeException, ExitHalt, BreakPointHalt {

        // No state is cleared here, so functions and variables from earlier runs stay visible.
        globalFunction.code = code;

        // The global code runs first; if no main exists, its result is returned instead.
        ZPEType z = globalFunction.run();
        addStaticVariables();
        ZPEFunction f = getMainFunction();

        if (f != null) {
            ZPEList parameters = new ZPEList();
            parameters.addAll(Arrays.asList(params));
            f.addParameter("$args");
            f.setParameter("$args", parameters);
            return f.run();
        }

        return z;
    }

    private void initiateProgram(String code) throws CompileException, ZPERuntimeException {
        // Empty source returns at once, leaving the previous program and its state unchanged.
        if (code.isEmpty()) {
            return;
        }

        // Unless state is retained, functions and variables of the previous run are discarded;
        // structures and records are kept.
        if (!retainVariableState) {
            globalFunction.functionMap.clear();
            globalFunction.variableMap.clear();
        }

        // Host-supplied globals are set on the global function and also given to the compiler, so
        // compiled code can refer to them.
        if (globalVariables != null) {
            for (Map.Entry<String, ZPEType> e : globalVariables.entrySet()) {
                globalFunction.setProperty(e.getKey(), e.getValue());
            }
        }

        Date date = new Date();
        long startTime = Instant.now().toEpochMilli();

        // The start time is stored before addStaticVariables so that SYSTEM's START_TIME reflects
        // this run.
        ZPEInstance.StartTime = date;

        addStaticVariables();

        YASSCompiler c = new YASSCompiler();
        if (globalVariables != null) {
            c.globalVars = globalVariables;
        }

        IAST rootNode = c.compile(code);

        // Splices the shared prepend chain between the root and the first statement: root, prepend
        // nodes, then the original first statement. The last prepend node's next is overwritten on
        // each compile.
        if (ZPEInstance.AUTO_PREPEND != null) {
            IAST.getLast(ZPEInstance.AUTO_PREPEND).next = rootNode.next;
            rootNode.next = ZPEInstance.AUTO_PREPEND;
        }

        if (ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE) {
            ZPE.print("Compile finished: " + (Instant.now().toEpochMilli() - startTime) + "ms");
        }

        // The compiler stores labels as a HashMap in the root's left node; when it is absent, the
        // old labels are kept.
        if (rootNode.left != null && rootNode.left.value instanceof HashMap) {
            labels = (HashMap) rootNode.left.value;
        }

        // The root node is only a header; execution starts with its next node.
        globalFunction.code = rootNode.next;
    }

    /**
     * Gets the main function which will start the Zenith program. It looks for
     * a function named main, then one named start, then a main function in any
     * module.
     *
     * @return The main function used to start the program
     */
    private ZPEFunction getMainFunction() {
        ZPEFunction main = globalFunction.functionMap.get("main");
        if (main != null) {
            return main;
        }
        main = globalFunction.functionMap.get("start");
        if (main != null) {
            return main;
        }
        // modules is a HashMap, so if several modules define main, which one is chosen is
        // unspecified.
        for (ZPEModule module : modules.values()) {
            ZPEFunction moduleMain = module.getFunction("main");
            if (moduleMain != null) {
                return moduleMain;
            }
        }
        return null;
    }

    /**
     * Get global variable from Zenith program by name
     *
     * @param name the name of the variable
     * @return the value
     */
    ZPEType getGlobalVariable(String name) {
        return globalFunction.getVariable(name);
    }

    /**
     * Get the whole map of global variables
     *
     * @return the mapping of the variable names to their variables
     */
    Map<String, ZPEVariable> getGlobalVariables() {
        // Returns the global function's own map rather than a copy, so changes to it affect the
        // program.
        return globalFunction.variableMap;
    }

    ZPEType evaluateNode(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Evaluates against whichever function is current in the runtime, not against a
        // caller-supplied scope.
        return evaluateExpression(node, getCurrentFunction());
    }

    private ZPEObject getBuiltInStructure(String id) {
        Class<? extends ZPEStructure> structureClass = ZPEInstance.BUILT_IN_STRUCTURES.get(id);

        if (structureClass == null) {
            ZPE.printWarning("No such object \"" + id + "\" found.");
            return null;
        }

        ZPEFunction currentFunction = getCurrentFunction();
        try {
            // Constructors are looked up by reflection once per name and kept in
            // structureConstructors; each class needs a public (ZPERuntimeEnvironment,
            // ZPEPropertyWrapper) constructor.
            Constructor<? extends ZPEObject> constructor = structureConstructors.get(id);
            if (constructor == null) {
                constructor = structureClass.getConstructor(ZPERuntimeEnvironment.class, ZPEPropertyWrapper.class);
                structureConstructors.put(id, constructor);
            }
            // The current function is passed as the property wrapper, which becomes the object's
            // enclosing scope.
            return constructor.newInstance(this, currentFunction);
        } catch (NoSuchMethodException e) {
            ZPE.log("Error in getBuiltInStructure " + e.getMessage() + " as it hasn't been set up correctly.");
            ZPE.log(e.getStackTrace().toString());
        } catch (Exception e) {
            ZPE.log("Error in getBuiltInStructure " + e.getMessage());
            ZPE.printWarning("Error in the object creation.");
        }
        // Any reflection failure is logged and gives null, which evaluateNew reports as "not
        // found".
        return null;
    }

    private ZPEObject checkForStructure(String id) throws InternalException {
        Class<? extends ZPEStructure> builtInStructure = ZPEInstance.BUILT_IN_STRUCTURES.get(id);
        // Built-in structures shadow plugin structures of the same name, and both share the
        // constructor cache keyed by name.
        if (builtInStructure != null) {
            return getBuiltInStructure(id);
        }

        Class<?> importedStructure = ZPEPluginManager.IMPORTED_STRUCTURES.get(id);
        if (importedStructure == null) {
            return null;
        }

        try {
            ZPEFunction currentFunction = getCurrentFunction();
            Constructor<? extends ZPEObject> constructor = structureConstructors.get(id);
            if (constructor == null) {
                @SuppressWarnings("unchecked")
                Class<? extends ZPEObject> builtInObject = (Class<? extends ZPEObject>) importedStructure;
                constructor = builtInObject
                        .getConstructor(ZPERuntimeEnvironment.class, ZPEPropertyWrapper.class);
                structureConstructors.put(id, constructor);
            }
            return constructor.newInstance(this, currentFunction);
        } catch (Exception e) {
            ZPE.log("Structure invalid. " + e.getMessage());
            ZPE.printWarning("Structure invalid. Turn on errors to read more.", e.getMessage());
        }
        return null;
    }

    private boolean isSet(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        node = node.left;
        ZPEFunction currentFunction = getCurrentFunction();
        // Index form: for a list of size 3, index 2 is set while 3 and -1 are not; for a string
        // the bound is its length, and for a map key presence decides. Other containers give
        // false.
        if (node.type == 88) {
            ZPEType value = currentFunction.getVariable(node.left.id);
            ZPEType index = evaluateExpression((IAST) node.value, currentFunction);

            if (value instanceof ZPEList) {
                long i = HelperFunctions.stringToLong(index.toString());
                return i >= 0 && i < ((ZPEList) value).size();
            } else if (value instanceof ZPEMap) {
                return ((ZPEMap) value).containsKey(index);
            } else if (value instanceof ZPEString) {
                long i = HelperFunctions.stringToLong(index.toString());
                return i >= 0 && i < value.toString().length();
            } else {
                return false;
            }
        } else if (node.type == 66) {
            // Accessor form: the object decides through hasInnerValue.
            ZPEObject object = (ZPEObject) evaluateExpression(node.middle, currentFunction);
            return object.hasInnerValue((IAST) node.value, currentFunction);
        } else {
            ZPEType value = currentFunction.getVariable(node.id);
            // Plain form: set means non-null and not Undefined.
            return value != null && !(value instanceof Undefined);
        }
    }

    boolean unset(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        node = node.left;
        ZPEFunction currentFunction = getCurrentFunction();
        if (node.type == 88) {

            ZPEType value = currentFunction.getVariable(node.left.id);
            ZPEType index = evaluateExpression((IAST) node.value, currentFunction);

            if (value instanceof ZPEList) {
                // A list element is removed only with a numeric index; other index types leave the
                // list unchanged and return false.
                if (index instanceof ZPENumber) {
                    ((ZPEList) value).removeAt((ZPENumber) index);
                    return true;
                }
                return false;
            } else if (value instanceof ZPEMap) {
                ((ZPEMap) value).remove(index);
                return true;
            } else {
                return false;
            }
        } else {
            // A plain variable is removed, and true is returned even if it did not exist.
            currentFunction.removeProperty(node.id);
            return true;
        }
    }

    ZPEType evaluateExpression(IAST node, ZPEPropertyWrapper scope) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // forArgs false means arrow expressions are evaluated rather than kept unevaluated.
        return evaluateExpression(node, scope, false);
    }

    ZPEType evaluateExpression(IAST node, ZPEPropertyWrapper scope, boolean forArgs) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (node == null) {
            return null;
        }

        // Variables are read through scope, but several sub-evaluators use the runtime's current
        // function instead, so the two can differ when scope is an object or module.
        ZPEFunction currentFunction = currentFunctionCache;

        switch (node.type) {
            case -16:
                return ZPEFunction.evaluateTemplate(currentFunction, node);
            case -15:
                return evaluateTypeName(node, currentFunction);
            case -11:
                ZPEType x = evaluateExpression(node.left, scope);
                // The target type code is taken from node.middle.type.
                return ZPEHelperFunctions.typeCast(x, node.middle.type);
            case 3:
                return evaluateFunction(node);
            case 4:
                return evaluateVar(node, scope);
            case 5:
            case 6:
                return new ZPENumber((Number) node.value);
            case 7:
                // A Boolean literal maps straight to TRUE or FALSE; any other stored value goes
                // through ToBoolean.
                if (node.value instanceof Boolean) {
                    return ((Boolean) node.value) ? ZPEBoolean.TRUE() : ZPEBoolean.FALSE();
                }
                return new ZPEBoolean(ZPEHelperFunctions.ToBoolean(node.value));
            case 8:
                return new ZPEString(String.valueOf(node.value));
            case 9:
                return evaluateObjectLiteral(node, currentFunction);
            case 10:
                return evaluateListLiteral(node, currentFunction);
            case 11:
                // A null value means an empty map literal; otherwise generateMap reads key/value
                // pairs.
                return (node.value == null) ? new ZPEMap() : generateMap(node);
            case 12:
                return evaluateAnonymousFunction(node, currentFunction);
            case 13:
                return evaluateEmpty(node);
            case 14:
                return new ZPEBoolean(isSet(node));
            case 15:
                return new ZPEBoolean(unset(node));
            case 16:
                // The assignment is performed, then the variable is read back, so the expression's
                // value is the stored value.
                currentFunction.assignVariable(node, false);
                return currentFunction.getVariable(node.middle.id);
            case 44:
                // Post forms return the value from before the change, pre forms the changed value;
                // see applyPostIncrement and applyPreIncrement.
                return applyPostIncrement(scope, node.id, 1);
            case 45:
                return applyPreIncrement(scope, node.id, 1);
            case 46:
                return applyPostIncrement(scope, node.id, -1);
            case 47:
                return applyPreIncrement(scope, node.id, -1);
            case 48:
                return applyNumericAssignment(scope, node, currentFunction, NumericAssignmentOp.ADD);
            case 49:
                return applyNumericAssignment(scope, node, currentFunction, NumericAssignmentOp.SUBTRACT);
            case 65:
                return evaluateNew(node, scope, currentFunction);
            case 66:
                return accessorEvaluate(node);
            case 67:
                return evaluateDot(node, currentFunction);
            case 71:
                return evaluateLambdaCall(node, scope);
            case 86:
                return evaluateNegation(node);
            case 87:
                // Reads the variable directly, without the copy that evaluateVar makes for core
                // types.
                return scope.getVariable(node.id);
            case 88:
                return evaluateIndexAccessor(node, scope);
            case 90:
                return evaluateTuple(node, currentFunction);
            case 91:
                return evaluateNegative(node, scope);
            case 95:
                return new ZPENumber(countAction(node));
            case 99:
                return evaluateHeredoc(node);
            case 101:
                return evaluateMatch(node);
            case 102:
                return applyNumericAssignment(scope, node, currentFunction, NumericAssignmentOp.MULTIPLY);
            case 103:
                return applyNumericAssignment(scope, node, currentFunction, NumericAssignmentOp.DIVIDE);
            case 104:
                return applyNumericAssignment(scope, node, currentFunction, NumericAssignmentOp.POWER);
            case 105:
                currentFunction.assignVariable(node, true);
                return currentFunction.getVariable(node.middle.id);
            case 70:
                return currentFunction.getParentObject();
            case 111:
                return evaluateField(node, currentFunction);
            case 113:
                return handleScopeResolution(node, currentFunction, this);
            case 114:
                return null;
            case 115:
                return evaluateFrom(node, scope);
            case 124:
                return resolveFunctionReference(node, currentFunction);
            default:
                if (isExpression(node.type)) {
                    // When evaluating call arguments, a value of type 83 is wrapped as a
                    // ZPEArrowExpression instead of being evaluated, so the callee receives it
                    // unevaluated.
                    if (forArgs && node.value instanceof IAST) {
                        IAST valueNode = (IAST) node.value;
                        if (valueNode.type == 83) {
                            return new ZPEArrowExpression(this, (IAST) valueNode.value, valueNode);
                        }
                    }
                    return LAME.evaluateExpressions(node);
                } else {
                    // Types that are neither handled above nor expressions yield null.
                    return null;
                }
        }
    }

    private ZPEType resolveFunctionReference(IAST node, ZPEFunction currentFunction) throws InternalException {
        
        FunctionReference f = new FunctionReference(this, currentFunction);
        
        // A user function of the given name shadows a built-in one; the reference holds a fresh
        // invocation copy of it.
        if(currentFunction.getFunction(node.id) != null) {
            f.setRef(node.id, currentFunction.getFunction(node.id).createInvocation());
            return f;
        } else if (YASSPredefinedFunctions.hasInternalMethod(node.id)) {
            f.setRef(node.id, this.getInternalMethod(node.id));
            return f;
        }
        
        // Unresolvable names give ZPE.UNDEFINED rather than null.
        return ZPE.UNDEFINED;
    }

    private ZPEType evaluateTuple(IAST node, ZPEFunction currentFunction) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Left form: declares a tuple whose layout is the list of element node types, one byte per
        // element.
        if (node.left != null) {
            ArrayList<Byte> bytes = new ArrayList<>();
            for (IAST current = node.left; current != null; current = current.next) {
                bytes.add(current.type);
            }
            byte[] obytes = new byte[bytes.size()];
            for (int i = 0; i < bytes.size(); i++) {
                obytes[i] = bytes.get(i);
            }
            return new ZPETuple(obytes);
        } else if (node.middle != null) {
            if (currentFunction.hasVariable(node.id)) {
                ZPETuple t = (ZPETuple) currentFunction.getVariable(node.id);
                ZPEType[] params = generateArguments(node.middle);
                for (int i = 0; i < params.length; i++) {
                    t.setValue(params[i], i);
                }
                return t;
            } else {
                throw new ZPERuntimeException("No tuple with the ID " + node.id + " has been defined.");
            }
        } else {
            return null;
        }
    }

    private ZPEType evaluateField(IAST node, ZPEFunction currentFunction) {
        // Returns the record's field, or null when the variable is not a record.
        Object current = currentFunction.getVariable(node.id);
        if (current instanceof ZPERecord) {
            return ((ZPERecord) current).getField(node.left.id);
        }
        return null;
    }

    private ZPEType evaluateFrom(IAST node, ZPEPropertyWrapper scope) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST valuesNode = node.left;
        // Both bounds must evaluate to ZPENumber, or the casts throw.
        ZPENumber lower = (ZPENumber) evaluateExpression(valuesNode.left, scope);
        ZPENumber upper = (ZPENumber) evaluateExpression(valuesNode.middle, scope);

        double start = lower.doubleValue();
        double end = upper.doubleValue();

        ZPEList list = new ZPEList();
        if (node.middle != null) {
            ZPEFunction f = (ZPEFunction) evaluateExpression(node.middle, scope);

            boolean hasParam = !f.parameterNames.isEmpty();

            // The lower bound is inclusive and the upper exclusive, in steps of 1: 2 to 5 gives 2,
            // 3, 4, and 0.5 to 3 gives 0.5, 1.5, 2.5.
            for (double i = start; i < end; i++) {
                if (hasParam) {
                    // The same function object is reused, with only its first parameter reset to
                    // the current number before each run.
                    f.setParameter(f.parameterNames.get(0), new ZPENumber(i));
                }
                list.add(f.run());
            }
        } else {
            for (double i = start; i < end; i++) {
                list.add(new ZPENumber(i));
            }
        }
        return list;
    }

    private ZPEType evaluateMatch(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEType value = null;
        if (node.middle != null) {
            // The default is evaluated before any case, even when a case later matches.
            value = evaluateNode(node.middle.left);
        }
        ZPEType comparator = evaluateNode((IAST) node.value);

        for (IAST current = node.left; current != null; current = current.next) {
            ZPEType currentValue = evaluateNode(current.left);
            // The first case equal to the comparator wins; without a match the default, or null,
            // is returned.
            if (LAME.evaluateEquality(currentValue, comparator)) {
                return evaluateNode(current.middle);
            }
        }

        return value;
    }

    private ZPEType evaluateHeredoc(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        StringBuilder output = new StringBuilder();

        for (IAST current = (IAST) node.value; current != null; current = current.next) {
            // Literal parts are appended as they stand; other parts are evaluated, and null
            // results add nothing.
            if (current.type == 8) {
                output.append(current.value);
            } else {
                ZPEType evaluated = evaluateNode(current);
                if (evaluated != null) {
                    output.append(evaluated);
                }
            }
        }

        return new ZPEString(output.toString());
    }

    private ZPEType evaluateTypeName(IAST node, ZPEFunction currentFunction) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEType v = evaluateExpression((IAST) node.value, currentFunction);
        // ZPEObject is tested before ZPERecord, so a value that is both is reported as OBJECT.
        if (v instanceof ZPEString) {
            return new ZPEString("STRING");
        } else if (v instanceof ZPEObject) {
            return new ZPEString("OBJECT");
        } else if (v instanceof ZPERecord) {
            return new ZPEString("RECORD");
        } else if (v instanceof ZPENumber) {
            return new ZPEString("NUMBER");
        } else if (v instanceof ZPEBoolean) {
            return new ZPEString("BOOLEAN");
        } else {
            // Other types are named by turning their data type code into a symbol name in upper
            // case.
            return new ZPEString(byteCodes.symbolToString(ZPEHelperFunctions.getDataType(v)).toUpperCase());
        }
    }

    private ZPEType evaluateEmpty(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Only the first argument is examined; an empty argument list makes index 0 of the empty
        // array throw.
        ZPEType o = generateArguments(node.left)[0];
        if (o instanceof ZPEList) {
            return new ZPEBoolean(((ZPEList) o).isEmpty());
        } else if (o instanceof ZPEMap) {
            return new ZPEBoolean(((ZPEMap) o).isEmpty());
        } else if (o instanceof ZPEString) {
            return new ZPEBoolean(o.toString().isEmpty());
        } else if (o instanceof ZPEObject) {
            return new ZPEBoolean(((ZPEObject) o).isEmpty());
        }
        // Unsupported types give the number -1 rather than a boolean.
        return new ZPENumber(-1);
    }

    private ZPEType evaluateNegation(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEType[] q = generateArguments((IAST) node.value);
        ZPEType first = q[0];
        if (first instanceof ZPENumber) {
            return ((ZPENumber) first).negate();
        } else if (first instanceof ZPEBoolean) {
            return ((ZPEBoolean) first).invert();
        }
        // Values that are neither numbers nor booleans give FALSE.
        return new ZPEBoolean(false);
    }

    private ZPEType evaluateDot(IAST node, ZPEFunction currentFunction) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {

        ZPEType s = evaluateExpression(node.left, currentFunction);
        if (!(s instanceof ZPEMemberType)) {
            throw new IncorrectDataTypeException("chainable Type", "chained method");
        }
        ZPEMemberType obj = (ZPEMemberType) s;
        // The value is attached to this runtime before its native method runs.
        obj.setParent(this);
        IAST f = (IAST) node.value;
        // A call node runs the native method and returns its result; otherwise a record yields the
        // named field and anything else yields UNDEFINED.
        if (f.type == 3) {
            obj = obj.runNative(f, generateArguments((IAST) f.value));
            return obj.getReturnValue();
        } else if (obj instanceof ZPERecord) {
            return ((ZPERecord) obj).getField(((IAST) node.value).id);
        }

        return ZPE.UNDEFINED;
    }

    private ZPEType evaluateAnonymousFunction(IAST node, ZPEFunction currentFunction) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // The body comes from node.left, and the current function becomes the parent, so the
        // lambda can see its enclosing scope.
        ZPEFunction f = new ZPEFunction(this, "", node.left, true);

        if (node.returnTypes != null) {
            f.returnTypes = node.returnTypes;
        }

        f.parent = currentFunction;

        for (IAST currentNode = (IAST) node.value; currentNode != null; currentNode = currentNode.next) {
            // For expression-typed parameter nodes, the name is held by the nested value node.
            String id = isExpression(currentNode.type) ? ((IAST) currentNode.value).id : currentNode.id;
            if (currentNode.type == -7) {
                f.acceptInfiniteParams = true;
                f.addParameter(id);
            } else if (currentNode.type == -13) {
                f.addParameter(currentNode.left.id, currentNode.middle.type);
            } else {
                f.addParameter(id);
            }
        }
        // When node.middle holds arguments, the function is called at once and its result
        // returned; otherwise the function itself is the value.
        if (node.middle != null) {
            ZPEType[] parameters = generateArguments(node.middle);
            bindParameters(f, parameters);
            return f.run();
        }

        return f;
    }

    private ZPEType evaluateLambdaCall(IAST node, ZPEPropertyWrapper scope) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {

        ZPEType v = scope.getVariable(node.left.id);

        if (v instanceof FunctionReference) {
            return ((FunctionReference) v).execute((IAST) node.value);
        } else if (!(v instanceof ZPEFunction)) {
            throw new IncorrectDataTypeException("function", "lambda call");
        } else {
            ZPEFunction f = (ZPEFunction) v;
            ZPEType[] parameters = generateArguments((IAST) node.value);
            // Arguments are bound onto the stored function object itself, not onto a
            // createInvocation copy as in evaluateFunction.
            bindParameters(f, parameters);
            return f.run();
        }
    }

    private void bindParameters(ZPEFunction f, ZPEType[] parameters) {
        // Extra arguments are dropped with a warning, unless the function is variadic.
        if (!f.acceptInfiniteParams && parameters.length > f.parameterNames.size()) {
            parameters = truncateArguments(parameters, f.parameterNames.size());
            ZPE.printWarning("too many arguments for the function " + f.name + ".");
        }

        // The last parameter of ...$rest takes a list of the arguments left over.
        int fixed = f.acceptInfiniteParams ? f.parameterNames.size() - 1 : parameters.length;
        // For parameters (a, rest) with rest variadic and arguments (1, 2, 3), fixed is 1, so a =
        // 1 and rest = [2, 3]. A variadic call with no extra arguments binds an empty list.
        // Without a variadic parameter, names beyond the argument count are left as they were.
        ZPEList rest = new ZPEList();
        for (int pos = 0; pos < parameters.length; pos++) {
            if (pos < fixed) {
                f.setParameter(f.parameterNames.get(pos), parameters[pos]);
            } else {
                rest.add(parameters[pos]);
            }
        }
        if (f.acceptInfiniteParams) {
            f.setParameter(f.parameterNames.get(fixed), rest);
        }
    }

    private ZPEType evaluateIndexAccessor(IAST node, ZPEPropertyWrapper scope) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEType variable = evaluateExpression(node.left, scope);

        ZPEType index;
        // A type 74 value holds two ends, which become a JBPair that getIndex turns into a list
        // range.
        if (node.value != null && ((IAST) node.value).type == 74) {
            IAST indices = (IAST) node.value;
            index = new JBPair(evaluateNode(indices.left), evaluateNode(indices.middle));
        } else {
            index = evaluateExpression((IAST) node.value, scope);
        }

        try {
            return getIndex(variable, index);
        } catch (UnacceptableTypeException e) {
            // An unsupported container prints a warning and yields null instead of throwing.
            ZPE.printWarning(e.getMessage());
            return null;
        }
    }

    private ZPEType evaluateNew(IAST node, ZPEPropertyWrapper scope, ZPEFunction currentFunction) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Only entity scopes can resolve structures; other scopes give null.
        if (!(scope instanceof ZPEEntity)) {
            return null;
        }
        boolean found = false;
        String id = node.id;

        ZPEType value = null;

        // "Module::Name" is looked up in the runtime's modules, then in plugin modules; the
        // module's abstract structures come first, then its structures, then its native
        // structures.
        if (id.contains("::")) {
            String[] parts = id.split("::");
            ZPEModule m = modules.get(parts[0]);

            if(m == null){
                m = ZPEPluginManager.IMPORTED_MODULES.get(parts[0]);
            }

            if (m.abstractStructureMap.get(parts[1]) != null) {
                value = ZPEEntity.abstractModelToObject(parts[1], currentFunction, m);
            } else if (m.hasStructure(parts[1])) {
                value = m.getStructure(parts[1], currentFunction);
            } else {
                value = m.getNativeStructure(parts[1], this, currentFunction);
            }

            found = true;
        } else {

            ZPEPropertyWrapper current = scope;

            // Walks up the scope chain; the nearest scope holding the name wins, and at the same
            // level a record is preferred over a structure.
            while (current != null && !found) {
                ZPEEntity currentEntity = (ZPEEntity) current;
                if (currentEntity.hasRecord(id)) {
                    value = currentEntity.generateRecord(node, (ZPEFunction) current);
                    found = true;
                } else if (currentEntity.hasStructure(id)) {
                    if (current instanceof ZPEFunction) {
                        value = currentEntity.generateStructure(node, (ZPEFunction) current);
                    } else if (current instanceof ZPEModule) {
                        value = currentEntity.generateStructure(node, (ZPEModule) current);
                    }
                    found = true;
                }
                if (!found) {
                    current = current.getParent();
                }
            }
        }

        if (!found) {
            // Names not found in scope fall back to built-in, then plugin, structures.
            value = checkForStructure(id);
            if (value != null) {
                ((ZPEObject) value).construct((IAST) node.value);
            }
        } else if (value instanceof ZPEObject) {
            ((ZPEObject) value).construct((IAST) node.value);
        }

        if (value == null) {
            ZPE.printWarning("Structure " + id + " not found.");
        }
        return value;
    }

    private ZPEType evaluateVar(IAST node, ZPEPropertyWrapper scope) {
        String i = node.id;
        ZPEType value;

        // "Module~name" reads a module variable, first from the static modules and then from this
        // runtime's modules.
        if (i.contains("~")) {
            String[] parts = i.split("~");
            ZPEModule m = staticModules.get(parts[0]);

            if (m == null) {
                m = modules.get(parts[0]);
            }
            value = m.getVariable(parts[1]);
        } else {
            value = scope.getVariable(i);
            // Core values are copied, so changes made by the caller through this result do not
            // reach the stored variable.
            if(value instanceof ZPECoreType) {
                value = ((ZPECoreType)value).copyOfMe();
            }
        }
        return value;
    }

    private ZPEType applyPreIncrement(ZPEPropertyWrapper scope, String id, double amount) {
        // The stored object is changed and then returned, so x = 5 with ++x yields 6.
        ZPENumber number = (ZPENumber) scope.getVariable(id);
        if (amount >= 0) {
            number.increment(amount);
        } else {
            number.decrement(-amount);
        }
        scope.setProperty(id, number);
        return number;
    }

    private ZPEType applyPostIncrement(ZPEPropertyWrapper scope, String id, double amount) {
        ZPENumber number = ((ZPENumber) scope.getVariable(id));
        // A copy is taken before the change, so x = 5 with x++ yields 5 and leaves 6 stored.
        ZPENumber original = new ZPENumber(number.doubleValue());
        if (amount >= 0) {
            number.increment(amount);
        } else {
            number.decrement(-amount);
        }
        scope.setProperty(id, number);
        return original;
    }

    private ZPEType applyNumericAssignment(ZPEPropertyWrapper scope, IAST node, ZPEFunction currentFunction, NumericAssignmentOp op) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        String id = node.id;
        ZPENumber target = (ZPENumber) scope.getVariable(id);
        // The right side is evaluated against the current function, while the target is read from
        // scope.
        ZPENumber rhs = (ZPENumber) evaluateExpression((IAST) node.value, currentFunction);

        double left = target.doubleValue();
        double right = rhs.doubleValue();
        // Every operation changes the target in place and returns it; for example x = 2 with x ^=
        // 3 stores and returns 8.
        switch (op) {
            case ADD:
                target.increment(right);
                break;
            case SUBTRACT:
                target.decrement(right);
                break;
            case MULTIPLY:
                target.setValue(left * right);
                break;
            case DIVIDE:
                target.setValue(left / right);
                break;
            case POWER:
                target.setValue(Math.pow(left, right));
                break;
        }
        scope.setProperty(id, target);
        return target;
    }

    private ZPEType evaluateObjectLiteral(IAST node, ZPEFunction currentFunction) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEObject zo = new ZPEObject(this, currentFunction, "object");
        zo.anonymous = true;

        for (IAST current = (IAST) node.value; current != null; current = current.next) {
            ZPEType v = evaluateExpression((IAST) current.value, currentFunction);
            // Properties are evaluated in source order, and each is set with access byte 2 and the
            // mixed type.
            zo.setProperty(current.id, v, (byte) 2, YASSByteCodes.TYPE_MIXED);
        }

        return zo;
    }

    private ZPEType evaluateListLiteral(IAST node, ZPEFunction currentFunction) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // The four shapes: no items and no size give an empty list; a size alone gives a ZPEArray
        // of that many nulls; items with a size fill a ZPEArray with the first item, so [7] with
        // size 3 gives 7, 7, 7; items alone give a list.
        if (node.value == null) {
            if (node.left != null) {
                long times = HelperFunctions.stringToLong(evaluateExpression(node.left, currentFunction).toString());
                return new ZPEArray(null, times);
            } else {
                return new ZPEList();
            }
        } else {
            ZPEType[] items = generateArguments((IAST) node.value);

            if (node.left != null) {
                long times = HelperFunctions.stringToLong(evaluateExpression(node.left, currentFunction).toString());
                ZPEType base = items[0];
                return new ZPEArray(base, times);
            } else {
                ZPEList list = new ZPEList();
                Collections.addAll(list, items);
                return list;
            }

        }
    }

    private ZPEType evaluateNegative(IAST node, ZPEPropertyWrapper scope) throws InternalException {
        IAST val = (IAST) node.value;
        if (val.type == 4) {
            // A variable operand produces a negated copy, leaving the variable unchanged.
            ZPEType v = scope.getVariable(val.id);
            if (v instanceof ZPENumber) {
                return new ZPENumber(((ZPENumber) v).doubleValue()).negate();
            }
            return null;
        } else {
            if (val.type == 5 || val.type == 6) {
                return new ZPENumber((Number) val.value).negate();
            } else if (val.type == 7) {
                return new ZPEBoolean((Boolean) val.value).invert();
            }
            // Operands other than variables, number literals and boolean literals give null.
            return null;
        }
    }

    ZPEFunction astToFunction(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEFunction f = new ZPEFunction(this, node.id, node, false);

        if (node.middle != null) {
            // A type 72 middle node holds the function's documentation.
            if (node.middle.type == 72) {
                f.documentation = node.middle.value;
            }
        }

        if (node.returnTypes != null) {
            f.returnTypes = node.returnTypes;
        }

        f.scope = node.scope;

        IAST current_node = (IAST) node.value;

        boolean working = true;

        while (working) {
            if (current_node != null) {

                String id = current_node.id;

                // A declaration node is a parameter with a default value, evaluated now, at
                // definition time, in the current function rather than at each call.
                if (current_node.type == 16) {
                    id = current_node.middle.id;
                    ZPEType value = evaluateExpression((IAST) current_node.value, getCurrentFunction());
                    f.addParameter(id, YASSByteCodes.TYPE_MIXED);
                    f.setParameter(id, value);
                } else if (current_node.type == -13) {
                    id = current_node.left.id;
                    f.addParameter(id, current_node.middle.type);
                } else {
                    // Plain parameters start as null; a -7 node also makes the function variadic.
                    if (current_node.type == -7) {
                        f.acceptInfiniteParams = true;
                    }

                    f.addParameter(id, YASSByteCodes.TYPE_MIXED);

                    f.setParameter(id, null);

                }
            }

            // Walks the parameter list linked through next until it ends.
            if (current_node != null) {
                if (current_node.next != null) {
                    current_node = current_node.next;
                } else {
                    working = false;
                }
            } else {
                working = false;
            }

        }

        return f;
    }

    private void addFunction(String id, ZPEFunction f) {
        // In case-insensitive mode names are stored in lower case.
        if (ZPEInstance.CASE_INSENSITIVE) {
            id = id.toLowerCase();
        }
        f.parent = globalFunction;
        globalFunction.putFunction(id, f);
    }

    void addGlobalVariable(String name, ZPEType value, int scope, byte type) throws ZPERuntimeException {
        ZPEVariable variable;
        // An existing variable keeps its scope and type and only gets the new value; a new one
        // takes the given scope and type.
        if((variable = globalFunction.variableMap.get(name)) != null) {
            variable.setValue(value);
        } else {
            globalFunction.variableMap.put(name, new ZPEVariable(name, value, (byte) scope, globalFunction, type));
        }
    }

    void removeGlobalVariable(String name) {
        globalFunction.removeProperty(name);
    }

    boolean globalVariableExists(String name) {
        return globalFunction.variableMap.containsKey(name);
    }

    private Set<Map.Entry<String, ZPEVariable>> getGlobalVariableEntrySet() {
        return globalFunction.variableMap.entrySet();
    }

    /**
     * Map.keySet returns a view backed by the global variable map, so it reflects later changes.
     */
    Set<String> getGlobalVariableKeyset() {
        return globalFunction.variableMap.keySet();
    }

    ZPEType accessorEvaluate(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEFunction currentFunction = getCurrentFunction();
        ZPEType parent;
        // A type 70 node means the enclosing object, the same value evaluateExpression returns for
        // that type.
        if (node.middle != null && node.middle.type == 70) {
            parent = currentFunction.getParentObject();
        } else {
            parent = evaluateExpression(node.middle, currentFunction);
        }
        if (!(parent instanceof ZPEObject)) {
            throw new IncorrectDataTypeException("object or structure", "accessor evaluate");
        }

        ZPEObject object = (ZPEObject) parent;
        // The object is bound to this runtime before its inner value is read.
        object.setRuntime(this);

        return object.getInnerValue((IAST) node.value, currentFunction).getReturnValue();

    }

    Object indexEvaluate(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // Same steps as accessorEvaluate, but declared to return Object.
        ZPEFunction currentFunction = getCurrentFunction();
        Object parent;
        if (node.middle != null && node.middle.type == 70) {
            parent = currentFunction.getParentObject();
        } else {
            parent = evaluateExpression(node.middle, currentFunction);
        }
        if (!(parent instanceof ZPEObject)) {
            throw new IncorrectDataTypeException("object or structure", "accessor evaluation");
        }

        ZPEObject object = (ZPEObject) parent;
        object.setRuntime(this);

        return object.getInnerValue((IAST) node.value, currentFunction).getReturnValue();
    }

    ZPEType evaluateFunction(IAST node) throws ZPERuntimeException, ExitHalt, BreakPointHalt, ZPEException {

        // The check comes before the increment, so at depth 1024 the call is refused without
        // changing the counter; the finally below undoes each increment even when the call throws.
        if (currentStackDepth >= MAX_STACK_DEPTH) {
            throw new StackFrameDepthExceeded();
        }

        currentStackDepth++;

        String id = node.id;

        try {
            IAST argumentAST = (IAST) node.value;
            ZPEType value = evaluateFunction(id, argumentAST);

            // A trailing index node applies to the call's result, so f()[0] indexes what f
            // returns.
            if (node.left != null && node.left.type == 88) {
                ZPEType index = evaluateExpression((IAST) node.left.value, getCurrentFunction());
                try {
                    value = getIndex(value, index);
                } catch (UnacceptableTypeException e) {
                    ZPE.printWarning(e.getMessage());
                }
            }
            return value;
        } catch (ClassCastException e) {
            
            System.out.println(e.getMessage());
            
            // ClassCastException from a badly formed call is logged and reported, and the call
            // yields null.
            ZPE.log(e.getMessage());
            if (node.type == 3) {
                ZPE.printError("Function call to `" + node.id + " " + node.value.toString() + "` not configured correctly or incorrect call syntax.");
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            currentStackDepth--;
        }
        return null;
    }

    ZPEType evaluateFunction(String id, IAST paramsAST) throws ZPEException, ExitHalt, BreakPointHalt, InternalException, IOException {
        // Built-in and plugin commands are tried first; an UndefinedPath result means the command
        // did not handle the call, and lookup continues with modules and user functions.
        if (YASSPredefinedFunctions.hasInternalMethod(id)
                || ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.containsKey(id)) {
            ZPEType out = ZPEInstance.BUILT_IN_COMMANDS.runFunction(id, paramsAST, this);
            if (!(out instanceof UndefinedPath)) {
                // A command can return an ExitHalt as a value; it is thrown here so that the
                // program halts.
                if (out instanceof ExitHalt) {
                    throw (ExitHalt) out;
                }
                return out;
            }
        }

        ZPEFunction current = getCurrentFunction();
        ZPEFunction function = null;

        int sep = id.indexOf('~');
        // sep > 0 means a name that starts with '~' is not treated as a module call.
        if (sep > 0) {
            String moduleName = id.substring(0, sep);
            String functionName = id.substring(sep + 1);
            // Modules are searched in this order: static modules, this runtime's modules, then
            // plugin modules.
            ZPEModule module = staticModules.get(moduleName);

            if (module == null) {
                module = modules.get(moduleName);
            }
            if (module == null) {
                module = ZPEPluginManager.IMPORTED_MODULES.get(moduleName);
            }

            if (module != null) {
                ZPEType[] parameters = generateArguments(paramsAST);
                ZPEModule.ZPEModuleMethod method = ZPEModule.getMethod(module, functionName);
                if (method != null) {
                    return method.call(parameters, this);
                }
            }
        }

        // The scope chain of the current function is searched first, then the global functions.
        function = current.getFunction(id);

        if (function == null) {
            function = globalFunction.functionMap.get(id);
        }

        if (function != null) {
            ZPEType[] parameters = generateArguments(paramsAST);
            // Each call runs on a fresh invocation, so nested and recursive calls do not share
            // parameter values.
            ZPEFunction call = function.createInvocation();

            int parameterCount = parameters.length;
            int parameterNameCount = call.parameterNames.size();

            if (!call.acceptInfiniteParams && parameterCount > parameterNameCount) {
                parameters = truncateArguments(parameters, parameterNameCount);
                parameterCount = parameters.length;
                ZPE.printWarning("too many arguments for the function " + call.name + ".");
            }

            if (call.acceptInfiniteParams) {
                // For names (a, rest) with rest variadic and arguments (1, 2, 3): a = 1, rest0 =
                // 2, rest1 = 3, and rest = [2, 3].
                int fixedParameterCount = parameterNameCount - 1;
                String infiniteParameterName = call.parameterNames.get(fixedParameterCount);
                ZPEList infiniteValues = new ZPEList();

                for (int i = 0; i < parameterCount; i++) {
                    if (i >= fixedParameterCount) {
                        String generatedName = infiniteParameterName + (i - fixedParameterCount);
                        call.addParameter(generatedName);
                        call.setParameter(generatedName, parameters[i]);
                        infiniteValues.add(parameters[i]);
                    } else {
                        String parameterName = call.parameterNames.get(i);
                        call.addParameter(parameterName);
                        call.setParameter(parameterName, parameters[i]);
                    }
                }

                call.addParameter(infiniteParameterName);
                call.setParameter(infiniteParameterName, infiniteValues);
            } else {
                // With fewer arguments than names, the remaining parameters are not set by this
                // loop.
                for (int i = 0; i < parameterCount; i++) {
                    String parameterName = call.parameterNames.get(i);
                    call.addParameter(parameterName);
                    call.setParameter(parameterName, parameters[i]);
                }
            }

            return call.run();
        }

        // An unresolved name prints a warning only at error level 1 or above, and yields
        // UNDEFINED.
        if (ZPEInstance.ERROR_LEVEL >= 1) {
            if (ZPEInstance.DISABLED_FUNCTIONS.contains(id)) {
                ZPE.printWarning("The function `" + id + "` is disabled by the system properties.");
            } else {
                ZPE.printWarning("No such function `" + id + "` in function call.");
            }
        }

        return ZPE.UNDEFINED;
    }

    /**
     * Run a function programmatically within Java for a Zenith program
     *
     * @param f the function to execute
     * @param arguments the parameter list for the function
     * @throws ZPERuntimeException if the code has a runtime error
     * @throws ExitHalt            if an exit halt occurs which stops the program
     * @throws BreakPointHalt      if a break point occurs between the halted and
     *                             running state
     */
    ZPEType runFunction(ZPEFunction f, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
        if (f == null) {
            return null;
        }
        int argumentCount = arguments.length;
        int parameterNameCount = f.parameterNames.size();
        // Extra arguments are dropped here without the warning bindParameters gives
        if (!f.acceptInfiniteParams && argumentCount > parameterNameCount) {
            arguments = truncateArguments(arguments, parameterNameCount);
        }

        bindParameters(f, arguments);
        // Runs the given function object directly rather than a fresh invocation.
        return f.run();
    }

    /**
     * Search the local variable pool for a matching variable to a string value
     *
     * @param s the variable name
     * @return the variable object or null if no such local variable exists
     */
    Object substitute(String s) {
        // Looks the name up through the current function; with no current function the result is
        // null.
        if (getCurrentFunction() != null) {
            return getCurrentFunction().getVariable(s);
        }
        return null;
    }

    private ZPEMap generateMap(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEMap map = new ZPEMap();

        // Nodes are consumed in pairs, key then value; an odd count throws, so k1, v1, k2 fails at
        // k2.
        for (IAST currentNode = (IAST) node.value; currentNode != null; currentNode = currentNode.next) {
            ZPEType key = LAME.evaluateExpressions(currentNode);
            currentNode = currentNode.next;
            if (currentNode != null) {
                ZPEType value = LAME.evaluateExpressions(currentNode);
                // A pair is skipped only when both key and value are null.
                if (key != null || value != null) {
                    map.put(key, value);
                }
            } else {
                throw new IncorrectDataTypeException("association", "generate map");
            }
        }
        return map;
    }

    boolean importLib(String f, String objectID) {
        // A plugin jar in the plugin directory takes priority; success means getLibrary reported
        // at least one item loaded.
        if (new File(ZPEInstance.PLUGIN_DIRECTORY + "/" + f + ".jar").exists()) {
            return ZPEPluginManager.getLibrary(new File(ZPEInstance.PLUGIN_DIRECTORY + "/" + f + ".jar")) >= 1;
        } else {
            // Otherwise, for an input "util" that does not exist, "util.yex" is tried, then the
            // import directory plus "util", and, since that does not end in .yex, the import
            // directory plus "util.yex".
            File m = new File(f);
            if (!m.exists()) {
                if (!m.getAbsolutePath().endsWith(".yex")) {
                    m = new File(f + ".yex");
                }
                if (!m.exists()) {
                    m = new File(ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY + f);
                }
                if (!m.getAbsolutePath().endsWith(".yex")) {
                    m = new File(ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY + f + ".yex");
                }
            }

            if (m.exists()) {
                includeLibrary(m.getAbsolutePath(), objectID);
                return true;
            }
        }
        return false;
    }

    /**
     * Function used by the library imports
     * @param f The file to be opened
     * @param objectID The calling object ID
     * @throws ZPERuntimeException If there is problem with the library
    **/
    void includeLibrary(String f, String objectID) throws ZPERuntimeException {
        // The library is loaded into a separate runtime with the same permission level, and its
        // definitions are then copied across.
        ZPERuntimeEnvironment temporary_interpreter = new ZPERuntimeEnvironment(permission_level);
        try {
            temporary_interpreter.openCompiledFile(f, null);
        } catch (Exception e) {
            ZPE.log("Could not import library " + f + ". " + e.getMessage());
            throw new ZPERuntimeException("Could not import library " + f + ". ");
        }

        // Without an object id, functions with a scope other than 1 and structures with an access
        // other than 1 are merged into the global scope, replacing any of the same name.
        if (objectID == null) {
            for (Map.Entry<String, ZPEFunction> e : temporary_interpreter.globalFunction.functionMap.entrySet()) {
                String fun = e.getKey();
                ZPEFunction def = e.getValue();
                if (def.scope != 1) {
                    globalFunction.putFunction(fun, def);
                }
            }

            for (Map.Entry<String, AbstractStructure> e : temporary_interpreter.globalFunction.abstractStructureMap.entrySet()) {
                String struc = e.getKey();
                AbstractStructure def = e.getValue();
                if (def.access != 1) {
                    globalFunction.abstractStructureMap.put(struc, def);
                }
            }
        } else {
            // IMPORTED_YASS_LIBRARIES is static, so a given object id is imported once per process
            // and later imports with it are skipped.
            if (!ZPEInstance.IMPORTED_YASS_LIBRARIES.contains(objectID)) {
                ZPEObject ownerObj = new ZPEObject(this, globalFunction, objectID);

                for (Map.Entry<String, ZPEVariable> s : temporary_interpreter.getGlobalVariableEntrySet()) {
                    ZPEVariable var = s.getValue();
                    ownerObj.properties.put(s.getKey(), var);
                }

                for (Map.Entry<String, ZPEFunction> s : temporary_interpreter.globalFunction.functionMap.entrySet()) {
                    // main and start are left out, so that the library's entry points do not
                    // become members.
                    if (!s.getKey().equals("main") && !s.getKey().equals("start")) {
                        ZPEFunction func = s.getValue();
                        // Functions are re-parented to the owner object, so
                        // resolveFunctionUncached resolves their calls through
                        // ZPEObject.getFunction.
                        func.parent = ownerObj;
                        ownerObj.properties.put(s.getKey(), new ZPEVariable(s.getKey(), func, func.scope, ownerObj, YASSByteCodes.TYPE_MIXED));
                    }
                }

                for (Map.Entry<String, ZPEStructure> s : temporary_interpreter.globalFunction.structureMap.entrySet()) {
                    ZPEStructure struct = s.getValue();
                    struct.parent = ownerObj;
                    ownerObj.setProperty(s.getKey(), struct);
                }
                ownerObj.setId(objectID);

                // The owner's properties and a clone of its structure map are copied into a
                // ZPEStructure that is registered under the object id.
                ZPEStructure s = new ZPEStructure(this, globalFunction, objectID);
                for (String key : ownerObj.properties.keySet()) {
                    s.properties.put(key, ownerObj.properties.get(key));
                }
                s.abstractStructureMap = (HashMap) ((HashMap) ownerObj.abstractStructureMap).clone();
                globalFunction.structureMap.put(objectID, s);
                ZPEInstance.IMPORTED_YASS_LIBRARIES.add(objectID);
            }
        }
    }

    Object getInternalFunction(String id) {
        // Built-in commands are preferred; otherwise plugin commands are checked, and null is
        // returned if neither has the name.
        ZPEPredefinedFunction internal = YASSPredefinedFunctions.getInternalFunctionInstance(id);
        if (internal != null) {
            return internal;
        }
        return ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.get(id);
    }

    boolean isExpression(int symbol) {
        // Only these two node type codes count as expressions for evaluateExpression's fallback to
        // LAMEX3.
        return symbol == -9 || symbol == -8;
    }

    Object runZPEFunction(ZPEFunction f) throws ExitHalt, ZPERuntimeException, BreakPointHalt {
        return f.run();
    }

    /**
     * Static, so the lookup depends only on the function object. For a function f inside g inside
     * the global function, a plain name is looked up in f, then g, then the global function,
     * stopping at the first structure, object or module parent. A "module~name" form uses only the
     * owner runtime's modules, not the static modules.
     */
    static ZPEFunction resolveFunctionUncached(ZPEFunction f, String id) {
        int sep = id.indexOf('~');
        if (sep > 0) {
            String moduleName = id.substring(0, sep);
            String functionName = id.substring(sep + 1);
            // module lives on the OWNER runtime, not on whatever runtime is
            // currently walking the chain (which may be an unrelated one).
            ZPEModule m = f.ownerRuntime.modules.get(moduleName);
            return (m != null) ? m.getFunction(functionName) : null;
        }

        // First check direct functions in the current map. This is a fast-path
        // for the common case where the function is defined in this scope.
        ZPEFunction local = f.functionMap.get(id);
        if (local != null) {
            return local;
        }

        // Walk the parent chain manually. For each parent type we call the
        // type-specific getFunction and return immediately on a hit or a type
        // change — only ZPEFunction parents loop back to retry in the new scope.
        Object currentParent = f.parent;
        while (currentParent != null) {
            if (currentParent instanceof ZPEFunction) {
                ZPEFunction p = (ZPEFunction) currentParent;
                ZPEFunction func = p.functionMap.get(id);
                if (func != null) {
                    return func;
                }
                currentParent = p.parent;
                continue;
            }

            // Structure, object and module parents have their own function
            // resolution. We return their result directly (even if null) because
            // the parent type has determined the resolution path.
            if (currentParent instanceof ZPEStructure) {
                return ((ZPEStructure) currentParent).getFunction(id);
            }
            if (currentParent instanceof ZPEObject) {
                return ((ZPEObject) currentParent).getFunction(id);
            }
            if (currentParent instanceof ZPEModule) {
                return ((ZPEModule) currentParent).getFunction(id);
            }
            return null;
        }

        return null;
    }

    /**
     * Evaluate an argument list node into an array of argument values.
     */
    ZPEType[] generateArguments(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (node == null) {
            return NO_ARGS;
        }

        IAST start = node;
        // A type -6 node is a header before the real argument list, and an empty header means no
        // arguments.
        if (node.type == -6) {
            if (node.next == null) {
                return NO_ARGS;
            }
            start = node.next;
        } else if (node.type == -1 && node.value == null && node.next == null) {
            return NO_ARGS;
        }

        ZPEFunction currentFn = getCurrentFunction();
        IAST second = start.next;
        // One and two arguments are built without counting the list first; longer lists are
        // counted, then filled in order.
        if (second == null) {
            return new ZPEType[]{
                    normaliseArgumentValue(evaluateExpression(start, currentFn, true))
            };
        }
        IAST third = second.next;
        if (third == null) {
            return new ZPEType[]{
                    normaliseArgumentValue(evaluateExpression(start, currentFn, true)),
                    normaliseArgumentValue(evaluateExpression(second, currentFn, true))
            };
        }
        int count = 2;
        for (IAST p = third; p != null; p = p.next) {
            count++;
        }
        ZPEType[] args = new ZPEType[count];
        args[0] = normaliseArgumentValue(evaluateExpression(start, currentFn, true));
        args[1] = normaliseArgumentValue(evaluateExpression(second, currentFn, true));
        int index = 2;
        for (IAST p = third; p != null; p = p.next) {
            args[index++] = normaliseArgumentValue(evaluateExpression(p, currentFn, true));
        }
        return args;
    }

    private ZPEType normaliseArgumentValue(ZPEType value) {
        // A multiple-return value is flattened into a single list argument.
        if (value instanceof ZPEMultipleReturnArray) {
            return ((ZPEMultipleReturnArray) value).toList();
        }
        return value;
    }

    ZPEFunction getCurrentFunction() {
        return currentFunctionCache;
    }

    void pushToCallStack(ZPEFunction f) {
        // Pushing also makes f the current function for evaluation.
        callStack.push(f);
        currentFunctionCache = f;
    }


    void removeFromCallStack() {
        // Popping an empty stack is ignored; the current function becomes the new top, or null.
        if (!callStack.empty()) {
            callStack.pop();
        }
        currentFunctionCache = callStack.empty() ? null : callStack.peek();
    }

    protected void addStaticVariables() throws ZPERuntimeException {
        // SYSTEM is built once per runtime; later calls only update START_TIME and put it back on
        // the global function, which is needed because initiateProgram can clear the global
        // variables.
        if (SYSTEM == null) {
            ZPEMap sys = new ZPEMap();

            sys.put(new ZPEString("HOME_DIR"), new ZPEString(System.getProperty(
                    "user.home")));

            sys.put(new ZPEString("EXEC_PATH"), new ZPEString(ZPEInstance.EXECUTABLE_PATH));

            sys.put(new ZPEString("CWD"), new ZPEString(ZPEInstance.CWD));

            sys.put(new ZPEString("DOCUMENT_ROOT"), new ZPEString(ZPEInstance.DOCUMENT_ROOT));

            sys.put(new ZPEString("SCRIPT_PATH"), new ZPEString(ZPEInstance.SCRIPT_PATH.getAbsolutePath()));

            sys.put(new ZPEString("AVAILABLE_PROCESSORS"), new ZPEString("" + Runtime.getRuntime().availableProcessors()));

            DateObject d = new DateObject(this, globalFunction);
            d.setDate(ZPEInstance.StartTime);

            sys.put(new ZPEString("START_TIME"), d);

            sys.put(new ZPEString("CURRENT_USER"), new ZPEString(System.getProperty(
                    "user.name", "")));

            sys.put(new ZPEString("TMP_DIR"), new ZPEString(System.getProperty(
                    "java.io.tmpdir", "")));

            globalFunction.setProperty("SYSTEM", sys);

            SYSTEM = sys;
        } else {
            DateObject d = (DateObject) SYSTEM.get("START_TIME");
            d.setDate(ZPEInstance.StartTime);
            globalFunction.setProperty("SYSTEM", SYSTEM);
        }

        // Static modules are created on first use, then plugin modules are merged into this
        // runtime's modules.
        addStaticModules();

        for (Map.Entry<String, ZPEModule> s : ZPEPluginManager.IMPORTED_MODULES.entrySet()) {

            // A plugin module whose name already exists adds its native methods to the existing
            // module; otherwise the shared plugin module is bound to this runtime and inserted.
            if (modules.containsKey(s.getKey())) {
                //Adds the method to an existing module
                for (Map.Entry<String, ZPEModule.ZPEModuleMethod> m : s.getValue().getNativeMethods().entrySet()) {
                    ZPEModule.addMethod(modules.get(s.getKey()), m.getKey(), m.getValue());
                }
            } else {
                //Adds the imported module to the ZPE instance
                s.getValue().setRuntime(this);
                modules.put(s.getKey(), s.getValue());
            }
        }
    }

    static void addStaticModules() {
        // Created once per process, so DISABLED_MODULES is consulted only on that first call.
        if (staticModules == null) {
            staticModules = new HashMap<>();
            addStaticModule("CLI", new CLIModule());
            addStaticModule("Cryptography", new CryptographyModule());
            addStaticModule("HTMLBuilder", new HTMLBuilderModule());
            addStaticModule("Input", new InputModule());
            addStaticModule("Math", new MathModule());
            addStaticModule("System", new SystemModule());
            addStaticModule("Utilities", new UtilitiesModule());
            addStaticModule("Windows", new WindowsModule());
            addStaticModule("ZPE", new ZPEInfoModule());
        }
    }

    private static void addStaticModule(String name, ZPEModule m) {
        if (!ZPEInstance.DISABLED_MODULES.contains(name)) {
            staticModules.put(name, m);
        }
    }

/**
 * Resume executions
 */
    public void resume() {
        state = ExecutionState.RUNNING;
    }

    int countAction(IAST node) throws ExitHalt, BreakPointHalt, ZPEException {
        // Only the first argument is measured; types other than lists, maps and strings give -1,
        // and an empty argument list makes index 0 throw.
        ZPEType o = generateArguments(node.left)[0];
        if (o instanceof ZPEList) {
            return ((ZPEList) o).size();
        } else if (o instanceof ZPEMap) {
            return ((ZPEMap) o).size();
        } else if (o instanceof ZPEString) {
            return o.toString().length();
        }
        return -1;
    }

    /**
     * Debugger execution states; resume sets RUNNING.
     */
    enum ExecutionState {RUNNING, PAUSED, STEP, STOPPED}
}
