package oracle.jbo;

import groovy.lang.Script;

/**
 * Supplier that offers the global script scripts reach as "util".
 */
public interface ExprScriptSupplier extends ExprValueSupplier {
  /**
   * The shared global script, or null when there is none.
   */
  Script getGlobalScript();
}
