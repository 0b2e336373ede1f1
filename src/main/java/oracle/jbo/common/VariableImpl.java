/*
 * Holds one variable's definition and stores it as a "Variable" element: name, Java type, optional
 * SQL type, properties and a default-value ExpressionDef. Each def given to
 * setTransientExpressionDef is reparented onto this variable. The variable passes code-source
 * requests on to the operations manager of its VariableManager's owner, so those requests return
 * null until a manager with an owner has been set. loadXMLContents reads the same Type, SQLType
 * and TransientExpression entries that writeContents and writeChildren write. The diff methods
 * compare and reapply Name, Type and the expression child.
 */
package oracle.jbo.common;

import java.math.BigInteger;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

import oracle.jbo.AttributeHints;
import oracle.jbo.AttributeList;
import oracle.jbo.CodeSource;
import oracle.jbo.ComponentOperationsManager;
import oracle.jbo.ExprDef;
import oracle.jbo.JboException;
import oracle.jbo.LocaleContext;
import oracle.jbo.Variable;
import oracle.jbo.VariableManager;
import oracle.jbo.format.Formatter;
import oracle.jbo.mom.DiffChildrenMerge;
import oracle.jbo.mom.DiffMergeable;
import oracle.jbo.mom.DiffResolver;
import oracle.jbo.mom.DifferBase;
import oracle.jbo.mom.DifferChildren;
import oracle.jbo.mom.DifferDetails;
import oracle.jbo.mom.PersistableDefObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * A named, typed variable with an optional default-value expression, written as a "Variable"
 * element. Expressions of the variable live in the code sources of its manager's owner.
 */
public class VariableImpl extends PersistableDefObject implements Variable, ComponentOperationsManager {
    /**
     * Null when no type was given or loaded. getSQLType then reports OTHER unless mSQLType is set.
     */
    private Class mJavaType;
    /**
     * Set only from the SQLType entry. Null means the SQL type is derived from mJavaType.
     */
    private Integer mSQLType;
    /**
     * The default-value expression, kept with this variable as its parent by
     * setTransientExpressionDef.
     */
    private ExpressionDef mTransientExprDef;
    /**
     * Set by the manager this variable was added to. Code-source requests reach the owner through
     * it.
     */
    private VariableManager mVariableManager;

    /**
     * Diff keys: index 0 is the name and index 1 the Java type name. diffContents and
     * applyDiffContents both rely on this order.
     */
    private static final String[] DIFF_STRING_ELEMS = { "Name", "Type" };

    public VariableImpl() {
    }

    public VariableImpl(String name) {
        setName(name);
    }

    public VariableImpl(String name, Class javaType) {
        this(name);
        mJavaType = javaType;
    }

    /**
     * Copies name, types, properties and the expression of another variable.
     */
    protected void initialize(VariableImpl from) {
        setName(from.getName());
        mJavaType = from.mJavaType;
        mSQLType = from.mSQLType;
        setPropertyMap(from.getPropertyMap());
        // The def goes through setTransientExpressionDef, and its parent is not the new variable,
        // so it is copied rather than shared. The manager is not copied, so the clone's
        // code-source requests return null until the clone is added to a manager.
        if (from.mTransientExprDef != null) {
            setTransientExpressionDef(from.mTransientExprDef);
        }
    }

    /**
     * Subclasses override this to return their own type, which clone then fills through
     * initialize.
     */
    protected VariableImpl createClone() {
        return new VariableImpl();
    }

    public Object clone() {
        VariableImpl clone = createClone();
        clone.initialize(this);
        return clone;
    }

    public VariableManager getVariableManager() {
        return mVariableManager;
    }

    /**
     * Set by the manager the variable is added to. An expression that could not find a code
     * source before tries again.
     */
    void setVariableManager(VariableManager mgr) {
        mVariableManager = mgr;
        // Setting a null manager leaves the expression as it is.
        if (mTransientExprDef != null && mgr != null) {
            mTransientExprDef.resolveCodeSource();
        }
    }

    public Class getJavaType() {
        return mJavaType;
    }

    /**
     * The SQL type loaded with the variable, else the one that matches the Java type (OTHER if none
     * does).
     */
    public int getSQLType() {
        // A stored SQL type is returned even when it does not match the Java type.
        if (mSQLType != null) {
            return mSQLType;
        }
        Class c = mJavaType;
        if (c == null) {
            return Types.OTHER;
        }
        if (c == String.class) {
            return Types.VARCHAR;
        }
        // These exact checks run before the general Number test, so Long maps to BIGINT and not
        // NUMERIC, while BigDecimal falls through to NUMERIC.
        if (c == Integer.class || c == Short.class || c == Byte.class) {
            return Types.INTEGER;
        }
        if (c == Long.class || c == BigInteger.class) {
            return Types.BIGINT;
        }
        if (Number.class.isAssignableFrom(c)) {
            return Types.NUMERIC;
        }
        if (c == Boolean.class) {
            return Types.BOOLEAN;
        }
        // Timestamp is tested before java.util.Date because Timestamp extends Date; in the other
        // order, timestamps would report DATE.
        if (java.sql.Timestamp.class.isAssignableFrom(c)) {
            return Types.TIMESTAMP;
        }
        if (java.util.Date.class.isAssignableFrom(c)) {
            return Types.DATE;
        }
        return Types.OTHER;
    }

    public ExpressionDef getTransientExpressionDef() {
        return mTransientExprDef;
    }

    /**
     * Keeps the expression with this variable as its parent: a def with another parent (or none)
     * is copied, so that it resolves its code source through this variable.
     */
    public void setTransientExpressionDef(ExpressionDef exprDef) {
        if (exprDef != null) {
            // A def already parented here only resolves its code source again; any other def is
            // copied with this variable as its parent.
            if (exprDef.getParent() != this) {
                exprDef = new ExpressionDef(this, exprDef);
            } else {
                exprDef.resolveCodeSource();
            }
        }
        mTransientExprDef = exprDef;
        // The variable is marked dirty on every call, clearing with null included.
        setDirty(true);
    }

    public String getTransientExpression() {
        return mTransientExprDef != null ? mTransientExprDef.getExpression() : null;
    }

    public void setTransientExpression(String expr) {
        // Null clears the expression. Any other text is wrapped by createVariableExpression and
        // then reparented by the setter.
        setTransientExpressionDef(expr != null ? ExpressionDef.createVariableExpression(expr) : null);
    }

    /**
     * Hints read from the variable's properties, by hint name.
     */
    public AttributeHints getUIHelper() {
        // A new view on each call. It reads the properties when asked, so later property changes
        // show through.
        return new PropertyHints();
    }

    // The component operations manager of the manager's owner, if any.
    private ComponentOperationsManager getOwnerOperationsManager() {
        // With no manager or owner there is nothing to pass requests to. An owner that is this
        // variable itself is excluded, so requests are not sent back to this object.
        Object owner = (mVariableManager != null) ? mVariableManager.getVarMgrOwnerBase() : null;
        return (owner != null && owner != this) ? ExpressionDef.getComponentOperationsManager(owner) : null;
    }

    public CodeSource ensureCodeSource(String name) {
        ComponentOperationsManager mgr = getOwnerOperationsManager();
        // Null when there is no owner operations manager.
        return mgr != null ? mgr.ensureCodeSource(name) : null;
    }

    public void updateCodeSource(CodeSource codeSource) {
        ComponentOperationsManager mgr = getOwnerOperationsManager();
        // Does nothing when there is no owner operations manager.
        if (mgr != null) {
            mgr.updateCodeSource(codeSource);
        }
    }

    public ExprDef lookupExprDef(OwnerType type, String path) {
        ComponentOperationsManager mgr = getOwnerOperationsManager();
        return mgr != null ? mgr.lookupExprDef(type, path) : null;
    }

    public String getDefXMLElementTag() {
        return "Variable";
    }

    public void writeContents(DefWriter jos) {
        // Type is written as the class name and SQLType as its decimal number, the same forms
        // loadXMLContents reads back.
        super.writeContents(jos);
        if (mJavaType != null) {
            jos.writeString("Type", mJavaType.getName());
        }
        if (mSQLType != null) {
            jos.writeString("SQLType", mSQLType.toString());
        }
    }

    public void writeChildren(DefWriter jos) {
        super.writeChildren(jos);
        if (mTransientExprDef != null) {
            jos.writeObject(mTransientExprDef);
        }
    }

    public void loadXMLContents(DefElement xmlElement, String fullName) {
        super.loadXMLContents(xmlElement, fullName);
        setName(xmlElement.readString("Name"));
        String type = xmlElement.readString("Type");
        if (type != null) {
            try {
                // JBOClass.forName resolves the stored class name. An unknown class fails the
                // whole load with a JboException.
                mJavaType = JBOClass.forName(type);
            } catch (ClassNotFoundException e) {
                throw new JboException(e);
            }
        }
        String sqlType = xmlElement.readString("SQLType");
        if (sqlType != null) {
            // A non-numeric SQLType throws NumberFormatException.
            mSQLType = Integer.valueOf(sqlType);
        }
        loadProperties(xmlElement);
        // Assigned directly rather than through setTransientExpressionDef, so loading does not
        // mark the variable dirty. Dirty and new are then cleared, so a freshly loaded variable
        // counts as unchanged.
        mTransientExprDef = ExpressionDef.loadExpressionDef(this, xmlElement, "TransientExpression", OwnerType.Variable);
        setDirty(false);
        setNew(false);
    }

    public DifferDetails diffContents(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails) {
        difDetails = super.diffContents(docDef, orgDef, difDetails);
        VariableImpl org = (VariableImpl)orgDef;
        // Name and Java type are compared as strings, and a missing type compares as null. With no
        // original, orgValues is null.
        String[] editValues = { getName(), mJavaType != null ? mJavaType.getName() : null };
        String[] orgValues = (org == null) ? null :
                             new String[] { org.getName(), org.mJavaType != null ? org.mJavaType.getName() : null };
        return DifferBase.diffStringArray(this, DIFF_STRING_ELEMS, editValues, orgValues, difDetails);
    }

    public DifferDetails diffChildren(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails) {
        difDetails = super.diffChildren(docDef, orgDef, difDetails);
        ExpressionDef orgExpr = (orgDef == null) ? null : ((VariableImpl)orgDef).mTransientExprDef;
        // The expression is diffed as a one-element child list only when at least one side has
        // one. If neither side has one, nothing is recorded.
        if (mTransientExprDef != null || orgExpr != null) {
            difDetails = DifferChildren.diffChildrenList(docDef, this, "TransientExpression",
                                                         (mTransientExprDef == null) ? null : Arrays.asList(mTransientExprDef),
                                                         (orgExpr == null) ? null : Arrays.asList(orgExpr), difDetails);
        }
        return difDetails;
    }

    public void applyDiffContents(DifferDetails dif, DiffResolver resolver) {
        super.applyDiffContents(dif, resolver);
        Map<String, Object> detailMap = dif.getDetailMap();
        // Each entry holds the new value at index 0. A missing entry means that field did not
        // change.
        Object[] upd = (Object[])detailMap.get(DIFF_STRING_ELEMS[0]);
        if (upd != null) {
            setName((String)upd[0]);
        }
        upd = (Object[])detailMap.get(DIFF_STRING_ELEMS[1]);
        if (upd != null) {
            try {
                // A null type name clears the Java type. An unknown class name fails with a
                // JboException.
                mJavaType = (upd[0] == null) ? null : JBOClass.forName((String)upd[0]);
            } catch (ClassNotFoundException e) {
                throw new JboException(e);
            }
        }
    }

    public void applyDiffChildren(DifferDetails dif, DiffResolver resolver) {
        super.applyDiffChildren(dif, resolver);
        Object difExpr = dif.getDetailMap().get("TransientExpression");
        // Only a DifferChildren entry is applied; any other value under this key is ignored.
        if (difExpr instanceof DifferChildren) {
            ((DifferChildren)difExpr).applyDiffChanges(new DiffChildrenMerge() {
                public void insertChild(Object key, Object value) {
                    // Inserted and updated defs go through setTransientExpressionDef, so they are
                    // reparented onto this variable.
                    setTransientExpressionDef((ExpressionDef)value);
                }

                public void updateChild(Object key, Object value, Object oldValue) {
                    setTransientExpressionDef((ExpressionDef)value);
                }

                public void removeChild(Object key) {
                    // Removal bypasses the setter, so the variable is marked dirty here
                    // explicitly.
                    mTransientExprDef = null;
                    setDirty(true);
                }
            }, resolver);
        }
    }

    // Hints of a variable: each hint is the property of that name; the rest have no value.
    private class PropertyHints implements AttributeHints {
        public String getHint(LocaleContext locale, String hintName) {
            // The hint name is used unchanged as the property name. The locale is ignored, so
            // every locale sees the same text.
            Object value = getProperty(hintName);
            return value != null ? value.toString() : null;
        }

        public String getLocaleName(LocaleContext locale, String hintName) {
            return getHint(locale, hintName);
        }

        public String getDisplayHint(LocaleContext locale) {
            return getHint(locale, ATTRIBUTE_DISPLAY_HINT);
        }

        public String getPayloadHint(LocaleContext locale) {
            return getHint(locale, ATTRIBUTE_PAYLOAD_HINT);
        }

        public String getFormat(LocaleContext locale) {
            return getHint(locale, FMT_FORMAT);
        }

        public String getFormatterClassName(LocaleContext locale) {
            return getHint(locale, FMT_FORMATTER);
        }

        public String getCategory(LocaleContext locale) {
            return getHint(locale, ATTRIBUTE_CTL_CATEGORY);
        }

        public String getLOVName() {
            // Passes a null locale, which getHint ignores.
            return getHint(null, ATTRIBUTE_LOVNAME);
        }

        public int getControlType(LocaleContext locale) {
            // Layout, formatting and parsing hints have fixed answers: default control type, width
            // and height 0, no formatter, and text parsed back as itself.
            return CTLTYPE_DEFAULT;
        }

        public int getDisplayWidth(LocaleContext locale) {
            return 0;
        }

        public int getDisplayHeight(LocaleContext locale) {
            return 0;
        }

        public boolean hasFormatInformation(LocaleContext locale) {
            return false;
        }

        public String getFormattedAttribute(AttributeList attrs, LocaleContext locale) {
            return null;
        }

        public Object parseFormattedAttribute(String text, LocaleContext locale) {
            return text;
        }

        public boolean displayInShortForm(LocaleContext locale) {
            return false;
        }

        public Formatter getFormatter(LocaleContext locale) {
            return null;
        }

        public String[][] getCompOpers(LocaleContext locale) {
            return null;
        }

        public boolean isAutoSubmit(LocaleContext locale) {
            return false;
        }

        public double getFieldOrder(LocaleContext locale) {
            return 0;
        }
    }
}
