package oracle.jbo.script;

import oracle.jbo.ExprCompileContext;
import oracle.jbo.ExprEval;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.transform.ASTTransformation;
import org.codehaus.groovy.transform.GroovyASTTransformation;

/**
 * First transformation of both shells: hands the compilation's error collector and class loader to
 * the compile context, and replaces the internal marker method of the untrusted preamble by flags
 * on the script class.
 */
@GroovyASTTransformation(phase = CompilePhase.SEMANTIC_ANALYSIS)
public class ExprPrecompileTransformation implements ASTTransformation {
    /** Node metadata keys on the script class, set when the marker method carried the annotation. */
    static final String SCANNING = ExprScriptScanning.class.getName();
    static final String TIMEOUT = ExprScriptTimeout.class.getName();

    public void visit(ASTNode[] nodes, SourceUnit source) {
        ClassNode cn = (ClassNode) nodes[1];
        ExprCompileContext ctx = ExprEval.getCompileContext();
        if (ctx != null) {
            ctx.setErrorCollector(source.getErrorCollector());
            ctx.setTypeCheckerClassLoader(source.getClassLoader());
        }
        if (!cn.isScript()) {
            return;
        }
        MethodNode marker = cn.getDeclaredMethod(ExprEval.INTERNAL_MARKER_METHOD_NAME, Parameter.EMPTY_ARRAY);
        if (marker == null) {
            return;
        }
        for (AnnotationNode an : marker.getAnnotations()) {
            String name = an.getClassNode().getName();
            if (SCANNING.equals(name) || TIMEOUT.equals(name)) {
                cn.setNodeMetaData(name, Boolean.TRUE);
            }
        }
        cn.removeMethod(marker);
    }

    /**
     * True when the script class of this source carries the flag (see SCANNING, TIMEOUT).
     */
    static boolean isFlagged(SourceUnit source, String flag) {
        for (ClassNode cn : source.getAST().getClasses()) {
            if (cn.isScript() && Boolean.TRUE.equals(cn.getNodeMetaData(flag))) {
                return true;
            }
        }
        return false;
    }
}
