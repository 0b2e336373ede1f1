/*
 * Lazily creates a single manager, and every static helper delegates to it. Finding a definition
 * always works in the shared scope, while each remove helper clears exactly one scope: shared,
 * personalization, session or site.
 */
package oracle.jbo.server;

import oracle.jbo.mom.DefinitionManager;
import oracle.jbo.mom.DefinitionObject;

/**
 * The process-wide DefinitionManager of business component definitions.
 */
public class MetaObjectManager extends DefinitionManager
{
  // Prefix of the names of site level customization documents.
  static final String SITE_DEF_PREFIX = "sitedef.";

  /**
   * Volatile so that the unlocked null check in getSingleton sees a fully constructed manager.
   */
  private static volatile MetaObjectManager mSingleton;

  public static MetaObjectManager getSingleton()
  {
    if (mSingleton == null)
    {
      synchronized (MetaObjectManager.class)
      {
        if (mSingleton == null)
          mSingleton = new MetaObjectManager();
      }
    }
    return mSingleton;
  }

  public boolean isNameForSiteDef(String metaObjectName)
  {
    // A null name gives false; "sitedef.Emp" matches, but "Emp" does not.
    return metaObjectName != null && metaObjectName.startsWith(SITE_DEF_PREFIX);
  }

  /** Returns the shared definition of that name, loaded from the document of the same name. */
  public static Object findMetaObject(String name, int defTypeId, Class defClass, boolean nullIfMissing)
  {
    // The name is passed twice, once as the definition name and once as the document name, so both
    // must be identical.
    return getSingleton().findDefObject(DefinitionObject.DEF_SCOPE_SHARED, name, name, defTypeId, defClass,
                                        nullIfMissing);
  }

  public static void removePersMetaObject(String name)
  {
    getSingleton().removeDefObject(DefinitionObject.DEF_SCOPE_PERS, name);
  }

  public static void removeMetaObject(String name)
  {
    getSingleton().removeDefObject(DefinitionObject.DEF_SCOPE_SHARED, name);
  }

  public static void removeSessionMetaObject(String name)
  {
    getSingleton().removeDefObject(DefinitionObject.DEF_SCOPE_SESSION, name);
  }

  public static void removeSiteMetaObject(String name)
  {
    getSingleton().removeDefObject(DefinitionObject.DEF_SCOPE_SITE, name);
  }
}
