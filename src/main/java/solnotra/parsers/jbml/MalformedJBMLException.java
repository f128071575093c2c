package solnotra.parsers.jbml;

/**
 * The JBML text does not follow the JBML syntax.
 */
public class MalformedJBMLException extends Exception {

    private static final long serialVersionUID = 1L;

    public MalformedJBMLException(String message) {
        super(message);
    }
}
