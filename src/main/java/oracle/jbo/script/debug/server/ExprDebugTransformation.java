package oracle.jbo.script.debug.server;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.transform.ASTTransformation;
import org.codehaus.groovy.transform.GroovyASTTransformation;

/**
 * Debug hook of compiled scripts. Debugger.prepareScript receives every evaluation script, so
 * the AST needs no change.
 */
@GroovyASTTransformation(phase = CompilePhase.CANONICALIZATION)
public class ExprDebugTransformation implements ASTTransformation {
    public void visit(ASTNode[] nodes, SourceUnit source) {
    }
}
