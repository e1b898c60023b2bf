/*
 * Checked exception for compile errors that folds the source position into the message, so
 * getMessage alone is enough to report an error.
 */
package onepoint.script.compiler;

/**
 * Syntax error found by the compiler. The message tells the line and column of
 * the source where the error was found.
 */
public class XCompilerException extends Exception {

    /**
     * Create a new compiler exception.
     * 
     * @param message
     *            the description of the error.
     * @param line
     *            the source line of the error, from 1.
     * @param column
     *            the source column of the error.
     */
    public XCompilerException(String message, int line, int column) {
        // Leaves the cause null.
        this(message, line, column, null);
    }

    /**
     * Create a new compiler exception caused by another error, such as an error
     * inside a required script.
     * 
     * @param message
     *            the description of the error.
     * @param line
     *            the source line of the error, from 1.
     * @param column
     *            the source column of the error.
     * @param cause
     *            the original error.
     */
    public XCompilerException(String message, int line, int column, Throwable cause) {
        super(message + " (line " + line + ", column " + column + ")", cause);
    }
}
