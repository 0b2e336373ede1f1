package oracle.jbo;

import oracle.jbo.common.ObjectTypeHelper;

/** A definition that was looked for is not there. */
public class NoDefException extends JboException {
    static final long serialVersionUID = 1L;

    /** "<type> definition <defName> not found in <ownerName>." */
    public NoDefException(int typeId, String defName, String ownerName) {
        super(CSMessageBundle.class, CSMessageBundle.EXC_NO_DEF,
              new Object[] { ObjectTypeHelper.getTypeNameFromId(typeId), defName, ownerName });
    }

    public NoDefException(String errCode, Object[] params) {
        super(CSMessageBundle.class, errCode, params);
    }
}
