package util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs unexpected errors: the message at error level, the stack trace at debug level.
 */
public class ErrorLogger {

    private static final Logger log = LoggerFactory.getLogger(ErrorLogger.class);

    public static void logError(final String message, final Throwable throwable) {
        log.error("{} {}", message, String.valueOf(throwable));
        log.debug("Original exception:", throwable);
    }
}
