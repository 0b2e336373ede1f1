/*
 * Keeps one shared registry that maps a namespace URI to the PropertyDefFactory for that
 * namespace; callers get the single instance, register factories, then look them up by namespace.
 */
package oracle.jbo.mom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The PropertyDefFactory registered for each namespace of schema-based properties.
 */
public class PropertyDefFactoryManager
{
  private static final PropertyDefFactoryManager mInstance = new PropertyDefFactoryManager();

  private final Map<String, PropertyDefFactory> mFactories = new ConcurrentHashMap<String, PropertyDefFactory>();

  public static PropertyDefFactoryManager getInstance()
  {
    return mInstance;
  }

  public void register(String namespace, PropertyDefFactory factory)
  {
    mFactories.put(namespace, factory);
  }

  public PropertyDefFactory getPropertyDefFactory(String namespace)
  {
    // A null namespace yields null here, because ConcurrentHashMap rejects null keys.
    return (namespace != null) ? mFactories.get(namespace) : null;
  }
}
