package oracle.jbo;

import oracle.jbo.common.JboBeanUtils;
import oracle.jbo.expr.JIValueSupplier;

/**
 * Supplies expression values from one wrapped object: a supplier, a row, or any map or bean.
 * The wrapped object can be changed, so one instance can be reused row by row.
 */
public class RowValueSupplier implements ExprValueSupplier, JIValueSupplier {
  private Object mWrapped;

  public RowValueSupplier() {
  }

  public RowValueSupplier(Object wrapped) {
    mWrapped = wrapped;
  }

  public void setValueSupplier(Object wrapped) {
    mWrapped = wrapped;
  }

  public Object getExprVarVal(String name) {
    return getVariableValue(name);
  }

  public Object getVariableValue(String name) {
    Object obj = mWrapped;
    if (obj == null) {
      return null;
    }
    if (obj instanceof ExprValueSupplier) {
      return ((ExprValueSupplier) obj).getExprVarVal(name);
    }
    if (obj instanceof Row) {
      return ExprEval.getRowVal((Row) obj, name);
    }
    return JboBeanUtils.getPropertyInMapOrBean(obj, name);
  }

  public void setVariableValue(String name, Object value) {
    Object obj = mWrapped;
    if (obj instanceof RowValueSupplier) {
      ((RowValueSupplier) obj).setVariableValue(name, value);
    } else if (obj instanceof Row) {
      ExprEval.setRowVal((Row) obj, name, value);
    } else if (obj != null) {
      JboBeanUtils.setPropertyInMapOrBean(obj, name, value);
    }
  }

  public int getMethodKind(Object target, String methodName) {
    return ExprEval.getMethodKind(target, methodName);
  }

  public Object getExprMethodVal(Object target, String methodName, Object[] params) {
    return ExprEval.getExprMethodVal(target, methodName, params);
  }
}
