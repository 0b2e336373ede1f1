package oracle.jbo.common;

import java.util.HashMap;
import java.util.Map;

import oracle.jbo.JboException;

/**
 * Class loading through the thread context loader.
 */
public class JBOClass {
  private static final Map<String, Class> PRIMITIVES = new HashMap<String, Class>();
  static {
    Class[] prims = { boolean.class, byte.class, char.class, short.class, int.class, long.class,
                      float.class, double.class, void.class };
    for (Class c : prims) {
      PRIMITIVES.put(c.getName(), c);
    }
  }

  private JBOClass() {
  }

  /**
   * Loads and initialises name with the context class loader, else with this class's loader.
   * Primitive type names give their classes.
   */
  public static Class forName(String name) throws ClassNotFoundException {
    Class prim = PRIMITIVES.get(name);
    if (prim != null) {
      return prim;
    }
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader != null) {
      try {
        return Class.forName(name, true, loader);
      } catch (ClassNotFoundException e) {
        // fall back to this class's loader
      }
    }
    return Class.forName(name, true, JBOClass.class.getClassLoader());
  }

  /**
   * Loads className and checks that it is a baseClass.
   */
  public static Class findCustomClass(String className, Class baseClass) {
    Class c;
    try {
      c = forName(className);
    } catch (ClassNotFoundException e) {
      throw new JboException(e);
    }
    if (baseClass != null && !baseClass.isAssignableFrom(c)) {
      throw new JboException("Class " + className + " is not a " + baseClass.getName());
    }
    return c;
  }

  public static Object newInstance(Class c) {
    try {
      return c.getConstructor().newInstance();
    } catch (Exception e) {
      throw new JboException(e);
    }
  }
}
