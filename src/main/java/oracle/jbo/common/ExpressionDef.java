/*
 * Holds one script expression with its settings (name, privilege, trust mode, type-check mode,
 * whether it returns a value, owner type) and binds it to a CodeSource that compiles and caches
 * it. The public constructors resolve the binding right away. Resolution walks the parent chain to
 * a ComponentOperationsManager, registers the expression with a named or default code source, and
 * pushes the change back to the manager. When no manager is found, or the source is read-only, a
 * per-instance TemporaryCodeSource builds the script from this expression alone. Paths and
 * identifiers come from the owner type and parent chain, and the class also loads from and writes
 * to XML definitions and supports diff and merge. Settings may be copied in only while the state
 * is still UNRESOLVED.
 */
package oracle.jbo.common;

import groovy.lang.GroovyCodeSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import oracle.jbo.AttributeDef;
import oracle.jbo.CodeSource;
import oracle.jbo.ComponentOperationsManager;
import oracle.jbo.ExprDef;
import oracle.jbo.ExprEval;
import oracle.jbo.ExprEval.Privilege;
import oracle.jbo.ExprEval.TrustMode;
import oracle.jbo.ExprEval.TypeCheckedMode;
import oracle.jbo.JboException;
import oracle.jbo.ReadOnlyDefObjectException;
import oracle.jbo.RowSet;
import oracle.jbo.Variable;
import oracle.jbo.VariableManager;
import oracle.jbo.VariableManagerOwnerBase;
import oracle.jbo.mom.DiffMergeable;
import oracle.jbo.mom.DiffResolver;
import oracle.jbo.mom.DifferBase;
import oracle.jbo.mom.DifferDetails;
import oracle.jbo.mom.PersistableDefObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefNode;
import oracle.jbo.mom.xml.DefWriter;
import oracle.jbo.mom.xml.XMLOutputStream;
import oracle.jbo.rules.AbstractValidator;
import oracle.jbo.rules.JboExpressionValidator;
import oracle.jbo.script.debug.common.DebugExprDef;
import oracle.jbo.script.debug.server.Debugger;
import oracle.jbo.server.BoundParameter;
import oracle.jbo.server.PDefAttribute;

/**
 * Implements ExprDef for evaluation and DebugExprDef for the script debugger, and extends
 * PersistableDefObject so it can be written as a definition element and diffed against a base
 * definition.
 */
public class ExpressionDef extends PersistableDefObject implements Serializable, DiffMergeable, ExprDef, DebugExprDef {
    
    /**
     * Number of lines added to an expression before its included into a script.
     */
    public final static int RESERVED_EXPR_PREAMBLE_LINES = 0;

    /**
     * For generating names for temporary code sources
     */
    private static final AtomicLong mSeq = new AtomicLong();

    /**
     * Raw expression text, which may be null. In that case getExpression asks the code source for
     * the text instead.
     */
    String mExpression;
    /**
     * Kept alongside the superclass name; setName updates both, but applyDiffContents sets only
     * this field.
     */
    String mName;

    /**
     * Name used to look up the shared code source through the manager. When a temporary source had
     * to be used, it holds TemporaryCodeSource.TMP_SOURCE_NAME.
     */
    private String mCodeSourceName = null;
    private String mExprIdentifier = null;
    private static final byte UNRESOLVED = 1;
    private static final byte CODESOURCE_NAME_RESOLVED = 2;
    private static final byte RESOLVED = (CODESOURCE_NAME_RESOLVED | UNRESOLVED);
    /**
     * RESOLVED is the bitwise OR of the other two flags, 2 | 1 = 3. A test against UNRESOLVED
     * therefore treats both 2 and 3 as already bound.
     */
    private byte mResolvedState = UNRESOLVED;
    
    Privilege mPrivilege = Privilege.local;
    /**
     * Cached evaluator, created lazily in getEvaluator or replaced through useEvaluator.
     */
    ExprEval mExprEval;
    TrustMode mTrusted = TrustMode.trusted;
    TypeCheckedMode mTypeCheckedMode = TypeCheckedMode.defer;
    boolean mHasReturn = true;
    /**
     * Final, so the owner type chosen at construction decides getPath, the XML tag and namespace,
     * and the display name for the object's whole life.
     */
    private final OwnerType mOwnerType;

    private final static String VARIABLE_NAME = "Variable";
    private final static String ATTRIBUTE_NAME = "Attribute";
    private final static String VALIDATOR_NAME = "Validator";
    private final static String DEFAULT_NAME = "Default";

    /**
     * Set only when no real code source can be found for a non-null expression; once set, it is
     * returned by every later code source lookup.
     */
    private transient CodeSource mTmpCodeSource = null;

    /**
     * Used to determine whether we need to support annotation. Set to true by default.
     */
    private transient boolean mSupportsAnnotation = true;

    private static final long serialVersionUID = 1L;

    /**
     * Creates a transient expression for an attribute def
     * @param expr - the expression
     * @return - the new ExpressionDef
     */
    static public ExpressionDef createAttributeTransientExpression(String expr) {
        // Each factory passes resolve=false, so the new def is not bound to any code source until
        // resolveCodeSource is called, typically after the caller attaches a parent.
        return new ExpressionDef(null, expr, ATTRIBUTE_NAME, null, null, OwnerType.Expression, false);
    }

    /**
     * Creates a default expression for an attribute def
     * @param expr - the expression
     * @return - the new ExpressionDef
     */
    static public ExpressionDef createAttributeDefaultExpression(String expr) {
        return new ExpressionDef(null, expr, ATTRIBUTE_NAME, null, null, OwnerType.DefaultValue, false);
    }

    /**
     * Creates a recalc expression for an attribute def
     * @param expr - the expression
     * @return - the new ExpressionDef
     */
    static public ExpressionDef createAttributeRecalcExpression(String expr) {
        return new ExpressionDef(null, expr, ATTRIBUTE_NAME, null, null, OwnerType.RecalcExpression, false);
    }

    /**
     * Creates an expression for a bound parameter
     * @param expr - the expression
     * @return - the new ExpressionDef
     */
    static public ExpressionDef createBoundParameterExpression(String expr) {
        return new ExpressionDef(null, expr, null, Privilege.local.toString(), null, OwnerType.BoundParameter, false);
    }

    /**
     * Creates an expression for a variable
     * @param expr - the expression
     * @return - the new ExpressionDef
     */
    static public ExpressionDef createVariableExpression(String expr) {
        return new ExpressionDef(null, expr, null, Privilege.local.toString(), null, OwnerType.Variable, false);
    }

    /**
     * Creates a trigger
     * @param expr - the trigger
     * @param triggerType - the trigger type
     * @return - the new ExpressionDef
     */
    static public ExpressionDef createTriggerExpression(String expr, String triggerType) {
        return new ExpressionDef(null, expr, triggerType, null, null, OwnerType.Trigger, false);
    }

    /**
     * Creates a validation rule expression
     * @param expr - the expression
     * @return - the new ExpressionDef
     */
    static public ExpressionDef createValidationExpression(String expr) {
        return new ExpressionDef(null, expr, "expression", null, null, OwnerType.ValidationRule, false);
    }
    
    /**
     * Creates a property whose expression type is ExpressionDef
     * @param expr - the expression
     * @param propName - the property name used to identify the ExpressionDef 
     * @return - returns a new ExpressionDef
     */
    static public ExpressionDef createPropertyExpression(String expr, String propName) {
    	return new ExpressionDef(null, expr, propName, null, null, OwnerType.Property, false);
    }
    
    /**
     * Creates a message parameter expression
     * @param expr - the expression
     * @param name - the name associated with the expression
     * @return - the new ExpressionDef
     */
    static public ExpressionDef createMessageParameterExpression(String expr, String name) {
        return new ExpressionDef(null, expr, name, null, null, OwnerType.MessageParameterValues, false);
    }
    
    public ExpressionDef(NamedObjectImpl parent, String expr, String name, String priv, Boolean hasReturn, OwnerType ownerType) {
        this(parent, expr, name, priv, hasReturn, ownerType, true);
    }

    /**
     * Shared constructor. The name is defaulted from the parent's type only when a parent is given
     * and the name is null; with no parent the name stays null. A non-null priv must match a
     * Privilege constant, because Enum.valueOf throws IllegalArgumentException otherwise. A null
     * hasReturn keeps the default of true.
     */
    private ExpressionDef(NamedObjectImpl parent, String expr, String name, String priv, Boolean hasReturn, OwnerType ownerType, boolean resolve) {
        setParent(parent);
        mExpression = expr;

        if (parent != null && name == null) {
            if (parent instanceof Variable) {
                name = VARIABLE_NAME;
            } else if (parent instanceof AttributeDef || parent instanceof PDefAttribute) {
                name = ATTRIBUTE_NAME;
            } else if (parent instanceof AbstractValidator) {
                name = VALIDATOR_NAME;
            } else {
                name = DEFAULT_NAME;
            }
        }
        mName = name;
        mOwnerType = ownerType;

        if (priv != null) {
            mPrivilege = Privilege.valueOf(priv);
        }
        else {
            mPrivilege = Privilege.local;
        }
        
        if ( hasReturn != null ) {
            mHasReturn = hasReturn;
        }
        
        // Resolving here needs the parent to be set already, because the code source is found by
        // walking up from it.
        if ( resolve ) {
            resolveCodeSource();
        }
        
    }

    public ExpressionDef(NamedObjectImpl parent, String expr, String name, String priv, Boolean hasReturn) {
        this(parent, expr, name, priv, hasReturn, OwnerType.Unknown);
    }

    public ExpressionDef(NamedObjectImpl parent, String expr, String name, String priv) {
        this(parent, expr, name, priv, null, OwnerType.Unknown);
    }

    public ExpressionDef(NamedObjectImpl parent, String expr, String name) {
        this(parent, expr, name, Privilege.local.toString(), null);
    }

    public ExpressionDef(NamedObjectImpl parent, String expr) {
        this(parent, expr, null, Privilege.local.toString(), null, OwnerType.Unknown);
    }

    public ExpressionDef(NamedObjectImpl parent, String expr, OwnerType ownerType) {
        this(parent, expr, null, null, null, ownerType);
    }

    public ExpressionDef(String name, String expr) {
        this(null, expr, name, Privilege.local.toString(), null, OwnerType.Unknown);
    }

    /**
     * Copy constructor. It builds an unresolved instance, lets copyFrom copy the trust mode,
     * type-check mode, annotation flag and property map, and carries over the code source name.
     * Marking the state CODESOURCE_NAME_RESOLVED makes resolveCodeSource look up that named source
     * instead of asking for a default one.
     */
    public ExpressionDef(NamedObjectImpl parent, ExpressionDef def) {
        this(parent, def.mExpression, def.getName(), def.mPrivilege.toString(), Boolean.valueOf(def.hasReturn()), def.getOwnerType(), false);
        copyFrom(def);
        
        if ( def.mCodeSourceName != null ) {
            mCodeSourceName = def.mCodeSourceName;
            mResolvedState = CODESOURCE_NAME_RESOLVED;
        }
        
        resolveCodeSource();        
    }
    
    /**
     * Copy the specified def into this expression def.  This instance must not be resolved already otherwise an exception will be thrown.
     */
    public void copyFrom(ExpressionDef def) {
        if ( def == null ) return;
        
        if (mResolvedState != UNRESOLVED) {
            boolean mutated = false;
            if (!getName().equals(def.getName())) {
                mutated = true;
            }
            if ( hasReturn() != def.hasReturn() ) {
                mutated = true;
            }
            if ( getPrivilege() != def.getPrivilege() ) {
                mutated = true;
            }
            if ( getTrustMode() != def.getTrustMode() ) {
                mutated = true;
            }
            if ( getTypeCheckedMode() != def.getTypeCheckedMode() ) {
                mutated = true;
            }
            if ( supportsAnnotation() != def.supportsAnnotation() ) {
                mutated = true;
            }
            if (mutated) {
                throw new JboException("Cannot initialize an ExpressionDef that is already resolved.");
            }
        } else {
            if ( def.getName() != null ) {
                setName(def.getName());
            }
            setHasReturn(def.hasReturn());
            setPrivilege(def.getPrivilege());
            setTrustMode(def.getTrustMode());
            setTypeCheckedMode(def.getTypeCheckedMode());
            setSupportsAnnotation(def.supportsAnnotation());
            
            setPropertyMap(def.getPropertyMap());
        }
    }

    /*
     * The ExprDef interface methods
     */
    public String getPath() {

        // Each case casts the parent to the type its owner type implies, so the parent must match
        // the owner type. Any owner type not listed here returns null.
        switch (mOwnerType) {

        case BoundParameter: {
            BoundParameter param = (BoundParameter)getParent();
            return new StringBuilder(param.getOwnerName()).append('.').append(param.getName()).toString();
        }

        // Gives "VarName" or, when the variable manager is owned by a RowSet,
        // "RowSetName.VarName".
        case Variable: {
            StringBuilder path = new StringBuilder();
            Variable var = (Variable)getParent();
            VariableManager vmgr = var.getVariableManager();
            if (vmgr != null) {
                VariableManagerOwnerBase owner = vmgr.getVarMgrOwnerBase();
                if (owner instanceof RowSet) {
                    path.append(((RowSet)owner).getName()).append('.');
                }
            }
            return path.append(var.getName()).toString();
        }

        case CompOper:
            return getName();

        case DefaultValue:
        case Expression:
        case RecalcExpression: {
            return getParent().getName(); // e.g. "someAttr"
        }

        // For validator owners, the attribute name is prefixed when the validator is owned by an
        // attribute. MessageParameterValues appends the parameter name, and Trigger appends the
        // trigger type.
        case MessageParameterValues:
        case OnCondition:
        case Trigger:
        case ValidationRule: {
            // the parent is an AbstractValidator
            StringBuilder path = new StringBuilder();
            Object attr = ((AbstractValidator)getParent()).getOwner();
            if (attr instanceof AttributeDef || attr instanceof PDefAttribute) {
                path.append(((NamedObjectImpl)attr).getName()).append('.');
            }
            path.append(getParent().getName()); // e.g. "Called.Val1"
            if (mOwnerType == OwnerType.MessageParameterValues) {
                path.append('.').append(getName()); // e.g. "Called.Val1.pname1"
            } else if (mOwnerType == OwnerType.Trigger) {
                path.append('.').append(getTriggerType()); // e.g. "Called.Trigger.BeforeCommit"
            }
            return path.toString();
        }

        case Property: {
            StringBuilder path = new StringBuilder();
            NamedObjectImpl attr = getParent();
            if (attr instanceof AttributeDef || attr instanceof PDefAttribute) {
                path.append(attr.getName()).append('.');
            }
            return path.append(getName()).toString(); // e.g. calc.hintInfo
        }

        case Unknown:
            return getExprIdentifier();

        }
        
        return null;
    }

    /**
     * Valid only for Trigger owners, whose parent is an AbstractValidator; every other owner type
     * gets null.
     */
    public String getTriggerType() {
        if (mOwnerType == OwnerType.Trigger) {
            return ((AbstractValidator)getParent()).getTriggerType().toString();
        }
        return null;
    }

    public String getExpressionSource() {
        return getExpression();
    }

    /**
     * The identifier is cached only once the state is RESOLVED, because before that the parent or
     * name may still change. The model is parent name plus own name, for example parent "Emp" and
     * name "Attribute" give "Emp.Attribute", before ExprDefUtils turns it into the identifier. A
     * validator parent supplies its own identifier in place of its name.
     */
    public String getExprIdentifier() {
        
        if ( mExprIdentifier != null ) return mExprIdentifier;
        
        String model = null;
        NamedObjectImpl parent = getParent();

        if (parent != null) {
            if (parent instanceof AbstractValidator ) {
                // special case validation
                model = ((AbstractValidator)parent).getExprIdentifier();
            }
            else {
                model = parent.getName();
            }
        }

        if (model != null) {
            if (getName() != null)
                model += ("." + getName());
        } else {
            model = getName();
        }
        
        String exprIdentifier = ExprDefUtils.getExprIdentifier(model, null, null, getOwnerType());
        
        if ( mResolvedState == RESOLVED ) mExprIdentifier = exprIdentifier;
        
        return exprIdentifier;
    }

    /**
     * A code source supplies its own key. Otherwise an untrusted expression is keyed by text plus
     * owner, for example "a+b" owned by "Dept.Emp" gives "a+b:Dept.Emp". This keeps the same text
     * under different owners in separate cache entries, while trusted text is shared by text
     * alone.
     */
    public String getCacheKey(String exprStr) {
        CodeSource codeSource = getCodeSource();

        if (codeSource != null) {
            return codeSource.getCacheKey();
        }

        if (TrustMode.untrusted.equals(getTrustMode())) {
            StringBuilder key = new StringBuilder(exprStr);
            key.append(':').append(getOwnerName());
            return key.toString();
        }

        return exprStr;
    }

    public String getScriptClassName(String exprStr) {
        return getExpressionClassName();
    }

    /**
     * Without a code source, the class name comes from the identifier, for example "bc4j_" + id +
     * "_gs".
     */
    public String getExpressionClassName() {
        CodeSource codeSource = getCodeSource();

        if (codeSource != null) {
            return codeSource.getClassName();
        }

        return "bc4j_" + getExprIdentifier() + "_gs";
    }

    public boolean isOperationsExpression() {
        return false;
    }

    /**
     * With the debugger enabled, an untrusted expression gets a fresh evaluator on every call and
     * none is cached. Every other case reuses one lazily created evaluator.
     */
    public ExprEval getEvaluator() {
        if ( Debugger.isEnabled() && TrustMode.untrusted.equals(getTrustMode())) {
            return new ExprEval(this);
        }
        if (mExprEval == null) {
            mExprEval = new ExprEval(this);
        }
        return mExprEval;
    }

    /**
     * Only trusted expressions may share an evaluator supplied from outside; for any other trust
     * mode a SecurityException is thrown.
     */
    public void useEvaluator( ExprEval eval ) {
        if (!getTrustMode().equals(TrustMode.trusted)) {
            throw new SecurityException("Attempt to use existing ExprEval in untrusted context");
        }
        mExprEval = eval;
    }

    /**
     * When the raw text is null, the code source is asked for this expression's text.
     * getInternalExpression returns only the raw field.
     */
    public String getExpression() {
        String rtn = mExpression;
        if (rtn == null) {
            CodeSource codeSource = getCodeSource();
            rtn = codeSource != null ? codeSource.getExpressionSource(this) : null;
        }
        return rtn;
    }

    public void setExpression(String expr) {
        mExpression = expr;
    }
    
    public String getInternalExpression() {
        return mExpression;
    }
    
    public String getEvalId() {
        return getExprIdentifier();
    }

    /**
     * Returns the expr name
     */
    public String getName() {
        return mName;
    }

    /**
     * Updates both the superclass name and mName so getName and the inherited name agree.
     */
    public void setName(String name) {
        super.setName(name);
        mName = name;
    }

    public void setHasReturn(boolean ret) {
        mHasReturn = ret;
    }

    public boolean hasReturn() {
        return mHasReturn;
    }

    public String getFullName() {
        return getName();
    }

    public void setPrivilege(Privilege priv) {
        mPrivilege = priv;
    }
    
    public Privilege getPrivilege() {
        return mPrivilege;
    }
    
    public String getPrivilegeString() {
        return mPrivilege.toString();
    }

    public void setTrustMode(TrustMode trustMode) {
        mTrusted = trustMode;
    }

    /**
     * Switches this def to a temporary code source at most once per instance and logs a warning
     * with the identifier. Setting the name to TMP_SOURCE_NAME makes ensureCodeSource skip the
     * manager lookup and create a TemporaryCodeSource, which it caches when the expression is
     * non-null.
     */
    private void useTemporaryCodeSource() {
        if (!TemporaryCodeSource.TMP_SOURCE_NAME.equals(mCodeSourceName)) {
            if (CodeSource.mLogger.isWarning()) {
                CodeSource.mLogger
                        .warning("Mutated an expression after it was resolved.  ADF will use a temporary code source to evaluate the expression.  The application developer should set an expression with an expression def in order to avoid this warning.  For an example with transient attributes, see oracle.jbo.server.AttributeDefImpl::setTransientExpressionWithDef.  ExpressionId:  "
                                + getExprIdentifier());
            }
            mCodeSourceName = TemporaryCodeSource.TMP_SOURCE_NAME;
            resolveCodeSource();
        }
    }

    public TrustMode getTrustMode() {
        return mTrusted;
    }

    public String getTrustModeString() {
        return mTrusted.toString();
    }

    public OwnerType getOwnerType() {
        return mOwnerType;
    }

    /**
     * Return the owner name of this expression, or "unknown" if it has no parent.
     */
    public String getOwnerName() {
        if (getParent() != null) {
            if ( getParent() instanceof JboExpressionValidator) {
                return  ((JboExpressionValidator)getParent()).getOwnerName();
            }
            return (getParent().getParent() != null) ? JboStringUtil.concat(getParent().getParent().getName(),".",getParent().getName()).toString() : getParent().getName();
        }
        if ( Diagnostic.isOn() ) 
            Diagnostic.println("Untrusted ExpressionDef called with null parent");
        return "unknown";
    }
    
    /**
     * Return the display name for the ExpressionDef in quotes, or an empty
     * string if there is none.
     */
    public String getDisplayName() {
        // A non-empty name such as Val1 is returned wrapped in double quotes as "Val1"; an empty
        // one is returned unchanged.
        String displayName = getUndecoratedDisplayName();
        
        if ( displayName.length() > 0 ) {
            displayName = "\"" + displayName + "\"";
        }
        return displayName;
    }
    
    /**
     * A name is produced only for ValidationRule or Trigger owners whose parent is a
     * JboExpressionValidator, in which case it is the validator's name; every other case gives "".
     */
    private String getUndecoratedDisplayName() {
        String displayName = "";
        
        if ( mOwnerType == OwnerType.ValidationRule || mOwnerType == OwnerType.Trigger) {
            if ((getParent() != null) && (getParent() instanceof JboExpressionValidator)) {
                displayName = getParent().getName();
            }
        }
        return displayName;
    }

    public void setOwnerType(OwnerType type) {
        // Nothing to do.
    }

    /**
     * Name and CodeSourceName are always put, even when null. The other settings are added only
     * when they differ from their defaults (local, true, trusted, defer), so the written
     * definition holds only non-default values.
     */
    public LinkedHashMap getAttributesMap() {
        LinkedHashMap map = new LinkedHashMap(3);
        map.put("Name", getName());

        map.put("CodeSourceName", mCodeSourceName);

        if (!getPrivilege().equals(Privilege.local)) {
            map.put("access", getPrivilegeString());
        }

        if (!hasReturn()) {
            map.put("hasReturn", Boolean.FALSE);
        }

        if (!getTrustMode().equals(TrustMode.trusted)) {
            map.put("trustMode", getTrustModeString());
        }

        if (!getTypeCheckedMode().equals(TypeCheckedMode.defer)) {
            map.put("typeCheckedMode", getTypeCheckedMode().toString());
        }

        return map;
    }

    public String toString() {
        return getExpression();
    }

    public void writeExpressionDef(DefWriter jos, String elemName) {
        jos.writeObject(this);
    }

    /**
     * Writes every non-null entry except Name, which the superclass contents already include. A
     * null CodeSourceName is therefore not written.
     */
    public void writeContents(DefWriter jos) {
        super.writeContents(jos);

        Map<String, Object> attrs = getAttributesMap();
        if (attrs != null) {
            for (Map.Entry<String, Object> e : attrs.entrySet()) {
                if (e.getValue() != null && !"Name".equals(e.getKey())) { // skip the "Name" since it was already written.
                    jos.writeString(e.getKey(), e.getValue().toString());
                }
            }
        }
    }

    /**
     * The expression text goes out as the element body only when the writer is an XMLOutputStream;
     * other DefWriters get no body.
     */
    public void writeChildren(DefWriter jos) {
        super.writeChildren(jos);

        if (jos instanceof XMLOutputStream) {
            ((XMLOutputStream)jos).writeUserObject(null, getExpression());
        }
    }

    public static ExpressionDef loadExpressionDef(NamedObjectImpl parent, DefElement rootElem, String elemName) {
        return loadExpressionDef(parent, rootElem, elemName, OwnerType.Unknown);
    }

    /**
     * Properties are loaded from the first element named elemName, the same element that the
     * expression and attributes were read from. The list is not empty whenever a def was built.
     */
    public static ExpressionDef loadExpressionDef(NamedObjectImpl parent, DefElement rootElem, String elemName, OwnerType ownerType) {
        ExpressionDef exprDef = loadExpressionDef(parent, loadCDataElementAndAttrsMap(rootElem, elemName, true), ownerType);
        if ( exprDef != null ) {
            // Find the first "elemName" element and pass that down for loading properties
            exprDef.loadProperties((DefElement)rootElem.getSimilarChildrenList(elemName).get(0));
        }
        return exprDef;
    }
    
    /**
     * Keys in the map win over attributes for Name and CodeSourceName, because attributes only
     * fill those when still null. A trustMode value other than untrusted stays trusted, and an
     * unknown typeCheckedMode stays defer. Returns null for a null or empty map.
     */
    public static ExpressionDef loadExpressionDef(NamedObjectImpl parent, Map map, OwnerType ownerType) {
        if (map != null && map.size() > 0) {

            String expr = (String)map.get("expression");
            String name = (String)map.get("Name");
            String codeSourceName = (String)map.get("CodeSourceName");
            String access = null;
            Boolean hasReturn = null;
            TrustMode trustMode = TrustMode.trusted;
            TypeCheckedMode typeCheckedMode = TypeCheckedMode.defer;

            List attrs = (List)map.get("Attributes");

            if (attrs != null) {
                for (Object obj : attrs) {
                    DefNode node = (DefNode)obj;
                    String nodeName = node.getNodeName();
                    if (nodeName.equals("access")) {
                        access = node.getNodeValue();
                    } else if (nodeName.equals("Name") && name == null) {
                        name = node.getNodeValue();
                    } else if (nodeName.equals("CodeSourceName") && codeSourceName == null) {
                        codeSourceName = node.getNodeValue();
                    } else if (nodeName.equals("hasReturn")) {
                        hasReturn = Boolean.valueOf(node.getNodeValue());
                    } else if (nodeName.equals("trustMode")) {
                        String trustval = node.getNodeValue();
                        if (TrustMode.untrusted.toString().equals(trustval)) {
                            trustMode = TrustMode.untrusted;
                        }
                    } else if (nodeName.equals("typeCheckedMode")) {
                        String typeCheckedModeVal = node.getNodeValue();
                        if (TypeCheckedMode.always.toString().equals(typeCheckedModeVal)) {
                            typeCheckedMode = TypeCheckedMode.always;
                        } else if (TypeCheckedMode.never.toString().equals(typeCheckedModeVal)) {
                            typeCheckedMode = TypeCheckedMode.never;
                        }
                    }
                }
            }
            
            // Built unresolved without a parent first, then copied by the parent-aware
            // constructor. Resolution therefore happens with the real parent, and a null name gets
            // its default from the parent's type.
            ExpressionDef exprDef = new ExpressionDef(null, expr, name, access, hasReturn, ownerType, false);
            exprDef.setTrustMode(trustMode);
            exprDef.setTypeCheckedMode(typeCheckedMode);
            if (codeSourceName != null) {
                exprDef.mCodeSourceName = codeSourceName;
            }

            return new ExpressionDef(parent, exprDef);
        }

        return null;
    }

    /**
     * If the first elemName element has no child elements, its own text and attributes form the
     * result, and a bare string is wrapped under "expression". Otherwise each child is loaded and
     * stored under its Name attribute. Returns null when no such element exists.
     */
    public static HashMap loadCDataElementAndAttrsMap(DefElement rootElem, String elemName, boolean attrs) {
        ArrayList al = rootElem.getSimilarChildrenList(elemName);
        if (al != null && al.size() > 0) {
            DefElement exprElem = (DefElement)al.get(0);
            ArrayList nl = exprElem.getChildrenList();
            int ct = nl.size();
            if (ct == 0) {
                Object ret = loadCDataAndAttributes(exprElem, attrs);
                if (ret instanceof String) {
                    HashMap items = new HashMap(1);
                    items.put("expression", ret);
                    return items;
                }
    
                // With attrs=true the loaded value is a HashMap or null, so the cast also passes
                // null through.
                return (HashMap)ret;
            }
    
            HashMap items = new HashMap(ct);
            for (int i = 0; i < ct; i++) {
                exprElem = (DefElement)nl.get(i);
                items.put(exprElem.getAttribute("Name"), loadCDataAndAttributes(exprElem, attrs));
            }
    
            return items;
        }

        return null;
    }

    /**
     * With attrs=false, returns the expression string or null. With attrs=true, returns a map
     * holding "expression" and/or "Attributes", or null when neither exists.
     */
    private static Object loadCDataAndAttributes(DefElement childElem, boolean attrs) {

        ArrayList list = childElem.getChildrenList(DefElement.NODETYPES_TEXT_CDATA);
        String expr = null;

        if (list != null && list.size() > 0) {

            // Scans backwards so the last text or CDATA node with non-blank content wins;
            // whitespace-only nodes such as indentation around a CDATA section are skipped.
            for (int i = list.size() - 1; i >= 0; i--) {
                DefNode node = (DefNode)list.get(i);

                if (node.getNodeValue() != null && !(node.getNodeValue().trim()).equals("")) {
                    expr = node.getNodeValue();
                    break;
                }
            }
            if ((expr != null) && expr.length() == 0) {
                expr = null;
            }
        }

        if (attrs) {
            HashMap map = null;

            if (expr != null) {
                map = new HashMap(2);
                map.put("expression", expr);
            }

            Object attrsList = childElem.getAttrsList();
            if (attrsList != null) {
                if (map == null)
                    map = new HashMap(1);
                map.put("Attributes", attrsList);
            }
            return map;
        }

        return expr;
    }

    @Override
    public String getDefXMLNameSpace() {
        // Validation-related expressions are written in the validation namespace; every other
        // owner type uses the superclass namespace.
        switch ( mOwnerType )
        {
            case ValidationRule:
            case Trigger:
            case OnCondition:
                return "http://xmlns.oracle.com/adfm/validation";
            default:
                return super.getDefXMLNameSpace();
        }
    }
    
    @Override
    public String getDefXMLElementTag() {
       switch ( mOwnerType )
       {
           case RecalcExpression:
               return "RecalcCondition";
           case OnCondition:
               return "OnCondition";
           default:
               return "TransientExpression";
       }
    }

    @Override
    public DifferDetails ensureDifferDetails(DifferDetails difDetails) {
        if (difDetails == null) {
            difDetails = new DifferDetails(this, getDefXMLElementTag(), false);
        }
        return difDetails;
    }

    /**
     * The index of each entry must match the value arrays built in diffContents and the switch
     * cases in applyDiffContents, so reorder all three together.
     */
    private static final String[] DIFF_STRING_ELEMS = {"Name", "expression", "access", "trustMode", "typeCheckedMode"};
    private static final String[] DIFF_BOOL_ELEMS = {"hasReturn"};

    @Override
    public DifferDetails diffContents(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails) {

        String[] orgStringValues;
        boolean[] orgBoolValues;

        ExpressionDef orgExpr = (ExpressionDef)orgDef;
        final String[] editStringValues = { getName(), getExpression(), getPrivilegeString(), getTrustModeString(), getTypeCheckedMode().toString() };
        if (orgDef == null) {
            orgStringValues = null;
        } else {
            orgStringValues = new String[] { orgExpr.getName(), orgExpr.getExpression(), orgExpr.getPrivilegeString(), orgExpr.getTrustModeString(), orgExpr.getTypeCheckedMode().toString() };
        }

        final boolean[] editBoolValues = { hasReturn() };
        if (orgDef == null) {
            orgBoolValues = null;
        } else {
            orgBoolValues = new boolean[] { orgExpr.hasReturn() };
        }

        difDetails = DifferBase.diffStringArray(this, DIFF_STRING_ELEMS, editStringValues, orgStringValues, difDetails);
        difDetails = DifferBase.diffBoolArray(this, DIFF_BOOL_ELEMS, editBoolValues, orgBoolValues, difDetails);
        return difDetails;
    }

    @Override
    public DifferDetails diffObjects(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails) {
        difDetails = diffContents(docDef, orgDef, difDetails);
        difDetails = diffChildren(docDef, orgDef, difDetails);
        return difDetails;
    }

    @Override
    public void applyDiffContents(DifferDetails dif, DiffResolver resolver) {
        Object[] updValues;

        final Map<String, Object> detailMap = dif.getDetailMap();
        for (int j = 0; j < DIFF_STRING_ELEMS.length; j++) {
            if ((updValues = (Object[])detailMap.get(DIFF_STRING_ELEMS[j])) != null) {
                switch (j) {
                    case 0:
                        mName = (String)updValues[0];
                        break;
                    case 1:
                        mExpression = (String)updValues[0];
                        break;
                    case 2:
                        setPrivilege(Privilege.valueOf((String)updValues[0]));
                        break;
                    case 3:
                        setTrustMode(TrustMode.valueOf((String)updValues[0]));
                        break;
                    case 4:
                        setTypeCheckedMode(TypeCheckedMode.valueOf((String)updValues[0]));
                        break;
                }
            }
        }

        for (int j = 0; j < DIFF_BOOL_ELEMS.length; j++) {
            if ((updValues = (Object[])detailMap.get(DIFF_BOOL_ELEMS[j])) != null) {
                switch (j) {
                    case 0:
                        setHasReturn((Boolean)updValues[0]);
                        break;
                }
            }
        }
    }

    /**
     * Returns a new fixed-size list on each call, so callers cannot add to it.
     */
    public List<String> getImplicitVariableNames() {
        return Arrays.asList(new String[] { "source" });
    }

    @Override
    public String getDebugComponentName() {
        if (getParent() instanceof AttributeDef) {
            if ( getParent().getParent() != null ) {
                return getParent().getParent().getName();
            } else {
                return getParent().getName();
            }
        } else if ( getParent() instanceof JboExpressionValidator ) {
            return getOwnerName();
        } else if ( getParent() != null ) {
            return getParent().getName();
        }
        return null;
    }

    @Override
    public String getDebugAttrName() {
        if ( getParent() instanceof AttributeDef ) {
            return getParent().getName();
        }
        return null;
    }

    @Override
    public String getDebugTriggerName() {
        String triggerName = getUndecoratedDisplayName();
        if ( triggerName.isEmpty() ) {
            triggerName = null;
        }
        return triggerName;
    }

    @Override
    public String getDebugExpressionSource() {
        return getExpressionSource();
    }

    /**
     * No lines are put before the expression in the script, so debugger line numbers need no
     * shift.
     */
    @Override
    public int getDebugOffset() {
        return RESERVED_EXPR_PREAMBLE_LINES;
    }

    public TypeCheckedMode getTypeCheckedMode() {
        return mTypeCheckedMode;
    }

    public void setTypeCheckedMode(TypeCheckedMode typeCheckedMode) {
        this.mTypeCheckedMode = typeCheckedMode;
    }

    /**
     * Binds this def to a code source once. It returns early while a temporary source name is set
     * or once RESOLVED, and it marks a null expression resolved without touching any source. A
     * missing name is filled from the default source the manager hands out. When a temporary
     * source was created instead, its name is null, so mCodeSourceName stays null.
     */
    public void resolveCodeSource() {
        
        if (TemporaryCodeSource.TMP_SOURCE_NAME.equals(mCodeSourceName)) {
            // temporary code source not yet removed, resolving now would likely be useless.
            return;
        }
        
        if ( mResolvedState == RESOLVED ) {
            return;
        }
        
        if ( mExpression == null ) {
            // nothing to do so we'll call that resolved.
            mResolvedState = RESOLVED;
            return;
        }
        
        mTmpCodeSource = null;

        CodeSource codeSource = null;

        if ( mCodeSourceName == null ) {
            codeSource = ensureCodeSource(null);
            mCodeSourceName = codeSource.getName();
        }

        if ( codeSource == null ) codeSource = getCodeSource();
        
        // This block runs only when a real code source was found. The identifier is computed and
        // stored explicitly because the state is not yet RESOLVED, and the expression is added
        // before the source is pushed to the manager.
        if ( mTmpCodeSource == null ) {
            mExprIdentifier = getExprIdentifier();
            codeSource.addExpression(this);
            try {
                // A read-only source raises ReadOnlyDefObjectException; the def then falls back to
                // a temporary code source and is still marked RESOLVED.
                updateCodeSource(codeSource);
            } catch ( ReadOnlyDefObjectException e ) {
                // if we cannot change the codesource then use a temporary codesource.
                if ( mExpression == null ) {
                    throw e;
                }
                useTemporaryCodeSource();
            }
            mResolvedState = RESOLVED;
        }
    }

    /**
     * Removes this expression and pushes the change to the manager; updateCodeSource skips
     * temporary sources.
     */
    public void removeFromCodeSource() {
        CodeSource codeSource = getCodeSource();
        codeSource.removeExpression(this);
        updateCodeSource(codeSource);
    }

    /**
     * Never returns null, because ensureCodeSource creates a TemporaryCodeSource when no real
     * source is found.
     */
    public CodeSource getCodeSource() {
        return ensureCodeSource(mCodeSourceName);
    }

    /**
     * A cached temporary source always comes first. A temporary source is cached only when the
     * expression is non-null, so with a null expression each call creates a new one with a new
     * class name.
     */
    private CodeSource ensureCodeSource(String name) {
        if ( mTmpCodeSource != null ) {
            return mTmpCodeSource;
        }
        CodeSource codeSource = null;
        if ( !TemporaryCodeSource.TMP_SOURCE_NAME.equals(name)) {
            codeSource = ensureCodeSource(getParent(), name);
        }
        
        if ( codeSource == null ) {
            codeSource = new TemporaryCodeSource();
            
            if ( mExpression != null ) {
                mTmpCodeSource = codeSource;
            }
        }
        
        return codeSource;
    }

    /**
     * Returns null when no ComponentOperationsManager can be reached from obj.
     */
    public static CodeSource ensureCodeSource(Object obj, String name) {
        ComponentOperationsManager mgr = getComponentOperationsManager(obj);
        return mgr != null ? mgr.ensureCodeSource(name) : null;
    }

    /**
     * Temporary sources are private to one def and are never sent to the manager.
     */
    private void updateCodeSource(CodeSource codeSource) {
        if ( codeSource.getType() == CodeSource.Type.Temporary ) {
            return;
        }
        
        ComponentOperationsManager mgr = getComponentOperationsManager(getParent());
        if ( mgr != null ) {
            mgr.updateCodeSource(codeSource);
        }
    }

    public String getCodeSourceName() {
        return mCodeSourceName;
    }

    public void setCodeSourceName(String value) {
        mCodeSourceName = value;
    }

    /**
     * Return the component operations manager for the given object
     * 
     * @param obj
     */
    public static ComponentOperationsManager getComponentOperationsManager(Object obj) {
        while (obj != null ) {
            if ( obj instanceof ComponentOperationsManager ) {
                return (ComponentOperationsManager) obj;
            } else if ( obj instanceof AbstractValidator ) {
                obj = ((AbstractValidator) obj).getOwner();
            } else if (obj instanceof NamedObjectImpl) {
                obj = ((NamedObjectImpl) obj).getParent();
            } else if (obj instanceof RowSet) {
                obj = ((RowSet) obj).getViewObject();
            } else {
                break;
            }
        }
        return null;
    }

    public boolean supportsAnnotation() {
        return mSupportsAnnotation;
    }

    public void setSupportsAnnotation(boolean supportsAnnotation) {
        this.mSupportsAnnotation = supportsAnnotation;
    }

    /**
     * An inner (non-static) class, so it reads the enclosing def's fields. It serves exactly one
     * expression and keeps nothing shared with other defs.
     */
    class TemporaryCodeSource implements CodeSource {
        
        final static String TMP_SOURCE_NAME = "TmpCodeSource";
        
        /**
         * The shared counter makes each instance's class name unique across all defs, for example
         * TmpCodeSource0 and then TmpCodeSource1.
         */
        private final String mClassName = TMP_SOURCE_NAME+String.valueOf(mSeq.getAndIncrement());
        
        public String getName() {
            return ExpressionDef.this.mCodeSourceName;
        }

        public String getClassName() {
            return mClassName;
        }
        
        /**
         * The whole built script text is the cache key, so identical generated scripts share one
         * cache entry.
         */
        public String getCacheKey() {
            return getCode();
        }
        
        public String getCode() {
            return getGroovyCodeSource(false).getScriptText();
        }
        
        /**
         * Compiling through a temporary source logs a warning with the expression identifier, plus
         * the calling stack at finest level. The script is built from the enclosing def alone.
         */
        public GroovyCodeSource getGroovyCodeSource(boolean forCompile) {
            if ( forCompile ) {
                if ( mLogger.isWarning() ) {
                    mLogger.warning("Using a temporary code source for an expression:  "+ExpressionDef.this.getExprIdentifier());
                }
                if ( mLogger.isFinest() ) {
                    StringBuilder sb = new StringBuilder("Temporary code source creation stack");
                    for ( StackTraceElement ste : Thread.currentThread().getStackTrace() ) {
                        sb.append(ste.toString());
                        sb.append("\n");
                    }
                    mLogger.finest(sb.toString());
                }
            }
            return ExprEval.createGroovyCodeSource(ExprDefUtils.buildSource(ExpressionDef.this), getClassName());
        }

        /**
         * Ignores its argument and always returns the enclosing def's raw text.
         */
        public String getExpressionSource(ExprDef exprDef) {
            return mExpression;
        }

        /**
         * Only the enclosing def can be found: the owner type must match and the path must equal
         * this def's getPath.
         */
        public ExprDef lookupExprDef(OwnerType type, String path) {
            if ( type != mOwnerType ) {
                return null;
            }
            if ( ExpressionDef.this.getPath().equals(path) ) {
                return ExpressionDef.this;
            } else {
                return null;
            }
        }

        /**
         * Adding and removing are no-ops that report success, since the source always holds just
         * the enclosing expression.
         */
        public boolean addExpression(ExprDef exprDef) {
            return true;
        }

        public boolean removeExpression(ExprDef exprDef) {
            return true;
        }

        public Type getType() {
            return Type.Temporary;
        }

    }
}
