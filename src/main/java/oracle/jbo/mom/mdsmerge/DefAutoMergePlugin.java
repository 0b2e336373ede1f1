/*
 * Merges two changed versions of a business-components definition document stored in MDS by
 * loading each one as a persistable definition object and merging them against the common initial
 * version. mergeDocument works out the definition's full name from the document reference and
 * loads the three versions through loadDefObject. It gives them that one name, calls mergeChanges,
 * and, when changes were merged, writes the result back into the target metadata object. init,
 * postMerge and dispose do nothing.
 */
package oracle.jbo.mom.mdsmerge;

import java.util.List;

import oracle.jbo.EmptyDocException;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.MOMParserMDS;
import oracle.jbo.mom.PersDefBase;
import oracle.jbo.mom.PersistableDefObject;
import oracle.jbo.mom.xml.DefDocument;
import oracle.jbo.server.MetaObjectManager;
import oracle.mds.core.MetadataObject;
import oracle.mds.merge.AutoMergePluginContext;
import oracle.mds.merge.DocumentAutoMergePlugin;
import oracle.mds.merge.MOPartChangeContentAutoMergeException;
import oracle.mds.merge.MergeContext;
import oracle.mds.mopart.MOPart;

public class DefAutoMergePlugin extends DocumentAutoMergePlugin
{
  private static final String PERS_DEF_PREFIX = "persdef.";
  /**
   * If the last name part equals one of these, mergeDocument keeps only the container part of the
   * name.
   */
  private static final String[] KNOWN_FILE_EXTS = {"xml", "jpx", "cpx", "dcx"};

  public DefAutoMergePlugin(AutoMergePluginContext context)
  {
    super(context);
  }

  public String getIdentifier()
  {
    return "DefAutoMergePlugin";
  }

  public String getDescription()
  {
    return "AutoMergePlugin for ADFbc";
  }

  public void init(MergeContext mergeContext)
  {
  }

  /**
   * The scope comes from the meta object name. A "persdef." name gets personalization scope with
   * the prefix removed, a name the MetaObjectManager accepts as a site definition gets site scope,
   * and any other name gets session scope. Returns null when the document is empty.
   */
  PersistableDefObject loadDefObject(MetadataObject mo)
  {
    String documentName = mo.getReference().getName();
    String metaObjectName = JboNameUtil.getMetaObjectName(documentName);
    String fullName;
    int defScope;
    if (metaObjectName.startsWith(PERS_DEF_PREFIX))
    {
        defScope = DefinitionObject.DEF_SCOPE_PERS;
        fullName = metaObjectName.substring(PERS_DEF_PREFIX.length());
    }
    else if (MetaObjectManager.getSingleton().isNameForSiteDef(metaObjectName))
    {
      defScope = DefinitionObject.DEF_SCOPE_SITE;
      fullName = metaObjectName;
    }
    else
    {
      defScope = DefinitionObject.DEF_SCOPE_SESSION;
      fullName = metaObjectName;
    }
    DefDocument doc = MOMParserMDS.parseMO(mo);
    try
    {
      return PersistableDefObject.createFromXML(defScope, MetaObjectManager.getSingleton(), fullName, metaObjectName, doc.getRootDefElement(), null);
    }
    catch (EmptyDocException ex)
    {
      return null;
    }
  }

  /**
   * Returns true at the first part whose type is not BASE, and false when there are no parts or
   * all parts are BASE.
   */
  boolean hasNonBasePart(MetadataObject mo)
  {
    List<MOPart> parts = mo.getParts();
    for (MOPart part : parts)
    {
      if (part.getPartType() != MOPart.MOPartType.BASE)
      {
        return true;
      }
    }
    return false;
  }

  public void mergeDocument(MergeContext mergeContext)
  {
    MetadataObject initMO = mergeContext.getInitialMO();
    MetadataObject toMergeMO = mergeContext.getMOToMerge();
    MetadataObject targetMO = mergeContext.getTargetMO();
    final String moAbsName = mergeContext.getMOReference().getName();
    String fullName;
    if (moAbsName.charAt(0) == '/')
    {
      fullName = moAbsName.substring(1);
    }
    else
    {
      fullName = moAbsName;
    }
    String ext = JboNameUtil.getLastPartOfName(fullName);
    if (ext != null)
    {
      for (int j = 0; j < KNOWN_FILE_EXTS.length; j++)
      {
        if (ext.equals(KNOWN_FILE_EXTS[j]))
        {
            fullName = JboNameUtil.getContainerPartOfName(fullName);
            break;
        }
      }
    }
    // Slashes become dots and a leading "persdef." is removed, so "persdef/Dept" becomes "Dept".
    fullName = fullName.replace('/', '.');
    fullName = PersDefBase.getTrimmedFullName(fullName);
    PersistableDefObject initObj = initMO != null ? loadDefObject(initMO) : null;
    PersistableDefObject targetObj = loadDefObject(targetMO);
    PersistableDefObject toMergeObj = loadDefObject(toMergeMO);
    // If the target or to-merge document is empty, nothing is merged and the target is left as it
    // is.
    if (targetObj == null || toMergeObj == null)
    {
      return;
    }
    // The target becomes the editable copy, with the initial version as its original, so
    // mergeChanges can apply edits to it.
    targetObj.setOrigObject(initObj);
    targetObj.setEditableFlag(true);
    targetObj.setFullNameInternal(fullName);
    toMergeObj.setFullNameInternal(fullName);
    boolean changesMerged = PersistableDefObject.mergeChanges(targetObj, toMergeObj, initObj, null);
    if (changesMerged)
    {
      // With an initial version, the writes go through it while the target is set as its editable
      // object; without one, the target writes itself into targetMO.
      if (initObj != null)
      {
        initObj.setEditableObject(targetObj);
        initObj.setFullNameInternal(fullName);
      }
      else
      {
        initObj = targetObj;
      }
      initObj.setupDefWriterFromMO(targetMO);
      initObj.writeXMLContents();
      initObj.saveXMLContents();
    }
  }

  public void postMerge(MergeContext mergeContext) throws MOPartChangeContentAutoMergeException
  {
  }

  public void dispose()
  {
  }
}
