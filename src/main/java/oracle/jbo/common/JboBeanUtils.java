/*
 * Reads and writes JavaBeans properties by name through reflection, and caches each class's
 * property descriptors the first time the class is used. getProperty and setProperty look up the
 * descriptor and take its read or write method. They call that method through invoke, which turns
 * any failure into a JboException; a JboException thrown by the bean itself passes through
 * unchanged. The map-or-bean variants use get and put on a Map instead, so a map key never reaches
 * introspection.
 */
package oracle.jbo.common;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.jbo.JboException;

/**
 * JavaBeans property access by name, with maps read and written by key.
 */
public class JboBeanUtils {
  private static final Map<Class, Map<String, PropertyDescriptor>> DESCRIPTORS =
    new ConcurrentHashMap<Class, Map<String, PropertyDescriptor>>();

  private JboBeanUtils() {
  }

  /**
   * The descriptor of property name of class c, or null when it has none.
   */
  public static PropertyDescriptor getPropertyDescriptor(Class c, String name) {
    // The cache takes no lock, so two threads may both build a class's map; the later put wins,
    // and the only cost is repeated work.
    Map<String, PropertyDescriptor> descs = DESCRIPTORS.get(c);
    if (descs == null) {
      descs = new HashMap<String, PropertyDescriptor>();
      try {
        for (PropertyDescriptor pd : Introspector.getBeanInfo(c).getPropertyDescriptors()) {
          descs.put(pd.getName(), pd);
        }
      } catch (IntrospectionException e) {
        throw new JboException(e);
      }
      // The map is stored only after it is filled, so no reader sees it half built.
      DESCRIPTORS.put(c, descs);
    }
    return descs.get(name);
  }

  public static Object getProperty(Object bean, String name) {
    PropertyDescriptor pd = getPropertyDescriptor(bean.getClass(), name);
    // A missing property and a property without a getter both end in the same exception.
    Method m = pd != null ? pd.getReadMethod() : null;
    if (m == null) {
      throw new JboException("No readable property " + name + " in " + bean.getClass().getName());
    }
    return invoke(m, bean, new Object[0]);
  }

  public static void setProperty(Object bean, String name, Object value) {
    PropertyDescriptor pd = getPropertyDescriptor(bean.getClass(), name);
    Method m = pd != null ? pd.getWriteMethod() : null;
    if (m == null) {
      throw new JboException("No writable property " + name + " in " + bean.getClass().getName());
    }
    invoke(m, bean, new Object[] { value });
  }

  public static Object getPropertyInMapOrBean(Object obj, String name) {
    if (obj instanceof Map) {
      return ((Map) obj).get(name);
    }
    return getProperty(obj, name);
  }

  public static void setPropertyInMapOrBean(Object obj, String name, Object value) {
    if (obj instanceof Map) {
      ((Map) obj).put(name, value);
    } else {
      setProperty(obj, name, value);
    }
  }

  private static Object invoke(Method m, Object bean, Object[] args) {
    try {
      return m.invoke(bean, args);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      // A JboException from the bean is rethrown as is, so it is not wrapped twice.
      if (cause instanceof JboException) {
        throw (JboException) cause;
      }
      throw new JboException(cause);
    } catch (Exception e) {
      throw new JboException(e);
    }
  }
}
