/*
 * Lazily creates one shared instance using double-checked locking. The volatile field lets a
 * thread that skips the lock still see the fully built instance.
 */
package oracle.jbo.server;

/**
 * The operations a script may call without a receiver, shared by all components.
 */
public class GlobalOperations {
    private static volatile GlobalOperations mInstance = null;

    private final OperationDefinitionsImpl mOperations = new OperationDefinitionsImpl("GlobalOperations", "GlobalOperations");

    public static GlobalOperations loadGlobalOperations() {
        if (mInstance == null) {
            synchronized (GlobalOperations.class) {
                if (mInstance == null) {
                    mInstance = new GlobalOperations();
                }
            }
        }
        return mInstance;
    }

    public OperationDefinitionsImpl getAllOperations() {
        return mOperations;
    }
}
