/*
 * French strings for the REST connection messages, paired with the base bundle's index constants.
 */
package oracle.adf.model.connection.rest.resource;

import oracle.ide.util.ArrayResourceBundle;

public final class RestConnectionBundle_fr
    extends ArrayResourceBundle
{
    public static final int REST_RESPONSE_ERROR = 0;
    public static final int REST_CONNECTION_ERROR_INITIALIZATION = 1;

     /**
      * Hands ArrayResourceBundle the static array as it stands; every lookup through this bundle
      * reads from it.
      */
     protected Object[] getContents()
    {
        return contents;
    }

    private static final Object[] contents =
    {
        // Localize this.
        "RestConnection n'a pas créé de réponse.",
        "Erreur lors de l''initialisation : {0}",
    };
}
