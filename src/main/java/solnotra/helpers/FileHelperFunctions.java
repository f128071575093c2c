package solnotra.helpers;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Static helper methods for reading and writing files.
 */
public class FileHelperFunctions {

    public static String readFileAsString(String file) throws IOException {
        return readFileAsString(file, "utf-8");
    }

    public static String readFileAsString(String file, String charset) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), Charset.forName(charset));
    }

    /**
     * Writes text to a file.
     *
     * @param file    the path
     * @param content the text
     * @param append  true to add to the end of an existing file
     */
    public static void writeFile(String file, String content, boolean append) throws IOException {
        if (append) {
            Files.write(Paths.get(file), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else {
            Files.write(Paths.get(file), content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void writeByteFile(String file, byte[] data) throws IOException {
        Files.write(Paths.get(file), data);
    }
}
