/*
 * Tests that PrecisionScaleValidationException picks its default message from the attribute's SQL
 * type when adjustDefaultMessageId is called through the AttrSetValException type. A VARCHAR
 * attribute gets the too-long message 27040, and NUMERIC gets the precision-or-scale message
 * 27041. Any code passed in is replaced in both cases, while DATE keeps the code it was given.
 * When a resource bundle definition is supplied, its custom code T1 is kept.
 */
package oracle.jbo;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Collections;

import oracle.jbo.common.ResourceBundleDef;
import oracle.jbo.server.AttributeDefImpl;

import static org.junit.Assert.*;
import org.junit.Test;

public class PrecisionScaleValidationExceptionTest {
    /**
     * Builds a String attribute with the given SQL type, raises the exception with scale 2 and
     * precision 5, and adjusts it with an extra "unit" parameter.
     */
    private static AttrSetValException raise(int sqlType, ResourceBundleDef rbd, String code, Object value) {
        AttributeDefImpl attr = new AttributeDefImpl("Ename", 0, AttributeDef.ATTR_PERSISTENT, String.class);
        attr.setSQLType(sqlType);
        PrecisionScaleValidationException ex =
            new PrecisionScaleValidationException(0, rbd, code, "EmpView", "Ename", value, "EmpView.Ename", 2, 5);
        assertEquals(2, ex.getScale());
        assertEquals(5, ex.getPrecision());
        // called through the base type, as generic validation code would
        ((AttrSetValException)ex).adjustDefaultMessageId(null, attr, Collections.singletonMap("unit", "bytes"));
        return ex;
    }

    @Test
    public void defaultMessageFollowsTheSqlType() {
        AttrSetValException chars = raise(Types.VARCHAR, null, "27041", "TOOLONG");
        assertEquals("27040", chars.getErrorCode());
        assertEquals("JBO-27040: Value TOOLONG for attribute Ename of EmpView is too long for the maximum length of the attribute.",
                     chars.getMessage());
        // The extra parameter map passed to the adjustment is merged into the error parameters.
        assertEquals("bytes", chars.getErrorParametersMap().get("unit"));

        AttrSetValException number = raise(Types.NUMERIC, null, "27040", new BigDecimal("12345.6789"));
        assertEquals("27041", number.getErrorCode());
        assertEquals("Value 12345.6789 for attribute Ename of EmpView exceeds the precision or scale of the attribute.",
                     number.getBaseMessage());

        assertEquals("27040", raise(Types.DATE, null, "27040", "x").getErrorCode());
    }

    @Test
    public void customMessageOfTheDefinitionIsKept() {
        AttrSetValException ex = raise(Types.VARCHAR, new ResourceBundleDef(JboWarningTest.Msgs.class), "T1", "x");
        assertEquals("T1", ex.getErrorCode());
        assertEquals("Row Object of EmpView is locked.", ex.getBaseMessage());
    }
}
