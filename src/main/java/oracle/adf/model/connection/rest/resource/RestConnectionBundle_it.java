/*
 * Italian strings for the REST connection messages; each constant below is an index into contents.
 */
package oracle.adf.model.connection.rest.resource;

import oracle.ide.util.ArrayResourceBundle;

public final class RestConnectionBundle_it
    extends ArrayResourceBundle
{
    public static final int REST_RESPONSE_ERROR = 0;
    public static final int REST_CONNECTION_ERROR_INITIALIZATION = 1;

     protected Object[] getContents()
    {
        return contents;
    }

    /**
     * Two entries, one per constant: index 0 for the failed response and index 1 for the
     * initialization error with its {0} argument.
     */
    private static final Object[] contents =
    {
        // Localize this.
        "RestConnection non è riuscito a creare una risposta.",
        "Errore durante l''inizializzazione: {0}",
    };
}
