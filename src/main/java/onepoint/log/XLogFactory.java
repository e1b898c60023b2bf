/*
 * Backs each XLog with the JDK logger named by the class's full name, so a handler added to that
 * name receives the class's messages.
 */
package onepoint.log;

import java.util.logging.Logger;

/**
 * Creates the log of a class.
 */
public class XLogFactory {

    /**
     * Returns the log of a class, named after the class.
     * 
     * @param log_class
     *            the class that writes to the log.
     * 
     * @return the log of the class.
     */
    public static XLog getLogger(Class log_class) {
        return new XLog(Logger.getLogger(log_class.getName()));
    }
}
