/*
 * Reports audit events of definition changes as INFO records of a java.util.logging logger, and
 * tells callers whether that level is currently logged.
 */
package oracle.jbo.mom;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Raises audit events of definition changes, as records of the "oracle.jbo.mom.audit" logger.
 */
class MDSAuditHelper
{
  private static final Logger mAuditLogger = Logger.getLogger("oracle.jbo.mom.audit");

  static boolean isAuditEnabled(String operation)
  {
    return mAuditLogger.isLoggable(Level.INFO);
  }

  static void raiseCustomAuditEvent(String eventType, String operation, String defTag, String fullName,
                                    String description)
  {
    // The level is checked first so the argument array is built only when the record will be
    // logged.
    if (mAuditLogger.isLoggable(Level.INFO))
      mAuditLogger.log(Level.INFO, "{0} {1} {2} {3}: {4}",
                       new Object[]{eventType, operation, defTag, fullName, description});
  }
}
