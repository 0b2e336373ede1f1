/*
 * Sorts java.sql.Types codes into character and numeric groups; a code outside the listed cases,
 * such as a date or binary type, is neither.
 */
package oracle.jbo.common;

import java.sql.Types;

/** Classifies java.sql.Types codes. */
public class JboTypeMap {
    public static boolean isCharType(int sqlType) {
        switch (sqlType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
            return true;
        }
        return false;
    }

    public static boolean isNumericType(int sqlType) {
        switch (sqlType) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.BIGINT:
        // Approximate types count as numeric along with the exact ones.
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            return true;
        }
        return false;
    }
}
