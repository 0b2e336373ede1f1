/*
 * Portuguese strings for the two REST connection messages, read by integer index.
 */
package oracle.adf.model.connection.rest.resource;

import oracle.ide.util.ArrayResourceBundle;

public final class RestConnectionBundle_pt
    extends ArrayResourceBundle
{
    public static final int REST_RESPONSE_ERROR = 0;
    public static final int REST_CONNECTION_ERROR_INITIALIZATION = 1;

     protected Object[] getContents()
    {
        return contents;
    }

    /**
     * Entry 0 matches REST_RESPONSE_ERROR; entry 1 matches REST_CONNECTION_ERROR_INITIALIZATION
     * and carries the {0} placeholder for the detail.
     */
    private static final Object[] contents =
    {
        // Localize this.
        "Falha de RestConnection na criação de uma resposta.",
        "Erro na inicialização de: {0}",
    };
}
