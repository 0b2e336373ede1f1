/*
 * Keeps a manager's own variables in insertion order, with a value for each name. Parent managers,
 * asked in array order, supply variables and values not declared here. Each VariableImpl added
 * here has this manager set on it, so its expressions can reach the owner's code sources. Values
 * are stored by variable name, apart from the definitions.
 */
package oracle.jbo.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jbo.NoDefException;
import oracle.jbo.Variable;
import oracle.jbo.VariableManager;
import oracle.jbo.VariableManagerOwnerBase;
import oracle.jbo.VariableValueManager;
import oracle.jbo.mom.xml.DefElement;

/**
 * An ordered name to Variable store with a value per variable, and parent managers for inherited
 * lookups.
 */
public class VariableValueManagerImpl implements VariableValueManager {
    /** Type id of a variable in NoDefException. */
    private static final int VARIABLE_TYPE_ID = 332;

    /**
     * The owner whose code sources the variables' expressions use. Its full name also goes into
     * NoDefException.
     */
    private final VariableManagerOwnerBase mOwner;
    private final VariableManager[] mParents;
    /**
     * The LinkedHashMap keeps declaration order for getVariables and getDeclaredVariables. A name
     * added twice replaces the earlier variable but keeps its original position.
     */
    private final Map<String, Variable> mVariables = new LinkedHashMap<String, Variable>();
    /**
     * A key present with a null value still counts as set, and it hides any parent's value.
     */
    private final Map<String, Object> mValues = new HashMap<String, Object>();

    /**
     * The parents may hold nulls, which are skipped.
     */
    public VariableValueManagerImpl(VariableManagerOwnerBase owner, VariableManager[] parents) {
        mOwner = owner;
        mParents = parents;
    }

    /**
     * Adds one variable for each "Variable" element.
     */
    public void loadFromXML(DefElement[] variableElements) {
        for (DefElement elem : variableElements) {
            // Loading finishes before addVariable, so the manager is set after the expression
            // exists and resolveCodeSource runs again.
            VariableImpl var = new VariableImpl();
            var.loadXMLContents(elem, null);
            addVariable(var);
        }
    }

    public VariableManagerOwnerBase getVarMgrOwnerBase() {
        return mOwner;
    }

    public Variable[] getVariables() {
        // Own variables come first. A parent's variable is added only if no own variable has its
        // name. Only mVariables is checked, so a name found in two parents appears twice.
        List<Variable> all = new ArrayList<Variable>(mVariables.values());
        if (mParents != null) {
            for (VariableManager parent : mParents) {
                if (parent != null) {
                    for (Variable var : parent.getVariables()) {
                        if (!mVariables.containsKey(var.getName())) {
                            all.add(var);
                        }
                    }
                }
            }
        }
        return all.toArray(new Variable[all.size()]);
    }

    public Variable[] getDeclaredVariables() {
        return mVariables.values().toArray(new Variable[mVariables.size()]);
    }

    public void addVariables(Variable[] vars) {
        if (vars != null) {
            for (Variable var : vars) {
                addVariable(var);
            }
        }
    }

    public void addVariable(Variable var) {
        mVariables.put(var.getName(), var);
        if (var instanceof VariableImpl) {
            ((VariableImpl)var).setVariableManager(this);
        }
    }

    public void removeVariable(String name) {
        mVariables.remove(name);
        // Also drops the stored value, so a value set earlier does not carry over to a variable
        // added again under that name.
        mValues.remove(name);
    }

    public Variable findVariable(String name) {
        Variable var = lookupVariable(name);
        if (var == null) {
            // Unlike lookupVariable, a miss throws here. The owner name is null when the owner is
            // not a NamedObjectImpl.
            throw new NoDefException(VARIABLE_TYPE_ID, name, ownerName());
        }
        return var;
    }

    public Variable lookupVariable(String name) {
        Variable var = mVariables.get(name);
        if (var == null && mParents != null) {
            for (VariableManager parent : mParents) {
                // The first parent in array order that finds the name wins, and later parents are
                // not asked.
                if (parent != null && (var = parent.lookupVariable(name)) != null) {
                    break;
                }
            }
        }
        return var;
    }

    public void setVariableValue(Variable var, Object value) {
        // Only the name is kept, so the value belongs to whichever variable has that name here. It
        // is stored even if no variable of that name is declared here.
        mValues.put(var.getName(), value);
    }

    public Object getVariableValue(String name) {
        if (mValues.containsKey(name)) {
            return mValues.get(name);
        }
        if (mParents != null) {
            for (VariableManager parent : mParents) {
                // A parent is asked only if it declares or inherits the name, so a value set on a
                // parent that lacks the variable is not seen. The first such parent's value is
                // returned, even when that value is null.
                if (parent instanceof VariableValueManager && parent.lookupVariable(name) != null) {
                    return ((VariableValueManager)parent).getVariableValue(name);
                }
            }
        }
        // A name with no value anywhere gives null, the same as a value explicitly set to null.
        return null;
    }

    private String ownerName() {
        return (mOwner instanceof NamedObjectImpl) ? ((NamedObjectImpl)mOwner).getFullName() : null;
    }
}
