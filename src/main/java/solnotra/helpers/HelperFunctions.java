package solnotra.helpers;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * General purpose static helper methods.
 */
public class HelperFunctions {

    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    /**
     * Converts a string to an integer, accepting a decimal form such as "3.0".
     *
     * @param s the text
     * @return the integer, or 0 if the text is not a number
     */
    public static int stringToInteger(String s) {
        return (int) stringToLong(s);
    }

    /**
     * Converts a string to a long, accepting a decimal form such as "3.0".
     *
     * @param s the text
     * @return the long, or 0 if the text is not a number
     */
    public static long stringToLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return (long) stringToDouble(s);
        }
    }

    /**
     * Converts a string to a double.
     *
     * @param s the text
     * @return the double, or 0 if the text is not a number
     */
    public static double stringToDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Removes a trailing ".0" (or any run of zeros after the point) from a number's text.
     *
     * @param s the text
     * @return the text without the excess decimal point
     */
    public static String removeExcessDecimalPoints(String s) {
        if (s.matches("-?\\d+\\.0+")) {
            return s.substring(0, s.indexOf('.'));
        }
        return s;
    }

    public static boolean isMac() {
        return OS.contains("mac");
    }

    public static boolean isWindows() {
        return OS.contains("win");
    }

    public static boolean isWindows11() {
        return OS.contains("windows 11");
    }

    /**
     * Gets the major version of the running Java, e.g. 17.
     */
    public static int getJavaMajorVersion() {
        return Runtime.version().feature();
    }

    /**
     * Tells if the program runs as a native image rather than on a JVM.
     */
    public static boolean isNativeImage() {
        return System.getProperty("org.graalvm.nativeimage.imagecode") != null;
    }

    /**
     * Picks the first installed font family from a list of preferred ones.
     *
     * @param monospaced true to prefer fixed-width fonts
     * @return a font family name
     */
    public static String getBestAvailableFont(boolean monospaced) {
        List<String> wanted = monospaced ? Arrays.asList("Menlo", "Consolas", "DejaVu Sans Mono", "Courier New")
                : Arrays.asList("Segoe UI", "Helvetica Neue", "DejaVu Sans", "Arial");
        List<String> installed = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        for (String font : wanted) {
            if (installed.contains(font)) {
                return font;
            }
        }
        return monospaced ? "Monospaced" : "SansSerif";
    }

    /**
     * Opens the page in the browser. A machine that cannot open a browser is reported as an
     * IOException, like a browser that fails.
     */
    public static void openWebsite(String url) throws URISyntaxException, IOException {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (UnsupportedOperationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Blocks until the user presses Enter. Only the line is read, so later calls find the lines
     * that follow it.
     */
    public static void waitForEnter() {
        try {
            int c;
            do {
                c = System.in.read();
            } while (c != -1 && c != '\n');
        } catch (IOException ignored) {
        }
    }

    /**
     * Pads a string with spaces, or cuts it, to the given length.
     *
     * @param s      the text
     * @param length the length wanted
     * @return the text of exactly that length
     */
    public static String padString(String s, int length) {
        StringBuilder output = new StringBuilder(s);
        while (output.length() < length) {
            output.append(' ');
        }
        return output.substring(0, length);
    }

    /**
     * Serializes an object and encrypts it with AES under the key.
     *
     * @param o   the object
     * @param key a key of 16 or 32 characters
     * @return the encrypted bytes
     */
    public static byte[] writeEncryptedObject(Object o, String key) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream writer = new ObjectOutputStream(bytes)) {
            writer.writeObject(o);
        }
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(bytes.toByteArray());
    }

    /**
     * Decrypts bytes written by {@link #writeEncryptedObject} and deserializes the object.
     *
     * @param data the encrypted bytes
     * @param key  the key they were encrypted with
     * @return the object
     */
    public static Object readEncryptedObject(byte[] data, String key) throws Exception {
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
        try (ObjectInputStream reader = new ObjectInputStream(new ByteArrayInputStream(plain))) {
            return reader.readObject();
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // A key padded to 16 or 32 characters has at least as many UTF-8 bytes; the first 16 or 32 are used
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), key.length()), "AES"));
        return cipher;
    }
}
