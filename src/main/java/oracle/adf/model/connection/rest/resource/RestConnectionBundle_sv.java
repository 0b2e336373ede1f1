/*
 * Swedish translation of the two REST connection messages, indexed to match RestConnectionBundle.
 */
package oracle.adf.model.connection.rest.resource;

import oracle.ide.util.ArrayResourceBundle;

public final class RestConnectionBundle_sv
    extends ArrayResourceBundle
{
    public static final int REST_RESPONSE_ERROR = 0;
    public static final int REST_CONNECTION_ERROR_INITIALIZATION = 1;

    protected Object[] getContents()
    {
        return contents;
    }

    /**
     * Index 0 holds the failed-response text and index 1 the initialization error, whose {0} the
     * format methods replace.
     */
    private static final Object[] contents =
    {
        // Localize this.
        "RestConnection kunde inte skapa ett svar.",
        "Fel vid initiering: {0}",
    };
}
