package oracle.jbo.uicli.binding;

import java.util.ArrayList;
import java.util.Arrays;

import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCControlBinding;
import oracle.adf.model.binding.DCDefBase;

/**
 * Definition of an action binding. Its values: "Action" (action code), "MethodName",
 * "IsViewObjectMethod", "InstanceName", "ReturnName", "ArgNames", "ArgTypes", "ArgValues",
 * "DataControl".
 */
public class JUCtrlActionDef extends DCDefBase {
    public JUCtrlActionDef() {
    }

    public int getActionId() {
        Object action = getProperty("Action");
        return action != null ? ((Number)action).intValue() : -1;
    }

    public String getMethodName() {
        return (String)getProperty("MethodName");
    }

    /** A new action binding whose parameters start as the definition's ArgValues. */
    @Override
    protected DCControlBinding createControlBindingInstance(Object control, DCBindingContainer formBnd) {
        JUCtrlActionBinding action = new JUCtrlActionBinding();
        Object[] values = (Object[])getProperty("ArgValues");
        if (values != null) {
            action.setParams(new ArrayList<Object>(Arrays.asList(values)));
        }
        return action;
    }
}
