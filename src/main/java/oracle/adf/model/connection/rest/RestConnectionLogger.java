package oracle.adf.model.connection.rest;

import oracle.adf.share.logging.ADFLogger;

/**
 * The logger shared by the REST connection classes.
 */
class RestConnectionLogger {
    private static final ADFLogger sLogger = ADFLogger.createADFLogger("oracle.adf.model.connection.rest");

    static ADFLogger getRestConnectionLogger() {
        return sLogger;
    }
}
