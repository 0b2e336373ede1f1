package oracle.jbo;

import oracle.jbo.script.ExprTrustSupplier;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.control.ErrorCollector;

/**
 * Interface that provides a context to support typechecking expressions.
 * The expressions can be defined on different BC4J contexts and this interface
 * provides a hook for each context to provide type information about variables
 * properties or methods referenced in the expressions being typechecked.
 */
public interface ExprCompileContext {
    /**
     * Returns the expression def for the expression that is being compiled so
     * that its parameters can be looked at.
     * @return the ExprDef.
     */
    ExprDef getExprDef();

    /**
     * Tests if the context can support type checking of expressions.
     * @return true if the expression can be type-checked
     */
    boolean canTypeCheck();

    /**
     * Test if the context is a CodeSource.
     * @return true if the context is a CodeSource.
     */
    boolean isCodeSource();

    /**
     * Returns the property type when the Groovy type checker need to get the type
     * of a given property.
     * (e.g. String parentPropName = pageObject.ParentField.Name.DisplayName)
     * @param propertyOwner - either "pageObject", "return".
     * @param propertyName - propertyName to lookup
     * @return property type. Package prefixed e.g. java.lang.String
     */
    String getPropertyType(String propertyOwner, String propertyName);

    /**
     * Returns the type of a given variable when the Groovy type checker needs to get the type.
     * (e.g. def rn = pageObject.getRowNum())
     * @param varName - name of the variable.
     * @return variable type. Can be primitive or package prefixed e.g. java.lang.String
     */
    String getVariableType(String varName);

    /**
     * Returns true if the variable is a RowAttribute of the parent Row. For attributes of its parent, it will be referred
     * to directly via the property name but the type checker wont be aware of what that is.
     * (e.g. an assignment to the Name attribute)
     * @param varName - property name
     * @return true if the variable is a parent row attribute.
     */
    boolean isRowAttribute(String varName);

    /**
     * Returns the type of a given method when the Groovy type checker needs to get the type.
     * (e.g. def ord = pageObject.getOrderFacade().lookupOrder(ssn)).
     * @param methodOwner - owning object that the type checker needs for the type of a method typically
     *                       a context name/variable. e.g. "pageObject"
     * @param methodName - name of the property/method to lookup
     * @param argTypes - argument types of the method/call-site.
     * @return method/property type. Package prefixed e.g. java.lang.String or null if not found.
     */
    String getMethodReturnType(String methodOwner, String methodName,
                               String... argTypes);

    /**
     * Returns the type of a given GlobalOperation call found in the expression.
     * @param methodName name of the global operation
     * @param argTypes argument types of the call
     * @return the return type of the operation
     */
    String getGlobalOperationReturnType(String methodName, String... argTypes);

    /**
     * Returns the associated type check ExprTrustSupplier for this ExprDef.
     * @return ExprTrustSupplier associated with the trust mode.
     */
    ExprTrustSupplier getExprTrustSupplier();


    /**
     * Get the enclosing context if any.
     * @return the enclosing context
     */
    ExprCompileContext getEnclosingContext();

    /**
     * Return the ErrorCollector instance used for the Context.
     * @return ErrorCollector for the Context
     */
    ErrorCollector getErrorCollector();

    /**
     * Set the ErrorCollector instance used for the Context.
     */
    void setErrorCollector(ErrorCollector errorCollector);

    /**
     * Set the groovy AST node currently being typechecked in the compilation
     */
    void setCurrentNode(MethodNode currentNode);

    /**
     * Counterpart of setCurrentNode that accepts any Groovy ASTNode rather than only a MethodNode.
     * This lets a node below method level, such as an expression, be passed as the one currently
     * being checked.
     */
    void setCurrentASTNode(ASTNode currentNode);

    /**
     * Set the classloader currently being used in the current compilation unit.
     */
    void setTypeCheckerClassLoader(ClassLoader typeCheckerClassLoader);
}
