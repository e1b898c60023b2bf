/*
 * Thin front over a java.util.logging Logger that gives the compiler two log levels; instances
 * come from XLogFactory, since the constructor is package-private.
 */
package onepoint.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Log of one class.
 * </p>
 * <p>
 * The messages are handed on to the JDK's logging: debug messages at level
 * FINE, which stay quiet by default, and warnings at level WARNING, which show
 * on standard error.
 * </p>
 */
public class XLog {

    /**
     * The JDK logger that receives the messages.
     */
    private Logger logger;

    /**
     * Create a new log.
     * 
     * @param logger
     *            the JDK logger that receives the messages.
     */
    XLog(Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs a debug message.
     * 
     * @param message
     *            the message to log.
     */
    public void debug(String message) {
        // Whether anything prints is decided by the logger's level and handlers; the message
        // string is built by the caller even when FINE is off.
        logger.log(Level.FINE, message);
    }

    /**
     * Logs a warning.
     * 
     * @param message
     *            the message to log.
     */
    public void warn(String message) {
        logger.log(Level.WARNING, message);
    }
}
