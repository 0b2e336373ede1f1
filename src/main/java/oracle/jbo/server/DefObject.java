/*
 * Gives a definition an optional variable manager that is created on first need. hasVariables
 * checks the declared variables without creating the manager, while ensureVariableManager creates
 * it if absent.
 */
package oracle.jbo.server;

import oracle.jbo.Variable;
import oracle.jbo.VariableManager;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableValueManager;
import oracle.jbo.common.VariableValueManagerImpl;

/**
 * The static definition of a component that has bind variables and operations.
 */
public abstract class DefObject extends RemotableCompDef implements VariableManagerOwner {

    /**
     * Null until ensureVariableManager runs, so getVariableManager can return null.
     */
    private VariableValueManager mVariableManager = null;

    DefObject(int defScope) {
        super(defScope);
    }

    /** True when this definition declares any variables. */
    @Override
    public boolean hasVariables() {
        if (mVariableManager == null)
            return false;
        Variable[] vars = mVariableManager.getDeclaredVariables();
        return vars != null && vars.length > 0;
    }

    @Override
    public VariableValueManager getVariableManager() {
        return mVariableManager;
    }

    @Override
    public VariableValueManager ensureVariableManager() {
        // Created with this definition as owner and an empty array of parent managers.
        if (mVariableManager == null)
            mVariableManager = new VariableValueManagerImpl(this, new VariableManager[0]);
        return mVariableManager;
    }
}
