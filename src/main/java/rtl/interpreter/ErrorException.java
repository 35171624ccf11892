package rtl.interpreter;

import rtl.Ident;

/**
 * An error in an RTL program or in its processing.
 */
public class ErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ErrorException(String message) {
        super(message);
    }

    /** Names the identifier concerned, and its position when it was read from a text. */
    public ErrorException(String message, Ident ident) {
        super(ident == null ? message
                : message + ": " + ident + (ident.debug == null ? "" : " " + ident.debug));
    }
}
