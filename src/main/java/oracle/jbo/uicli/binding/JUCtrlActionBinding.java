package oracle.jbo.uicli.binding;

import java.util.ArrayList;
import java.util.List;

import oracle.adf.model.binding.DCControlBinding;
import oracle.jbo.JboException;

/**
 * One invocation of a data control method: its parameter values, and the result or error that
 * the data control stores.
 */
public class JUCtrlActionBinding extends DCControlBinding {
    private List mParams = new ArrayList();
    private Object mResult;
    private JboException mError;

    public JUCtrlActionBinding() {
    }

    public List getParams() {
        return mParams;
    }

    /** Replaces the parameter values, in call order. */
    public void setParams(List params) {
        mParams = params != null ? params : new ArrayList();
    }

    public Object getResult() {
        return mResult;
    }

    public void setResult(Object result) {
        mResult = result;
    }

    public JboException getError() {
        return mError;
    }

    public void setError(JboException error) {
        mError = error;
    }
}
