package oracle.jbo.mom;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import oracle.adf.share.ADFContext;
import oracle.adf.share.platform.mt.MTHelper;

public final class JboStaticValueProvider
{
  private static final String KEY;
  static
  {
    KEY = JboStaticValueProvider.class.getName();
  }
  /**
   * Chosen once at class load. With multitenancy there is no shared instance; each application
   * scope holds its own.
   */
  private static final JboStaticValueProvider INSTANCE = MTHelper.getMultitenancyEnabled()?null:new JboStaticValueProvider();
  private AtomicLong mInstanceCount=new AtomicLong(0);
  private AtomicLong mNextSequence = new AtomicLong(0);

  public AtomicLong getInstanceCount()
  {
    return mInstanceCount;
  }

  public AtomicLong getNextSequence()
  {
    return mNextSequence;
  }

  /**
   * Returns the shared provider, or, when multitenancy is enabled, the provider
   * stored in the current application scope (created if needed).
   */
  static JboStaticValueProvider getStaticValueProvider()
  {
    if (INSTANCE!=null)
      return INSTANCE;
    // Requires a current ADFContext.
    return findOrCreateStaticValueProvider(ADFContext.getCurrent().getApplicationScope());
  }

  private JboStaticValueProvider()
  {
  }

  /**
   * Returns the provider stored in the given map, creating and storing one if absent.
   */
  private static JboStaticValueProvider findOrCreateStaticValueProvider(Map<String, Object> map)
  {
    // First look without a lock and use an existing object if available
    Object o = map.get(KEY);
    if (o instanceof JboStaticValueProvider)
    {
      return (JboStaticValueProvider)o;
    }

    // A class-wide lock, so two threads cannot each store a provider in the same scope, which
    // would split the counters between two instances.
    synchronized (JboStaticValueProvider.class)
    {
      // Re-check under the lock
      o = map.get(KEY);
      if (o instanceof JboStaticValueProvider)
      {
        return (JboStaticValueProvider)o;
      }

      // If we got here, we have the lock and need to use the lock to add to the scope
      JboStaticValueProvider instance = new JboStaticValueProvider();
      map.put(KEY, instance);
      return instance;
    }
  }

}
