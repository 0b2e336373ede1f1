/*
 * Holds one script method (id, method name, return type, ordered parameters and body) and presents
 * it to the expression engine as an ExprDef whose source is a rebuilt method declaration. The id
 * also serves as the object's name, its path and the basis of the generated class name and cache
 * key. writeContents stores the parameters as one "name:type,..." string, which loadFromXML parses
 * back through parseParameters, and stores the body as a user object. Diffing compares the same
 * four values that are persisted, in the order of DIFF_ELEMS.
 */
package oracle.jbo.server;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.jbo.CodeSource;
import oracle.jbo.ExprDef;
import oracle.jbo.ExprEval;
import oracle.jbo.common.ExprDefUtils;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.OwnerType;
import oracle.jbo.mom.DifferBase;
import oracle.jbo.mom.DiffMergeable;
import oracle.jbo.mom.DifferDetails;
import oracle.jbo.mom.PersistableDefObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * A script method declared on a component or on its rows: id, method name, return type,
 * parameters (name to type name, in declaration order) and body.
 */
public class OperationDefinitionImpl extends PersistableDefObject implements ExprDef {

    /**
     * Matched by position to the values from getDiffValues, so both arrays must keep the same
     * order and length.
     */
    private static final String[] DIFF_ELEMS = {"MethodName", "ReturnType", "Parameters", "Body"};

    private String mId;
    private String mMethodName;
    private String mReturnType;
    /**
     * Keys are parameter names and values are type names, where null or empty means untyped;
     * insertion order is the declaration order used by both string forms, getParameterTypes and
     * getParameterNames.
     */
    private LinkedHashMap<String, String> mParams;
    private String mBody;

    public OperationDefinitionImpl(String id, String name, String returnType, LinkedHashMap<String, String> params,
                                   String body) {
        mId = id;
        // The id is persisted as "Name", which loadFromXML reads back as the id.
        setName(id);
        mMethodName = name;
        mReturnType = returnType;
        // Copying keeps later changes to the caller's map out of this definition, and a null map
        // becomes empty so the other methods need no null check.
        mParams = (params == null) ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(params);
        mBody = body;
    }

    public String getId() {
        return mId;
    }

    public String getMethodName() {
        return mMethodName;
    }

    public String getReturnType() {
        return mReturnType;
    }

    /**
     * The parameter types in declaration order; an element is null when the type is not given or
     * cannot be loaded.
     */
    public Class[] getParameterTypes() {
        Class[] types = new Class[mParams.size()];
        int i = 0;
        for (String typeName : mParams.values()) {
            try {
                // An empty type name counts as missing, so "a:" read from a document yields a null
                // type for a.
                types[i] = (typeName == null || typeName.length() == 0) ? null : JBOClass.forName(typeName);
            } catch (ClassNotFoundException e) {
                types[i] = null;
            }
            // i advances even for a null type, so index k here matches index k of
            // getParameterNames.
            i++;
        }
        return types;
    }

    public String[] getParameterNames() {
        return mParams.keySet().toArray(new String[mParams.size()]);
    }

    // ExprDef -----------------------------------------------------------------------------------

    @Override
    public String getPath() {
        return mId;
    }

    /**
     * The method declaration: return type (or def), name, typed parameters and body.
     */
    @Override
    public String getExpressionSource() {
        StringBuilder sb = new StringBuilder();
        // Example: a null return type, name "calc", parameters {a:"int", b:null} and body "x" give
        // "def calc(int a, b) {\nx\n}".
        sb.append(mReturnType == null ? "def" : mReturnType).append(' ').append(mMethodName).append('(');
        String sep = "";
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            sb.append(sep);
            // An untyped parameter is written as its name alone.
            if (e.getValue() != null && e.getValue().length() > 0)
                sb.append(e.getValue()).append(' ');
            sb.append(e.getKey());
            sep = ", ";
        }
        sb.append(") {\n").append(mBody == null ? "" : mBody).append("\n}");
        return sb.toString();
    }

    @Override
    public ExprEval.TrustMode getTrustMode() {
        return ExprEval.TrustMode.trusted;
    }

    @Override
    public boolean hasReturn() {
        return true;
    }

    @Override
    public String getExprIdentifier() {
        // Derived from the id alone, so definitions with equal ids get the same class name and the
        // same cache keys.
        return ExprDefUtils.getExprIdentifier(mId, null, null, OwnerType.Unknown);
    }

    @Override
    public String getCacheKey(String clientRuntimeCacheKey) {
        // The class name, a colon and the client key; the same script class gets a separate entry
        // for each client key.
        return getExpressionClassName() + ':' + clientRuntimeCacheKey;
    }

    @Override
    public boolean isOperationsExpression() {
        return true;
    }

    @Override
    public String getScriptClassName(String clientRuntimeCacheKey) {
        return getExpressionClassName();
    }

    @Override
    public String getExpressionClassName() {
        // Built from the fixed prefix, the identifier and a fixed suffix; getScriptClassName and
        // getCacheKey both reuse this value.
        return ExprEval.NAMEPREFIX + getExprIdentifier() + "_gs";
    }

    @Override
    public ExprEval.TypeCheckedMode getTypeCheckedMode() {
        return ExprEval.TypeCheckedMode.defer;
    }

    @Override
    public OwnerType getOwnerType() {
        return OwnerType.Unknown;
    }

    @Override
    public CodeSource getCodeSource() {
        return null;
    }

    @Override
    public String getTriggerType() {
        return null;
    }

    @Override
    public boolean supportsAnnotation() {
        return false;
    }

    // Persistence -------------------------------------------------------------------------------

    @Override
    public String getDefXMLElementTag() {
        return "Method";
    }

    /** Parameters are written as "name:type" pairs joined by commas; an untyped one is "name". */
    private String getParametersString() {
        // Returns null rather than an empty string; parseParameters turns either one back into an
        // empty map.
        if (mParams.isEmpty())
            return null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(e.getKey());
            // Only a null type drops the colon: an empty type is written as "name:" and read back
            // as empty, which the other methods treat as untyped.
            if (e.getValue() != null)
                sb.append(':').append(e.getValue());
        }
        return sb.toString();
    }

    private static LinkedHashMap<String, String> parseParameters(String str) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        if (str != null && str.length() > 0) {
            // Each comma-separated piece is split at its first colon, so "a:int,b" gives {a:"int",
            // b:null}.
            for (String p : str.split(",")) {
                int colon = p.indexOf(':');
                if (colon < 0)
                    params.put(p, null);
                else
                    params.put(p.substring(0, colon), p.substring(colon + 1));
            }
        }
        return params;
    }

    @Override
    public void writeContents(DefWriter writer) {
        super.writeContents(writer);
        writer.writeString("MethodName", mMethodName);
        writer.writeString("ReturnType", mReturnType);
        writer.writeString("Parameters", getParametersString());
        // Existing Body elements are removed first, and then the body is written fresh as a user
        // object.
        writer.removeElements("Body");
        writer.writeUserObject("Body", mBody);
    }

    static OperationDefinitionImpl loadFromXML(DefElement xmlElement) {
        // A missing body stays null; any other value is turned into its string form.
        Object body = xmlElement.readUserObject("Body");
        OperationDefinitionImpl opDef =
            new OperationDefinitionImpl(xmlElement.readString("Name"), xmlElement.readString("MethodName"),
                                        xmlElement.readString("ReturnType"),
                                        parseParameters(xmlElement.readString("Parameters")),
                                        body == null ? null : body.toString());
        // A definition just read matches its document, so it starts as neither new nor dirty.
        opDef.setNew(false);
        opDef.setDirty(false);
        return opDef;
    }

    // Diff support ------------------------------------------------------------------------------

    private String[] getDiffValues() {
        // Parameters are compared in their persisted string form, so reordering them counts as a
        // change.
        return new String[] {mMethodName, mReturnType, getParametersString(), mBody};
    }

    @Override
    public DifferDetails diffContents(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails) {
        difDetails = super.diffContents(docDef, orgDef, difDetails);
        // When the original is absent or of another type, no original values are passed to the
        // comparison.
        String[] orgValues = (orgDef instanceof OperationDefinitionImpl) ?
                             ((OperationDefinitionImpl)orgDef).getDiffValues() : null;
        return DifferBase.diffStringArray(this, DIFF_ELEMS, getDiffValues(), orgValues, difDetails);
    }
}
