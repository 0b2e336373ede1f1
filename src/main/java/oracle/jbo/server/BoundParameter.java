/*
 * Holds one entry of a parameter map: a named parameter whose value comes from a transient
 * expression, read from and written to XML metadata. An expression set before the parameter is
 * resolved is parked and applied only when resolve supplies the owner and the component operations
 * manager. At that point it is renamed after the owner and attached without leaving the parameter
 * dirty. Java and SQL types come from the same-named variable in the owner's variable manager when
 * one exists. Code-source and expression lookups are forwarded to the component operations
 * manager, and diffing compares the name and the single expression child.
 */
package oracle.jbo.server;

import java.util.Arrays;
import java.util.HashMap;

import oracle.adf.model.binding.DCUtil;
import oracle.jbo.CodeSource;
import oracle.jbo.ComponentOperationsManager;
import oracle.jbo.ExprDef;
import oracle.jbo.Variable;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.common.ExpressionDef;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.OwnerType;
import oracle.jbo.common.VariableImpl;
import oracle.jbo.mom.DiffMergeable;
import oracle.jbo.mom.DifferBase;
import oracle.jbo.mom.DifferChildren;
import oracle.jbo.mom.DifferDetails;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

public class BoundParameter extends VariableImpl {
  /**
   * Owner whose variable manager is searched by this parameter's name for type information; while
   * null, the inherited types are reported.
   */
  private VariableManagerOwner mVariableManagerOwner = null;
  /**
   * Set by the first resolve call, after which resolve returns at once, so the owner name and
   * manager it recorded are never replaced.
   */
  private boolean mIsResolved = false;
  /**
   * Held as a plain Object; the code-source and expression methods forward to it only when it is a
   * ComponentOperationsManager, and otherwise return null or do nothing.
   */
  private Object mComponentOperationsManager = null;
  /**
   * Expression waiting for resolve; both loadXMLContents and an unresolved
   * setTransientExpressionDef store it here instead of in the superclass.
   */
  private ExpressionDef mTmpExpressionDef = null;
  /**
   * Owner name used as the prefix of the expression name; it is taken from the owner on resolve or
   * copied by initialize.
   */
  private String mOwnerName = null;
  
  /**
   * String elements compared when diffing two bound parameters.
   */
  protected static final String[] BPARAM_DIFF_STRING_ELEMS = { "Variable" };
  
  public static final String PARAM_REQUIRED = "Required";
  public static final String PARAM_SELECTIVELY_REQUIRED = "SelectivelyRequired";
  public static final String PARAM_OPTIONAL = "Optional";
  
  /**
   * constructor
   */ 
  public BoundParameter() {
  }

  /**
   * constructor
   */
  public BoundParameter(String name) {
    super(name);
  }
  
  /**
   * constructor
   */
  public BoundParameter(BoundParameter param) {
    initialize(param);
  }

  /**
   * Copies the owner and owner name from the source parameter, then resolves this copy against the
   * source's manager if it had one. Passing a null owner keeps the copied owner name, because
   * resolve overwrites mOwnerName only when an owner is given.
   */
  protected void initialize(VariableImpl fromVar) {
    super.initialize(fromVar);
    BoundParameter fromParam = (BoundParameter) fromVar;
    mVariableManagerOwner = fromParam.mVariableManagerOwner;
    mOwnerName = fromParam.mOwnerName;
    if (fromParam.mComponentOperationsManager != null) {
      resolve(null, fromParam.mComponentOperationsManager);
    }
  }
  
  /**
   * method to create new clone.
   */
  protected VariableImpl createClone() {
    return new BoundParameter();
  }
  
  /**
   * Binds this parameter once to its owner and manager. A parked expression is applied now through
   * the resolved branch of setTransientExpressionDef. The dirty flag is then cleared, because
   * applying loaded metadata is not an edit, and the slot is emptied so the expression cannot be
   * applied twice.
   */
  void resolve(oracle.jbo.common.NamedObjectImpl owner, Object componentOperationsManager) {
    if (mIsResolved) {
      return;
    }
    mIsResolved = true;
    if (owner != null) {
      mOwnerName = owner.getName();
    }
    mComponentOperationsManager = componentOperationsManager;
    if (mTmpExpressionDef != null) {
      setTransientExpressionDef(mTmpExpressionDef);
      setDirty(false);
      mTmpExpressionDef = null;
    }
  }

  /**
   * Builds a bound-parameter expression from the text; whether it takes effect now or after
   * resolve is decided by setTransientExpressionDef.
   */
  public void setTransientExpression(String expr) {
    ExpressionDef exprDef = ExpressionDef.createBoundParameterExpression(expr);
    setTransientExpressionDef(exprDef);
  }

  /**
   * Before resolve, the definition is only parked, and a later call replaces an earlier parked
   * one. After resolve, it is named from the owner (an owner named EmpVO gives EmpVOBindVariable)
   * and handed to the superclass.
   */
  public void setTransientExpressionDef(ExpressionDef exprDef) {
    if (mIsResolved) {
      exprDef.setName(mOwnerName + "BindVariable");
      super.setTransientExpressionDef(exprDef);
    } else {
      mTmpExpressionDef = exprDef;
    }
  }

  /**
   * Writes only the name, as the Variable element; the expression is written separately by
   * writeChildren.
   */
  public void writeContents(DefWriter writer) {
    String name = getName();
    if (name != null) {
      writer.writeString("Variable", name);
    }
  }

  public void writeChildren(DefWriter writer) {
    ExpressionDef exprDef = getTransientExpressionDef();
    if (exprDef != null) {
      writer.writeObject(exprDef);
    }
  }

  public String getDefXMLElementTag() {
    return "PIMap";
  }

  public String getDefXMLNameSpace() {
    return "http://xmlns.oracle.com/bc4j";
  }
  
  /**
   * Collects a parameter's settings into valueTab under their element or attribute names. The name
   * attribute is used only when valueTab has no Name yet and the attribute is non-empty. Any value
   * attribute is stored as an expression string.
   */
  public static void loadXMLParameterContents(DefElement xmlElement, HashMap valueTab) {
    JboXMLUtil.readXMLString(xmlElement,"Variable", valueTab);
    JboXMLUtil.readXMLString(xmlElement,"Attribute", valueTab);
    ExpressionDef exprDef = ExpressionDef.loadExpressionDef(null, xmlElement, "TransientExpression", 
                                                            OwnerType.BoundParameter);
    if (exprDef != null) {    
      valueTab.put("TransientExpression", exprDef);
    }
    String str = null;
    if (valueTab.get("Name") == null) {
      str = xmlElement.readString("name");
      if (str != null && str.length() > 0) {
        valueTab.put("Name", str); 
      }
    }
    JboXMLUtil.readXMLString(xmlElement, "option", valueTab);
    JboXMLUtil.readXMLBoolean(xmlElement, "readonly", valueTab);
    JboXMLUtil.readXMLBoolean(xmlElement, "lazy", valueTab);
    JboXMLUtil.readXMLString(xmlElement, "evaluate", valueTab);
    str = xmlElement.readString("value");
    if (str != null) {
      // wrap literal values as an EL string expression, escaping backslashes and quotes
      if (!DCUtil.isElExpr(str)) {
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again. For example, O'Brien becomes ${'O\'Brien'} and a\b becomes ${'a\\b'}, while a
        // value already in expression form is stored unchanged.
        str = "${'" + str.replace("\\", "\\\\").replace("'", "\\'") + "'}";
      }
      valueTab.put("value", str);
    }
  }
  
  /**
   * Of the collected settings, only the Variable entry (as the name) and the mapped expression are
   * used here. The expression is parked until resolve rather than applied, and the dirty flag is
   * cleared so that loading does not count as a change.
   */
  public void loadXMLContents(DefElement xmlElement) {
    HashMap initValues = new HashMap(4);
    loadXMLParameterContents(xmlElement, initValues);
    Object varValue;
    if ( (varValue = initValues.get("Variable")) != null) {
      setName(varValue.toString());
    }
    mTmpExpressionDef = getMappedValue(initValues);
    loadProperties(xmlElement);
    setDirty(false);
  }   

  /**
   * Hook that picks which loaded entry becomes the expression; here it is the TransientExpression
   * child, or null when the element had none.
   */
  protected ExpressionDef getMappedValue(HashMap initValues) {
    return (ExpressionDef)initValues.get("TransientExpression");
  }
  
  public String getRequired() {
    // Comes from the UI helper's REQUIRED hint rather than from a stored field.
    return getUIHelper().getHint(null, "REQUIRED");
  }
  
  public String getAttributeName() {
    return getName();
  }
  
  /**
   * True when there is no expression text, either null or an empty string.
   */
  public boolean isUnmapped() {
    String expr = getTransientExpression();
    return (expr == null || expr.isEmpty());
  }

  public String getOwnerName() {
    return mOwnerName;
  }

  public void setVariableManagerOwner(VariableManagerOwner owner) {
    mVariableManagerOwner = owner;
  }

  public VariableManagerOwner getVariableManagerOwner() {
    return mVariableManagerOwner;
  }

  /**
   * Finds the variable with this parameter's name in the owner's variable manager; returns null
   * when no owner is set.
   */
  private Variable getVariable() {
    if (mVariableManagerOwner != null) {
      return mVariableManagerOwner.ensureVariableManager().lookupVariable(getName());
    } else {
      return null;
    }
  }

  /**
   * Prefers the type of the matching variable, so the parameter reports the type it binds to. The
   * inherited type is used when there is no owner or no variable of that name.
   */
  @Override
  public Class getJavaType() {
    Variable variable = getVariable();
    if (variable != null) {
      return variable.getJavaType();
    } else {
      return super.getJavaType();
    }
  }

  /**
   * Same lookup and fallback as getJavaType, applied to the SQL type code.
   */
  @Override
  public int getSQLType() {
    Variable variable = getVariable();
    if (variable != null) {
      return variable.getSQLType();
    } else {
      return super.getSQLType();
    }
  }

  /**
   * Performs an operation of finding the differences between two metadata objects.
   * Return objects can be used in storing different traces or deltas between docDef and orgDef objects.
   * 
   * @param docDef metadata object in document
   * @param orgDef metadata object in org
   * @param difDetails a helper object for carrying the differences between document and orginal state.
   * @return Object that captures the comparison differences between two MOM metadata objects
   */
  @Override
  public DifferDetails diffContents(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails) {
    difDetails = super.diffContents(docDef, orgDef, difDetails);
    BoundParameter orgBParam = (BoundParameter) orgDef;
    // Only the name is compared, under the Variable element. The original's array stays null when
    // there is no original definition.
    String[] editStringValues = { getName() };
    String[] orgStringValues = null;
    if (orgDef != null) {
      orgStringValues = new String[] { (orgBParam == null) ? null : orgBParam.getName() };
    }
    difDetails = DifferBase.diffStringArray(this, BPARAM_DIFF_STRING_ELEMS, editStringValues, orgStringValues,
                                            difDetails);
    return difDetails;
  }

  /**
   * Performs an operation of finding the differences between two metadata objects children.
   * Return objects can be used in storing different traces or deltas between docDef and orgDef objects.
   * 
   * @param docDef metadata object in document
   * @param orgDef metadata object in org
   * @param difDetails a helper object for carrying the differences between document and orginal state.
   * @return Object that captures the comparison differences between two metadata object children.
   */
  @Override
  public DifferDetails diffChildren(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails) {
    difDetails = super.diffChildren(docDef, orgDef, difDetails);
    BoundParameter orgBParam = (BoundParameter) orgDef;
    ExpressionDef editExprDef = getTransientExpressionDef();
    ExpressionDef orgExprDef = (orgBParam == null) ? null : orgBParam.getTransientExpressionDef();
    // The expression is compared as a one-element child list under TransientExpression, and the
    // comparison is skipped when neither side has one.
    if (editExprDef != null || orgExprDef != null) {
      difDetails = DifferChildren.diffChildrenList(docDef, this, "TransientExpression",
                                                   (editExprDef == null) ? null : Arrays.asList(new Object[] { editExprDef }),
                                                   (orgExprDef == null) ? null : Arrays.asList(new Object[] { orgExprDef }),
                                                   difDetails);
    }
    return difDetails;
  }
  
  @Override
  public CodeSource ensureCodeSource(String name) {
    // Resolves only through a ComponentOperationsManager given by resolve; before that, or with
    // another kind of manager, no code source is available.
    if (mComponentOperationsManager instanceof ComponentOperationsManager) {
      return ((ComponentOperationsManager) mComponentOperationsManager).ensureCodeSource(name);
    } else {
      return null;
    }
  }
  
  @Override
  public void updateCodeSource(CodeSource codeSource) {
    // Does nothing when no ComponentOperationsManager has been given.
    if (mComponentOperationsManager instanceof ComponentOperationsManager) {
      ((ComponentOperationsManager) mComponentOperationsManager).updateCodeSource(codeSource);
    }
  }

  @Override
  public ExprDef lookupExprDef(OwnerType type, String path) {
    // Expression definitions are looked up only through the resolved manager; otherwise the result
    // is null.
    if (mComponentOperationsManager instanceof ComponentOperationsManager) {
      return ((ComponentOperationsManager) mComponentOperationsManager).lookupExprDef(type, path);
    } else {
      return null;
    }
  }

}
