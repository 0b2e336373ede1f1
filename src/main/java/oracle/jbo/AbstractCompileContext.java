/*
 * A Groovy Binding that answers type questions during expression compilation, giving each result
 * as a class name string or null when unknown. Well-known script variables get fixed types, and
 * other names go to the subclass's source type, attribute and property lookups. Method return
 * types are tried in turn on RowSetHelper for row iterators, then on BaseScriptGroovy, then on the
 * subclass's operations and methods, with Groovy MetaClass method picking for the first two. It
 * also holds compiler state set by the caller, and supplies a trust supplier that reads expression
 * scanning settings from AdfmConfig.
 */
package oracle.jbo;

import groovy.lang.Binding;
import groovy.lang.MetaClass;
import groovy.lang.MetaMethod;

import java.sql.Date;
import java.sql.Timestamp;

import oracle.adf.model.config.AdfmConfig;
import oracle.adf.share.ADFContext;
import oracle.jbo.common.BaseScriptGroovy;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.OwnerType;
import oracle.jbo.common.RowSetHelper;
import oracle.jbo.script.ExprSecurityPolicy;
import oracle.jbo.script.ExprTrustSupplier;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Supplies information used when scanning expressions for compile.
 * Supplies type and object information.
 */
public abstract class AbstractCompileContext extends Binding implements ExprCompileContext {
    private ErrorCollector mErrorCollector = null;
    private MethodNode mCurrentNode = null;
    private ASTNode mCurrentASTNode = null;
    /**
     * Only isAssignableFrom uses this loader; classFor and classesFor always load through
     * JBOClass.
     */
    private ClassLoader mTypeCheckerClassLoader = null;

    public abstract ExprDef getExprDef();
    
    public abstract boolean canTypeCheck();

    /**
     * A receiver assignable to Binding is asked for a variable type, and a Row receiver for a
     * source property, falling back to Object; any other receiver, or one whose class cannot be
     * loaded, gives null.
     */
    public String getPropertyType(String objectType,String name) {
        if ( isAssignableFrom(Binding.class, objectType) ) {
            return getVariableType(name);
        }

        if ( isAssignableFrom(Row.class, objectType )) {
            String type = getSourcePropertyType(name);
            return (type != null)? type: Object.class.getName();
        }
        return null;
    }

    /**
     * Fixed names are checked before source attributes, so an attribute called "source" still
     * resolves to the source type. "struct" and "__userBCSession__" are known only when a source
     * type exists. newValue and oldValue are reached only for validation-rule owners, and only
     * when the source has no attribute or property of that name.
     */
    public String getVariableType(String name) {
        // Interned so that the literal comparisons below can use ==.
        name = name.intern();
        if ( "adf" == name ) {
            return Binding.class.getName();
        }

        if ( "context" == name ) {
            return ADFContext.class.getName();
        }

        if ("__customGroovy__"==name){
            return getSourceType();
        }

        if ( "source" == name ) {
            return getSourceType();
        }

        if ( "object" == name ) {
            return getSourceType();
        }

        if ( "out" == name ) {
            return ExprEval.ExprEvalScriptLogger.class.getName();
        }

        if ( "webServices" == name ) {
            return Object.class.getName();
        }

        if ( "currentDate" == name ) {
            return java.sql.Date.class.getName();
        }

        if ( "currentDateTime" == name ) {
            return java.sql.Timestamp.class.getName();
        }

        if ( "currentDBDateTime" == name ) {
            return Object.class.getName();
        }
        
        if ( "currentDBDate" == name ) {
            return java.lang.Object.class.getName();
        }

        if ( "isCriteriaRow" == name ) {
             return java.lang.Boolean.class.getName();
         }

        if ( "userSession" == name ){
            return oracle.jbo.Session.class.getName();
        }
        
        if( "error" == name )
        {
            return ExprValueErrorHandler.class.getName();
        }
        
        if (getSourceType() != null ) {
            if ( "struct".equals(name) ) {
                return getSourceType();
            }
            if ("__userBCSession__".equals(name)) {
                return oracle.jbo.Session.class.getName();
            }
            // An attribute type wins over a property type of the same name.
            String type = getSourceAttributeType(name);
            
            if ( type != null ) {
                return type;
            } else {
                
                type = getSourcePropertyType(name);
                
                if(type != null)
                {
                    return type;
                }                
            }

            if ( getExprDef().getOwnerType() == OwnerType.ValidationRule ) {             
                if ( "newValue".equals(name) ) {
                    return getNewValueType();
                }

                if ( "oldValue".equals(name) ) {
                    return getOldValueType();
                }
            }
        }

        return null;
    }

    public boolean isRowAttribute(String name) {
        return getSourceAttributeType(name) != null;
    }

    /**
     * For a receiver assignable to RowIterator, a method found on RowSetHelper wins; every
     * receiver is then tried against BaseScriptGroovy, then source operations, and finally source
     * methods, whose null means the type is unknown.
     */
    public String getMethodReturnType(String receiver,String name,String... argtypes) {
        if ( isAssignableFrom(RowIterator.class, receiver) ) {
            String iteratorReturn = getReturnType(RowSetHelper.class.getName(), name, argtypes);
            if ( iteratorReturn != null ) {
                return iteratorReturn;
            }
        }

        String baseReturn = getReturnType(BaseScriptGroovy.class.getName(), name, argtypes);
        if ( baseReturn != null ) {
            return baseReturn;
        }

        String operationsReturn = getSourceOperationReturnType(name, argtypes);
        if ( operationsReturn != null ) {
            return operationsReturn;
        }

        return getSourceMethodReturnType(name, argtypes);
    }

    public abstract String getGlobalOperationReturnType(String name,String... argtypes);

    /**
     * Gives null when the receiver type cannot be loaded.
     */
    protected String getReturnType(String receiverType,String name,String... argtypes) {
        Class receiverClass = classFor(receiverType);
        return (receiverClass != null )? getReturnType(receiverClass, name, classesFor(argtypes)): null;
    }

    protected String getReturnType(Class receiver,String name,Class... argtypes) {
        MetaClass receiverMC = InvokerHelper.getMetaClass(receiver);

        // pickMethod chooses by name and argument classes; an argument type that failed to load
        // has already become Object in classesFor.
        MetaMethod method = receiverMC.pickMethod(name, argtypes);

        return (method != null ) ? method.getReturnType().getName() : null;
    }

    /**
     * A type that cannot be loaded counts as not assignable, and the type-checker class loader
     * takes priority over JBOClass when it is set.
     */
    protected boolean isAssignableFrom(Class intrf,String type) {
        Class typeClass = null;
        try {
            if(mTypeCheckerClassLoader !=null)
            {
                typeClass = mTypeCheckerClassLoader.loadClass(type);
            }
            else
            {
                typeClass = JBOClass.forName(type);
            }
        }
        catch ( ClassNotFoundException e ) {
            return false;
        }
        return intrf.isAssignableFrom(typeClass);
    }
        
    protected Class classFor(String type) {        
        try {
        	return JBOClass.forName(type);
        }
        catch ( ClassNotFoundException e ) {
            return null;
        }
        
    }
        

    /**
     * Unloadable names become Object instead of failing, so {"java.lang.String", "no.such.Type"}
     * gives {String.class, Object.class}.
     */
    protected Class[] classesFor(String[] types) {
        Class[] typeClasses = new Class[types.length];
        for ( int i = 0; i < types.length; i++ ) {
            try {
                typeClasses[i] = JBOClass.forName(types[i]);
            } catch ( ClassNotFoundException e ) {
                typeClasses[i] = Object.class;
            }
        }
        return typeClasses;
    }

    public abstract String getSourceType();
    public abstract String getSourceAttributeType(String name);
    public abstract String getSourcePropertyType(String name);
    public abstract String getSourceMethodReturnType(String name,String... argtypes);
    public abstract String getSourceOperationReturnType(String name,String... argtypes);

    public abstract String getNewValueType();
    public abstract String getOldValueType();

    public ExprTrustSupplier getExprTrustSupplier() {
        return new StaticTrustSupplier();
    }

    /**
     * Each supplier reads the scanning flag and the policy from AdfmConfig on first use and keeps
     * them; getExprTrustSupplier returns a new supplier per call, so the cache lasts only as long
     * as that supplier. Its trust mode is always untrusted.
     */
    class StaticTrustSupplier implements ExprTrustSupplier {
        private Boolean enabled = null;
        private ExprSecurityPolicy policy = null;
        public boolean isScanningEnabled() {
            if ( enabled == null ) {
                 enabled = AdfmConfig.isExprScanningEnabled();
            }
            return enabled;
        }
        public ExprSecurityPolicy getExprSecurityPolicy() {
            if ( policy == null ) {
                policy = AdfmConfig.getExprSecurityPolicy();
            }

            return policy;
        }
        public ExprEval.TrustMode getTrustMode() {
            return ExprEval.TrustMode.untrusted;
        }
    }                            

    /**
     * No enclosing context by default.
     */
    public ExprCompileContext getEnclosingContext() {
        return null;
    }
    
    public ErrorCollector getErrorCollector() {
        return mErrorCollector;
    }
    
    public void setErrorCollector(ErrorCollector errorCollector) {
        mErrorCollector = errorCollector;
    }  
    
    public void setTypeCheckerClassLoader(ClassLoader classLoader) {
        mTypeCheckerClassLoader = classLoader;
    } 
    
    public void setCurrentNode(MethodNode node) {
        mCurrentNode = node;
    }  
    
    protected MethodNode getCurrentNode() {
        return mCurrentNode;
    }
    
    public void setCurrentASTNode(ASTNode node) {
        mCurrentASTNode = node;
    }
    
    protected ASTNode getCurrentASTNode() {
        return mCurrentASTNode;
    }
      

}
