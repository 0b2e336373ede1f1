/*
 * Connects expression definitions (ExprDef and operation definitions) with the Groovy script
 * methods that implement them, at compile time and at run time. At compile time, lookupExprDef
 * maps an annotated MethodNode to its ExprDef by building a dotted path from the annotation's
 * members. getMethodNodeForExpression finds the MethodNode for an ExprDef, and getTrustMode and
 * getTypeCheckedMode read that node's META annotation. At run time, invokeMethod(Script, ExprDef)
 * finds the compiled method whose annotation yields the same path and calls it through
 * InvokerHelper, while the other invokeMethod and throwMissingMethodException support dynamic
 * dispatch on rows and row iterators. The operation lookups match methods to
 * OperationDefinitionImpl entries by name and parameter types, and all helpers are static and keep
 * no state.
 */
package oracle.jbo.script;

import groovy.lang.GString;
import groovy.lang.GroovyShell;
import groovy.lang.MissingMethodException;
import groovy.lang.Script;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import oracle.jbo.CodeSource;
import oracle.jbo.ExprDef;
import oracle.jbo.ExprEval;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.common.OwnerType;
import oracle.jbo.script.annotation.AccessorParameterExpression;
import oracle.jbo.script.annotation.CriteriaOperationExpression;
import oracle.jbo.script.annotation.DefaultValueExpression;
import oracle.jbo.script.annotation.MessageParameterExpression;
import oracle.jbo.script.annotation.RefreshExpression;
import oracle.jbo.script.annotation.TransientValueExpression;
import oracle.jbo.script.annotation.TriggerExpression;
import oracle.jbo.script.annotation.ValidatorConditionExpression;
import oracle.jbo.script.annotation.ValidatorExpression;
import oracle.jbo.script.annotation.VariableExpression;
import oracle.jbo.server.OperationDefinitionImpl;
import oracle.jbo.server.OperationDefinitionsImpl;

import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.InvokerInvocationException;

/**
 * Holds only static helpers; the public constructor creates an instance with no state.
 */
public class ScriptHelper {
    public ScriptHelper() {
    }
    
    //  builds a MissingMethodException that names the script class where one can be determined
    public static void throwMissingMethodException(String method,Object object,Object args) {
        // Passing a Class marks the missing method as static; any other object is treated as an
        // instance receiver and its runtime class is reported.
        Class clazz;
        boolean stat;
        if (object instanceof Class) {
            clazz = (Class)object;
            stat = true;
        } else {
            clazz = object.getClass();
            stat = false;
        }
        // Groovy passes either an argument array or a single argument; a lone value, null
        // included, becomes a one-element array.
        Object [] arg;
        if (args instanceof Object []) {
            arg = (Object [])args;
        } else {
            arg = new Object[1];
            arg[0] = args;
        }
        String objectName = null;
        // A row is named after its structure definition.
        if (object instanceof Row) {
            objectName = ((Row) object).getStructureDef().getName();
        }
        //  the problem is if you are calling this in a business component and you are using a groovy class to implement that business 
        //  component we will output the Java class not the groovy class.  To account for this we check the object to see if it implements
        //  NamedObjectImpl and if it does if will name the missingMethodException with the flatten naming convention for the 
        //  groovy class.  This could still cause problems when you are not using fully qualified name in the compile.
        if (object instanceof NamedObjectImpl) {
            // This name replaces any row name found above, so a NamedObjectImpl that is also a Row
            // is reported by getName().
            objectName = ((NamedObjectImpl)object).getName();
        }
        // Parsing a trivial script under the flattened name yields an object whose class carries
        // that name, so the exception reports a class named as the Groovy source would be rather
        // than the Java implementation class; the script is run only to obtain that instance.
        if (objectName != null) {
            try {
                String flatname = JboNameUtil.flattenName(objectName);
                GroovyShell sh = new GroovyShell();
                Script sc = sh.parse("return this;",flatname);
                Object o = sc.run();
                clazz = o.getClass();
            } catch (Exception e) {
                // Any failure here keeps the class chosen earlier, and it is only reported when
                // diagnostics are on.
                if (Diagnostic.isOn()) {
                    Diagnostic.println("Failure setting MissingMethodException name to "+objectName);
                }
            }
        }
        // Every path through this method ends by throwing, so callers never get a return.
        throw new MissingMethodException(method,clazz,arg,stat);
    }    
    
    /**
     * Same normalization as in throwMissingMethodException: an Object[] passes through unchanged
     * and anything else, null included, is wrapped, so null args become {null} with length 1.
     */
    private static Object[] toArgArray(Object args) {
        if (args instanceof Object []) {
            return (Object[])args;
        }
        return new Object [] {args};
    }    
    
    /**
     * Dispatches a dynamic call, special-casing first and last on row iterators; every other call,
     * and any call on other targets, goes straight to InvokerHelper.
     */
    static Object invokeMethod(Object target,String name,Object args) {
        Object [] argArray = toArgArray(args);
        if (target instanceof RowIterator) {
            if (target instanceof Iterable) {
                // Example: first() with args null becomes {null}, so argArray[0] == null and the
                // call returns ((RowIterator)target).first(); first(5) has a non-null first
                // argument and falls through to InvokerHelper. Groovy also provides first() and
                // last() for every Iterable, so this routing makes the row iterator's own
                // navigation answer these calls.
                if (argArray.length == 0 || argArray[0] == null) {
                    // route first()/last() to the RowIterator when called without arguments or with a single null argument
                    if ("first".equals(name)) {
                        return ((RowIterator)target).first();
                    }
                    if ("last".equals(name)) {
                        return ((RowIterator)target).last();
                    }
                } 
            }
        }
        // Passes args rather than argArray, so InvokerHelper sees the arguments in the form the
        // caller gave them.
        return InvokerHelper.invokeMethod(target, name, args);
    }
    
    /**
     * Decides the execution trust of a compiled script method from its META annotation.
     */
    public static ExprEval.TrustMode getTrustMode(MethodNode method) {
        //  see if there is a trustMode on the META annotation of the method to determine 
        //  if the method needs to run in a trusted mode.
        List meta = method.getAnnotations(new ClassNode(ExprDef.META.class));
        if (meta != null && !meta.isEmpty()) {
            // Only the first META annotation is read; with no META annotation, or none giving
            // trustMode, the method is untrusted.
            AnnotationNode annotationNode = (AnnotationNode)meta.get(0);
            PropertyExpression expr = (PropertyExpression)annotationNode.getMember("trustMode");
            if (expr != null) {
                // The member is written as an enum constant reference such as TrustMode.untrusted,
                // and the last part of its text is used as the constant name; valueOf throws
                // IllegalArgumentException if it names no TrustMode constant.
                return ExprEval.TrustMode.valueOf(JboNameUtil.getLastPartOfName(expr.getText()));
            }
        }  
        return ExprEval.TrustMode.untrusted;        
    }
    
    /**
     * Same reading as getTrustMode but for the typeCheckedMode member; the default when it is
     * absent is defer.
     */
    static ExprEval.TypeCheckedMode getTypeCheckedMode(MethodNode method) {
        //  see if there is a typeCheckedMode on the META annotation of the method.
        List meta = method.getAnnotations(new ClassNode(ExprDef.META.class));
        if (meta != null && !meta.isEmpty()) {
            AnnotationNode annotationNode = (AnnotationNode)meta.get(0);
            PropertyExpression expr = (PropertyExpression)annotationNode.getMember("typeCheckedMode");
            if (expr != null) {
                return ExprEval.TypeCheckedMode.valueOf(JboNameUtil.getLastPartOfName(expr.getText()));
            }
        }  
        return ExprEval.TypeCheckedMode.defer;
    } 
    
    /**
     * Operation definitions are matched by signature; any other ExprDef is found as a method with
     * no parameters named by its expression identifier, so a same-named method that takes
     * parameters is not returned.
     */
    public static MethodNode getMethodNodeForExpression(ClassNode node,ExprDef exprDef) {
        if (exprDef instanceof OperationDefinitionImpl) {
            return getMethodNodeForOperation(node,(OperationDefinitionImpl)exprDef);
        }
        return node.getDeclaredMethod(exprDef.getExprIdentifier(), Parameter.EMPTY_ARRAY);
    }
    
    /**
     * this method takes a ClassNode and a OperationDefinitionImpl and returns a MethodNode that exactly 
     * matches the method signature in the ClassNode.
     *
     * @param node
     *
     * @param operDef
     */
    public static MethodNode getMethodNodeForOperation(ClassNode node,OperationDefinitionImpl operDef) {
        // First tries an exact match on the declared parameter types, with a null type standing
        // for Object; for example types {String, null} look for name(String, Object).
        MethodNode rtn = null;
        Class [] operTypes = operDef.getParameterTypes();
        Parameter[] methParams = new Parameter[operTypes.length];
        for (int i = 0; i < operTypes.length; i++) {
            methParams[i] = new Parameter(ClassHelper.make(operTypes[i] == null?Object.class:operTypes[i]), null);
        }
        rtn = node.getDeclaredMethod(operDef.getMethodName(), methParams);
        if (rtn != null) {
           return rtn;  
        }
        //  this didn't find a suitable candidate.   Let's make the conditions a little less strict and just try and find a candidate where the 
        //  numbers of parameters and the parameter names match.   We filter out the type in this case.
        List<MethodNode> methods = node.getDeclaredMethods(operDef.getMethodName());
        // The fallback compares only parameter count and, position by position, parameter names,
        // ignoring types; the first declared candidate passing both checks wins, and null means
        // neither pass found a method.
        if (methods != null && methods.size() > 0) {
            String [] operParamNames = operDef.getParameterNames();
            for (MethodNode method:methods) {
                Parameter[] methodParams = method.getParameters();
                if (methodParams.length != operParamNames.length) {
                    continue;
                }
                boolean match = true;
                for (int i = 0; i < operParamNames.length; i++) {
                    // A candidate with the right count but any differing name is rejected.
                    if (!operParamNames[i].equals(methodParams[i].getName())) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return method;
                }
            }
        }         
        return null;  
    }    
    
    /**
     * Matches on the reflected method's name and declared parameter classes through the
     * Class-based overload.
     */
    public static OperationDefinitionImpl getOperationDefinitionForMethod(OperationDefinitionsImpl operDefs,Method method) {
        return getOperationDefinitionForName(operDefs,method.getName(),method.getParameterTypes());
    } 
    
    /**
     * Resolves each parameter class name with JBOClass.forName; a name that cannot be resolved
     * becomes Object.class, which in the type check below only matches an operation parameter
     * declared as Object or left untyped. A null params array stays null and only matches
     * operations without a parameter list.
     */
    public static OperationDefinitionImpl getOperationDefinitionForName(OperationDefinitionsImpl operDefs,String name,String ... params) {
        Class [] paramClasses = null;
        if (params != null) {
            paramClasses = new Class[params.length];
            for (int i = 0; i < params.length;i++) {
                try {
                    paramClasses[i] = JBOClass.forName(params[i]);
                } catch (ClassNotFoundException cnfe) {
                    paramClasses[i] = Object.class;
                }
            }
        }
        return getOperationDefinitionForName(operDefs,name,paramClasses);
    }     
    
    /**
     * Scans the operations for one with the given method name whose parameters accept the given
     * classes; the first that fits in the map's iteration order is returned, and null comes back
     * if none fits or if operDefs or its operation map is null.
     */
    public static OperationDefinitionImpl getOperationDefinitionForName(OperationDefinitionsImpl operDefs, String name, Class ... params) {
        if (operDefs == null) {
            return null;
        }
        Map<String,OperationDefinitionImpl> ops = operDefs.getOperations();
        if (ops == null) {
            return null;
        }
        for (OperationDefinitionImpl operDef:ops.values()) {
            if (!operDef.getMethodName().equals(name)) {
                continue;
            }
            Class [] operParams = operDef.getParameterTypes();
            // A parameter list on only one side can never match.
            if ((operParams == null && params != null) || (params == null && operParams != null)) {
                continue;
            }
            if (params == null) {
                // Neither side has a parameter list.
                return operDef;
            }
            // Lists of different length never match, while two empty lists match at once.
            if (params.length != operParams.length) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < operParams.length;i++) {
                // A null declared type accepts any argument class; otherwise the declared type
                // must be assignable from the argument class. Example: declared {Number, String}
                // matches given {Integer, a GString subclass}, since Integer is a Number and the
                // rule below lets an interpolated string stand in for a String parameter.
                if (operParams[i] != null) {
                    // Groovy passes interpolated strings as GString, which is not a String, so
                    // without this rule an interpolated argument would miss an operation declared
                    // with a String parameter.
                    if (operParams[i].isAssignableFrom(String.class) && GString.class.isAssignableFrom(params[i])) {
                        continue;
                    }                    
                    if (!operParams[i].isAssignableFrom(params[i])) {
                        match = false;
                        break;
                    }
                }
            }
            if (match) {
                return operDef;
            }
        }
        return null;
    }    
    
    /**
     * This method processes the passed in MethodNode to determine if it has one of the annotation types that 
     * we support.  If the method has a supported method annotation a call is made to the CodeSource to 
     * perform a dictionary lookup to find the matching ExprDef.
     *
     * @param node
     *
     * @param method
     */
    public static ExprDef lookupExprDef(CodeSource node,MethodNode method){
        // Checks the supported annotations in a fixed order and keeps the first one found, so a
        // method carrying several is classified by the earliest in this sequence; with none, the
        // type stays Unknown.
        OwnerType type = OwnerType.Unknown;
        List<AnnotationNode> annotations = method.getAnnotations(new ClassNode(ValidatorExpression.class));
        AnnotationNode annotation = (annotations != null && annotations.size() > 0)?annotations.get(0):null;
        if (annotation != null) {
            type = OwnerType.ValidationRule;
        }
        if (annotation == null) {
            annotations = method.getAnnotations(new ClassNode(AccessorParameterExpression.class));
            annotation = (annotations != null && annotations.size() > 0)?annotations.get(0):null;
            if (annotation != null) {
                type = OwnerType.BoundParameter;
            }
        }
        if (annotation == null) {
            annotations = method.getAnnotations(new ClassNode(CriteriaOperationExpression.class));
            annotation = (annotations != null && annotations.size() > 0)?annotations.get(0):null;
            if (annotation != null) {
                type = OwnerType.CompOper;
            }
        }
        if (annotation == null) {
            annotations = method.getAnnotations(new ClassNode(DefaultValueExpression.class));
            annotation = (annotations != null && annotations.size() > 0)?annotations.get(0):null;
            if (annotation != null) {
                type = OwnerType.DefaultValue;
            }
        }
        if (annotation == null) {
            annotations = method.getAnnotations(new ClassNode(MessageParameterExpression.class));
            annotation = (annotations != null && annotations.size() > 0)?annotations.get(0):null;
            if (annotation != null) {
                type = OwnerType.MessageParameterValues;
            }
        }
        if (annotation == null) {
            annotations = method.getAnnotations(new ClassNode(oracle.jbo.script.annotation.PropertyExpression.class));
            annotation = (annotations != null && annotations.size() > 0)?annotations.get(0):null;
            if (annotation != null) {
                type = OwnerType.Property;
            }
        }
        if (annotation == null) {
            annotations = method.getAnnotations(new ClassNode(RefreshExpression.class));
            annotation = (annotations != null && annotations.size() > 0)?annotations.get(0):null;
            if (annotation != null) {
                type = OwnerType.RecalcExpression;
            }
        }
        if (annotation == null) {
            annotations = method.getAnnotations(new ClassNode(TransientValueExpression.class));
            annotation = (annotations != null && annotations.size() > 0)?annotations.get(0):null;
            if (annotation != null) {
                type = OwnerType.Expression;
            }
        }
        if (annotation == null) {
            annotations = method.getAnnotations(new ClassNode(TriggerExpression.class));
            annotation = (annotations != null && annotations.size() > 0)?annotations.get(0):null;
            if (annotation != null) {
                type = OwnerType.Trigger;
            }
        }
        if (annotation == null) {
            annotations = method.getAnnotations(new ClassNode(ValidatorConditionExpression.class));
            annotation = (annotations != null && annotations.size() > 0)?annotations.get(0):null;
            if (annotation != null) {
                type = OwnerType.OnCondition;
            }
        }
        if (annotation == null) {
            annotations = method.getAnnotations(new ClassNode(VariableExpression.class));
            annotation = (annotations != null && annotations.size() > 0)?annotations.get(0):null;
            if (annotation != null) {
                type = OwnerType.Variable;
            }
        }
        ExprDef exprDef = null;
        
        // Each owner type builds the lookup key from the annotation's members in the form the
        // CodeSource dictionary expects; the members are read as ConstantExpressions from the AST.
        switch (type) {
            case BoundParameter:
            {
                // The key is accessorName.name, e.g. accessorName Emps and name DeptId give
                // Emps.DeptId.
                ConstantExpression expr = (ConstantExpression)annotation.getMember("accessorName");
                StringBuilder path = new StringBuilder(expr.getText()).append('.');
                expr = (ConstantExpression)annotation.getMember("name");
                path.append(expr.getText());
                exprDef = node.lookupExprDef(type,path.toString());
                break;
            }
            case CompOper:
            {
                ConstantExpression expr = (ConstantExpression)annotation.getMember("name");
                exprDef = node.lookupExprDef(type,expr.getText());
                break;
            }
            case DefaultValue:
            case Expression:
            case RecalcExpression:
            {
                // These three types are keyed by the attribute name alone.
                ConstantExpression expr = (ConstantExpression)annotation.getMember("attributeName");
                exprDef = node.lookupExprDef(type,expr.getText());
                break;
            }
            case MessageParameterValues:
            case OnCondition:
            case Property:
            case Trigger:
            case ValidationRule:
            {
                // The key is [attributeName.][validatorName.]name[.triggerType]: attributeName
                // only when written on the annotation, validatorName only for message parameters,
                // triggerType only for triggers. For example, a trigger with attributeName A, name
                // N and triggerType T gives A.N.T.
                StringBuilder path = new StringBuilder();
                ConstantExpression expr = (ConstantExpression)annotation.getMember("attributeName");
                // Skipping the prefix when attributeName is absent mirrors selectAnnotatedMethod,
                // which skips it when attributeName() is empty, so both sides build the same path.
                if (expr != null) {
                    path.append(expr.getText()).append('.');
                }
                if (type == OwnerType.MessageParameterValues) {
                    expr = (ConstantExpression)annotation.getMember("validatorName");
                    path.append(expr.getText()).append('.');
                }
                expr = (ConstantExpression)annotation.getMember("name");
                path.append(expr.getText());
                if (type == OwnerType.Trigger) {
                    expr = (ConstantExpression)annotation.getMember("triggerType");
                    path.append('.').append(expr.getText());
                }  
                exprDef = node.lookupExprDef(type,path.toString());
                break;
            }
            case Variable:
            {
                // Variables are keyed by their explicit path member.
                ConstantExpression expr = (ConstantExpression)annotation.getMember("path");
                exprDef = node.lookupExprDef(type,expr.getText());
                break;
            }
            case Unknown:
            {
                // Unannotated methods are looked up by their own method name.
                exprDef = node.lookupExprDef(type, method.getName());
            }
        }
        // A miss is logged only for annotated methods, at finest level; unannotated methods return
        // null without logging.
        if (exprDef == null) {
            if (type != OwnerType.Unknown) {
                if (ExprDef.mLogger.isFinest()) {
                    ExprDef.mLogger.finest("The groovy compiler was Unable to locate an ExprDef for method:  "+method.getName()+" in class:  "+node.getClassName());
                }
            }
        }
        return exprDef;  
    } 
    
    /**
     * Runs the script method that implements exprDef with no arguments. When the ExprDef supports
     * annotations, that is the method whose annotation path equals exprDef.getPath(); otherwise,
     * or if no such method is found, the call goes by the expression identifier.
     */
    public static Object invokeMethod(Script script, ExprDef exprDef) throws Exception {
        Method method = exprDef.supportsAnnotation()?selectAnnotatedMethod(script,exprDef):null;
        try {
            if (method != null) {
                return InvokerHelper.invokeMethod(script, method.getName(),null);
            }
            return InvokerHelper.invokeMethod(script, exprDef.getExprIdentifier(),null);
        } catch (InvokerInvocationException iie) {
            // Unwraps the invocation wrapper so callers see the script's own exception; a cause
            // that is not an Exception, such as an Error or no cause at all, leaves the wrapper
            // thrown as is.
            Throwable t = iie.getCause();
            if (t instanceof Exception) {
                throw (Exception)iie.getCause();
            } 
            throw iie;
        }
    }
    
    /**
     * Scans the script class's own declared methods and rebuilds for each one the path that
     * lookupExprDef builds from the AST, returning the first whose path equals exprDef.getPath().
     * Methods lacking the annotation for the ExprDef's owner type are skipped, and an owner type
     * with no case here, such as Unknown, leaves path null so nothing matches.
     */
    private static Method selectAnnotatedMethod(Script script,ExprDef exprDef) {
        Method []methods = script.getClass().getDeclaredMethods();
        if (methods == null) {
            return null;
        }
        AccessorParameterExpression aca = null;
        CriteriaOperationExpression coa = null;
        DefaultValueExpression dva = null;
        MessageParameterExpression mpa = null;
        oracle.jbo.script.annotation.PropertyExpression pea = null;
        RefreshExpression ra = null;
        TransientValueExpression tva = null;
        TriggerExpression ta = null;
        ValidatorConditionExpression vca = null;
        VariableExpression vea = null;
        ValidatorExpression va = null;
        //  build the annotation path of each method and return the first one matching the ExprDef path
        int size = methods.length;
        for (int i = 0; i < size; i++) {
            String path = null;
            // Only the annotation type for the owner type is examined; the annotation locals are
            // reassigned on each iteration and carry nothing between methods.
            switch (exprDef.getOwnerType()) {
                case BoundParameter:
                {
                    aca = methods[i].getAnnotation(AccessorParameterExpression.class);
                    if (aca == null) {
                        continue;
                    }
                    StringBuilder pathB = new StringBuilder();
                    pathB.append(aca.accessorName()).append('.').append(aca.name());
                    path = pathB.toString();
                    break;
                }
                case CompOper:
                {
                    coa = methods[i].getAnnotation(CriteriaOperationExpression.class);
                    if (coa == null) {
                        continue;
                    }
                    path = coa.name();
                    break;
                }
                case DefaultValue:
                {
                    dva = methods[i].getAnnotation(DefaultValueExpression.class);
                    if (dva == null) {
                        continue;
                    }
                    path = dva.attributeName();
                    break;
                }
                case Expression:
                {
                    tva = methods[i].getAnnotation(TransientValueExpression.class);
                    if (tva == null) {
                        continue;
                    }
                    path = tva.attributeName();
                    break;
                }
                case RecalcExpression:
                {
                    ra = methods[i].getAnnotation(RefreshExpression.class);
                    if (ra == null) {
                        continue;
                    }        
                    path = ra.attributeName();
                    break;
                }
                case MessageParameterValues:
                {
                    mpa = methods[i].getAnnotation(MessageParameterExpression.class);
                    if (mpa == null) {
                        continue;
                    }   
                    StringBuilder pathB = new StringBuilder();
                    // For example, an empty attributeName with validatorName V and name N gives
                    // V.N, while attributeName A gives A.V.N.
                    if (!mpa.attributeName().isEmpty()) {
                        pathB.append(mpa.attributeName()).append('.');
                    }
                    pathB.append(mpa.validatorName()).append('.').append(mpa.name());
                    path = pathB.toString();
                    break;
                }
                case OnCondition:
                {
                    vca = methods[i].getAnnotation(ValidatorConditionExpression.class);
                    if (vca == null) {
                        continue;
                    }   
                    StringBuilder pathB = new StringBuilder();
                    if (!vca.attributeName().isEmpty()) {
                        pathB.append(vca.attributeName()).append('.');
                    }
                    pathB.append(vca.name());
                    path = pathB.toString();
                    break;
                }
                case Property:
                {
                    pea = methods[i].getAnnotation(oracle.jbo.script.annotation.PropertyExpression.class);
                    if (pea == null) {
                        continue;
                    }   
                    StringBuilder pathB = new StringBuilder();
                    if (!pea.attributeName().isEmpty()) {
                        pathB.append(pea.attributeName()).append('.');
                    } 
                    pathB.append(pea.name());
                    path = pathB.toString();
                    break;
                }
                case Trigger:
                {
                    ta = methods[i].getAnnotation(TriggerExpression.class);
                    if (ta == null) {
                        continue;
                    }       
                    StringBuilder pathB = new StringBuilder();
                    if (!ta.attributeName().isEmpty()) {
                        pathB.append(ta.attributeName()).append('.');
                    } 
                    pathB.append(ta.name()).append('.').append(ta.triggerType());
                    path = pathB.toString();
                    break;
                }
                case ValidationRule:
                {
                    va = methods[i].getAnnotation(ValidatorExpression.class);
                    if (va == null) {
                        continue;
                    }  
                    StringBuilder pathB = new StringBuilder();
                    if (!va.attributeName().isEmpty()) {
                        pathB.append(va.attributeName()).append('.');
                    } 
                    pathB.append(va.name());
                    path = pathB.toString();
                    break;
                }
                case Variable:
                {
                    vea = methods[i].getAnnotation(VariableExpression.class);
                    if (vea == null) {
                        continue;
                    }      
                    path = vea.path();
                    break;
                }
            }
            // The comparison is exact and case-sensitive.
            if (path != null && path.equals(exprDef.getPath())) {
                return methods[i];
            }
        }       
        return null;
    }
}
