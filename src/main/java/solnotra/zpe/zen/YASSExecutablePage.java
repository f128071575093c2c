package solnotra.zpe.zen;

import solnotra.helpers.FileHelperFunctions;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.exceptions.CompileException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A compiled web page (a .yep file): the serialized tree of a .ywp page, which
 * {@link ZENWebParser#runCompiledWebpage} runs without compiling the page again.
 */
public class YASSExecutablePage {

    private final IAST structure;

    private YASSExecutablePage(IAST structure) {
        this.structure = structure;
    }

    /**
     * Reads a compiled page.
     *
     * @param file the path of the .yep file
     * @return the page
     * @throws IOException            if the file cannot be read or is not a compiled page
     * @throws ClassNotFoundException if the file holds a class that is not known
     */
    public static YASSExecutablePage load(String file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            Object structure = in.readObject();
            if (!(structure instanceof IAST)) {
                throw new IOException(file + " is not a compiled page");
            }
            return new YASSExecutablePage((IAST) structure);
        }
    }

    /**
     * @return the page's tree, for {@link ZENWebParser#runCompiledWebpage}
     */
    public IAST getStructure() {
        return structure;
    }

    /**
     * Compiles a page and writes it beside the source, with the extension .yep in place of .ywp.
     *
     * @param ywpPath the path of the page source
     * @return the path of the compiled page
     */
    public static String compile(String ywpPath) throws IOException, CompileException {
        IAST structure = ZENWebParser.compilePage(FileHelperFunctions.readFileAsString(ywpPath, "utf-8"));
        String yepPath = (ywpPath.endsWith(".ywp") ? ywpPath.substring(0, ywpPath.length() - 4) : ywpPath) + ".yep";
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(yepPath)))) {
            out.writeObject(structure);
        }
        return yepPath;
    }
}
