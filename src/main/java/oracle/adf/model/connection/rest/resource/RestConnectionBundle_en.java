package oracle.adf.model.connection.rest.resource;

import oracle.ide.util.ArrayResourceBundle;

/**
 * English messages. They repeat the base bundle text word for word.
 */
public final class RestConnectionBundle_en
    extends ArrayResourceBundle
{
    public static final int REST_RESPONSE_ERROR = 0;
    public static final int REST_CONNECTION_ERROR_INITIALIZATION = 1;

     /**
     * <code>getContents</code> exists only to support the internal
     * implementation of ArrayResourceBundle. You should never call it.
     */
   protected Object[] getContents()
    {
        return contents;
    }

    /**
     * If the base messages change, change these to match, keeping the same order and the {0}
     * placeholder.
     */
    private static final Object[] contents =
    {
        // Localize this.
        "RestConnection failed to created a response.",
        "Error initialize : {0}",
    };

}
