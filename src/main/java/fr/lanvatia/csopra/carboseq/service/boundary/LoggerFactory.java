/*
 * Returns the java.util.logging logger with one fixed name, on every call.
 */
package fr.lanvatia.csopra.carboseq.service.boundary;

import java.util.logging.Logger;

public class LoggerFactory {

    public static Logger getLogger() {
        return Logger.getLogger("csopralogger");
    }

}
