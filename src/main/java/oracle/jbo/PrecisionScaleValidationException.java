/*
 * Records an attribute value that failed precision or scale validation, keeping the scale and
 * precision limits next to the attribute data held by the superclass. It can also switch its
 * default message id to match the attribute's SQL type.
 */
package oracle.jbo;

import java.util.Map;

import oracle.jbo.common.JboTypeMap;
import oracle.jbo.common.ResourceBundleDef;

/**
 * Validation error for scale and precision of an attribute. Maintains the scale and precision info
 * for the attribute which couldn't be validated
 *
 */
public class PrecisionScaleValidationException extends AttrSetValException{

    private int mScale;
    private int mPrecision;

    /**
     * The scale and precision are stored as given, with no range checks.
     */
    public PrecisionScaleValidationException(int aTypeId, ResourceBundleDef resBundleDef, String aErrorCode,
                                             String aViewObjName, String aAttrName, Object aAttrValue,
                                             String aQualifiedAttrName, int aScale, int aPrecision) {
        super(aTypeId,resBundleDef,aErrorCode,aViewObjName,aAttrName, aAttrValue, aQualifiedAttrName);
        mScale = aScale;
        mPrecision = aPrecision;
    }


    public int getPrecision() {
             return mPrecision;
    }


    public int getScale() {
            return mScale;
    }

    public void adjustDefaultMessageId(String adjustedId, AttributeDef attrDef, Map currentTokens) {
        // Character SQL types use message id "27040" and numeric types use "27041". Any other type
        // keeps the current message.
        if (JboTypeMap.isCharType(attrDef.getSQLType())) {
            super.adjustDefaultMessageId("27040", currentTokens);
        } else if (JboTypeMap.isNumericType(attrDef.getSQLType())) {
            super.adjustDefaultMessageId("27041", currentTokens);
        }
    }
}
