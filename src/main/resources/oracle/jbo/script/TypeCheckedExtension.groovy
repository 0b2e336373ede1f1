// Type checking extension of expression scripts: types what the type checker cannot resolve itself
// (binding variables, row attributes, properties and methods of rows) through the compile context
// of the current compilation, oracle.jbo.ExprEval.getCompileContext(). Without one it does nothing.
import oracle.jbo.ExprCompileContext
import oracle.jbo.ExprEval
import org.codehaus.groovy.ast.ClassHelper
import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.ast.MethodNode
import org.codehaus.groovy.ast.expr.MethodCallExpression

// node metadata key: the context of the structure an accessor expression leads to
def ENCLOSING = 'oracle.jbo.script.TypeCheckedExtension.enclosingContext'
ExprCompileContext ctx = null

def classNode = { String t ->
    ClassNode cn = ClassHelper.make(t)
    if (ClassHelper.isPrimitiveType(cn)) {
        return cn
    }
    cn = lookupClassNodeFor(t)
    if (cn == null) {
        try {
            cn = ClassHelper.make(Class.forName(t, false, typeCheckingVisitor.sourceUnit.classLoader))
        } catch (ClassNotFoundException e) {
            cn = ClassHelper.OBJECT_TYPE
        }
    }
    return cn
}

def contextOf = { expr ->
    ExprCompileContext c = expr?.getNodeMetaData(ENCLOSING)
    return c ?: ctx
}

setup {
    ctx = ExprEval.getCompileContext()
}

beforeVisitMethod { MethodNode mn ->
    ctx?.setCurrentNode(mn)
}

unresolvedVariable { var ->
    if (ctx == null) return
    ctx.setCurrentASTNode(var)
    String t = ctx.getVariableType(var.name)
    ExprCompileContext enclosing = ctx.getEnclosingContext()
    if (t != null) {
        storeType(var, classNode(t))
        handled = true
        if (enclosing != null) var.putNodeMetaData(ENCLOSING, enclosing)
    }
}

unresolvedProperty { pexp ->
    if (ctx == null) return
    ExprCompileContext c = contextOf(pexp.objectExpression)
    c.setCurrentASTNode(pexp)
    String t = c.getPropertyType(getType(pexp.objectExpression).name, pexp.propertyAsString)
    ExprCompileContext enclosing = c.getEnclosingContext()
    if (t != null) {
        storeType(pexp, classNode(t))
        handled = true
        if (enclosing != null) pexp.putNodeMetaData(ENCLOSING, enclosing)
    }
}

methodNotFound { ClassNode receiver, String name, argList, ClassNode[] argTypes, call ->
    if (ctx == null) return
    def obj = (call instanceof MethodCallExpression) ? call.objectExpression : null
    ExprCompileContext c = contextOf(obj)
    c.setCurrentASTNode(call)
    String[] names = argTypes.collect { it.name } as String[]
    String t = c.getMethodReturnType(receiver.name, name, names)
    if (t == null && (!(call instanceof MethodCallExpression) || call.implicitThis)) {
        t = c.getGlobalOperationReturnType(name, names)
    }
    ExprCompileContext enclosing = c.getEnclosingContext()
    if (t != null) {
        if (enclosing != null) call.putNodeMetaData(ENCLOSING, enclosing)
        return makeDynamic(call, classNode(t))
    }
}

// a call on an accessor's rows (Emps.first()) leads to the same structure
afterMethodCall { call ->
    if (call instanceof MethodCallExpression && call.objectExpression.getNodeMetaData(ENCLOSING) != null
        && call.getNodeMetaData(ENCLOSING) == null) {
        call.putNodeMetaData(ENCLOSING, call.objectExpression.getNodeMetaData(ENCLOSING))
    }
}
