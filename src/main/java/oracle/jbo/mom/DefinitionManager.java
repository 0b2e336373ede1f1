package oracle.jbo.mom;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.jbo.NoDefException;
import oracle.jbo.mom.xml.DefDocument;

/**
 * Registry of loaded definitions, one per scope (shared, session, pers, user, site), and an
 * in-memory store of the documents saved by persistable definitions.
 */
public class DefinitionManager
{
  // Marks the name findDefObject is loading until its definition exists (see loadingDefObject).
  private static final DefinitionObjectInfo LOADING = new DefinitionObjectInfo(null, null, false, false, false, null);
  private final Map<String, DefinitionObjectInfo>[] mRegistries = new Map[5];
  private final Map<String, String> mDocuments = new ConcurrentHashMap<String, String>();
  private final Map<String, String> mPersDefNames = Collections.synchronizedMap(new LinkedHashMap<String, String>());
  private final Map<DefinitionObject, Throwable> mCreatedBy =
    Collections.synchronizedMap(new WeakHashMap<DefinitionObject, Throwable>());
  private final Map<DefinitionObject, Object> mMdsKeys =
    Collections.synchronizedMap(new WeakHashMap<DefinitionObject, Object>());

  public DefinitionManager()
  {
    for (int i = 0; i < mRegistries.length; i++)
      mRegistries[i] = new ConcurrentHashMap<String, DefinitionObjectInfo>();
  }

  public void setDefObjectCreatedBy(DefinitionObject def, Throwable createdBy)
  {
    mCreatedBy.put(def, createdBy);
  }

  public void setDefObjectMdsKey(DefinitionObject def, Object mdsKey)
  {
    if (mdsKey == null)
      mMdsKeys.remove(def);
    else
      mMdsKeys.put(def, mdsKey);
  }

  public String getPersDefObjectName(String fullName)
  {
    return "persdef." + fullName;
  }

  public String getUserDefObjectName(String fullName)
  {
    return "persdef.user." + fullName;
  }

  public void insertPersDefObject(String fullName, PersistableDefObject def, boolean flag)
  {
    insertDefObject(DefinitionObject.DEF_SCOPE_PERS, fullName, def);
  }

  public void insertUserDefObject(String fullName, PersistableDefObject def, boolean flag)
  {
    insertDefObject(DefinitionObject.DEF_SCOPE_USER, fullName, def);
  }

  public void removePersDefObject(String fullName)
  {
    removeDefObject(DefinitionObject.DEF_SCOPE_PERS, fullName);
  }

  public void removeUserDefObject(String fullName)
  {
    removeDefObject(DefinitionObject.DEF_SCOPE_USER, fullName);
  }

  /** Remembers a personalization document, for migration. */
  public void addPersDefName(Class defClass, String fileName)
  {
    mPersDefNames.put(fileName, defClass.getName());
  }

  public boolean isPersDefSupported()
  {
    return true;
  }

  /**
   * Returns the personalized definition of that name: from the registry, else loaded from its
   * document "persdef.<name>" (the store, else the class path).
   */
  public Object findPersDefObject(String fullName, int defTypeId, Class defClass, boolean nullIfMissing)
  {
    return findDefObject(DefinitionObject.DEF_SCOPE_PERS, fullName, getPersDefObjectName(fullName), defTypeId,
                         defClass, nullIfMissing);
  }

  protected Object findDefObject(int scope, String fullName, String docName, int defTypeId, Class defClass,
                                 boolean nullIfMissing)
  {
    Map<String, DefinitionObjectInfo> reg = mRegistries[scope];
    DefinitionObjectInfo info = reg.get(fullName);
    if (info == null)
    {
      PersistableDefObject def = null;
      DefDocument doc = loadDocument(docName);
      if (doc != null && doc.getRootDefElement() != null)
      {
        reg.put(fullName, LOADING);
        try
        {
          def = PersistableDefObject.createFromXML(scope, this, fullName, docName, doc.getRootDefElement(), defClass);
        }
        catch (RuntimeException ex)
        {
          // Drops the half-loaded definition and those that came to extend it while it loaded.
          Object failed = reg.remove(fullName).getDefObject();
          if (failed instanceof DefinitionObject)
            reg.values().removeIf(i -> i.getDefObject() instanceof DefinitionObject
                                       && ((DefinitionObject)failed).isBaseDefFor((DefinitionObject)i.getDefObject()));
          throw ex;
        }
        if (defClass != null && !defClass.isInstance(def))
          def = null;
      }
      info = (def != null) ? new DefinitionObjectInfo(fullName, def, false, scope != DefinitionObject.DEF_SCOPE_SHARED, true, docName)
                           : NoObjectPlaceHolder.getInfo();
      reg.put(fullName, info);
    }
    if (info.getDefObject() != NoObjectPlaceHolder.getInstance())
      return info.getDefObject();
    if (nullIfMissing)
      return null;
    throw new NoDefException(defTypeId, fullName, null);
  }

  /**
   * Registers a definition that is still loading under the name findDefObject is loading, so that
   * a chain of Extends leading back to it finds it and setBaseDefObject refuses the cycle.
   */
  void loadingDefObject(int scope, String fullName, PersistableDefObject def)
  {
    if (mRegistries[scope].get(fullName) == LOADING)
      insertDefObject(scope, fullName, def);
  }

  /** The document stored under that name, else the one on the class path, else null. */
  DefDocument loadDocument(String docName)
  {
    String text = mDocuments.get(docName);
    if (text != null)
      return DefDocument.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl == null)
      cl = DefinitionManager.class.getClassLoader();
    try (InputStream in = cl.getResourceAsStream(docName.replace('.', '/') + ".xml"))
    {
      return (in != null) ? DefDocument.parse(in) : null;
    }
    catch (java.io.IOException ex)
    {
      throw new oracle.jbo.JboException(ex);
    }
  }

  void storeDocument(String docName, String text)
  {
    mDocuments.put(docName, text);
  }

  void insertDefObject(int scope, String fullName, PersistableDefObject def)
  {
    if (fullName != null)
      mRegistries[scope].put(fullName, new DefinitionObjectInfo(fullName, def, false, scope != DefinitionObject.DEF_SCOPE_SHARED, true, null));
  }

  protected void removeDefObject(int scope, String fullName)
  {
    if (fullName != null)
      mRegistries[scope].remove(fullName);
  }
}
