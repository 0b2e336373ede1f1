package oracle.jbo;

import java.util.Map;

import oracle.jbo.common.ObjectTypeHelper;
import oracle.jbo.common.ResourceBundleDef;

/** A validation error raised while setting an attribute value. */
public class AttrSetValException extends JboException {
    static final long serialVersionUID = 1L;

    /** Message parameters: {0} object type name, {1} owner name, {2} attribute, {3} value, {4} qualified name. */
    public AttrSetValException(int aTypeId, ResourceBundleDef resBundleDef, String aErrorCode, String aViewObjName,
                               String aAttrName, Object aAttrValue, String aQualifiedAttrName) {
        super(resBundleDef, aErrorCode,
              new Object[] { ObjectTypeHelper.getTypeNameFromId(aTypeId), aViewObjName, aAttrName, aAttrValue,
                             aQualifiedAttrName });
    }

    /** Hook for choosing the default message by the attribute; this form keeps adjustedId. */
    public void adjustDefaultMessageId(String adjustedId, AttributeDef attrDef, Map currentTokens) {
        adjustDefaultMessageId(adjustedId, currentTokens);
    }
}
