package oracle.jbo.server;

import oracle.jbo.ViewObject;

/**
 * An attribute definition of a view definition. An accessor attribute knows the view object
 * its rows come from.
 */
public class ViewAttributeDefImpl extends AttributeDefImpl {

    private final ViewObjectImpl mAccessorVO;

    public ViewAttributeDefImpl(String name, int index, byte kind, Class javaType, ViewObjectImpl accessorVO) {
        super(name, index, kind, javaType);
        mAccessorVO = accessorVO;
    }

    /** For an accessor attribute (kind 2 or 6) the view object its rows come from, else null. */
    @Override
    public ViewObject getAccessorVO(ViewObject srcVO) {
        byte kind = getAttributeKind();
        return (kind == ATTR_ASSOCIATED_ROW || kind == ATTR_ASSOCIATED_ROWITERATOR) ? mAccessorVO : null;
    }
}
