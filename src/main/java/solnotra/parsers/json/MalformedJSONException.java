package solnotra.parsers.json;

/**
 * Thrown when a text is not valid JSON.
 */
public class MalformedJSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public MalformedJSONException(String message) {
        super(message);
    }
}
