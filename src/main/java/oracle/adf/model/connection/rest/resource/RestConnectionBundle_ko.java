/*
 * Korean translation of the two REST connection messages used by RestConnectionBundle.
 */
package oracle.adf.model.connection.rest.resource;

import oracle.ide.util.ArrayResourceBundle;

public final class RestConnectionBundle_ko
    extends ArrayResourceBundle
{
    public static final int REST_RESPONSE_ERROR = 0;
    public static final int REST_CONNECTION_ERROR_INITIALIZATION = 1;

     protected Object[] getContents()
    {
        return contents;
    }

    /**
     * Index 0 is the response failure and index 1 the initialization error, whose {0} the format
     * methods fill in.
     */
    private static final Object[] contents =
    {
        // Localize this.
        "RestConnection이 응답 생성을 실패했습니다.",
        "초기화 오류: {0}",
    };
}
