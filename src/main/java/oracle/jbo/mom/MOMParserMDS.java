package oracle.jbo.mom;

import oracle.jbo.mom.xml.DefDocument;
import oracle.mds.core.MetadataObject;

/**
 * Reads the definition document held by a metadata object.
 */
public class MOMParserMDS
{
  public static DefDocument parseMO(MetadataObject mo)
  {
    return new DefDocument(mo.getDocument());
  }
}
